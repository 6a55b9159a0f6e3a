/*
 * Robolectric tests for the three RFID jobs, scan, search and audit, each ending with its saved
 * records and exported Excel sheet. The @Before method registers three assets in two buildings,
 * two of them of type Laptop, so every test starts from known codes and EPCs. Each test waits for
 * the screen's rfidReady flag and pairs EPCs with RSSI values through tagsInField. Results show up
 * asynchronously, so the tests poll the screen text with waitUntil.
 */
package in.syvator.assettracker;

import static in.syvator.assettracker.AppTestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.KeyEvent;

import jxl.Sheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RfidJobsTest {
    DbHelper db;

    @Before public void assets() {
        db = new DbHelper(RuntimeEnvironment.getApplication());
        // Only Laptop is registered as an asset type and only HQ and Annex as buildings, yet the
        // asset rows below also use Printer.
        db.addMasterValue("ASSET_TYPE", "Laptop"); db.addMasterValue("BUILDING", "HQ"); db.addMasterValue("BUILDING", "Annex");
        // Each row gives code, EPC, name, type and building, in that order.
        String[][] rows = {{"AB-1", "E1", "Dell Laptop", "Laptop", "HQ"}, {"AB-2", "E2", "HP Laptop", "Laptop", "HQ"}, {"PR-1", "E3", "Printer", "Printer", "Annex"}};
        for (String[] r : rows) { Models.Asset a = new Models.Asset(); a.assetCode = r[0]; a.epc = r[1]; a.assetName = r[2]; a.assetType = r[3]; a.building = r[4]; db.saveAsset(a); }
    }

    /**
     * Sends a key-down with code 139 and returns whether the screen handled it. In these tests it
     * stops a running scan or search, and on the audit screen the first press starts an audit and
     * the second stops it.
     */
    static boolean trigger(BaseRfidActivity a) { return a.onKeyDown(139, new KeyEvent(KeyEvent.ACTION_DOWN, 139)); }

    @Test public void scanReadsTheFieldLiveAndSavesOneRecordPerEpc() throws Exception {
        // Each EPC is followed by its RSSI. E1 is asset AB-1, and X9 matches no asset but must
        // still be listed.
        tagsInField("E1", "-41", "X9", "-60");
        ScanTagsActivity screen = Robolectric.buildActivity(ScanTagsActivity.class).setup().get();
        waitUntil(() -> screen.rfidReady);
        click(screen, "START SCAN");
        waitUntil(() -> screenText(screen).contains("Dell Laptop") && screenText(screen).contains("X9"));
        // The pause gives the reader more rounds over the same tags, which the read_count check
        // below relies on.
        Thread.sleep(200);
        assertTrue(trigger(screen));
        // Two records, one per EPC, no matter how often each was read.
        waitUntil(() -> screenText(screen).contains("Saved 2 records locally"));
        try (Cursor c = db.scanRecords()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("E1", c.getString(c.getColumnIndexOrThrow("epc")));
            assertEquals("AB-1", c.getString(c.getColumnIndexOrThrow("asset_code")));
            // A read_count above 1 shows that repeated reads of one EPC add to its count instead
            // of adding rows.
            assertTrue(c.getInt(c.getColumnIndexOrThrow("read_count")) > 1);
        }
        Sheet sheet = download(screen, "DOWNLOAD EXCEL", "Scan Excel saved");
        // The header row plus two records. Row 2 holds X9, and E1's row keeps its RSSI -41 in
        // column 3.
        assertEquals(3, sheet.getRows());
        assertEquals("X9", sheet.getCell(1, 2).getContents());
        assertEquals("-41", sheet.getCell(3, 1).getContents());
        click(screen, "CLEAR SCAN RESULTS");
        assertEquals("Current Scan results cleared", toast());
        assertFalse(screenText(screen).contains("Dell Laptop"));
    }

    /**
     * A search needs text or a type, and text that matches nothing reports no match. Type Laptop
     * targets AB-1 and AB-2, but only E1 and E3 are in the field, so 1 of 2 is found and AB-2's
     * details stay off the screen.
     */
    @Test public void searchHuntsTheMatchingTagsAndEndsWhenAllAreFound() throws Exception {
        org.robolectric.android.controller.ActivityController<SearchAssetActivity> page = Robolectric.buildActivity(SearchAssetActivity.class).setup();
        SearchAssetActivity screen = page.get();
        waitUntil(() -> screen.rfidReady);
        click(screen, "SEARCH ASSET");
        assertEquals("Enter Asset Code / Asset Name / EPC or select Asset Type", toast());
        field(screen, "Enter Asset Code, Asset Name or EPC").setText("nothing");
        click(screen, "SEARCH ASSET");
        assertTrue(screenText(screen).contains("No matching Assets found."));

        tagsInField("E1", "-45", "E3", "-50");
        field(screen, "Enter Asset Code, Asset Name or EPC").setText("");
        choose(spinners(screen).get(0), "Laptop");
        click(screen, "SEARCH ASSET");
        waitUntil(() -> screenText(screen).contains("FOUND: 1 / 2"));
        assertFalse(screenText(screen).contains("Asset Code: AB-2"));
        assertTrue(trigger(screen));
        // The trigger ends the hunt and reports the found and saved counts.
        waitUntil(() -> screenText(screen).contains("Search stopped\nFound: 1   Saved: 1"));
        // Leaving the page during a hunt ends it like STOP SEARCH, so the button starts a new one.
        click(screen, "SEARCH ASSET");
        waitUntil(() -> screenText(screen).contains("FOUND: 1 / 2"));
        // Pausing the activity must stop the hunt just as the trigger does, and the button label
        // returns to its start text.
        page.pause().resume();
        waitUntil(() -> screenText(screen).contains("Search stopped\nFound: 1   Saved: 1"));
        assertEquals("🔎  SEARCH ASSET", button(screen, "SEARCH ASSET").getText().toString());

        tagsInField("E1", "-45", "E2", "-47", "E3", "-50");
        // The lowercase text "laptop" matches both Laptop assets. With E1, E2 and E3 all present,
        // both are found and the hunt completes by itself.
        field(screen, "Enter Asset Code, Asset Name or EPC").setText("laptop");
        click(screen, "SEARCH ASSET");
        waitUntil(() -> screenText(screen).contains("✓ SEARCH COMPLETED\nFound: 2   Saved: 2"));
        // The sleep and a waitUntil on true let pending work finish before the rows are counted.
        Thread.sleep(300);
        waitUntil(() -> true);
        // Four rows: one for E1 from each of the three hunts, plus AB-2 from the last one.
        try (Cursor c = db.searchRecords()) { assertEquals(4, c.getCount()); }
        Sheet sheet = download(screen, "DOWNLOAD EXCEL", "Search Excel saved");
        // The header plus four records. Row 4 is AB-2, with 1 in column 5.
        assertEquals(5, sheet.getRows());
        assertEquals("AB-2", sheet.getCell(1, 4).getContents());
        assertEquals("1", sheet.getCell(5, 4).getContents());
    }

    /**
     * Audits building HQ. E1 is AB-1 in HQ, AB-2 is in HQ but absent from the field, and X9 is
     * unknown. PR-1 in Annex is left out of the report.
     */
    @Test public void auditCollectsEachTagOnceAndReportsFoundMissingUnregistered() throws Exception {
        tagsInField("E1", "-45", "X9", "-70");
        AuditActivity screen = Robolectric.buildActivity(AuditActivity.class).setup().get();
        waitUntil(() -> screen.rfidReady);
        choose(spinners(screen).get(0), "HQ");
        click(screen, "START AUDIT");
        waitUntil(() -> screenText(screen).contains("Unique tags: 2"));
        Thread.sleep(200);
        click(screen, "STOP AUDIT");
        waitUntil(() -> screenText(screen).contains("Saved 2 records locally"));
        // Upload stays disabled until Prefs turns it on below, while download is enabled once the
        // audit stops.
        assertTrue(screen.downloadButton.isEnabled());
        assertFalse(screen.uploadButton.isEnabled());
        Sheet sheet = download(screen, "DOWNLOAD EXCEL", "Audit Excel saved");
        // The header plus FOUND, MISSING and UNREGISTERED rows. The unknown tag shows its EPC in
        // column 3 and the audited building HQ in column 5.
        assertEquals(4, sheet.getRows());
        assertEquals("AB-1 FOUND", sheet.getCell(0, 1).getContents() + " " + sheet.getCell(9, 1).getContents());
        assertEquals("AB-2 MISSING", sheet.getCell(0, 2).getContents() + " " + sheet.getCell(9, 2).getContents());
        assertEquals("X9 UNREGISTERED HQ", sheet.getCell(3, 3).getContents() + " " + sheet.getCell(9, 3).getContents() + " " + sheet.getCell(5, 3).getContents());

        // With upload turned on, the first trigger press starts a new audit and the second stops
        // it, after which the upload button becomes enabled.
        Prefs.save(screen, true, "localhost:1/handheld");
        assertTrue(trigger(screen));
        waitUntil(() -> screenText(screen).contains("Unique tags: 2"));
        assertTrue(trigger(screen));
        waitUntil(() -> screen.uploadButton.isEnabled());
    }
}
