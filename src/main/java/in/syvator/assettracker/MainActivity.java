/*
 * Home screen of the app, built in code as cards of buttons that each open another activity. It
 * first sends unactivated devices to activation and opens the local database, stopping early if
 * either fails, and asks for location permission when fine location is missing. On resume it
 * refreshes the local asset count shown on the top button.
 */
package in.syvator.assettracker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class MainActivity extends AppCompatActivity {
    /**
     * count stays null when onCreate returns early, which onResume relies on.
     */
    DbHelper db; Button count;
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // finish and return stop the rest of the screen from being built for an unactivated
        // device.
        if (!AppKeyManager.isActivated(this)) { startActivity(new Intent(this, ActivationActivity.class)); finish(); return; }
        // Opening a writable database here makes creation or upgrade errors surface at startup
        // instead of later.
        try { db = new DbHelper(this); db.getWritableDatabase(); }
        catch (Exception e) {
            Toast.makeText(this, "Local database initialization failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("SWS_DB", "Database initialization failed", e);
            // Returns without setting a content view, so the screen stays empty after a database
            // failure.
            return;
        }
        // Asks for both fine and coarse location, with request code 10, whenever fine location is
        // not granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},10);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = Ui.page(this,"SWS Asset Management","RFID Asset Management & Auditing");

        LinearLayout device = Ui.card(this);
        device.addView(Ui.cardTitle(this, "DEVICE STATUS"));
        // Starts at zero; the real count is filled in by onResume.
        count = Ui.coloredButton(this,"LOCAL ASSETS   0",Ui.OP_TEAL);
        count.setOnClickListener(v -> {
            Intent intent = new Intent(this, AssetListActivity.class);
            // The extra distinguishes this entry from Edit Asset Masters, which opens the same
            // activity without it.
            intent.putExtra("from_local_assets", true);
            startActivity(intent);
        });
        device.addView(count); root.addView(device);

        LinearLayout ops = Ui.card(this);
        ops.addView(Ui.cardTitle(this, "OPERATIONS"));
        add(ops,"📡  Scan RFID Tags", ScanTagsActivity.class, Ui.OP_CORAL);
        add(ops,"⌕  Search Asset", SearchAssetActivity.class, Ui.OP_INDIGO);
        add(ops,"✓  Audit Asset", AuditActivity.class, Ui.OP_LIME);
        add(ops,"▤  History Records", HistoryRecordsActivity.class, Ui.ORANGE);
        root.addView(ops);

        LinearLayout registrations = Ui.card(this);
        registrations.addView(Ui.cardTitle(this, "REGISTRATIONS"));
        add(registrations,"＋  Register Organization Master", RegisterAssetCategoryActivity.class, Ui.PURPLE);
        add(registrations,"✎  Edit Organization Masters", AssetCategoryListActivity.class, Ui.CYAN);
        add(registrations,"＋  Register Asset Master", RegisterAssetActivity.class, Ui.BLUE);
        add(registrations,"✎  Edit Asset Masters", AssetListActivity.class, Ui.ORANGE);
        root.addView(registrations);

        LinearLayout config = Ui.card(this);
        config.addView(Ui.cardTitle(this, "CONFIGURATION"));
        add(config,"⚙  Settings", SettingsActivity.class, Ui.NAVY);
        add(config,"▣  Database & Storage", DatabaseMaintenanceActivity.class, Ui.OP_TEAL);
        root.addView(config);
        scroll.addView(root);
        setContentView(scroll);
    }
    /**
     * Adds a colored button to the card that launches the given activity class with no extras.
     */
    private void add(LinearLayout p,String t,Class<?> c,int bg){Button b=Ui.coloredButton(this,t,bg);b.setOnClickListener(v->startActivity(new Intent(this,c)));p.addView(b);}
    /**
     * Refreshing on resume keeps the count current after returning from screens that add or remove
     * assets.
     */
    @Override protected void onResume() { super.onResume(); if(count!=null)count.setText("LOCAL ASSETS   "+db.assetCount()); }
}
