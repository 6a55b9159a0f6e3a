/*
 * Robolectric tests for sending pending rows to the web portal over HTTPS. Rows come from the
 * asset list, scan, search and audit screens and from an imported Excel report, and one test
 * covers upload being off. Before each test the app is activated, a PortalStub starts on a free
 * port, and the JVM's default HTTPS socket factory is swapped for one that trusts the portal's
 * certificate. @After restores the saved factory and stops the server. upload() picks a dialog
 * choice and returns the toast, and flags() lists what the portal accepted.
 */
package in.syvator.assettracker;

import static in.syvator.assettracker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    Context app = RuntimeEnvironment.getApplication();
    DbHelper db = new DbHelper(app);
    PortalStub portal;
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before public void portalTrustedByThisJvm() throws Exception {
        activate(app);
        // Port 0 lets the system choose a free port, which is read back through portal.port().
        portal = new PortalStub(0);
        // The trust managers are built from the portal's key store, so its self-made certificate
        // passes the TLS check.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tmf.init(portal.keyStore());
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(null, tmf.getTrustManagers(), null);
        // This changes a process-wide default so the app's HTTPS connections reach the portal. It
        // must be undone in @After or later tests keep it.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @After public void stop() { HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory); portal.stop(); }

    /**
     * Item 0 and item 1 are the choices in the UPLOAD WEB dialog, and item 1 also opens a date
     * picker that is accepted as shown. The method waits for a toast starting "Uploaded: ", idles
     * the main looper, then resets toasts so the next call cannot see this one.
     */
    String upload(Activity screen, int item) {
        ShadowAlertDialog.reset();
        click(screen, "UPLOAD WEB");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (item == 1) { DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog(); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }
        waitUntil(() -> String.valueOf(toast()).startsWith("Uploaded: "));
        String shown = toast(); shadowOf(app.getMainLooper()).idle();
        org.robolectric.shadows.ShadowToast.reset();
        return shown;
    }

    /**
     * Every accepted row must carry the test IMEI. The result lists flag:epc pairs in the order
     * they arrived.
     */
    List<String> flags() { List<String> out = new ArrayList<>(); for (Map<String, String> r : portal.rows()) { assertEquals(IMEI, r.get("imei")); out.add(r.get("flag") + ":" + r.get("epc")); } return out; }

    /**
     * Pending rows are sent only once, so a second asset upload sends nothing. The date choice
     * sends X9, saved with the current time, and leaves E1, saved with an older time, for the
     * plain upload that follows.
     */
    @Test public void uploadWebSendsPendingRowsOnceToThePortal() {
        Prefs.save(app, true, "https://localhost:" + portal.port() + "/handheld/");
        AssetsTest.asset(db, "AB-1", "E1", "Dell Laptop", "Laptop");
        db.saveScanSnapshot("E1", 4, "-40", "2020-01-01 10:00:00", "", "");
        db.saveScanSnapshot("X9", 1, "-60", DbHelper.now(), "", "");
        // Search and audit each get one E1 row, so each of those screens has exactly one pending
        // row.
        db.saveSearchSnapshot(db.findAssetByEpc("E1"), "E1", null, "", "");
        long session = db.startAudit("", "", "", "", "", "", "", ""); db.saveAuditSnapshot(session, "E1", null, "", "");

        // The list is opened with from_local_assets true. Upload is on, so UPLOAD WEB must be
        // enabled.
        Activity assets = Robolectric.buildActivity(AssetListActivity.class, new Intent(app, AssetListActivity.class).putExtra("from_local_assets", true)).setup().get();
        assertTrue(button(assets, "UPLOAD WEB").isEnabled());
        assertEquals("Uploaded: 1   Failed: 0", upload(assets, 0));
        assertEquals("Uploaded: 0   Failed: 0", upload(assets, 0));

        Activity scan = Robolectric.buildActivity(ScanTagsActivity.class).setup().get();
        assertEquals("Uploaded: 1   Failed: 0", upload(scan, 1));
        assertEquals("Uploaded: 1   Failed: 0", upload(scan, 0));
        assertEquals("Uploaded: 1   Failed: 0", upload(Robolectric.buildActivity(SearchAssetActivity.class).setup().get(), 0));
        assertEquals("Uploaded: 1   Failed: 0", upload(Robolectric.buildActivity(AuditActivity.class).setup().get(), 0));
        assertEquals(List.of("MASTER:E1", "SCAN:X9", "SCAN:E1", "SEARCH:E1", "AUDIT:E1"), flags());
        // The MASTER row carries the asset name along with its EPC.
        assertEquals("Dell Laptop", portal.rows().get(0).get("asset_name"));
    }

    /**
     * A 200 reply whose body reports failure counts as failed, shows that body in the toast, and
     * leaves the asset pending. The host here has no scheme and still reaches the HTTPS portal.
     */
    @Test public void aReplyThatReportsFailureLeavesTheRowPending() {
        Prefs.save(app, true, "localhost:" + portal.port() + "/handheld");
        AssetsTest.asset(db, "AB-1", "E1", "Dell Laptop", "Laptop");
        portal.refuseRows("device not registered");
        Activity assets = Robolectric.buildActivity(AssetListActivity.class, new Intent(app, AssetListActivity.class).putExtra("from_local_assets", true)).setup().get();
        assertEquals("Uploaded: 0   Failed: 1\n{\"success\":false,\"message\":\"device not registered\"}", upload(assets, 0));
        try (android.database.Cursor c = db.pending("assets")) { assertEquals(1, c.getCount()); }
    }

    /**
     * A scan report exported by the app is read back, and its two rows are sent with their read
     * counts. A workbook that is not a Scan, Search or Audit report is refused and leaves upload
     * disabled.
     */
    @Test public void excelUploadSendsTheRowsOfAnExportedReport() throws Exception {
        Prefs.save(app, true, "localhost:" + portal.port() + "/handheld");
        db.saveScanSnapshot("E1", 3, "-40", DbHelper.now(), "", ""); db.saveScanSnapshot("E2", 1, "-50", DbHelper.now(), "", "");
        ExcelUploadActivity screen = Robolectric.buildActivity(ExcelUploadActivity.class).setup().get();
        // report is read after exportScan runs, and its bytes are what pick feeds in as the chosen
        // file.
        java.io.ByteArrayOutputStream report = captureDownload(screen);
        ExcelExporter.exportScan(screen, db);
        pick(screen, report.toByteArray());
        waitUntil(() -> screenText(screen).contains("2 Scan records ready to upload."));
        click(screen, "UPLOAD WEB");
        waitUntil(() -> String.valueOf(toast()).startsWith("Uploaded: "));
        assertEquals("Uploaded: 2   Failed: 0", toast());
        assertEquals(List.of("SCAN:E1", "SCAN:E2"), flags());
        assertEquals("3", portal.rows().get(0).get("read_count"));

        java.io.ByteArrayOutputStream other = new java.io.ByteArrayOutputStream();
        jxl.write.WritableWorkbook wb = jxl.Workbook.createWorkbook(other); wb.createSheet("Budget", 0).addCell(new jxl.write.Label(0, 0, "Amount")); wb.write(); wb.close();
        pick(screen, other.toByteArray());
        waitUntil(() -> screenText(screen).contains("Excel read failed: This is not a recognized Scan, Search or Audit report"));
        assertFalse(button(screen, "UPLOAD WEB").isEnabled());
    }

    /**
     * Registers the bytes under a content URI made unique with nanoTime, clicks the file button,
     * and answers the started picker intent with that URI as if the user chose it.
     */
    static void pick(ExcelUploadActivity screen, byte[] xls) {
        android.net.Uri uri = android.net.Uri.parse("content://documents/report" + System.nanoTime() + ".xls");
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(xls));
        click(screen, "SELECT EXCEL FILE");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * With upload never turned on, the asset list button is disabled. A direct UploadUi.upload
     * call only shows a toast and opens no dialog, the Excel screen says upload is off, and the
     * portal receives nothing.
     */
    @Test public void withUploadOffNothingIsSent() throws Exception {
        AssetsTest.asset(db, "AB-1", "E1", "Dell Laptop", "Laptop");
        Activity assets = Robolectric.buildActivity(AssetListActivity.class, new Intent(app, AssetListActivity.class).putExtra("from_local_assets", true)).setup().get();
        assertFalse(button(assets, "UPLOAD WEB").isEnabled());
        UploadUi.upload(assets, "assets");
        assertEquals("Web Application Upload is disabled in Settings", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        db.saveScanSnapshot("E1", 1, "-40", DbHelper.now(), "", "");
        ExcelUploadActivity excel = Robolectric.buildActivity(ExcelUploadActivity.class).setup().get();
        java.io.ByteArrayOutputStream report = captureDownload(excel);
        ExcelExporter.exportScan(excel, db);
        pick(excel, report.toByteArray());
        waitUntil(() -> screenText(excel).contains("Web Application Upload is disabled in Settings."));
        assertFalse(button(excel, "UPLOAD WEB").isEnabled());
        assertTrue(portal.rows().isEmpty());
    }
}
