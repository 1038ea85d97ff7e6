/*
 * Banner container that alternates between ads from the server and views registered in
 * OtherBannersList. fillRunnable, run on the main-looper handler, calls fill. fill starts a thread
 * that waits for the screen, picks the next ad while holding the static fillLock, and posts the
 * result back to the handler. The posted step either builds an AdvView through addAdvertiseView or
 * shows the next registered view through addVV, and both paths call getAdv with a display time, so
 * each shown view schedules the next fill. Attaching restarts the cycle and detaching cancels it.
 */
package com.cylanex.manager.views.baners.views;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.baners.AdView;
import com.cylanex.tools.NewRunnable;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Container that rotates ads fetched from VirtualServer with the views registered in
 * OtherBannersList. Outside the editor it starts hidden; the fills run while it is attached to a
 * window, the first 5 s after it is attached.
 */
public class baseAdView extends LinearLayout {
    /**
     * Shared across instances; each new view takes the next number for its slot. The third view
     * created gets "2adsview", and the slot is passed to getAnotherAdv.
     */
    public static int counts = 0;
    public String slot;
    private Handler handler;
    public JAdvertise curentadv;
    public AdvchangedListener advchangedListener;
    /**
     * Round-robin position in OtherBannersList, kept in range by taking it modulo the list size.
     */
    public int otherBannerIndex = 0;
    /**
     * Static, so fetch threads from all instances pick ads one at a time.
     */
    public static String fillLock = "";
    /**
     * When registered views exist, this flips after every posted fill, so server ads and
     * registered views take turns. While it is false, no server ad is fetched.
     */
    public boolean showus = true;
    /**
     * Last window visibility, read by the fetch thread; server ads are fetched only while it is
     * VISIBLE.
     */
    public int Mvisible = View.VISIBLE;

    public baseAdView(Context context) {
        super(context);
        initial();
    }

