/*
 * Robolectric tests of the first-run import that fills the catalog tables from the assets through
 * InstallProgressDialog, and of SqlOrm reading those rows back into model classes. runImport shows
 * the dialog, idles the main looper while the import thread runs, and reports whether the dialog
 * showed. A first test counts and reads rows from every table. A second checks that a left-over
 * partial table is replaced, and that a later run neither shows the dialog nor touches starred
 * rows. A third saves a boolean field and loads it back.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.annotations.FieldMarker;
import app.orm.SqlOrm;
import dalrolor.ara.com.illdruglittle.db.db.drugs;
import dalrolor.ara.com.illdruglittle.db.db.groups;
import dalrolor.ara.com.illdruglittle.db.db.ill;
import dalrolor.ara.com.illdruglittle.db.db.testlab;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1's catalog import from the assets, run as MainActivity runs it: new InstallProgressDialog(activity).show(). */
@RunWith(RobolectricTestRunner.class)
public class CatalogImportTest {

    private Activity activity;

    @Before
    public void setUp() {
        SqlOrm.database = null; // the ORM caches its database in a static; each test has a fresh data dir
        // A plain Activity is enough here; the dialog only needs a window to show on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the dialog and waits until the import thread has closed it; returns whether it showed at all. */
    static boolean runImport(Activity activity) throws InterruptedException {
        InstallProgressDialog dialog = new InstallProgressDialog(activity);
        dialog.show();
        // Read right after show(). A run that skips the import is expected to report false here.
        boolean shown = dialog.isShowing();
        // Allows up to 300 rounds of 20 ms, about 6 s. idle() lets the import thread's posts to
        // the main thread run, including the one that closes the dialog.
        for (int i = 0; i < 300 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("the dialog closes itself when the import ends", dialog.isShowing());
        return shown;
    }

    @Test
    public void firstRunImportsEveryTableReadableThroughSqlOrm() throws Exception {
        assertTrue(runImport(activity));

        List<groups> grps = SqlOrm.queryList("select * from groups order by id", null, groups.class, activity);
        assertEquals(5, grps.size());
        assertEquals("Antibiotics", grps.get(0).encaption);
        assertEquals("آنتی‌بیوتیک‌ها", grps.get(0).facaption);

        List<drugs> ds = SqlOrm.queryList("select * from drugs where en_name=?", new String[]{"Ibuprofen"}, drugs.class, activity);
        assertEquals(1, ds.size());
        drugs ibu = ds.get(0);
        assertEquals("ایبوپروفن", ibu.fa_name);
        assertEquals(2, ibu.group_id);
        // Imported drugs load with stared = -1, the value that starred rows are compared against.
        assertEquals(-1, ibu.stared);
        assertTrue(ibu.getinfo(false, null).contains("همراه غذا مصرف شود."));
        // The assets hold ten drugs in total.
        assertEquals(10, SqlOrm.queryList("select id from drugs", null, drugs.class, activity).size());

        List<ill> ills = SqlOrm.queryList("select * from ill where encaption=?", new String[]{"Migraine"}, ill.class, activity);
        assertEquals("میگرن", ills.get(0).facaption);
        assertEquals("سردرد، تهوع، حساسیت به نور", ills.get(0).signs);
        // the model's drug field is read from the drugs column
        assertEquals("ایبوپروفن، استامینوفن", ills.get(0).drug);
        assertTrue(ills.get(0).getinfo(false, null).contains("ایبوپروفن، استامینوفن"));

        List<testlab> labs = SqlOrm.queryList("select * from testlab order by id", null, testlab.class, activity);
        assertEquals(6, labs.size());
        assertEquals("Hemoglobin (Hb)", labs.get(0).name);
        assertEquals("g/dL", labs.get(0).unit);
        assertTrue(labs.get(0).getinfo(false, null).contains("نشانه کم‌خونی است."));
    }

    @Test
    public void laterRunsSkipTheImportOnceTheMarkerExists() throws Exception {
        // an earlier import that stopped before writing the bblbbl marker left a lab test table behind
        SQLiteDatabase db = SqlOrm.getDatabase(activity);
        // A testlab table with only three columns and one row, as an interrupted import would
        // leave it.
        db.execSQL("CREATE TABLE `testlab` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `stared` INTEGER)");
        db.execSQL("insert into testlab (name, stared) values ('left over', -1)");

        assertTrue(runImport(activity));
        // Exactly six rows means the left-over row was replaced, not kept beside the imported
        // ones.
        assertEquals(6, SqlOrm.queryList("select id from testlab", null, testlab.class, activity).size());

        // Stars drug 3 with a save that names only the stared column.
        SqlOrm.save(activity, starred(3), true, null, "stared");
        assertFalse("second run: the marker skips the import", runImport(activity));
        // The starred row and all ten drugs remain, so the skipped run did not reload the drugs
        // table.
        assertEquals(1, SqlOrm.queryList("select id from drugs where stared=1", null, drugs.class, activity).size());
        assertEquals(10, SqlOrm.queryList("select id from drugs", null, drugs.class, activity).size());
    }

    /** A model with a stored boolean. */
    public static class flag {
        /**
         * FieldMarker marks the fields that the ORM maps to columns.
         */
        @FieldMarker public int id;
        @FieldMarker public boolean done;
    }

    @Test
    public void aSavedBooleanLoadsBack() {
        // The boolean is stored in an integer column, and true must survive the save and the load.
        SqlOrm.getDatabase(activity).execSQL("create table flag (id integer, done integer)");
        flag f = new flag();
        f.id = 1;
        f.done = true;
        assertTrue(SqlOrm.save(activity, f, false, null));
        assertTrue(SqlOrm.queryList("select * from flag", null, flag.class, activity).get(0).done);
    }

    private static drugs starred(int id) {
        // Only id and stared are set, which is all a save limited to the stared column needs.
        drugs d = new drugs();
        d.id = id;
        d.stared = 1;
        return d;
    }
}
