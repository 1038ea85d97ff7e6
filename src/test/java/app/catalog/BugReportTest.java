/*
 * Robolectric tests of the bug report screen against a stub HTTP server. Each test starts the app
 * as a returning user and opens the report through back and then the exit dialog's No button. It
 * then fills the three fields, taps send and drives the main looper until the expected text
 * appears. The tests check the form and headers the server receives, the refusal of a too-short
 * explanation, the network error once the server is down, and that a reply arriving after the user
 * has left the screen shows nothing.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylanex.CylanexSys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.mine.AppDriver;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;
import stubserver.StubServer;

/** Job 10: the bug report, reached as users reach it (back at the main menu, then No in the exit dialog). */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    private final AppDriver app = new AppDriver();
    private MainActivity activity;

    @Before
    public void openBugReport() {
        // Called before start so that this launch runs with the returning-user state already in
        // place.
        AppDriver.returningUser();
        activity = app.start(AppDriver.intent(null));
        app.pressBack();
        app.tap(activity.getString(R.string.NoIHateYou));
        // Fails here if back followed by No no longer lands on the report, so later failures point
        // at the report itself.
        assertTrue(activity.currentFragment instanceof BugReportFragment);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    @Test
    public void reportReachesTheServerAndItsReplyShows() {
        // Read before sending because the accept header is compared with this id reversed; for
        // example, "AB12" must arrive as "21BA". Concatenating with an empty string turns a null
        // id into the text "null".
        String promotionId = "" + CylanexSys.getPromotionId(activity);
        send("Sara", "sara@mail.example", "The drug list is empty");
        // The reply repeats the name and counts the explanation: "The drug list is empty" has 22
        // characters.
        String reply = "Thanks Sara, report of 22 characters received.";
        waitFor(() -> shows(reply));

        // reports() keeps only paths ending in /bugreport/, so other requests sent at the same
        // time cannot shift which request is at index 0.
        StubServer.Request report = reports().get(0);
        assertEquals("POST", report.method);
        assertEquals("apps.example", report.host);
        assertEquals("/" + activity.getPackageName() + "/bugreport/", report.path);
        // The body is read as a form, so each field is checked by its key: name, mail and explain.
        Map<String, String> form = report.form();
        assertEquals("Sara", form.get("name"));
        assertEquals("sara@mail.example", form.get("mail"));
        assertEquals("The drug list is empty", form.get("explain"));
        assertEquals("enakhi", report.header("User-Agent"));
        assertEquals(new StringBuilder(promotionId).reverse().toString(), report.header("accept"));
    }

    @Test
    public void shortExplanationIsRefusedAndAStoppedServerGivesNetworkError() {
        // A five-character explanation is refused on the device with bug_error, and no request
        // reaches the server.
        send("Sara", "", "abcde");
        waitFor(() -> shows(activity.getString(R.string.bug_error)));
        assertEquals(0, reports().size());

        // With the server stopped, the same send must take the network-error path, and the loading
        // view must be hidden again once it has.
        StubServer.stop();
        send("Sara", "", "long enough");
        waitFor(() -> shows(activity.getString(R.string.network_error)));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    private void send(String name, String mail, String explain) {
        ((TextView) activity.findViewById(R.id.txt_name)).setText(name);
        ((TextView) activity.findViewById(R.id.txt_email)).setText(mail);
        ((TextView) activity.findViewById(R.id.txt_explain)).setText(explain);
        // The click only posts work; idle() runs it once. Replies come later from other threads,
        // so callers still have to wait for them.
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheScreenBeforeTheReplyKeepsTheAppRunning() {
        send("Sara", "", "The drug list is empty");
        // the main looper runs until the report is out, so its reply waits for the next run
        for (int i = 0; i < 400 && reports().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertFalse(reports().isEmpty());
        // executePendingTransactions applies the back-stack pop at once, so the check that follows
        // sees the screen that is now current.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(activity.currentFragment instanceof BugReportFragment);
        // the reply, or a retry after Volley's 2.5 s timeout, arrives meanwhile
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) app.settle();
        // After six seconds of settling, the late reply must not be shown anywhere, including in a
        // dialog.
        assertFalse(shows("Thanks Sara, report of 22 characters received."));
    }

    /** Whether the window (its snackbar) or an open dialog shows this text; the SDK's sign-up may open the introducer dialog meanwhile. */
    private boolean shows(String text) {
        // texts collects every text under the decor view, so a snackbar attached to the window is
        // found too.
        if (AppDriver.texts(activity.getWindow().getDecorView()).contains(text)) return true;
        // Each dialog has its own window, so each one is searched separately.
        for (Dialog d : AppDriver.dialogs()) if (AppDriver.texts(d.getWindow().getDecorView()).contains(text)) return true;
        return false;
    }

    private static List<StubServer.Request> reports() {
        List<StubServer.Request> reports = new ArrayList<>();
        for (StubServer.Request r : StubServer.received()) if (r.path.endsWith("/bugreport/")) reports.add(r);
        return reports;
    }

    /** Runs the main looper while the reachability thread and Volley work, until the condition holds. */
    private static void waitFor(BooleanSupplier done) {
        // Allows up to 400 rounds. Each round sleeps 50 ms in real time so background threads can
        // progress, then advances the looper clock by 100 ms so delayed posts run. This gives at
        // most about 20 s of wall time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked again after the loop, so a timeout fails with the list of
        // requests the server got.
        assertTrue("timed out; the stand-in received " + StubServer.received(), done.getAsBoolean());
    }
}
