/*
 * Drives the badger ribbon from start to finish. After ServedAds.sync stores the served ads,
 * attachBadgerToActivity must add a bottom-left ribbon showing the badger ad's title with a count
 * of 1, and a launcher badge broadcast must carry the same count. A separately created updateBar
 * added to the content view must fill its own ribbon the same way. Clicking the ribbon opens the
 * BadgerList dialog. Clicking its row must close the dialog, report a click, hide the ribbon and
 * set the launcher badge back to 0.
 */
package com.cylanex.manager.views.badger;

import static com.cylanex.manager.views.ServedAds.await;
import static com.cylanex.manager.views.ServedAds.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanex.CylanexSys;
import com.cylanex.manager.views.ServedAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 21: the badger ribbon and its list with the badger ad that the ad server stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class BadgerManagerTest {

    @Test
    public void ribbonCountsTheServedBadgerAdAndOpensItsList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServedAds.sync(activity);

        CylanexSys.attachBadgerToActivity(activity, CylanexSys.BADGER_POSITION_BOTTOM_LEFT);
        UpdatebarBar ribbon = ServedAds.find(activity.getWindow().getDecorView(), UpdatebarBar.class);
        await(() -> ServedAds.shows(ribbon, "New in the catalog"));
        assertTrue(ServedAds.shows(ribbon, "1"));
        assertEquals(updateBar.POSITION_LEFT_BOTTOM, ribbon.position);
        // getRules holds a nonzero entry at ALIGN_PARENT_BOTTOM only when that rule is set, which
        // confirms the bottom placement.
        assertTrue(((RelativeLayout.LayoutParams) ribbon.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
        assertEquals(1, launcherBadge(activity));
        updateBar inLayout = new updateBar(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(inLayout);
        await(() -> ServedAds.shows(inLayout.ribbon, "New in the catalog") && ServedAds.shows(inLayout.ribbon, "1"));

        ((ViewGroup) ribbon).getChildAt(0).performClick();
        // The list is the dialog shown most recently, after the click on the ribbon's first child.
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof BadgerList && list.isShowing());
        TextView row = ServedAds.find(list.getWindow().getDecorView(), TextView.class);
        // The row holds the ad's title and text on two lines, joined by a newline.
        assertEquals("New in the catalog\nTen new illnesses", row.getText().toString());

        row.performClick();
        assertFalse(list.isShowing());
        await(() -> reported("clicks", ServedAds.BADGER));
        await(() -> ribbon.getVisibility() == View.INVISIBLE);
        assertEquals(0, launcherBadge(activity));
    }

    /**
     * Scans the broadcasts from newest to oldest so the latest badge update wins; -1 means no
     * update was sent or it lacked the count extra.
     */
    private static int launcherBadge(Activity activity) {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("badge_count", -1);
        }
        return -1;
    }
}
