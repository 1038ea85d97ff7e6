package com.cylanex.manager.views;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cylanex.CylanexSys;
import com.cylanex.manager.services.VirtualServer;

import java.util.concurrent.Callable;

import dalrolor.ara.com.illdruglittle.mine.AppDriver;
import stubserver.StubServer;

/**
 * Test helper: the SDK as a fresh process would find it, synced with the ad server stand-in
 * (stubs/stubserver/AdServerStub serves ads 1 banner, 2 interstitial, 3 badger, 4 notification).
 */
public final class ServedAds {
    public static final long BANNER = 1, INTERSTITIAL = 2, BADGER = 3, NOTIFICATION = 4;

    /** Starts the SDK (sign-up, then the ads) and waits until the served ads are stored. */
    public static void sync(Context context) throws Exception {
        AppDriver.freshProcess();
        CylanexSys.start(context);
        await(() -> VirtualServer.GetServer(context).getAllAdv(-1, false).size() == 4);
    }

    /** Runs the main looper until value gives a result (not null, not false). */
    public static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Whether the stand-in got an event (show, clicks; important or not) for the ad. */
    public static boolean reported(String event, long ad) {
        for (StubServer.Request r : StubServer.received()) {
            if (r.path.startsWith("/fcmservic/" + event) && r.form().getOrDefault("Z", "").contains("\"X\":" + ad))
                return true;
        }
        return false;
    }

    /** The first shown view of that class in any window on the screen (activities, popups, dialogs). */
    public static <T extends View> T onScreen(Class<T> type) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            T v = find(window, type);
            if (v != null) return v;
        }
        return null;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Whether a shown text view under root holds the text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) return true;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }
}
