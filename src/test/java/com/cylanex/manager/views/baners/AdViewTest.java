/*
 * Checks the SDK banner in three setups. In under-views mode, attaching puts the page and then the
 * banner into a vertical column, and after the first fill the served banner ad must show. Its
 * close button must then show the view with id 101. Two hand-built banners must keep filling while
 * attached, show the served ad once synced, hold still while detached and fill again when
 * reattached. The app's own banner must show the served ad and report a tap on it.
 */
package com.cylanex.manager.views.baners;

import static com.cylanex.manager.views.ServedAds.await;
import static com.cylanex.manager.views.ServedAds.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.cylanex.CylanexSys;
import com.cylanex.manager.views.ServedAds;
import com.cylanex.manager.views.baners.views.PictureMessageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.mine.AppDriver;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;

import java.time.Duration;

/** Job 19: the SDK's banner view with the banner that the ad server stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    @Test
    public void attachedBannerGoesUnderTheActivitysViewsAndItsCloseButtonOpensTheMenu() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServedAds.sync(activity);
        View page = new View(activity);
        activity.setContentView(page);

        AdView banner = CylanexSys.attachBannerToActivity(activity, CylanexSys.BANNER_MODE_UNDER_VIEWS);
        LinearLayout column = (LinearLayout) banner.getParent();
        // The banner's parent is a LinearLayout holding the page first and the banner second,
        // which places the banner under the activity's views.
        assertEquals(page, column.getChildAt(0));
        assertEquals(banner, column.getChildAt(1));

        // Moving the looper clock on by 5 seconds lets the delayed first fill run; await then
        // polls until the flipper's first child is the ad view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the banner's first fill
        PictureMessageView ad = await(() -> banner.advFlipper.getChildAt(0) instanceof PictureMessageView
                ? (PictureMessageView) banner.advFlipper.getChildAt(0) : null);
        assertEquals(ServedAds.BANNER, ad.advertise.getId());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, banner.btnClose.getVisibility());
        TextView line = (TextView) ((TextSwitcher) ad.getChildAt(0)).getCurrentView();
        assertEquals("Every drug, offline.", line.getText().toString().trim());

        banner.btnClose.performClick();
        // The close click is expected to make the parent of the view with id 101 visible.
        assertEquals(View.VISIBLE, ((View) banner.findViewById(101).getParent()).getVisibility());
    }

    /**
     * A banner goes on filling while it is attached, whatever a fill finds (no ad yet, banners
     * switched off, its one other banner already shown), stops when it is detached and starts
     * again when it is attached again.
     */
    @Test
    public void bannersFillWhileAttachedAndShowAdsThatArriveLater() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppDriver.freshProcess();
        // Banners start switched off, so the first fills find neither an ad nor permission to show
        // one.
        CylanexSys.disableAd(CylanexSys.AD_TYPE_BANNER, activity);
        AdView alone = new AdView(activity), withOther = new AdView(activity);
        View other = new View(activity);
        other.setTag("2");
        withOther.addView(other);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(alone);
        column.addView(withOther);
        activity.setContentView(column);
        // With no ad and banners off, eight simulated seconds leave withOther's flipper empty.
        assertNull(shown(withOther, 8)); // no ad yet, and banners are off

        CylanexSys.enableAd(CylanexSys.AD_TYPE_BANNER, activity);
        // Once banners are on, a fill moves the child tagged 2 into withOther's flipper while no
        // served ad exists.
        await(() -> shown(withOther, 1) == other);
        assertEquals(other, shown(withOther, 6)); // still no ad: the other banner stays
        ServedAds.sync(activity);
        await(() -> shown(alone, 1) instanceof PictureMessageView && shown(withOther, 0) instanceof PictureMessageView);

        View served = shown(withOther, 0);
        column.removeView(withOther);
        // While detached, the banner must keep the same view even after 45 simulated seconds, so
        // filling has stopped.
        assertEquals(served, shown(withOther, 45));
        column.addView(withOther);
        // After reattaching, a fill shows the tagged child again, which shows filling has started
        // again.
        await(() -> shown(withOther, 1) == other);
    }

    /** The banner's shown view after the main looper's clock has gone on by that many seconds. */
    private static View shown(AdView banner, int seconds) throws InterruptedException {
        // Advances one simulated second at a time with a real sleep in between, so a fill that
        // fetches on its own thread can finish before the next tick.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50); // a fill fetches on a thread of its own
        }
        // A last idle runs whatever the final fetch posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return banner.advFlipper.getChildAt(0);
    }

    /** The app's own banner view (activity_main's R.id.banner) shows the served banner between its AdMob banner turns. */
    @Test
    public void appBannerShowsTheServedBannerAndReportsItsClick() throws Exception {
        AppDriver.returningUser();
        AppDriver app = new AppDriver();
        MainActivity main = app.start(AppDriver.intent(null));
        AdView banner = main.findViewById(R.id.banner);
        // Each poll moves the clock on by a second so the banner's turns come round; the ad only
        // counts once the banner itself is shown.
        PictureMessageView ad = await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View shown = banner.advFlipper.getChildAt(0);
            return shown instanceof PictureMessageView && banner.isShown() ? (PictureMessageView) shown : null;
        });
        assertEquals(ServedAds.BANNER, ad.advertise.getId());
        assertEquals(View.VISIBLE, banner.btnClose.getVisibility());
        tap(ad);
        await(() -> reported("clicks", ServedAds.BANNER));
        Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
        // The message query holds the URL-encoded text, so its spaces become plus signs.
        assertEquals("medazmoon://?message=Drug+guide+plus", opened.getDataString());
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the view's centre, 50 ms apart, make a tap through
        // dispatchTouchEvent, so the view's touch handling sees it, which performClick would
        // bypass.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }
}
