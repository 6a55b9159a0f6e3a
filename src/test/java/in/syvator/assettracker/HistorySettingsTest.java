package in.syvator.assettracker;

import static in.syvator.assettracker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.rscja.deviceapi.RFIDWithUHFUART;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistorySettingsTest {
    Context app = RuntimeEnvironment.getApplication();
    DbHelper db = new DbHelper(app);

    static TextView after(android.app.Activity a, String label) {
        List<View> all = views(a.getWindow().getDecorView());
        for (int i = 0; i < all.size() - 1; i++) if (all.get(i) instanceof TextView && label.contentEquals(((TextView) all.get(i)).getText())) return (TextView) all.get(i + 1);
        throw new AssertionError("no " + label);
    }

    @Test public void historyExportsEachTypeForARangeAndRefusesBadRequests() throws Exception {
        db.saveScanSnapshot("E1", 2, "-40", DbHelper.now(), "", "");
        db.saveSearchSnapshot(null, "E1", null, "", "");
        long session = db.startAudit("", "", "", "", "", "", "", ""); db.saveAuditSnapshot(session, "E1", null, "", "");
        HistoryRecordsActivity screen = Robolectric.buildActivity(HistoryRecordsActivity.class).setup().get();
        click(screen, "GENERATE RECORDS");
        assertEquals("Select Record Type", toast());
        String[][] types = {{"Scan", "Scan Records", "1", "E1"}, {"Search", "Search Records", "4", "E1"}, {"Audit", "Audit Records", "5", "UNREGISTERED"}};
        for (String[] t : types) {
            choose(spinners(screen).get(0), t[0]);
            jxl.Sheet sheet = download(screen, "GENERATE RECORDS", "Excel saved in Downloads");
            assertEquals(t[1], sheet.getName());
            assertEquals(t[3], sheet.getCell(Integer.parseInt(t[2]), 1).getContents());
        }
        db.clearScanRecords();
        choose(spinners(screen).get(0), "Scan");
        click(screen, "GENERATE RECORDS");
        waitUntil(() -> screenText(screen).contains("Excel generation failed: No SCAN records found in selected date/time range"));

        after(screen, "From Date Time").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        click(screen, "GENERATE RECORDS");
        assertEquals("From Date Time must be before To Date Time", toast());

        click(screen, "UPLOAD WEB (EXCEL)");
        assertEquals(ExcelUploadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void settingsSaveOnPauseAndSetTheReaderPower() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = controller.get();
        assertTrue(screenText(screen).contains("Not Activated"));
        Switch web = (Switch) views(screen.getWindow().getDecorView()).stream().filter(v -> v instanceof Switch).findFirst().get();
        web.setChecked(true);
        field(screen, "assets.example/handheld").setText("https://portl.example/api/v1/");
        choose(spinners(screen).get(0), "20 dBm");
        controller.pause();
        assertTrue(Prefs.enabled(app));
        assertEquals(Prefs.DEFAULT_URL, Prefs.url(app));
        assertEquals(20, Prefs.uhfPower(app));
        waitUntil(() -> RFIDWithUHFUART.getInstance().getPower() == 20);
        controller.resume();
        click(screen, "READ CURRENT POWER");
        waitUntil(() -> screenText(screen).contains("Current Reader Power: 20 dBm"));
        field(screen, "assets.example/handheld").setText("http://localhost:8443/handheld/");
        controller.pause();
        assertEquals("localhost:8443/handheld", Prefs.url(app));
        assertEquals("https://localhost:8443/handheld", Prefs.endpoint(app));

        activate(app);
        String shown = screenText(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertTrue(shown.contains(IMEI) && shown.contains("Activated"));
    }

    @Test public void databaseScreenCountsAndDeletesOneHistoryBeforeADate() {
        AssetsTest.asset(db, "AB-1", "E1", "Dell Laptop", "Laptop");
        db.addMasterValue("MAKE", "Dell");
        db.saveScanSnapshot("E1", 1, "-40", "2020-01-01 10:00:00", "", ""); db.saveScanSnapshot("E2", 1, "-40", DbHelper.now(), "", "");
        db.saveSearchSnapshot(null, "E1", "2020-01-01 10:00:00", "", "");
        DatabaseMaintenanceActivity screen = Robolectric.buildActivity(DatabaseMaintenanceActivity.class).setup().get();
        assertEquals("1", after(screen, "Asset Masters").getText().toString());
        assertEquals("2", after(screen, "Scan Records").getText().toString());
        assertEquals("1", after(screen, "Search Records").getText().toString());
        assertTrue(after(screen, "Database Size").getText().toString().matches("\\d+(\\.\\d)? (B|KB|MB)"));
        assertEquals(StorageGuard.human(StorageGuard.freeBytes(screen)).split(" ")[1], after(screen, "Free Device Storage").getText().toString().split(" ")[1]);
        String health = screenText(screen);
        assertTrue(health.contains(StorageGuard.isCritical(screen) ? "CRITICAL" : StorageGuard.isWarning(screen) ? "WARNING" : "Storage status is healthy."));

        click(screen, "DELETE HISTORY BEFORE DATE");
        assertEquals("Select History Type", toast());
        choose(spinners(screen).get(0), "Scan Records");
        click(screen, "DELETE HISTORY BEFORE DATE");
        confirm();
        assertEquals("1 records deleted", toast());
        assertEquals("1", after(screen, "Scan Records").getText().toString());
        assertEquals("1", after(screen, "Search Records").getText().toString());
        click(screen, "OPTIMIZE DATABASE");
        waitUntil(() -> "Database optimized".equals(toast()));
    }
}
