package com.cylanex.scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.cylanex.CylanexSys;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.views.baners.AdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchViewsTest {
    static String ad(long id, int type, int sub, String title) {
        return "{\"id\":" + id + ",\"adv_type\":" + type + ",\"intent_info\":{},\"adv_Info\":{\"title\":\"" + title + "\",\"explain\":\"hello " + id + "\",\"advtype\":" + sub + "}}";
    }
    void settle(int ms) throws Exception {
        for (int i = 0; i < ms / 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20); }
    }
    void dump(View v, String in) {
        System.out.println(in + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), in + "  ");
    }
    @Test public void all() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualServer s = VirtualServer.GetServer(a);
        s.saveResult("{\"j1\":[" + ad(1, 1, 1, "banner one") + "," + ad(2, 3, 3, "inter two") + "," + ad(3, 5, 1, "badger three") + "," + ad(4, 5, 1, "badger three") + "]}", "t");
        System.out.println("banners " + s.getAllAdv(1, false).size() + " badger " + s.getAllAdv(5, true).size());
        AdView v = CylanexSys.attachBannerToActivity(a, CylanexSys.BANNER_MODE_UNDER_VIEWS);
        settle(7000);
        dump(v, "");
        System.out.println("close " + v.btnClose.getVisibility());
        CylanexSys.attachBadgerToActivity(a, 2);
        settle(500);
        dump(a.findViewById(android.R.id.content), "C ");
        final boolean[] st = new boolean[3];
        CylanexSys.showInterstitialAd(a, new com.cylanex.advertiseInterfaces.AdStateListener() {
            public void isShowing(int r) { st[0] = true; }
            public void wasDismissed(int r) { st[1] = true; }
            public void notAvailable(int r) { st[2] = true; }
        });
        settle(500);
        System.out.println("inter " + st[0] + st[1] + st[2] + " windows " + android.view.WindowManagerGlobal.getInstance().getWindowViews());
        for (View w : android.view.WindowManagerGlobal.getInstance().getWindowViews()) dump(w, "W ");
    }
}
