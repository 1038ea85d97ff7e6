/*
 * These tests cover the introducer code and promotion features, using the helpers from
 * PaymentTest. setUp resets the process and opens MainActivity. It then waits until the SDK has a
 * promotion id from StubServer, because both tests need it. The first test enters a
 * seven-character code and expects a refusal with nothing saved. It then enters an eight-character
 * code and expects it to be saved at once, followed by the code_not_ok_saved reply. The second
 * test opens the promotion screen from PayPromo's share button. There it expects the people count
 * built from 0 and 5 and the device's own promotion id.
 */
package com.pelnenex.android.fcker;

import static com.pelnenex.android.fcker.PaymentTest.await;
import static com.pelnenex.android.fcker.PaymentTest.latestDialog;
import static com.pelnenex.android.fcker.PaymentTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.res.values.Ids;
import app.resources.StringIds;

import com.cylanex.CylanexSys;
import com.cylanex.sharedPreferences.Settings;

import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    private Context app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PaymentTest.freshProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // signed up with the ad server stand-in
        await(() -> CylanexSys.getPromotionId(app) != null);
    }

    @Test
    public void introducerCodeDialogRefusesShortCodeAndSavesValidOne() throws Exception {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_promotion));
        // the dialog's own button handlers are set when it has shown
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog stays open and is reused for both attempts. Only the message dialogs it
        // raises change latestDialog.
        AlertDialog dialog = latestDialog();
        EditText code = dialog.findViewById(Ids.txt_code);
        String key = Settings.getMd5Hash("INTRODUCER_CODE");

        // Seven characters: the app answers with enter_right_code and nothing is stored.
        code.setText("ABC1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(StringIds.enter_right_code), message(latestDialog()));
        // A null default means the key was never written.
        assertNull(Settings.getSetting(key, (String) null, app));

        // Eight characters are accepted: the code is stored before any server answer arrives.
        code.setText("ABCD2345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("ABCD2345", Settings.getSetting(key, (String) null, app));
        // the stand-in knows no device with that code
        final String notOk = app.getString(StringIds.code_not_ok_saved);
        // The server's reply comes back on another thread, so the test waits for
        // code_not_ok_saved.
        await(() -> notOk.equals(message(latestDialog())));
        // CODE_SAVEDd keeps its default of 0, since the server did not confirm the code.
        assertEquals(0, Settings.getSetting(Settings.getMd5Hash("CODE_SAVEDd"), 0, app));
    }

    @Test
    public void promotionScreenShowsCountFromStandIn() throws Exception {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_enablevip));
        PayPromo chooser = Robolectric.buildActivity(PayPromo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The share button in PayPromo starts the Promotion activity. Its intent is handed
        // straight to buildActivity.
        chooser.findViewById(Ids.shareapp).performClick();
        Intent screen = shadowOf(chooser).getNextStartedActivity();
        final Promotion promotion = Robolectric.buildActivity(Promotion.class, screen).setup().get();
        final TextView count = promotion.findViewById(Ids.txt_count);
        // The expected count text is formatted with the same resource and the arguments 0 and 5.
        // It appears only after the server answers, hence the await.
        final String expected = app.getString(StringIds.people_count, 0, 5);
        await(() -> expected.equals(count.getText().toString()));
        // The code field must show the promotion id the SDK registered in setUp.
        assertEquals(CylanexSys.getPromotionId(app), ((TextView) promotion.findViewById(Ids.txt_code)).getText().toString());
    }
}
