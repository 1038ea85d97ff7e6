/*
 * Robolectric tests of the SDK engine through its public calls, with every request answered by a
 * stub server whose received list the tests inspect. Each test starts from fresh SDK singletons
 * bound to this test's application. Each ends by draining AsyncTask's serial executor, so one
 * test's replies are handled before the next test begins. The tests use await to poll until
 * sign-up, ad sync, promotion results, crash upload, push registration or payment callbacks
 * arrive. They then check the stored state and the Z form field of the requests that were sent.
 */
package com.cylanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cylanex.manager.views.ServedAds.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cylanex.communication.MyGcmListenerService;
import com.cylanex.communication.NetWorkConnectionChangeService;
import com.cylanex.listener.PromotionListener;
import com.cylanex.manager.db.DbInspector;
import com.cylanex.manager.services.DownloadMannager;
import com.cylanex.manager.services.VirtualServer;
import com.cylanex.manager.services.annotation.JAdvertise;
import com.cylanex.manager.services.annotation.JCrashs;
import com.cylanex.sharedPreferences.OurSharedPreferences;
import com.cylanex.sharedPreferences.Settings;
import com.cylanex.tools.mediaplayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import dalrolor.ara.com.illdruglittle.mine.AppDriver;
import stubserver.StubServer;

/** The SDK's engine as an app calls it, against the ad server stand-in (stubs/stubserver/AdServerStub). */
@RunWith(RobolectricTestRunner.class)
public class CylanexSysTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fresh process: the SDK's singletons start over with this test's application, at once, so
     * that work a former test left running cannot bring back its own.
     */
    @Before
    public void freshProcess() throws Exception {
        // Resets the singletons; the four calls that follow rebuild them at once with this
        // context.
        AppDriver.freshProcess();
        OurSharedPreferences.getInstance(context);
        DbInspector.getDb(context);
        VirtualServer.GetServer(context);
        DownloadMannager.getRequestQueue(context);
    }

    /** The answers a test's requests got are handled (AsyncTask's serial executor) before the next test starts. */
    @After
    public void drain() throws Exception {
        // A no-op task queued behind all earlier work. get returns only after it runs, which means
        // every earlier task has finished, and it fails after 30 s.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
    }

    private String signUp() throws Exception {
        // A one-element array, so the listener lambda can set it.
        final boolean[] signedUp = {false};
        CylanexSys.setSignUpCompleateListener(() -> signedUp[0] = true, context);
        CylanexSys.start(context);
        await(() -> signedUp[0]);
        return CylanexSys.getPromotionId(context);
    }

    private int promotion(String code) throws Exception {
        // Starts as null, so await keeps polling until onresult stores any code, including zero or
        // a negative one.
        final Integer[] result = {null};
        CylanexSys.requestPromotion(code, new PromotionListener() {
            @Override
            public void onresult(int r) {
                result[0] = r;
            }
        }, context);
        return await(() -> result[0]);
    }

    @Test
    public void startSignsUpSyncsAdsAndHandsThemOut() throws Exception {
        String code = signUp();
        // The promotion id has eight characters, drawn from upper-case letters and the digits 2 to
        // 9.
        assertTrue(code, code.matches("[A-Z2-9]{8}"));
        assertEquals(code, CylanexSys.getPromotionId(context));
        assertEquals("https://mainserver.example/fcmservic/",
                DownloadMannager.getURL(DownloadMannager.RequesType.Signup, false, context, null, null));

        VirtualServer server = VirtualServer.GetServer(context);
        // Waits until all four ads from the server are stored.
        await(() -> server.getAllAdv(-1, false).size() == 4);
        JAdvertise interstitial = server.getAnotherAdv(JAdvertise.MAIN_TYPE_INTERSTITIAL, "i");
        assertEquals("Lab tests explained", interstitial.getTitle());
        assertNotNull(server.getAnotherAdv(JAdvertise.MAIN_TYPE_BANER, "slot"));

        // Once the interstitial has been shown it is no longer handed out, and a show report
        // carries its id as X inside Z.
        server.AdvShowed(interstitial);
        assertEquals(null, server.getAnotherAdv(JAdvertise.MAIN_TYPE_INTERSTITIAL, "i"));
        await(() -> StubServer.received().stream().anyMatch(r -> r.path.startsWith("/fcmservic/show")
                && r.form().get("Z").contains("\"X\":" + interstitial.getId())));
        // Disabling the banner type makes banner lookups return null.
        CylanexSys.disableAd(CylanexSys.AD_TYPE_BANNER, context);
        assertEquals(null, server.getAnotherAdv(JAdvertise.MAIN_TYPE_BANER, "slot"));
    }

    @Test
    public void offlineStartWaitsForTheNetworkThenSignsUp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CylanexSys.start(context);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An offline start schedules one job and leaves no promotion id yet.
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(null, CylanexSys.getPromotionId(context));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Calls the job service's onStartJob directly with null parameters, as the scheduler would
        // once the network is back.
        Robolectric.setupService(NetWorkConnectionChangeService.class).onStartJob(null);
        await(() -> CylanexSys.getPromotionId(context));
    }

    @Test
    public void settingsMovedFromTheOldFileLeaveTheInitFlagBehind() {
        // Writes the init flag and one other key into the old file, which getInstance moves over.
        context.getSharedPreferences("Mapp", Context.MODE_PRIVATE).edit()
                .putInt(Settings.Setting.IS_INITED.name2(), 1).putString("kept", "yes").commit();
        // Clears the cached instance so that getInstance reads the old file again.
        OurSharedPreferences.myself = null;
        SharedPreferences moved = OurSharedPreferences.getInstance(context).getSettings();
        assertEquals("yes", moved.getString("kept", null));
        assertFalse(moved.contains(Settings.Setting.IS_INITED.name2()));
    }

    @Test
    public void cipheredRequestsAndAnswersWhenTheCodingLevelAsks() throws Exception {
        Settings.setSetting(Settings.Setting.CODDING_LEVEL, 0, context);
        assertTrue(signUp().matches("[A-Z2-9]{8}"));
        // Picks the sign-up posts with Y=1 and keeps the last one through reduce. Its Z must
        // contain no '{', so it is not plain JSON.
        StubServer.Request signup = StubServer.received().stream()
                .filter(r -> r.path.equals("/fcmservic/") && "1".equals(r.form().get("Y"))).reduce((a, b) -> b).get();
        assertFalse(signup.form().get("Z").contains("{"));
    }

    @Test
    public void promotionCodesGetTheStandInsResults() throws Exception {
        String first = signUp();
        // Deleting the device id makes the second sign-up count as a new device, with a different
        // code.
        Settings.deleteKey(Settings.Setting.DEVICE_ID, context);
        Thread.sleep(5100);
        String second = signUp();
        assertNotEquals(first, second);

        // The expected codes are the server's answers for the caller's own code, for the other
        // device's code, for that code again, and for it once more after a pause.
        assertEquals(-5, promotion(second));
        Thread.sleep(5100);
        assertEquals(-2, promotion(first));
        assertEquals(-10, promotion(first));
        Thread.sleep(5100);
        assertEquals(-3, promotion(first));
    }

    @Test
    public void crashCaughtByTheAppIsSentOnTheNextStart() throws Exception {
        // one application per process, as on a device: only this test's MyApplication handles the crash
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        ((Application) context).onCreate();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the catalog");
        });
        crashing.start();
        // join waits until the thread has ended and its crash has been handled, so the row is
        // already stored as unsent.
        crashing.join();
        assertEquals(1, DbInspector.select("select * from JCrashs where was_send=0", null, JCrashs.class, context).size());

        signUp();
        // The next start uploads the crash, marks it sent, and sends a body containing the
        // exception message.
        await(() -> DbInspector.select("select * from JCrashs where was_send=1", null, JCrashs.class, context).size() == 1);
        assertTrue(StubServer.received().stream().anyMatch(r -> r.path.equals("/fcmservic/crashes/")
                && r.form().get("Z").contains("boom in the catalog")));
    }

    @Test
    public void pushTokenTopicsAndPushedAdsReachTheEngine() throws Exception {
        // The topic is requested before any token exists. It must be sent together with the token,
        // and the saved list must be empty afterwards.
        CylanexSys.requestTopic("news", context);
        Robolectric.setupService(MyGcmListenerService.class).onNewToken("token-1");
        await(() -> VirtualServer.isGcmRegistered(context));
        assertTrue(StubServer.received().stream().anyMatch(r -> r.path.equals("/fcmservic/update/")
                && r.form().get("Z").contains("token-1") && r.form().get("Z").contains("news")));
        assertEquals("[]", Settings.getSetting(Settings.Setting.TO_SAVE_TOPICS, "[]", context));

        Bundle push = new Bundle();
        push.putString("message", "{\"a\":50,\"c\":1,\"f\":3,\"g\":{\"a\":\"Pushed\"},\"h\":{}}");
        // After onMessageReceived the engine must hold an interstitial with id 50 and the title
        // Pushed.
        CylanexSys.onMessageReceived("/topics/news", push, context);
        assertTrue(VirtualServer.GetServer(context).getAllAdv(JAdvertise.MAIN_TYPE_INTERSTITIAL, true).stream()
                .anyMatch(ad -> ad.getId() == 50 && "Pushed".equals(ad.getTitle())));
    }

    @Test
    public void paymentChecksAndStatusAnswerFromTheStandIn() throws Exception {
        String code = signUp();
        final String[] result = {null, null};
        // Both checks run at once. The payment check must report canceled, and the buyer check
        // must report the error code.
        CylanexSys.checkPayment(1000f, "authority", "vip", context.getPackageName(), CylanexSys.PAYMENT_CHECK_TYPE_ZARINPAL,
                new CylanexSys.PaymentResult() {
                    public void onSuccess(String msg, int resultCode) {
                        result[0] = msg + resultCode;
                    }

                    public void onFailure(String msg, int resultCode) {
                        result[0] = "failure" + resultCode;
                    }
                }, context);
        CylanexSys.checkBuyer("buyer", new CylanexSys.PaymentResult() {
            public void onSuccess(String msg, int resultCode) {
                result[1] = "success" + resultCode;
            }

            public void onFailure(String msg, int resultCode) {
                result[1] = "failure" + resultCode;
            }
        }, context);
        await(() -> result[0] != null && result[1] != null);
        assertEquals("Canceled" + CylanexSys.PAYMENT_CHECK_RESULT_CANCELED, result[0]);
        assertEquals("failure" + CylanexSys.PAYMENT_CHECK_BUYER_RESULT_ERROR, result[1]);
        // The status text includes the promotion code, and the app counts as unpaid.
        assertTrue(CylanexSys.getStatus(context).contains(code));
        assertFalse(CylanexSys.isAppWasPaid(context));
    }

    /**
     * Passes as long as playSound returns without throwing.
     */
    @Test
    public void notificationSoundThatCannotBeLoadedIsSkipped() {
        // no sound is known for the default notification uri here, so MediaPlayer.create gives null
        mediaplayer.playSound(context);
    }
}
