/*
 * Robolectric tests for organization master values: adding them on the register screen, renaming
 * and removing them on the edit screen, removing by typed value, quick-adding on the values
 * screen, and upgrading an older database. Each test builds screens with Robolectric and drives
 * them through the AppTestSupport helpers click, field, choose, toast and screenText. It then
 * checks the results through DbHelper queries such as getMasterValues.
 */
package in.syvator.assettracker;

import static in.syvator.assettracker.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MastersTest {
    /**
     * The screen asks for the parameter first and then for a value. The value " Laptop" is stored
     * trimmed, so a second Laptop counts as a duplicate and the master list still holds one entry.
     */
    @Test public void registerOrganizationMasterStoresEachValueOnce() {
        RegisterAssetCategoryActivity screen = Robolectric.buildActivity(RegisterAssetCategoryActivity.class).setup().get();
        click(screen, "REGISTER VALUE");
        assertEquals("Select Parameter", toast());
        choose(spinners(screen).get(0), "Asset Type");
        click(screen, "REGISTER VALUE");
        assertEquals("Enter a value", toast());
        // The spaces must be dropped before saving, since both the success message and the later
        // duplicate check see plain Laptop.
        field(screen, "Enter value").setText(" Laptop ");
        click(screen, "REGISTER VALUE");
        assertTrue(screenText(screen).contains("Asset Type registered successfully: Laptop"));
        field(screen, "Enter value").setText("Laptop");
        click(screen, "REGISTER VALUE");
        assertTrue(screenText(screen).contains("This asset type already exists."));
        assertEquals(Arrays.asList("Laptop"), new DbHelper(screen).getMasterValues("ASSET_TYPE"));
    }

    /**
     * Renaming Dell to Dell Inc must rewrite the make on every asset that used it and rebuild
     * makeModel as make, slash, model, so Dell / X1 becomes Dell Inc / X1.
     */
    @Test public void renamingAMasterMovesItsAssetsAndRebuildsMakeModel() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        db.addMasterValue("MAKE", "Dell"); db.addMasterValue("MAKE", "HP"); db.addMasterValue("MODEL", "X1");
        Models.Asset a = new Models.Asset(); a.assetCode = "A-1"; a.epc = "E1"; a.assetName = "Laptop"; a.make = "Dell"; a.model = "X1"; a.makeModel = "Dell / X1";
        db.saveAsset(a);
        AssetCategoryListActivity screen = Robolectric.buildActivity(AssetCategoryListActivity.class).setup().get();
        List<Spinner> s = spinners(screen);
        // Spinners 0 and 1 pick the type and value to edit, and spinners 2 and 3 later pick the
        // type and value to remove.
        choose(s.get(0), "Make"); choose(s.get(1), "Dell");
        field(screen, "Enter new value").setText("Dell Inc");
        click(screen, "EDIT");
        assertEquals("Organization Master updated", toast());
        Models.Asset moved = db.findAssetByCode("A-1");
        assertEquals("Dell Inc", moved.make);
        assertEquals("Dell Inc / X1", moved.makeModel);
        // Renaming HP to Dell Inc, which now exists, must fail, so two equal values of one type
        // are refused.
        choose(s.get(0), "Make"); choose(s.get(1), "HP");
        field(screen, "Enter new value").setText("Dell Inc");
        click(screen, "EDIT");
        assertEquals("Unable to update. Value may already exist.", toast());
        choose(s.get(2), "Make"); choose(s.get(3), "HP");
        click(screen, "REMOVE");
        // Removal waits for a confirmation dialog, and confirm() accepts it before the toast is
        // read.
        confirm();
        assertEquals("Organization Master removed", toast());
        // Only Dell Inc stays, because HP was removed and the failed rename added no second entry.
        assertEquals(Arrays.asList("Dell Inc"), db.getMasterValues("MAKE"));
    }

    /**
     * The typed-value removal reports a miss for Rack B but matches "rack a" to Rack A, so its
     * lookup ignores case. The add screen then stores a building and lists it under a header with
     * a count.
     */
    @Test public void intentOnlyScreensRemoveAndAddMasterValues() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        db.addMasterValue("RACK", "Rack A");
        RemoveOrganizationMasterActivity remove = Robolectric.buildActivity(RemoveOrganizationMasterActivity.class).setup().get();
        choose(spinners(remove).get(0), "Rack");
        field(remove, "Enter exact value").setText("Rack B");
        click(remove, "REMOVE ORGANIZATION MASTER");
        assertEquals("Organization Master value not found", toast());
        field(remove, "Enter exact value").setText("rack a");
        click(remove, "REMOVE ORGANIZATION MASTER");
        confirm();
        assertTrue(db.getMasterValues("RACK").isEmpty());

        MasterValuesActivity add = Robolectric.buildActivity(MasterValuesActivity.class).setup().get();
        field(add, "Enter Building").setText("HQ");
        ((LinearLayout) field(add, "Enter Building").getParent()).getChildAt(1).performClick();
        assertEquals("Building registered", toast());
        // The header shows the type, a middle dot and the count, with the values on the lines
        // after it.
        assertTrue(screenText(add).contains("Building  ·  1\nHQ"));
        ((LinearLayout) field(add, "Enter Building").getParent()).getChildAt(1).performClick();
        assertEquals("Enter Building", toast());
    }

    /**
     * Builds a version 10 database by hand, with fewer columns and a CATEGORY master, then lets
     * DbHelper open it so its upgrade runs.
     */
    @Test public void upgradeFromAnOlderSchemaAddsColumnsAndMovesCategories() {
        Context c = RuntimeEnvironment.getApplication();
        // openOrCreateDatabase fails if the databases directory is missing, so the directory is
        // created first.
        c.getDatabasePath(DbHelper.DB_NAME).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath(DbHelper.DB_NAME), null);
        old.execSQL("CREATE TABLE assets (id INTEGER PRIMARY KEY AUTOINCREMENT, asset_code TEXT NOT NULL UNIQUE, epc TEXT NOT NULL UNIQUE, asset_name TEXT NOT NULL DEFAULT '', category TEXT, created_at TEXT NOT NULL)");
        old.execSQL("CREATE TABLE master_values (id INTEGER PRIMARY KEY AUTOINCREMENT, master_type TEXT NOT NULL, master_value TEXT NOT NULL, created_at TEXT NOT NULL, UNIQUE(master_type, master_value))");
        old.execSQL("CREATE TABLE scan_records (id INTEGER PRIMARY KEY AUTOINCREMENT, epc TEXT NOT NULL, event_datetime TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("INSERT INTO assets (asset_code, epc, category, created_at) VALUES ('A-1', 'E1', 'Laptop', '2025-01-01 10:00:00')");
        old.execSQL("INSERT INTO master_values (master_type, master_value, created_at) VALUES ('CATEGORY','Laptop','x'), ('CATEGORY','Printer','x'), ('ASSET_TYPE','Laptop','x')");
        old.execSQL("INSERT INTO scan_records (epc, event_datetime) VALUES ('E1', '2025-01-01 10:00:00')");
        // Setting version 10 and closing the file before DbHelper opens it makes DbHelper see an
        // older version and upgrade it, not create it.
        old.setVersion(10); old.close();

        DbHelper db = new DbHelper(c);
        // Lowercase a-1 still finds A-1, so lookup by code ignores case. The old category Laptop
        // becomes the asset type, and the status defaults to Active.
        Models.Asset a = db.findAssetByCode("a-1");
        assertEquals("Laptop", a.assetType);
        assertEquals("Active", a.assetStatus);
        // Both CATEGORY values move to ASSET_TYPE. Laptop was already there and appears only once,
        // so the move skips duplicates and leaves CATEGORY empty.
        assertEquals(Arrays.asList("Laptop", "Printer"), db.getMasterValues("ASSET_TYPE"));
        assertEquals(0, db.masterValueCount("CATEGORY"));
        // The scan row inserted before the upgrade is not counted afterwards.
        assertEquals(0, db.scanCount());
        // The query would throw if any of the three columns were missing, so it shows the upgrade
        // added them to scan_records.
        try (Cursor cur = db.getReadableDatabase().rawQuery("SELECT read_count, rssi, asset_owner FROM scan_records", null)) { assertEquals(3, cur.getColumnCount()); }
    }
}
