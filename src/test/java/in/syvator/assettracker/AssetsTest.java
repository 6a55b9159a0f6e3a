package in.syvator.assettracker;

import static in.syvator.assettracker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import jxl.Sheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    DbHelper db;

    @Before public void masters() {
        db = new DbHelper(RuntimeEnvironment.getApplication());
        db.addMasterValue("ASSET_TYPE", "Laptop"); db.addMasterValue("ASSET_TYPE", "Printer"); db.addMasterValue("MAKE", "Dell"); db.addMasterValue("MODEL", "X1");
    }

    static Models.Asset asset(DbHelper db, String code, String epc, String name, String type) {
        Models.Asset a = new Models.Asset(); a.assetCode = code; a.epc = epc; a.assetName = name; a.assetType = type; db.saveAsset(a); return db.findAssetByCode(code);
    }

    @Test public void registerAssetTakesTheTagFromTheReaderAndStoresTheAsset() {
        tagsInField("E2000017", "-48");
        RegisterAssetActivity screen = Robolectric.buildActivity(RegisterAssetActivity.class).setup().get();
        waitUntil(() -> screen.rfidReady);
        click(screen, "Scan RFID Tag");
        waitUntil(() -> screen.epc.getText().toString().equals("E2000017"));
        tagsInField("E2000018", "-50");
        assertTrue(screen.onKeyDown(280, new KeyEvent(KeyEvent.ACTION_DOWN, 280)));
        waitUntil(() -> screen.epc.getText().toString().equals("E2000018"));

        screen.code.setText("ab-1/x"); screen.assetName.setText("Laptop 1");
        List<Spinner> s = spinners(screen);
        choose(s.get(0), "Laptop"); choose(s.get(2), "Dell"); choose(s.get(3), "X1");
        click(screen, "REGISTER ASSET");
        assertEquals("✓ Asset registered successfully", toast());
        Models.Asset a = db.findAssetByEpc("E2000018");
        assertEquals("AB-1/X", a.assetCode);
        assertEquals("Laptop", a.assetType);
        assertEquals("Dell / X1", a.makeModel);
        assertEquals("", screen.code.getText().toString());
    }

    @Test public void registerAssetRefusesMissingFieldsBadCodesAndDuplicates() {
        asset(db, "AB-1", "E1", "Laptop 1", "Laptop");
        RegisterAssetActivity screen = Robolectric.buildActivity(RegisterAssetActivity.class).setup().get();
        screen.code.setText("AB-2"); screen.assetName.setText("Printer");
        click(screen, "REGISTER ASSET");
        assertEquals("Asset Code, Asset Name and RFID EPC are required", toast());
        screen.epc.setText("E2"); screen.code.setText("AB 2");
        click(screen, "REGISTER ASSET");
        assertEquals("Asset Code accepts letters, numbers, -, _ and / only", toast());
        screen.code.setText("ab-1");
        click(screen, "REGISTER ASSET");
        assertEquals("Save failed. Asset Code or RFID EPC may already exist.", toast());
        screen.code.setText("AB-2"); screen.epc.setText("E1");
        click(screen, "REGISTER ASSET");
        assertEquals("Save failed. Asset Code or RFID EPC may already exist.", toast());
        assertEquals(1, db.assetCount());
    }

    @Test public void editAndRemoveAssetMastersByCode() {
        asset(db, "AB-1", "E1", "Laptop 1", "Laptop");
        AssetListActivity list = Robolectric.buildActivity(AssetListActivity.class).setup().get();
        List<EditText> codes = fields(list, "Paste or type Asset Code");
        click(list, "EDIT");
        assertEquals("Enter Asset Code", String.valueOf(codes.get(0).getError()));
        codes.get(0).setText("zz-9");
        click(list, "EDIT");
        assertEquals("Asset Code not found", toast());
        codes.get(0).setText(" ab-1 ");
        click(list, "EDIT");
        Intent edit = shadowOf(list).getNextStartedActivity();
        RegisterAssetActivity form = Robolectric.buildActivity(RegisterAssetActivity.class, edit).setup().get();
        assertEquals("Laptop 1", form.assetName.getText().toString());
        assertEquals("Laptop", form.assetType.getSelectedItem());
        form.assetName.setText("Laptop One");
        click(form, "SAVE CHANGES");
        assertEquals("✓ Asset Master updated successfully", toast());
        assertTrue(form.isFinishing());
        assertEquals("Laptop One", db.findAssetByCode("AB-1").assetName);

        codes.get(1).setText("ab-1");
        click(list, "REMOVE");
        confirm();
        assertEquals("Asset Master removed", toast());
        assertEquals(0, db.assetCount());
    }

    @Test public void localAssetsListsSearchesAndExportsTheMasters() throws Exception {
        asset(db, "AB-1", "E1", "Dell Laptop", "Laptop");
        asset(db, "PR-1", "E2", "Office Printer", "Printer");
        AssetListActivity screen = Robolectric.buildActivity(AssetListActivity.class, new Intent(RuntimeEnvironment.getApplication(), AssetListActivity.class).putExtra("from_local_assets", true)).setup().get();
        click(screen, "SEARCH");
        assertEquals("Enter Asset Code / Asset Name / EPC or select Asset Type", toast());
        click(screen, "SHOW ALL ASSETS");
        assertTrue(screenText(screen).contains("LOCAL ASSETS   2    ·    DISPLAYED   2"));
        field(screen, "Enter Asset Code / Asset Name / EPC").setText("laptop");
        click(screen, "SEARCH");
        assertTrue(screenText(screen).contains("DISPLAYED   1"));
        assertTrue(screenText(screen).contains("Asset Code: AB-1"));
        field(screen, "Enter Asset Code / Asset Name / EPC").setText("");
        choose(spinners(screen).get(0), "Printer");
        click(screen, "SEARCH");
        assertTrue(screenText(screen).contains("Asset Code: PR-1"));
        assertFalse(screenText(screen).contains("Asset Code: AB-1"));

        Sheet sheet = download(screen, "DOWNLOAD EXCEL", "Asset Masters Excel downloaded");
        assertEquals("Asset Masters", sheet.getName());
        assertEquals(3, sheet.getRows());
        assertEquals("AB-1", sheet.getCell(1, 1).getContents());
        assertEquals("Printer", sheet.getCell(4, 2).getContents());
    }

    @Test public void intentOnlyAssetScreensForwardAndRemoveByStoredCode() {
        AssetMasterActivity forward = Robolectric.buildActivity(AssetMasterActivity.class).setup().get();
        assertEquals(RegisterAssetActivity.class.getName(), shadowOf(forward).getNextStartedActivity().getComponent().getClassName());
        assertTrue(forward.isFinishing());

        asset(db, "AB-1", "E1", "Laptop 1", "Laptop");
        RemoveAssetActivity remove = Robolectric.buildActivity(RemoveAssetActivity.class).setup().get();
        remove.code.setText("ab-1");
        click(remove, "REMOVE ASSET MASTER");
        confirm();
        assertEquals("Asset Master removed permanently", toast());
        assertEquals(0, db.assetCount());
    }
}
