/*
 * Robolectric tests for the start screen. Before activation it opens the activation screen and
 * finishes without creating the database. After activation it shows the local asset count, and
 * each menu button starts its own screen.
 */
package in.syvator.assettracker;

import static in.syvator.assettracker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * db stays null and no database file exists, so nothing is written to storage before
     * activation.
     */
    @Test public void newInstallOpensActivationAndFinishesBeforeTheDatabase() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(main.db);
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath(DbHelper.DB_NAME).exists());
    }

    @Test public void activatedHomeCountsAssetsAndEachButtonOpensItsScreen() {
        // After activate, MainActivity stays open and holds a db, which the test uses to add an
        // asset.
        activate(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screenText(main).contains("LOCAL ASSETS   0"));
        Models.Asset a = new Models.Asset(); a.assetCode = "A-1"; a.epc = "E1"; a.assetName = "Laptop";
        main.db.saveAsset(a);
        // onResume is called directly so the count is refreshed from the saved asset, and the
        // label reads 1 by the time it is checked.
        main.onResume();
        click(main, "LOCAL ASSETS");
        Intent list = shadowOf(main).getNextStartedActivity();
        // The local assets button opens the list with from_local_assets set to true.
        assertTrue(list.getBooleanExtra("from_local_assets", false));
        assertTrue(screenText(main).contains("LOCAL ASSETS   1"));
        // Each row pairs a button label with the activity it must start. The next started intent
        // is read after each click, so every button is checked against its own screen.
        Object[][] buttons = {{"Scan RFID Tags", ScanTagsActivity.class}, {"Search Asset", SearchAssetActivity.class}, {"Audit Asset", AuditActivity.class},
                {"History Records", HistoryRecordsActivity.class}, {"Register Organization Master", RegisterAssetCategoryActivity.class},
                {"Edit Organization Masters", AssetCategoryListActivity.class}, {"Register Asset Master", RegisterAssetActivity.class},
                {"Edit Asset Masters", AssetListActivity.class}, {"Settings", SettingsActivity.class}, {"Database & Storage", DatabaseMaintenanceActivity.class}};
        for (Object[] b : buttons) {
            click(main, (String) b[0]);
            assertEquals(((Class<?>) b[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
