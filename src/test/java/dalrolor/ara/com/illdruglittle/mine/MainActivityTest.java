/*
 * These tests run the app's user jobs through AppDriver. AppDriver starts MainActivity, settles
 * the looper, reads and taps the texts of the front window or dialog, and starts the app again
 * when it calls System.exit. Tests that skip the first run use startAtMenu. Tests that check
 * outside links read the intents the application started through started(). Each test stops
 * StubServer afterwards, and the driver's freshProcess starts it again in the next test.
 */
package dalrolor.ara.com.illdruglittle.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.catalog.AboutFragment;
import app.catalog.BugReportFragment;
import app.catalog.DrugSearchFragment;
import app.catalog.IllSearchFragment;
import app.catalog.LabSearchFragment;
import app.catalog.MainMenuFragment;
import app.catalog.PrivacyFragment;
import app.catalog.SettingsFragment;
import app.installer.InstallProgressDialog;
import app.orm.SqlOrm;

import com.cylanex.CylanexSys;
import com.cylanex.minealertdialog.MineAlertDialog;
import com.cylanex.sharedPreferences.Settings;

import dalrolor.ara.com.illdruglittle.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The app's jobs as a user runs them, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a driver with no controller.
     * Its first launch therefore resets the singletons, turns on Wi-Fi and switches animations
     * off.
     */
    private final AppDriver app = new AppDriver();

    @After
    public void stopStandIns() {
        StubServer.stop();
    }

    /** A later start: language chosen and warning accepted before; the import dialog closes by itself. */
    private MainActivity startAtMenu() {
        // Sets the hashed SELECT_LANG and WarningAcepted settings to 1, so the start skips the
        // language and warning dialogs.
        AppDriver.returningUser();
        MainActivity a = app.start(AppDriver.intent(null));
        assertTrue(a.currentFragment instanceof MainMenuFragment);
        // Tapping Cancel clears the one dialog left; the assertNull below confirms none remains.
        app.tap("Cancel");  // the introducer-code dialog that follows the import dialog while no code is saved
        assertNull(AppDriver.dialog());
        return a;
    }

    private void drawer(int id) {
        // Going through act settles the app after the item runs and follows a restart if the item
        // ends the process.
        app.act(() -> app.activity().navigationView.getMenu().performIdentifierAction(id, 0));
    }

    private static Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call gives the next
        // started activity, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstRunChoosesLanguageAcceptsWarningImportsAndShowsMainMenu() {
        // Without returningUser, the start shows the language dialog first, then the warning, then
        // the import and introducer-code dialogs.
        MainActivity a = app.start(AppDriver.intent(null));
        assertTrue(app.texts().contains(a.getString(R.string.select_lang)));
        app.tap(a.getString(R.string.en));
        assertTrue(app.texts().contains(a.getString(R.string.ill_drug_alert)));
        app.tap(a.getString(R.string.yes));
        // the import dialog has done its work and closed; the introducer-code dialog follows it
        assertTrue(app.texts().contains("Cancel"));
        // The drugs table has rows only if the import has run.
        Cursor drugs = SqlOrm.getDatabase(a).rawQuery("select count(*) from drugs", null);
        assertTrue(drugs.moveToFirst() && drugs.getInt(0) > 0);
        app.tap("Cancel");
        assertNull(AppDriver.dialog());
        assertTrue(a.currentFragment instanceof MainMenuFragment);
        assertTrue(app.texts().contains(a.getString(R.string.btn_drug_text)));
        assertEquals(1, Settings.getSetting(Settings.getMd5Hash("WarningAcepted"), 0, a));
    }

    @Test
    public void warningRefusedClosesTheApp() {
        MainActivity a = app.start(AppDriver.intent(null));
        app.tap(a.getString(R.string.en));
        app.tap(a.getString(R.string.no));
        // Refusing the warning finishes the activity instead of showing the menu.
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsSavePersianRestartsTheAppInPersian() {
        startAtMenu();
        drawer(R.id.nav_settings);
        assertTrue(app.activity().currentFragment instanceof SettingsFragment);
        app.tap("فارسی");
        // Saving restarts the app through System.exit. act catches the exit and starts the new
        // activity, so app.activity() is a new instance from here on.
        app.tap(app.activity().getString(R.string.settings_save));
        MainActivity restarted = app.activity();
        assertEquals("fa", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(restarted.currentFragment instanceof MainMenuFragment);
        assertTrue(app.texts().contains("جستجوی دارو"));
    }

    @Test
    public void aboutOpensItsLinksAndShowsThePromotionCodeAfterMoreThanFiveLogoTaps() {
        MainActivity a = startAtMenu();
        String id = null;
        // Up to 100 settle rounds, each running the main clock forward, while the SDK signs up in
        // the background.
        for (int i = 0; i < 100 && id == null; i++) {  // the SDK signs up with the ad server stand-in in the background
            app.settle();
            id = CylanexSys.getPromotionId(a);
        }
        assertNotNull(id);
        app.tap(a.getString(R.string.btn_about_text));
        AboutFragment about = (AboutFragment) a.currentFragment;
        app.tap(a.getString(R.string.about_website));
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.about_website), web.getDataString());
        TextView code = about.aboutView.findViewById(R.id.txtcode);
        // Cleared first, so any text found later comes from the logo taps.
        code.setText("");
        // Six taps leave the code empty; the seventh fills it with the appcodee text built from
        // the promotion id.
        for (int i = 0; i < 6; i++) app.click(about.aboutView.findViewById(R.id.img_btn_about));
        assertEquals("", code.getText().toString());
        app.click(about.aboutView.findViewById(R.id.img_btn_about));
        assertEquals(a.getString(R.string.appcodee, id), code.getText().toString());
    }

    @Test
    public void privacyFromTheDrawerAndBackToTheMenu() {
        MainActivity a = startAtMenu();
        drawer(R.id.nav_privacy);
        assertTrue(a.currentFragment instanceof PrivacyFragment);
        assertTrue(app.texts().contains(a.getString(R.string.privacy_text)));
        app.pressBack();
        assertTrue(a.currentFragment instanceof MainMenuFragment);
    }

    @Test
    public void drawerShareRateOtherAppsResourcesWarningsAndBottomBar() {
        MainActivity a = startAtMenu();
        // The drawer opens through the view showing the menu_open text.
        app.tap(a.getString(R.string.menu_open));
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        drawer(R.id.nav_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with sharetextintodus and ends with the app's store details link
        // for this package.
        assertTrue(text, text.startsWith(a.getString(R.string.sharetextintodus)) && text.endsWith("details?id=" + a.getPackageName()));
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), checkView(R.id.nav_openion));
        assertTrue(checkView(R.id.nav_otherapps).startsWith("https://play.google.com/store/apps/developer?id="));

        // nav_resources is looked up by name at run time. getIdentifier gives 0 if no such id
        // exists.
        drawer(getId(a, "nav_resources"));
        // The drug resource starts a browser intent to a fa.wikipedia.org page. The ok tap below
        // closes the resources dialog.
        app.tap(a.getString(R.string.resources_drug));
        assertTrue(started().getDataString().startsWith("https://fa.wikipedia.org/"));
        app.tap(a.getString(R.string.ok));

        drawer(R.id.nav_warnings);
        app.tap(a.getString(R.string.ok));
        // After the warnings dialog, only an InstallProgressDialog may still be open.
        assertTrue(AppDriver.dialog() == null || AppDriver.dialog() instanceof InstallProgressDialog);

        app.tap(a.getString(R.string.btn_labtest_text));
        // The bottom bar shows on the lab test screen. Its items switch fragments, and going home
        // hides it again.
        assertEquals(View.VISIBLE, a.bottomNavigation.getVisibility());
        app.act(() -> a.bottomNavigation.setSelectedItemId(R.id.navigation_drug));
        assertTrue(a.currentFragment instanceof DrugSearchFragment);
        app.act(() -> a.bottomNavigation.setSelectedItemId(R.id.navigation_ill));
        assertTrue(a.currentFragment instanceof IllSearchFragment);
        app.act(() -> a.bottomNavigation.setSelectedItemId(R.id.navigation_labtest));
        assertTrue(a.currentFragment instanceof LabSearchFragment);
        app.act(() -> a.bottomNavigation.setSelectedItemId(R.id.navigation_home));
        assertTrue(a.currentFragment instanceof MainMenuFragment);
        assertEquals(View.GONE, a.bottomNavigation.getVisibility());
    }

    /**
     * Opens the drawer item, checks that it started a VIEW intent, and returns that intent's data
     * URI.
     */
    private String checkView(int drawerItem) {
        drawer(drawerItem);
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    private static int getId(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    @Test
    public void backFollowsThePathThenTheExitDialogRatesOrReportsOrExits() {
        MainActivity a = startAtMenu();
        app.tap(a.getString(R.string.btn_drug_text));
        drawer(R.id.nav_privacy);
        // Back from privacy returns to the drug search opened before it, so back follows the path
        // taken.
        app.pressBack();
        assertTrue(a.currentFragment instanceof DrugSearchFragment);
        app.pressBack();
        assertTrue(a.currentFragment instanceof MainMenuFragment);

        app.pressBack();
        Dialog exit = AppDriver.dialog();
        assertNotNull(exit);
        assertTrue(app.texts().contains(a.getString(R.string.ExitSubHeading)));
        app.tap(a.getString(R.string.back));
        assertNull(AppDriver.dialog());
        // Leaving the exit dialog with back leaves SHOW_5STAR unset, so the default of -1 comes
        // back.
        assertEquals(-1, Settings.getSetting(Settings.getMd5Hash("SHOW_5STAR"), -1, a));

        app.pressBack();
        // The NoIHateYou answer opens the bug report screen instead of exiting.
        app.tap(a.getString(R.string.NoIHateYou));
        assertTrue(a.currentFragment instanceof BugReportFragment);
        app.pressBack();

        // Called directly and followed by idle(), which runs only the tasks due now. pressBack
        // would settle first and move the clock at least 1.2 s. The first back shows the
        // exitmessage text, and a second back finishes the activity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppDriver.dialog());
        assertTrue(app.texts().contains(a.getString(R.string.exitmessage)));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aMineAlertDialogShowsAgainAfterItWasDismissed() {
        // The same MineAlertDialog instance must show again after dismiss. show() returns the
        // dialog, so its state can be checked in the same line.
        MineAlertDialog d = new MineAlertDialog(startAtMenu()).setTitle("Rate us");
        d.show();
        d.dismiss();
        assertTrue(d.show().isShowing());
        assertTrue(app.texts().contains("Rate us"));
    }

    @Test
    public void exitDialogYesOpensTheRatingPageAndHeartHidesAfterRating() {
        MainActivity a = startAtMenu();
        app.pressBack();
        app.tap(a.getString(R.string.YesIWillDo5star));
        // Agreeing to rate opens the store details page and stores 1 under the hashed SHOW_5STAR
        // key.
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), started().getDataString());
        assertEquals(1, Settings.getSetting(Settings.getMd5Hash("SHOW_5STAR"), -1, a));

        View heart = a.findViewById(R.id.heart_view);
        app.click(heart);
        // After rating, ok_i_will opens the store page again and hides the heart view.
        app.tap(a.getString(R.string.ok_i_will));
        assertEquals(View.GONE, heart.getVisibility());
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), started().getDataString());
    }

    @Test
    public void deepLinkShowsItsMessage() {
        AppDriver.returningUser();
        // launch runs only what is due, without settling. The next 500 ms are enough for the
        // decoded message parameter, with %20 read as spaces, to appear in the window.
        MainActivity a = app.launch(AppDriver.intent("medazmoon://?message=Hello%20from%20a%20link"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(AppDriver.texts(a.getWindow().getDecorView()).contains("Hello from a link"));
    }
}
