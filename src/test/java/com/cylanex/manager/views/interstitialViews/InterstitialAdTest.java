/*
 * These tests cover interstitial ads under Robolectric. Before ServedAds.sync, a request reports
 * notAvailable. After sync, one request shows an AdView and reports isShowing, and closing it
 * reports wasDismissed. A further request reports notAvailable again. The second test builds both
 * picture views from the first interstitial that VirtualServer holds, then removes them at once.
 * The listener records every callback as a string in calls, so the assertions compare against the
 * list's toString.
 */
package com.cylanex.manager.views.interstitialViews;

import static com.cylanex.manager.views.ServedAds.await;
import static com.cylanex.manager.views.ServedAds.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cylanex.CylanexSys;
import com.cylanex.advertiseInterfaces.AdStateListener;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.views.ServedAds;
import com.cylanex.manager.views.baners.AdView;
import com.cylanex.manager.views.interstitialViews.views.PictureTextView;
import com.cylanex.manager.views.interstitialViews.views.PictureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dalrolor.ara.com.illdruglittle.mine.AppDriver;

import java.util.ArrayList;
import java.util.List;

/** Job 20: showInterstitialAd with the interstitial that the ad server stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    /**
     * Each entry is the callback name, a space and the request code. List.toString wraps the
     * entries in brackets and joins them with ", ", so two calls give "[notAvailable 1, isShowing
     * 1]".
     */
    private final List<String> calls = new ArrayList<>();
    private final AdStateListener listener = new AdStateListener() {
        @Override
        public void isShowing(int requestCode) {
            calls.add("isShowing " + requestCode);
        }

        @Override
        public void wasDismissed(int requestCode) {
            calls.add("wasDismissed " + requestCode);
        }

        @Override
        public void notAvailable(int requestCode) {
            calls.add("notAvailable " + requestCode);
        }
    };

    @Test
    public void servedInterstitialShowsOnceAndReportsToTheListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // freshProcess clears VirtualServer and the other singletons and starts StubServer, so the
        // first request below finds no interstitial yet.
        AppDriver.freshProcess();
        CylanexSys.showInterstitialAd(activity, listener);
        // With nothing synced, the SDK answers at once with notAvailable. The request code is 1 on
        // every call in this test.
        assertEquals("[notAvailable 1]", calls.toString());
        // After sync, the served interstitial is there for the next showInterstitialAd call.
        ServedAds.sync(activity);

        CylanexSys.showInterstitialAd(activity, listener);
        assertEquals("[notAvailable 1, isShowing 1]", calls.toString());
        // onScreen returns the AdView that is now shown, or null once none is. shows checks that
        // the view displays the given text.
        AdView shown = ServedAds.onScreen(AdView.class);
        assertTrue(ServedAds.shows(shown, "What each result means"));

        // Closing through btnClose must both take the view off the screen and send wasDismissed to
        // the same listener.
        shown.btnClose.performClick();
        assertNull(ServedAds.onScreen(AdView.class));
        assertEquals("[notAvailable 1, isShowing 1, wasDismissed 1]", calls.toString());

        CylanexSys.showInterstitialAd(activity, listener);
        // The fourth entry, at index 3, shows that the ad already shown is not offered again.
        assertEquals("notAvailable 1", calls.get(3));
    }

    /** A picture interstitial taken down before its picture has arrived lets go of its image without an error. */
    @Test
    public void pictureInterstitialsTakenDownBeforeTheirPictureArrives() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServedAds.sync(activity);
        // sync must run first: with nothing stored, getAllAdv has no element and get(0) throws.
        JAdvertise ad = VirtualServer.GetServer(activity).getAllAdv(JAdvertise.MAIN_TYPE_INTERSTITIAL, false).get(0);
        PictureView picture = new PictureView(activity, ad);
        PictureTextView pictureText = new PictureTextView(activity, ad);
        // Both views are taken down straight after construction, before any picture can arrive.
        // The test fails only if this throws or the image stays attached.
        picture.doJobsAfterRemoveFromParent();
        pictureText.doJobsAfterRemoveFromParent();
        assertNull(picture.image.getParent());
    }
}
