package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylanex.CylanexSys;
import com.cylanex.sharedPreferences.OurSharedPreferences;
import com.cylanex.sharedPreferences.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;
import stubserver.StubServer;

/** Job 10: the bug report, reached as users reach it (back at the main menu, then No in the exit dialog). */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    private MainActivity activity;

    @Before
    public void openBugReport() {
        StubServer.start();
        OurSharedPreferences.myself = null; // a fresh device for each test
        wifi();
        // a returning user: language chosen and warning accepted
        Settings.setSetting(Settings.getMd5Hash("SELECT_LANG"), 1, RuntimeEnvironment.getApplication());
        Settings.setSetting(Settings.getMd5Hash("WarningAcepted"), 1, RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> activity.currentFragment instanceof MainMenuFragment);
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.noButton).performClick();
        settle(() -> activity.findViewById(R.id.btn_send) != null);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void reportReachesTheServerAndItsReplyShows() {
        String promotionId = "" + CylanexSys.getPromotionId(activity);
        send("Sara", "sara@mail.example", "The drug list is empty");
        String reply = "Thanks Sara, report of 22 characters received.";
        settle(() -> reply.equals(message(ShadowDialog.getLatestDialog())));

        StubServer.Request report = reports().get(0);
        assertEquals("POST", report.method);
        assertEquals("apps.example", report.host);
        assertEquals("/" + activity.getPackageName() + "/bugreport/", report.path);
        Map<String, String> form = report.form();
        assertEquals("Sara", form.get("name"));
        assertEquals("sara@mail.example", form.get("mail"));
        assertEquals("The drug list is empty", form.get("explain"));
        assertEquals("enakhi", report.header("User-Agent"));
        assertEquals(new StringBuilder(promotionId).reverse().toString(), report.header("accept"));
    }

    @Test
    public void shortExplanationIsRefusedAndAStoppedServerGivesNetworkError() {
        send("Sara", "", "abcde");
        assertTrue(shows(activity.getString(R.string.bug_error)));
        sleep(300);
        assertEquals(0, reports().size());

        StubServer.stop();
        send("Sara", "", "long enough");
        settle(() -> shows(activity.getString(R.string.network_error)));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    private static List<StubServer.Request> reports() {
        List<StubServer.Request> reports = new ArrayList<>();
        for (StubServer.Request r : StubServer.received()) if (r.path.endsWith("/bugreport/")) reports.add(r);
        return reports;
    }

    /** A phone on Wi-Fi (Robolectric's default networks have no type name, which isNetworkAvailable reads). */
    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    private void send(String name, String mail, String explain) {
        ((TextView) activity.findViewById(R.id.txt_name)).setText(name);
        ((TextView) activity.findViewById(R.id.txt_email)).setText(mail);
        ((TextView) activity.findViewById(R.id.txt_explain)).setText(explain);
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Whether a snackbar (or any view) on screen shows this text. */
    private boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    private static void settle(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out; the stand-in received " + StubServer.received(), done.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
