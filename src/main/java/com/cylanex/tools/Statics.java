/*
 * Lazily loads and caches shared UI assets: a typeface, a ribbon, tab images, backgrounds and
 * close-button state lists. Each drawable loader first looks up a named drawable in the host app's
 * resources. When that name is not defined, it decodes a bundled image from the classpath
 * "resources/" folder and turns nine-patch PNGs into drawables through NinePatchChunk. Loading
 * errors are swallowed and leave the cache entry null or absent, so a later call tries again. The
 * background and close-button caches are maps keyed by style and guarded by synchronizing on the
 * map; the single-field caches have no locking.
 */
package com.cylanex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.cylanex.manager.FileManager;
import com.cylanex.ninepatch.NinePatchChunk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class Statics {
    public final static String FONTNAME = "b.ttf";
    public static Typeface bNaskh;
    /**
     * Style-keyed cache of backgrounds, read and filled only while its own monitor is held.
     */
    private static HashMap<Integer, NinePatchDrawable> bg = new HashMap<>();
    /**
     * Style-keyed cache of close-button state lists; getbtnClose locks the map while it checks and
     * fills it.
     */
    public static HashMap<Integer, Drawable> bclose = new HashMap<>();
    public static Drawable ribbon, tabNotselected, tabselected;

    public static Drawable getRobbin(Context c) {
        if (ribbon == null) {
            try {
                // getIdentifier returns 0 when the app defines no drawable with this name, which
                // selects the bundled classpath image instead.
                int resourceid = c.getResources().getIdentifier("ng_robbin", "drawable", c.getPackageName());
                if (resourceid == 0) {
                    try (InputStream in = Statics.class.getClassLoader().getResourceAsStream("resources/robbin.9.png")) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        // If decoding or the cast fails, the catch leaves ribbon null, so the next
                        // call retries.
                        ribbon = (NinePatchDrawable) NinePatchChunk.create9PatchDrawable(c, bmp, null);
                    }
                } else {
                    // Context.getDrawable exists from API 21; older versions use the Resources
                    // method.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ribbon = c.getDrawable(resourceid);
                    else
                        ribbon = c.getResources().getDrawable(resourceid);

                }
            } catch (Throwable e) {
            }
        }
        return ribbon;
    }

    /**
     * Uses the same resource-then-classpath lookup as getRobbin, here for the unselected tab
     * image.
     */
    public static Drawable getTabNotselected(Context c) {
        if (tabNotselected == null) {
            try {
                int resourceid = c.getResources().getIdentifier("ng_tabnotselected", "drawable", c.getPackageName());
                if (resourceid == 0) {
                    try (InputStream in = Statics.class.getClassLoader().getResourceAsStream("resources/tabnotselected.9.png")) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        tabNotselected = (NinePatchDrawable) NinePatchChunk.create9PatchDrawable(c, bmp, null);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        tabNotselected = c.getDrawable(resourceid);
                    else
                        tabNotselected = c.getResources().getDrawable(resourceid);
                }
            } catch (Throwable e) {
            }
        }
        return tabNotselected;
    }

    /**
     * Uses the same lookup again, here for the selected tab image.
     */
    public static Drawable getTabselected(Context c) {
        if (tabselected == null) {
            try {
                int resourceid = c.getResources().getIdentifier("ng_tabselected", "drawable", c.getPackageName());
                if (resourceid == 0) {
                    try (InputStream in = Statics.class.getClassLoader().getResourceAsStream("resources/tabselected.9.png")) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        tabselected = (NinePatchDrawable) NinePatchChunk.create9PatchDrawable(c, bmp, null);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        tabselected = c.getDrawable(resourceid);
                    else
                        tabselected = c.getResources().getDrawable(resourceid);
                }
            } catch (Throwable e) {
            }
        }

        return tabselected;
    }

    /**
     * Tries the font from the app's assets, then from a copy extracted into the cache directory
     * from the classpath. The loop repeats while no typeface has loaded and fewer than two file
     * loads have thrown.
     */
    public static Typeface getDroidNaskh(Context c) {
        int i = 0;
        do {
            if (bNaskh == null)
                try {
                    bNaskh = Typeface.createFromAsset(c.getAssets(), FONTNAME);
                } catch (Throwable e) {

                }
            if (bNaskh == null) {
                final String catchPath = FileManager.getcatchPath(c);
                final File fontfile = new File(catchPath + FONTNAME);
                // The font is copied only when no cached file exists, so an earlier copy is
                // reused.
                if (!fontfile.exists()) {
                    try (FileOutputStream out = new FileOutputStream(fontfile);
                         InputStream in = Statics.class.getClassLoader().getResourceAsStream("resources/" + FONTNAME)) {
                        byte buf[] = new byte[1000];
                        long len;
                        // Copies 1000 bytes at a time until read reports the end of the stream.
                        while ((len = in.read(buf)) > 0)
                            out.write(buf, 0, (int) len);
                        out.flush();
                    } catch (final Throwable t) {

                    }
                }
                // If the copy could not even create the file, another pass would not help.
                if (!fontfile.exists()) break;
                try {

                    bNaskh = Typeface.createFromFile(fontfile);
                } catch (final Exception e) {

                    i++;
                    // Deleting a file that failed to load forces a fresh copy on the next pass.
                    fontfile.delete();
                }
            }

        } while (bNaskh == null && i < 2);

        return bNaskh;
    }

    /**
     * style is only the cache key, so every style gets a drawable loaded from the same gray_bg
     * image.
     */
    public static Drawable getbg(Context c, int style) {
        synchronized (bg) {
            try {
                // The check and the fill happen under one lock, so two callers cannot load the
                // same style at the same time.
                if (!bg.containsKey(style)) {
                    int resourceid = c.getResources().getIdentifier("gray_bg", "drawable", c.getPackageName());
                    if (resourceid == 0) {
                        try (InputStream in = Statics.class.getClassLoader().getResourceAsStream("resources/gray_bg.9.png")) {
                            Bitmap bmp = BitmapFactory.decodeStream(in);
                            bg.put(style, (NinePatchDrawable) NinePatchChunk.create9PatchDrawable(c, bmp, null));
                        }
                    } else {
                        // An app resource that is not a nine-patch fails this cast, and the catch
                        // leaves the style uncached.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            bg.put(style, (NinePatchDrawable) c.getDrawable(resourceid));
                        else
                            bg.put(style, (NinePatchDrawable) c.getResources().getDrawable(resourceid));
                    }
                }
            } catch (Throwable e) {

            }
            // Wakes any threads that are waiting on the map's monitor.
            bg.notifyAll();
        }
        try {
            synchronized (bg) {
                // Returns null when loading failed for this style.
                return bg.get(style);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds a close button that shows the pressed image while pressed and the other image when
     * focused or in any other state. The app's ng_btnclosep and ng_btnclosed drawables are used
     * only if both exist; otherwise both bundled PNGs are read.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getbtnClose(final int style, Context c) {
        synchronized (bclose) {
            try {
                if (!bclose.containsKey(style)) {

                    int pressedIResourceid = c.getResources().getIdentifier("ng_btnclosep", "drawable", c.getPackageName());
                    int focusedResourceid = c.getResources().getIdentifier("ng_btnclosed", "drawable", c.getPackageName());
                    StateListDrawable states = new StateListDrawable();

                    if (focusedResourceid != 0 && pressedIResourceid != 0) {
                        Drawable p = null;
                        Drawable f = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            p = c.getDrawable(pressedIResourceid);
                            f = c.getDrawable(focusedResourceid);
                        } else {
                            p = c.getResources().getDrawable(pressedIResourceid);
                            f = c.getResources().getDrawable(focusedResourceid);
                        }
                        // StateListDrawable uses the first entry that matches, so the empty state
                        // set must come last to act as the default.
                        states.addState(new int[]{android.R.attr.state_pressed}, p);
                        states.addState(new int[]{android.R.attr.state_focused}, f);
                        states.addState(new int[]{}, f);
                    } else {
                        try (InputStream pin = Statics.class.getClassLoader().getResourceAsStream("resources/btnclosep.png");
                             InputStream fin = Statics.class.getClassLoader().getResourceAsStream("resources/btnclosed.png")) {
                            Drawable p = Drawable.createFromStream(pin, "btnclosep");
                            Drawable f = Drawable.createFromStream(fin, "btnclosed");
                            states.addState(new int[]{android.R.attr.state_pressed}, p);
                            states.addState(new int[]{android.R.attr.state_focused}, f);
                            states.addState(new int[]{}, f);
                        }
                    }
                    // The state list is cached per style only after it has been fully built.
                    bclose.put(style, states);
                }
            } catch (Throwable e) {

            }
            bclose.notifyAll();
        }
        try {
            synchronized (bclose) {
                return bclose.get(style);
            }
        } catch (Throwable e) {
            return null;
        }
    }
}
