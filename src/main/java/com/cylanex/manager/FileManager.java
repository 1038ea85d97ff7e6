/*
 * Keeps track of advertisement files on disk. Each Filess row, stored through DbInspector, links
 * an advertisement id and a file type code to a local path and to the URL the file came from.
 * saveToFile either writes bytes into a private cache folder or registers a file that already
 * exists. getFile finds paths by URL or by id and type. Delete and deleteUnusedFiles remove files
 * along with, or apart from, their rows. Helpers copy files into a hidden folder on external
 * storage and test whether that folder can be written.
 */
package com.cylanex.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.db.annotation.Column;
import com.cylanex.manager.db.annotation.IsId;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.KeepMe;
import com.cylanex.sharedPreferences.Settings;
import com.google.gson.annotations.Expose;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class FileManager {
    /**
     * Type codes stored in Filess.type. PICURL is the type that the two-argument getFile(adv,
     * context) looks up.
     */
    public static final int FILE_TYPE_PICURL = 0;
    public static final int FILE_TYPE_EASY_INSTALL = 1;
    public static final int FILE_TYPE_INTENT_FILE = 2;
    /**
     * Maps a file name to a type code. In this class it is filled only by the static block below,
     * with one entry.
     */
    public static HashMap<String, Integer> priviligedFiles = new HashMap<String, Integer>();
    /**
     * Created by getInstance on its first call. Later calls return it unchanged, keeping the
     * Context from that first call.
     */
    public static FileManager instance;

    static {
        priviligedFiles.put("b.ttf", FILE_TYPE_EASY_INSTALL);
    }

    public Context context;
    /**
     * Hidden folder under the external storage root. Both getSdcardcatchPath and canWriteInsdCard
     * build their paths from it.
     */
    private static final String SD_CARD_CATCH_FOLDER = ".apd";

    public static class Filess implements KeepMe {
        @Column
        @Expose
        @IsId
        public long id;

        @Column
        @Expose
        public String filename;

        @Column
        @Expose
        @IsId
        public int type;

        @Column
        @Expose
        public String fileurl;

        public Filess() {

        }

        public Filess(long id, String filename, int type, String fileurl) {
            this.id = id;
            this.filename = filename;
            this.type = type;
            this.fileurl = fileurl;
        }
    }

    private FileManager(Context context) {
        this.context = context;

    }

    /**
     * The where text is pasted into the SQL, and whereArg fills its placeholders. Each matching
     * file is deleted from disk first, and each failure is ignored one file at a time.
     */
    public static void Delete(Class<Filess> cls, String where, String[] whereArg, Context context) {
        try {
            ArrayList<Filess> files = DbInspector.select("select * from " + cls.getSimpleName() + " where " + where, whereArg, cls, context);
            for (Filess file : files) {
                try {
                    File f = new File(file.filename);
                    if (f.exists())
                        f.delete();
                } catch (Throwable th) {

                }
            }
        } catch (Throwable th) {

        }
        // Runs even if the select above failed, so rows can vanish while their files remain.
        // Exceptions from this call reach the caller.
        DbInspector.Delete(cls, where, whereArg, context);
    }

    /**
     * Creates the "kfm" folder inside the hidden folder, then deletes it. Returns true only when
     * that delete succeeds, which needs the folder to exist and be empty afterwards. Any exception
     * gives false.
     */
    public static boolean canWriteInsdCard() {
        try {

            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + SD_CARD_CATCH_FOLDER + File.separator + "kfm" + File.separator);
            // mkdirs also returns false when the folder already exists. In that case the mkdir
            // retry changes nothing, and the delete below still decides the result.
            if (!dir.mkdirs()) {
                dir.mkdir();
            }

            return dir.delete();
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * The destination is created or overwritten. try-with-resources closes both streams even when
     * reading or writing throws.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // For a file stream with a non-empty buffer, read returns -1 only at the end, so the
            // "> 0" test ends the loop there.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Copies into the hidden external folder under the same file name, overwriting any file
     * already there. Returns the new path, or null for a null source or any error.
     */
    public static String copyToSdcard(String source) {
        if (source == null)
            return null;
        try {
            File src = new File(source);
            File dis = new File(getSdcardcatchPath() + src.getName());
            copy(src, dis);
            return dis.getPath();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deleteUnusedFiles(final Context context) {
        // The work runs on the AsyncTask background thread. The result is always null, and
        // onPostExecute does nothing with it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... s) {
                try {
                    long current_time = System.currentTimeMillis();
                    // The default is the current time. With no stored value the difference is 0,
                    // which fails the "> 0" test below, so the first call cleans up at once.
                    long last_delete_time = Settings.getSetting(Settings.Setting.LastDeleteTime.name2(), current_time, context);

                    // Skips when the last run was under ten days (864,000,000 ms) ago. For
                    // example, three days ago gives 259,200,000 ms, so it returns early. A stored
                    // time in the future gives a negative difference, so cleanup runs.
                    if (current_time - last_delete_time > 0
                            && current_time - last_delete_time < 1000L * 60 * 60 * 24 * 10)
                        return null;

                    // Picks files whose id no longer has a JAdvertise row. Only the files are
                    // deleted, and their Filess rows stay in the table.
                    ArrayList<Filess> files = DbInspector.select("Select * from " + Filess.class.getSimpleName() + " where id not in(select id from " + JAdvertise.class.getSimpleName() + " )", null, Filess.class, context);
                    for (Filess f : files) {
                        new File(f.filename).delete();
                    }
                    // Written only after the whole pass succeeds. If an exception is thrown, the
                    // old time is kept and the next call tries again.
                    Settings.setSetting(Settings.Setting.LastDeleteTime.name2(), System.currentTimeMillis(), context);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {

            }
        }.execute();
    }

    /**
     * Returns the path of the first row that matches the URL. Returns null when no row matches or
     * the query throws.
     */
    public static String getFile(Context context, String fileUrl) {
        try {
            ArrayList<Filess> filess = DbInspector.select("select * from " + Filess.class.getSimpleName() + " where fileurl=? ", new String[]{fileUrl}, Filess.class, context);
            if (filess.size() > 0) {
                return (filess.get(0).filename);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getFile(JAdvertise adv, Context context) {
        return getFile(adv, context, FILE_TYPE_PICURL);
    }

    /**
     * Looks up by advertisement id and type code, both passed as string arguments. Returns the
     * first row's path, or null.
     */
    public static String getFile(JAdvertise adv, Context context, int type) {
        try {
            ArrayList<Filess> filess = DbInspector.select("select * from " + Filess.class.getSimpleName() + " where id=? and type=?", new String[]{"" + adv.getId(), "" + type}, Filess.class, context);
            if (filess.size() > 0) {
                return (filess.get(0).filename);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context);
        }
        return instance;
    }

    /**
     * Ends with a separator, so callers such as copyToSdcard append a file name directly.
     */
    public static String getSdcardcatchPath() {
        return Environment.getExternalStorageDirectory() + File.separator + SD_CARD_CATCH_FOLDER + File.separator;
    }

    /**
     * Private ".catch" folder inside the app's files dir, created on demand. The path ends with a
     * separator.
     */
    public static String getcatchPath(Context context) {
        String dest = context.getFilesDir() + File.separator + ".catch" + File.separator;
        File d = new File(dest);
        if (!d.exists())
            d.mkdirs();
        return dest;
    }

    /**
     * Writes the bytes to the cache folder under the given name, replacing any file there. Then it
     * saves a row with the advertisement id, that path, the type, and the advertisement's URL for
     * that type. Returns null on an IOException.
     */
    public static String saveToFile(JAdvertise adv, String filename, Context context, byte[] file, int type) {
        try {
            InputStream in = new ByteArrayInputStream(file);

            File temp_catch_dir = new File(getcatchPath(context));
            File temp_catch_file = new File(temp_catch_dir, filename);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp_catch_file));
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);

            }
            out.flush();
            out.close();
            in.close();
            // Storing the cache path here is what lets getFile(adv, context, type) find this file
            // later.
            Filess filess = new Filess(adv.getId(), temp_catch_file.getPath(), type, adv.getUrlByType(type));
            try {
                DbInspector.save(context, filess, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returned even when the database save failed, in which case getFile will not find
            // this path.
            return temp_catch_file.toString();
        } catch (IOException th) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * Registers a file that already exists. Files of earlier rows with the same id and type are
     * deleted before the new row is saved, unless it is source itself. Returns source even when
     * the save fails.
     */
    public static String saveToFile(JAdvertise adv, String source, Context context, int type) {
        try {
            Filess filess = new Filess(adv.getId(), source, type, adv.getUrlByType(type));
            try {
                ArrayList<Filess> ofiles = DbInspector.select("select * from " + Filess.class.getSimpleName() + " where id=? and type=? ", new String[]{"" + adv.getId(), "" + type}, Filess.class, context);
                for (Filess file : ofiles) {
                    try {
                        // Leaves source alone, so registering a path that is already recorded does
                        // not delete the file being registered.
                        if (!file.filename.equals(source))
                            new File(file.filename).delete();
                    } catch (Throwable th) {

                    }
                }
            } catch (Throwable th) {

            }
            try {
                DbInspector.save(context, filess, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return source;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

}
