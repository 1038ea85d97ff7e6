/*
 * Robolectric tests that drive the catalog screens from the main menu after the first-run import.
 * Each test adds rows through SqlOrm where it needs more data, taps a menu button, types into the
 * search view, and uses settle to wait until the list holds the expected number of rows. The tests
 * then check row texts, paging in blocks of 50, the detail HTML read from the WebView shadow,
 * starring and the favourites filter, row locks for an unpaid user, and the share chooser. Every
 * helper waits through settle, which polls a condition between short looper steps and real pauses.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.installer.InstallProgressDialog;
import app.orm.SqlOrm;
import com.pelnenex.android.fcker.PayPromo;
import com.cylanex.sharedPreferences.Settings;
import dalrolor.ara.com.illdruglittle.R;
import dalrolor.ara.com.illdruglittle.db.db.ill;
import dalrolor.ara.com.illdruglittle.mine.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Catalog jobs 2 to 6 of JOBS.md, run from MainActivity's main menu after the first-run import. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

    MainActivity activity;

    @Before
    public void startAtMainMenu() {
        // The ORM keeps its database in a static. Clearing it makes this test open the database in
        // Robolectric's fresh data directory instead of keeping a handle from an earlier test.
        SqlOrm.database = null;
        Context ctx = RuntimeEnvironment.getApplication();
        // language chosen and warning accepted earlier: this start goes straight to the import
        Settings.setSetting(Settings.getMd5Hash("SELECT_LANG"), 1, ctx);
        Settings.setSetting(Settings.getMd5Hash("WarningAcepted"), 1, ctx);
        // setup() runs create, start and resume, so the import begins here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the menu's drug button exists and no import progress dialog is still
        // showing, so every test starts from an idle main menu.
        settle(() -> activity.findViewById(R.id.btn_drug) != null && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof InstallProgressDialog && d.isShowing()));
    }

    void settle(BooleanSupplier done) {
        // small steps of the main looper with real pauses between, so the lists' background queries end between frames
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked right after each looper step, so the method returns without
            // an extra sleep once the state is reached.
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("the screen did not settle");
    }

    RecyclerView list() { return activity.findViewById(R.id.list); }

    void search(String text, int expectedRows) {
        // The search view exists only after the list screen has been added, so the method waits
        // for it first.
        settle(() -> activity.findViewById(R.id.txt_search) != null);
        ((SearchView) activity.findViewById(R.id.txt_search)).setQuery(text, false);
        // Waits for both the adapter count and the laid-out rows. With 0 expected rows the list
        // must also have no children; otherwise at least one child must be attached. For example,
        // search("Ibuprofen", 1) waits for a count of 1 and one child.
        settle(() -> list().getAdapter().getItemCount() == expectedRows && list().getChildCount() > 0 == (expectedRows > 0));
    }

    View row(int position) {
        // A view holder exists only for a position that has been laid out, so the method scrolls
        // first and lets settle give the layout a frame.
        list().scrollToPosition(position);
        settle(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** Opens the row and returns the HTML the detail page shows. */
    String openDetail(View row) {
        row.performClick();
        // The page is ready only once the WebView exists and loadDataWithBaseURL has been called;
        // that call's data is the HTML that is returned.
        settle(() -> activity.findViewById(R.id.web_ill) != null
                && shadowOf((WebView) activity.findViewById(R.id.web_ill)).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) activity.findViewById(R.id.web_ill)).getLastLoadDataWithBaseURL().data;
    }

    Fragment current() { return activity.getSupportFragmentManager().findFragmentById(R.id.main); }

    /** Scrolls a list of 50 rows to its end and returns how many rows its adapter announced for the next page of 50. */
    int announcedRowsOfNextPage() {
        // A one-element array, so the anonymous observer can add to it.
        int[] inserted = {0};
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only insertions starting at position 50, the block added after the first page, are
            // counted. A full next page inserted at 50 gives 50.
            @Override public void onItemRangeInserted(int start, int count) { if (start == 50) inserted[0] += count; }
        });
        // A large scroll reaches the end of the first page so the next page loads; settle then
        // waits for 100 items.
        list().scrollBy(0, 100000);
        settle(() -> list().getAdapter().getItemCount() == 100);
        return inserted[0];
    }

    @Test
    public void drugSearchPagesAndOpensTheDetailWithTheQueryHighlighted() {
        // Adds 120 extra Vitamin drugs so that a search has more than two pages of 50 to offer.
        for (int i = 0; i < 120; i++) {
            SqlOrm.getDatabase(activity).execSQL("insert into drugs (group_id, fa_name, en_name, stared) values (5, ?, ?, -1)",
                    new Object[]{"ویتامین " + (100 + i), "Vitamin " + (100 + i)});
        }
        activity.findViewById(R.id.btn_drug).performClick();
        search("Vitamin", 50);
        // The second page must be announced as 50 insertions starting at position 50.
        assertEquals(50, announcedRowsOfNextPage());

        search("Ibuprofen", 1);
        View ibuprofen = row(0);
        assertEquals("ایبوپروفن", text(ibuprofen, R.id.txt_title));
        assertEquals("Ibuprofen", text(ibuprofen, R.id.txt_description));
        String html = openDetail(ibuprofen);
        assertTrue(current() instanceof DrugDetailFragment);
        assertTrue(html.contains("<span style=\"background:yellow;\">Ibuprofen</span>"));
        assertTrue(html.contains("همراه غذا مصرف شود."));
        // Sharing must start a chooser whose wrapped intent carries the drug's name in its text.
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("ایبوپروفن"));
    }

    @Test
    public void illnessLabTestAndGroupListsAnnounceEveryRowOfANextPage() {
        // Each round adds one illness, one lab test, one group and one drug in that group.
        // last_insert_rowid() gives the id of the group just inserted, so each new group gets one
        // drug.
        for (int i = 0; i < 120; i++) {
            SqlOrm.getDatabase(activity).execSQL("insert into ill (encaption, facaption, signs, stared) values (?, ?, 'تب', -1)",
                    new Object[]{"Disease " + (100 + i), "بیماری " + (100 + i)});
            SqlOrm.getDatabase(activity).execSQL("insert into testlab (name, stared) values (?, -1)", new Object[]{"Panel " + (100 + i)});
            SqlOrm.getDatabase(activity).execSQL("insert into groups (facaption, encaption) values (?, ?)",
                    new Object[]{"رده " + (100 + i), "Class " + (100 + i)});
            SqlOrm.getDatabase(activity).execSQL("insert into drugs (group_id, fa_name, en_name, stared) values (last_insert_rowid(), 'دارو', 'Drug', -1)");
        }
        int[] buttons = {R.id.btn_ill, R.id.btn_labtest, R.id.btn_drug_groups};
        String[] queries = {"Disease", "Panel", "Class"};
        // The three list screens are checked in turn, going back to the menu before the next
        // button is clicked.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            search(queries[i], 50);
            assertEquals(queries[i], 50, announcedRowsOfNextPage());
            activity.onBackPressed();
            // Waits for MainMenuFragment and its button, because the next round clicks a menu
            // button.
            settle(() -> current() instanceof MainMenuFragment && activity.findViewById(R.id.btn_ill) != null);
        }
    }

    @Test
    public void illnessByName() {
        activity.findViewById(R.id.btn_ill).performClick();
        search("میگرن", 1);
        String html = openDetail(row(0));
        assertTrue(current() instanceof IllDetailFragment);
        assertTrue(html.contains("<span style=\"background:yellow;\">میگرن</span>"));
        assertTrue(html.contains("ایبوپروفن، استامینوفن"));

        // a page with a cure and no drugs, activity or diet: each contents link has its section
        ill cureOnly = new ill();
        // A model built by hand with only a caption and a cure; getinfo renders its page with no
        // database.
        cureOnly.facaption = "بیماری";
        cureOnly.cure = "استراحت";
        String page = cureOnly.getinfo(false, null);
        // Each href="#n" in the contents must have a matching <a name="n"> anchor; for example, a
        // link to #2 needs <a name="2"> somewhere in the page.
        Matcher link = Pattern.compile("href=\"#(\\d+)\"").matcher(page);
        while (link.find()) assertTrue(link.group(), page.contains("<a name=\"" + link.group(1) + "\">"));
    }

    @Test
    public void illnessFromSymptomsListsThoseWithEverySymptomAndLocksOddRows() {
        // Sprain has no signs, so it must not be counted among the illnesses that have signs.
        SqlOrm.getDatabase(activity).execSQL("insert into ill (encaption, facaption, stared) values ('Sprain', 'پیچ‌خوردگی', -1)");
        activity.findViewById(R.id.btn_find_ill).performClick();
        // separators alone name no symptom: every illness with signs is listed
        search(" ", SqlOrm.queryList("select id from ill where signs is not null", null, ill.class, activity).size());
        // Two symptom words; only illnesses that have both are listed, and two do here.
        search("سرفه گلودرد", 2);
        View influenza = row(0), cold = row(1);
        assertEquals("آنفولانزا", text(influenza, R.id.txt_title));
        assertEquals("سرماخوردگی", text(cold, R.id.txt_title));
        // unpaid: odd ids are locked and open the payment offer instead of the page
        assertEquals(View.VISIBLE, influenza.findViewById(R.id.imgLock).getVisibility());
        assertEquals(View.GONE, cold.findViewById(R.id.imgLock).getVisibility());
        // Tapping a locked row keeps the search screen and starts the PayPromo activity instead.
        influenza.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof IllSearchFragment);
        // getNextStartedActivity takes the intent that was started off the queue.
        assertEquals(PayPromo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(openDetail(cold).contains("آبریزش بینی"));
    }

    @Test
    public void labTestOpensItsLimits() {
        activity.findViewById(R.id.btn_labtest).performClick();
        search("Creat", 1);
        View creatinine = row(0);
        assertEquals("Creatinine", text(creatinine, R.id.txt_title));
        String html = openDetail(creatinine);
        assertTrue(current() instanceof LabDetailFragment);
        // The detail page must show both limits and the unit.
        assertTrue(html.contains("0.6") && html.contains("1.3") && html.contains("mg/dL"));
    }

    @Test
    public void drugGroupOpensTheDrugsOfThatGroup() {
        activity.findViewById(R.id.btn_drug_groups).performClick();
        // "Anti" matches three groups, and Antibiotics is the first row.
        search("Anti", 3);
        View antibiotics = row(0);
        assertEquals("Antibiotics", text(antibiotics, R.id.txt_description));
        antibiotics.performClick();
        // A group row opens DrugSearchFragment for that group. Its header is the searchingroup
        // string followed by the group's two captions.
        settle(() -> current() instanceof DrugSearchFragment && current().getView() != null);
        assertEquals(activity.getString(R.string.searchingroup) + "آنتی‌بیوتیک‌ها Antibiotics",
                ((TextView) activity.findViewById(R.id.txtgrp)).getText().toString());
        // "in" is in Amoxicillin, Cephalexin and Azithromycin here, and in drugs of other groups too
        search("in", 3);
    }

    @Test
    public void favouritesFilterAppearsOnceADrugIsStarredAndListsOnlyStarredDrugs() {
        activity.findViewById(R.id.btn_drug).performClick();
        search("Ibuprofen", 1);
        // The filter stays hidden while no drug is starred.
        assertEquals(View.GONE, activity.findViewById(R.id.favefilter).getVisibility());
        openDetail(row(0));
        activity.findViewById(R.id.btn_star).performClick();
        // Starring from the detail page writes stared=1 to that drug's row.
        assertEquals(1, SqlOrm.queryList("select id from drugs where stared=1 and en_name='Ibuprofen'", null,
                dalrolor.ara.com.illdruglittle.db.db.drugs.class, activity).size());

        activity.onBackPressed();
        // Back on the list, the filter must become visible now that a starred drug exists.
        settle(() -> current() instanceof DrugSearchFragment && activity.findViewById(R.id.favefilter) != null
                && activity.findViewById(R.id.favefilter).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.favefilter).performClick();
        // With the filter on, only the one starred drug is listed, and its row shows the star.
        settle(() -> list().getAdapter().getItemCount() == 1 && list().getChildCount() == 1);
        assertEquals("ایبوپروفن", text(row(0), R.id.txt_title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imgstar).getVisibility());
    }
}
