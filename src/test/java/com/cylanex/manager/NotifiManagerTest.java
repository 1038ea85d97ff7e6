/*
 * Checks two notification paths. In the first, ServedAds.sync stores the served ads, and the
 * notification ad must be posted and its show reported. Firing its content intent must then report
 * a click, remove the notification and start an activity with a message URI. In the second, ads
 * built here from JSON go through NotifiManager.showNotifi, and each one's first action button
 * must carry its own ad back as JSON. Both tests read posted notifications from the shadow of one
 * NotificationManager.
 */
package com.cylanex.manager;

import static com.cylanex.manager.views.ServedAds.await;
import static com.cylanex.manager.views.ServedAds.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JsonBaby;
import com.cylanex.manager.views.ServedAds;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import dalrolor.ara.com.illdruglittle.mine.AppDriver;

/** Job 22: the notification ad that the ad server stand-in serves, its tap, and ads' buttons. */
@RunWith(RobolectricTestRunner.class)
public class NotifiManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow keeps every notification posted to this manager by id, so the tests find an ad's
     * notification by casting its long id to int.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void servedNotificationIsPostedAndItsTapReachesAnswerRecvier() throws Exception {
        ServedAds.sync(app);
        // getNotification gives null until the ad is posted, and await treats null as not ready,
        // so this polls the main looper until it appears.
        Notification posted = await(() -> notifications.getNotification((int) ServedAds.NOTIFICATION));
        assertEquals("Health tip of the day", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        await(() -> reported("show", ServedAds.NOTIFICATION));

        // Sending the content intent acts as the user's tap; the lines below expect it to report a
        // click, cancel the notification and start an activity.
        posted.contentIntent.send();
        await(() -> reported("clicks", ServedAds.NOTIFICATION));
        assertNull(notifications.getNotification((int) ServedAds.NOTIFICATION));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The title travels URL-encoded in the message query, so its spaces become plus signs.
        assertEquals("medazmoon://?message=Health+tip+of+the+day", opened.getDataString());
    }

    @Test
    public void eachAdsButtonCarriesThatAd() {
        AppDriver.freshProcess();
        // Each pair is an ad id and a button type; with two distinct ids, a button intent holding
        // the wrong ad would fail the id check below.
        long[][] adAndButtonType = {{5, 2}, {6, 1}};
        for (long[] ad : adAndButtonType) {
            // The button list is a JSON string nested inside the ad's q value, so its quotes stay
            // escaped by backslashes after the single quotes are swapped for double ones below.
            String button = "{\\'title\\':\\'Open\\',\\'icon\\':\\'m_ara_logo\\',\\'type\\':" + ad[1] + "}";
            String json = "{'a':" + ad[0] + ",'f':2,'g':{'a':'Ad','b':'Text','q':'[" + button + "]'},'h':{}}";
            NotifiManager.showNotifi(JsonBaby.fill(new JAdvertise(), json.replace('\'', '"')), app, false);
        }
        for (long[] ad : adAndButtonType) {
            Intent tap = shadowOf(notifications.getNotification((int) ad[0]).actions[0].actionIntent).getSavedIntent();
            assertEquals(ad[0], new Gson().fromJson(tap.getStringExtra("ADV"), JAdvertise.class).getId());
        }
    }
}