    public baseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    private void initial() {
        try {
            // Example: with counts at 2, slot becomes "2adsview" and counts becomes 3.
            slot = counts++ + "adsview";
        } catch (Exception ex) {
        }
        try {
            if (this.isInEditMode()) {

                // Throwing jumps to the catch block, which builds the layout-editor placeholder.
                // handler stays null there, which is why attach and detach check for null.
                throw new Exception();
            }
            this.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                    getContext().getResources().getDisplayMetrics()));
            handler = new Handler(this.getContext().getMainLooper());
            setVisibility(View.GONE);
            // A view under construction is not attached yet, so this call schedules nothing. The
            // first fill comes from onAttachedToWindow.
            getAdv(5000);

        } catch (Exception e) {
            // Placeholder shown in the layout editor
            this.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                    getContext().getResources().getDisplayMetrics()));
            this.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getContext().getResources().getDisplayMetrics()));
            this.setBackgroundColor(0xff22aba6);
            TextView v = new TextView(getContext());
            v.setTextSize(20);
            v.setTextColor(0xffffffff);
            v.setText("CylanexSys CylanexSys");
            v.setGravity(Gravity.CENTER);
            addView(v);
            v.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                    getContext().getResources().getDisplayMetrics()));
            v.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getContext().getResources().getDisplayMetrics()));
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * The post is retried until the handler accepts it. This needs the handler, which exists only
     * outside the editor.
     */
    public void runingui(Runnable run) {
        while (!handler.post(run)) ;
    }

    public NewRunnable fillRunnable = new NewRunnable() {

        @Override
        public void runn() {
            fill();
        }
    };

    public void setAdvchangedListener(AdvchangedListener advchangedListener) {
        this.advchangedListener = advchangedListener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The visibility is copied to an AdView parent so the outer wrapper hides and shows
        // together with this view.
        super.setVisibility(visibility);
        ViewParent parent = getParent();
        if (parent != null && parent instanceof AdView) {
            ((AdView) parent).setVisibility(visibility);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        Mvisible = visibility;
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Besides the AdView parent handled by the one-argument override, this also updates a
     * baseAdView parent.
     */
    public void setVisibility(int visibility, AdvView v) {
        try {
            this.setVisibility(visibility);
            ViewParent parent = getParent();
            if (parent instanceof baseAdView) {
                baseAdView baseAdView = (baseAdView) parent;
                baseAdView.setVisibility(visibility);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Delegates to the AdView parent. Returns false when there is none.
     */
    public boolean BaseSiteClicked() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof AdView) {
            return ((AdView) parent).BaseSiteClicked();
        }
        return false;
    }

    public void showed(AdvView advView) {
        VirtualServer.GetServer(getContext()).AdvShowed(advView.advertise);
    }

    /**
     * Removes any pending fill first, so at most one fill is scheduled at a time, and schedules
     * none while the view is detached.
     */
    public void getAdv(long sleeptime) {
        handler.removeCallbacks(fillRunnable);
        // A refused post is retried. Once the view is detached, the loop ends without scheduling
        // anything.
        while (isAttachedToWindow() && !handler.postDelayed(fillRunnable, sleeptime))
            ;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler != null)
            getAdv(5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null)
            handler.removeCallbacks(fillRunnable);
    }

    public View lastView = null;

    /**
     * If vv is already the shown view, it stays and only the next fill is scheduled. Otherwise vv
     * is added, stretched, reported, and given sleeptime ms before the next fill, and every other
     * child is removed.
     */
    private void addVV(View vv, long sleeptime) {
        if (vv != null && vv == lastView) {
            getAdv(sleeptime);
            return;
        }
        addView(vv);
        // Picture views must be started and shown explicitly after they are added.
        if (vv instanceof PictureMessageView) {
            PictureMessageView pmv = (PictureMessageView) vv;
            pmv.startRunning();
            pmv.show();
        }
        lastView = vv;
        getAdv(sleeptime);
        // This must come after addView, which creates the layout params.
        vv.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        vv.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        try {
            // An optional hook found by reflection is told that vv was added. Any failure is
            // printed and ignored, so the swap still finishes.
            Class c = Class.forName("com.cylanex.CylanexSys");
            Method m = c.getMethod("onBannerChanged", View.class,
                    Boolean.TYPE);
            m.invoke(null, vv, true);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // i advances only past vv. A removal shifts later children down, so the same index is
        // checked again. Example: [A, vv, B] removes A, steps over vv, then removes B.
        for (int i = 0; getChildCount() > i; ) {
            if (getChildAt(i) == vv) {
                i++;
            } else {
                View removed = removeat(i);
                if (removed instanceof AdvView)
                    ((AdvView) removed).removedFromParent();
            }
        }
    }

    /**
     * The hook is told about the removal before the child is detached. The removed view is
     * returned so the caller can run removedFromParent on it.
     */
    public View removeat(int i) {
        View v = getChildAt(i);
        try {
            Class c = Class.forName("com.cylanex.CylanexSys");
            Method m = c.getMethod("onBannerChanged", View.class,
                    Boolean.TYPE);
            m.invoke(null, v, false);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        super.removeViewAt(i);
        return v;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    private void addAdvertiseView(JAdvertise advertise) {
        try {
            // A null ad clears the container, hides it, and tries again in 5 s.
            if (advertise == null) {
                int i = 0;
                while (this.getChildCount() > i) {
                    try {
                        AdvView c = (AdvView) removeat(i);
                        c.removedFromParent();
                    } catch (Throwable ex) {
                        try {
                            removeat(i);
                        } catch (Throwable ex2) {
                            i++;
                        }

                    }

                }

                setVisibility(View.GONE);
                getAdv(5000);
                return;
            } else if (getChildCount() > 0) {
                if ((getChildAt(0) instanceof AdvView)) {
                    AdvView advView = (AdvView) getChildAt(0);
                    // When the shown AdvView already carries this ad's id, it stays, and the next
                    // fill waits for the ad's getMineTime.
                    if (advView.advertise.getId() == advertise.getId()) {
                        getAdv(advertise.getMineTime());
                        return;
                    }
                }
            }
            // The new AdvView replaces the current child through addVV, with the ad's own display
            // time before the next fill.
            AdvView nAdvView = AdvView.getRightAdvView(advertise,
                    getContext(), true);
            setVisibility(View.GONE);
            addVV(nAdvView, advertise.getMineTime());
        } catch (Throwable arg0) {
            // Any failure while building or adding the view falls back to a retry in 5 s.
            getAdv(5000);
        }
    }

    public boolean isScreenOn(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            // The screen counts as on when any display is in a state other than STATE_OFF. Older
            // API levels ask PowerManager instead.
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    /**
     * The fetch runs on a new thread that polls once a second until the screen is on or the view
     * is detached. The view change is posted back to the main-looper handler.
     */
    private void fill() {
        // The lock on this only covers starting the thread; the selection below is serialized by
        // fillLock.
        synchronized (this) {

            new Thread(new NewRunnable() {

                @Override
                public void runn() {
                    try {
                        // Wait until the screen is on (or the view is detached)
                        for (; ; ) {
                            if (isScreenOn(getContext()) || !isAttachedToWindow()) {
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                            }

                        }
                    } catch (Throwable ex) {
                    }
                    synchronized (fillLock) {

                        // The ad from before this fill, handed to the listener as the previous ad.
                        final JAdvertise lastadv = curentadv;
                        // The loop body ends in break, so it runs exactly once.
                        do {
                            try {

                                if (Mvisible == View.VISIBLE && showus) {
                                    curentadv = VirtualServer.GetServer(getContext())
                                            .getAnotherAdv(JAdvertise.MAIN_TYPE_BANER, slot);
                                    // When registered views exist, an empty first fetch gets one
                                    // more attempt.
                                    if (curentadv == null && OtherBannersList.size() > 0) {
                                        curentadv = VirtualServer.GetServer(getContext())
                                                .getAnotherAdv(JAdvertise.MAIN_TYPE_BANER, slot);
                                    }

                                } else {
                                    curentadv = null;
                                }

                                // A final copy for the posted runnable, since curentadv can change
                                // before it runs.
                                final JAdvertise nextadv = curentadv;
                                while (!handler.post(new NewRunnable() {

                                    void showClose(boolean isShow) {
                                        try {
                                            ((AdView) getParent()).btnClose.setVisibility(isShow ? View.VISIBLE : View.GONE);
                                        } catch (Throwable ex) {
                                        }
                                    }

                                    @Override
                                    public void runn() {
                                        try {
                                            if (showus && nextadv != null) {
                                                addAdvertiseView(nextadv);
                                                // The comparison reads curentadv as it is when the
                                                // runnable runs, not when the ad was fetched.
                                                if (advchangedListener != null && lastadv != curentadv) {
                                                    advchangedListener.advChanged(lastadv,
                                                            nextadv);
                                                }
                                                showClose(true);

                                            } else if (OtherBannersList.size() > 0) {
                                                // Example: with 3 registered views and index 2, view
                                                // 2 is shown and the index wraps to 0.
                                                OtherBanners ov = OtherBannersList.get(otherBannerIndex
                                                        % OtherBannersList.size());
                                                otherBannerIndex = (otherBannerIndex + 1)
                                                        % OtherBannersList.size();
                                                boolean ok = true;
                                                try {
                                                    // The hook can veto a registered view. If the call
                                                    // fails, ok stays true and the view is shown.
                                                    Class c = Class.forName("com.cylanex.CylanexSys");
                                                    Method m = c.getMethod("canShown", View.class,
                                                            Context.class);
                                                    ok = (Boolean) m.invoke(null, ov.v,
                                                            getContext());
                                                } catch (Throwable ex) {
                                                    ex.printStackTrace();
                                                }
                                                if (ok) {
                                                    setVisibility(View.VISIBLE);
                                                    addVV(ov.v, ov.time);
                                                } else
                                                    getAdv(5000);
                                            } else {
                                                // With no server ad and no registered views, showus
                                                // is reset and a new fill is tried in 5 s.
                                                showus = true;
                                                getAdv(5000);
                                            }
                                            // The close button is hidden whenever no server ad was
                                            // shown in this step.
                                            if (nextadv == null || !showus) showClose(false);

                                        } catch (Throwable ex) {

                                        }
                                        // Flips after every posted step while registered views
                                        // exist, even when that step threw.
                                        if (OtherBannersList.size() > 0) {
                                            showus = !showus;
                                        }

                                    }
                                }))
                                    ;
                            } catch (Throwable ex) {
                                getAdv(5000);
                            }
                            break;
                        } while (true);
                        // Wakes any thread waiting on fillLock once the result has been posted.
                        fillLock.notifyAll();
                    }

                }

            }).start();

        }
    }

    @Override
    public void removeAllViews() {
        // Each child goes through removeat, so the hook and removedFromParent run for every
        // removed child.
        synchronized (this) {
            try {
                while (this.getChildCount() > 0) {
                    View removed = removeat(0);
                    if (removed instanceof AdvView)
                        ((AdvView) removed).removedFromParent();
                }
            } catch (Throwable ex) {
            }
            this.notifyAll();
        }
    }

    public interface AdvchangedListener {
        public void advChanged(JAdvertise lastadv, JAdvertise nextadv);
    }

    public ArrayList<OtherBanners> OtherBannersList = new ArrayList<OtherBanners>();

    /**
     * Equality uses only the view, so contains and remove match an entry whatever its time is.
     */
    public class OtherBanners {
        public View v;
        public long time;

        public OtherBanners(View v, long time) {
            this.time = time;
            this.v = v;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof OtherBanners) {
                return v.equals(((OtherBanners) obj).v);
            } else
                return super.equals(obj);
        }
    }

    /**
     * Returns the first registered view with that id, or null when none matches.
     */
    public View getViewfromOtherBaners(int id) {
        for (OtherBanners otherBanner : OtherBannersList) {
            if (otherBanner.v.getId() == id) {
                return otherBanner.v;
            }
        }
        return null;
    }

    public void addAdView(View view, int time) {
        OtherBanners ov = new OtherBanners(view, time);
        // Registering the same view twice keeps the first entry and its time.
        if (!OtherBannersList.contains(ov)) {
            OtherBannersList.add(ov);
        }
    }

    public void removeAdView(View view) {
        // The 0 time is never compared; removal matches on the view alone.
        OtherBanners ov = new OtherBanners(view, 0);
        OtherBannersList.remove(ov);
    }

}
