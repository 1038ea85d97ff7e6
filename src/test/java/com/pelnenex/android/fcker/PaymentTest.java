/*
 * These tests cover the paid VIP path and the views that depend on the purchase state. The main
 * test goes from the drawer item to PayPromo and then to Payment. There it confirms the dialog and
 * fetches the gateway page served by StubServer, as a browser would, and follows the page's link
 * back into Payment. It then waits for a verification request and the bad_payment message, and
 * checks the app is still unpaid. Other tests cover an unreachable gateway, the unpaid banner and
 * the purchased state. The static helpers await, latestDialog, message, freshProcess and
 * setPurchasedByTest are shared with PromotionTest.
 */
package com.pelnenex.android.fcker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.catalog.AdPaymentHelper;
import app.catalog.BaseFragment;
import app.res.values.Ids;
import app.resources.StringIds;

import com.cylanex.manager.views.baners.views.baseAdView;
import com.cylanex.sharedPreferences.Settings;
import com.google.gson.Gson;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.mine.AppDriver;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import payment.gateway.PaymentRecord;
import payment.gateway.ZarinpalGateway;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshProcess();
    }

    /** The singletons keep the first context they get: each test starts as a new process would, past the first-run dialogs. */
    static void freshProcess() throws Exception {
        AppDriver.returningUser();
        // The gateway singleton is dropped, so the next payment builds it again with the current
        // test's context.
        ZarinpalGateway.instance = null;
    }

    /** The purchased state: only test code puts it in place. */
    static void setPurchasedByTest(Context context) {
        // Two settings together make the app purchased: the record stored as JSON under the hashed
        // "PAYMENT_illdrug" key, and the SKU under the hashed "PAYMENT" key.
        PaymentRecord paid = new PaymentRecord("A1", "R1", "M", 1, 100, 0, null, null);
        Settings.setSetting(Settings.getMd5Hash("PAYMENT_illdrug"), new Gson().toJson(paid), context);
        Settings.setSetting(Settings.getMd5Hash("PAYMENT"), "illdrug", context);
    }

    /**
     * Polls the condition, checking it before each wait, so a condition that already holds returns
     * at once. Between checks it runs the main looper's due tasks, because posted callbacks run
     * only then, and sleeps 20 ms. The test fails with "timed out" once 20,000 ms have passed.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // Returns null when the dialog has no message view, so the equals checks inside await stay
        // false instead of throwing.
        TextView text = dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Counts the StubServer requests whose path ends with PaymentVerification.json. Comparing the
     * count before and after shows whether a new verification was sent.
     */
    private static int verifications() {
        int n = 0;
        for (StubServer.Request r : StubServer.received()) {
            if (r.path.endsWith("PaymentVerification.json")) n++;
        }
        return n;
    }

    @Test
    public void vipPurchaseThroughStandInEndsUnpaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_enablevip));
        Intent promo = shadowOf(main).getNextStartedActivity();
        assertEquals(PayPromo.class.getName(), promo.getComponent().getClassName());

        PayPromo chooser = Robolectric.buildActivity(PayPromo.class, promo).setup().get();
        chooser.findViewById(Ids.buy).performClick();
        Intent pay = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Payment.class.getName(), pay.getComponent().getClassName());

        final ActivityController<Payment> payment = Robolectric.buildActivity(Payment.class, pay).setup();
        // The positive button of the dialog Payment opens starts the gateway request. The browser
        // intent comes later, so await fills a one-element array, which the lambda can assign
        // because it is effectively final.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] page = new Intent[1];
        await(() -> (page[0] = shadowOf(payment.get()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());

        // the browser's part: open the StartPay page and follow its link back to the app
        String html;
        try (InputStream in = new URL(page[0].getData().toString()).openStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // page as a single token.
            html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // The first href on the page is taken as the return link. It must use the
        // drugandillpayment scheme to reach Payment through newIntent.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(link.find());
        Uri back = Uri.parse(link.group(1));
        assertEquals("drugandillpayment", back.getScheme());
        // Recorded before the link is delivered, so the wait below needs a verification sent after
        // it.
        int before = verifications();
        payment.newIntent(new Intent(Intent.ACTION_VIEW, back));

        final String bad = app.getString(StringIds.bad_payment);
        await(() -> verifications() > before && bad.equals(message(latestDialog())));
        // The expected result is unpaid: no purchase, no payment record, and the bonus still
        // available.
        assertFalse(AdPaymentHelper.isPurchased(main, "illdrug"));
        assertFalse(AdPaymentHelper.hasPayment(main));
        assertTrue(BaseFragment.isBonusEligible(1, main));
    }

    @Test
    public void unreachableGatewayEndsInTheFailedPaymentMessage() throws Exception {
        Intent pay = new Intent(app, Payment.class).putExtra(Payment.KEY_SKU, "illdrug")
                .putExtra(Payment.KEY_CALLBACK_URL, "drugandillpayment://pay").putExtra(Payment.KEY_AMOUNT, 1000L);
        // no answer from the gateway, as when the device has no connection
        StubServer.stop();
        try {
            Robolectric.buildActivity(Payment.class, pay).setup();
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            final String bad = app.getString(StringIds.bad_payment);
            await(() -> bad.equals(message(latestDialog())));
        } finally {
            StubServer.start();
        }
    }

    // the SDK's banner view hands added views on to its flipper, which shows them between served ads
    private static boolean holdsAdMob(com.cylanex.manager.views.baners.AdView banner) {
        // The flipper's OtherBannersList holds views added to the banner. One Google Mobile Ads
        // AdView among them counts as the unpaid banner.
        for (baseAdView.OtherBanners other : banner.advFlipper.OtherBannersList) {
            if (other.v instanceof com.google.android.gms.ads.AdView) return true;
        }
        return false;
    }

    @Test
    public void unpaidShowsAdMobBannerInBannerView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(holdsAdMob(main.findViewById(R.id.banner)));
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_enablevip).isVisible());
    }

    @Test
    public void purchasedRemovesBannerUnlocksRowsAndHidesVip() {
        // Set before MainActivity is built, so the activity reads the purchased state while it
        // starts.
        setPurchasedByTest(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup parent = main.findViewById(R.id.bannerparent);
        assertNotNull(parent);
        // When purchased, bannerparent must still exist but hold no child views.
        assertEquals(0, parent.getChildCount());
        assertFalse(BaseFragment.isBonusEligible(1, main));
        assertFalse(main.navigationView.getMenu().findItem(R.id.nav_enablevip).isVisible());
    }
}
