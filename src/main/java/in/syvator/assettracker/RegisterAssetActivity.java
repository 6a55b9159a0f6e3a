/*
 * Provides a form that registers a new RFID-tagged asset or edits an existing one, chosen by
 * whether an "asset_id" extra loads a record. Category dropdowns are filled from master values,
 * using the key stored in each spinner's tag, and are reloaded on every resume; in edit mode the
 * stored choices are then applied again. Scanning, from the button or the hardware trigger, reads
 * one tag on a background thread and posts the EPC back to the UI. save() validates the fields,
 * builds a Models.Asset, and then inserts it and clears the form, or updates it and closes.
 */
package in.syvator.assettracker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class RegisterAssetActivity extends BaseRfidActivity {
    DbHelper db;
    Models.Asset editing;
    /**
     * -1 marks a new asset; only a positive id triggers a lookup.
     */
    long editId = -1;

    EditText code, assetName, epc, serial, assetOwner, remarks;
    Spinner assetType, assetStatus, make, model, building, floor, room, rack;
    TextView scanStatus;
    Button saveButton;


    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); db = new DbHelper(this);
        editId = getIntent().getLongExtra("asset_id", -1);
        // If the lookup returns null, editing stays null and the whole screen, including save,
        // behaves as a new registration.
        if (editId > 0) editing = db.findAssetById(editId);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setBackgroundColor(Ui.BG);
        LinearLayout root = Ui.root(this, editing == null ? "Register Asset Master" : "Edit Asset Master");

        LinearLayout tagCard = Ui.card(this); tagCard.addView(Ui.cardTitle(this, "RFID TAG"));
        epc = edit(tagCard, "RFID EPC *"); 
        scanStatus = Ui.text(this, "Ready to scan a tag"); scanStatus.setTypeface(Typeface.DEFAULT, Typeface.BOLD); tagCard.addView(scanStatus);
        Button scan = Ui.coloredButton(this, "📡  Scan RFID Tag / Use Trigger", Ui.PURPLE); scan.setOnClickListener(v -> scan()); tagCard.addView(scan); root.addView(tagCard);

        LinearLayout id = Ui.card(this); id.addView(Ui.cardTitle(this, "ASSET IDENTIFICATION"));
        id.addView(Ui.label(this, "Asset Code *")); code = Ui.edit(this, "Letters, numbers, -, _ or /"); code.setSingleLine(true); id.addView(code);
        Space idGap = new Space(this); idGap.setLayoutParams(new LinearLayout.LayoutParams(1, px(12))); id.addView(idGap);
        id.addView(Ui.label(this, "Asset Name *")); assetName = edit(id, "Enter Asset Name");
        assetType = dropdown(id, "Asset Type", "ASSET_TYPE"); assetStatus = statusDropdown(id); make = dropdown(id, "Make", "MAKE"); model = dropdown(id, "Model", "MODEL");
        id.addView(Ui.label(this, "Asset Owner")); assetOwner = edit(id, "Enter Asset Owner");
        id.addView(Ui.label(this, "Asset Serial Number")); serial = edit(id, "Enter Asset Serial Number");
        root.addView(id);

        LinearLayout loc = Ui.card(this); loc.addView(Ui.cardTitle(this, "ASSET LOCATION"));
        building = dropdown(loc, "Building", "BUILDING"); floor = dropdown(loc, "Floor", "FLOOR"); room = dropdown(loc, "Room", "ROOM"); rack = dropdown(loc, "Rack", "RACK"); remarks = edit(loc, "Remarks"); root.addView(loc);

        saveButton = Ui.coloredButton(this, editing == null ? "✓  REGISTER ASSET" : "✓  SAVE CHANGES", Ui.GREEN); saveButton.setTextSize(17); saveButton.setOnClickListener(v -> save());
        root.addView(saveButton);
        TextView info = Ui.text(this, "Asset Type, Make, Model, Building, Floor, Room and Rack are selected from locally registered Organization Masters.");
        info.setTextSize(12); info.setTextColor(Ui.MUTED); root.addView(info);
        scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // Runs after every view exists; onResume's refreshAll later replaces the adapters and
        // applies these selections again.
        if (editing != null) populate(editing);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading here makes values added on the master screens appear when the user returns to
        // this one.
        refreshAll();
    }

    private EditText edit(LinearLayout p, String hint) {
        EditText e = Ui.edit(this, hint); p.addView(e); return e;
    }

    private Spinner dropdown(LinearLayout p, String label, String type) {
        p.addView(Ui.label(this, label));
        // The tag carries the category key that refreshAll reads to reload this spinner.
        Spinner s = new Spinner(this); s.setTag(type); s.setBackground(Ui.inputBackground());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54)); lp.setMargins(0, 0, 0, Ui.dp(this, 11)); s.setLayoutParams(lp); p.addView(s);
        load(s, type); return s;
    }

    private Spinner statusDropdown(LinearLayout p) {
        p.addView(Ui.label(this, "Asset Status"));
        Spinner s = new Spinner(this); s.setBackground(Ui.inputBackground());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54)); lp.setMargins(0, 0, 0, Ui.dp(this, 11)); s.setLayoutParams(lp);
        // A fixed list not drawn from the masters, which is why refreshAll skips it.
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"Active", "Repair", "Scraped"}); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(a); p.addView(s); return s;
    }

    private void load(Spinner s, String type) {
        ArrayList<String> vals = db.getMasterValues(type);
        ArrayList<String> data = new ArrayList<>();
        // The placeholder holds position 0, which selected() reports as an empty choice.
        data.add("-- Select " + friendly(type) + " --");
        data.addAll(vals);
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); s.setAdapter(a);
    }

    private void refreshAll() {
        if (db == null) return;
        for (Spinner s : Arrays.asList(assetType, make, model, building, floor, room, rack)) if (s != null) load(s, String.valueOf(s.getTag()));
        // In edit mode this also resets owner, serial and remarks from the loaded asset on every
        // resume.
        if (editing != null) { choose(assetType, editing.assetType); choose(assetStatus, editing.assetStatus); choose(make, editing.make); choose(model, editing.model); choose(building, editing.building); choose(floor, editing.floor); choose(room, editing.room); choose(rack, editing.rack); if(assetOwner!=null)assetOwner.setText(editing.assetOwner==null?"":editing.assetOwner); if(serial!=null)serial.setText(editing.serialNo==null?"":editing.serialNo); if(remarks!=null)remarks.setText(editing.remarks==null?"":editing.remarks); }
    }

    /**
     * Returns "" for a null spinner or a selection at position 0 or below.
     */
    private String selected(Spinner s) { return s == null || s.getSelectedItemPosition() <= 0 ? "" : String.valueOf(s.getSelectedItem()); }

    private void scan() {
        scanStatus.setText("Scanning…");
        // rfid.single() runs off the UI thread, and the result is applied through runOnUiThread
        // because views may only be touched there. A null result means no tag was read.
        new Thread(() -> {
            String x = rfid.single();
            runOnUiThread(() -> {
                String msg;
                if (x != null) { epc.setText(x); scanStatus.setText("Tag captured: " + x); msg = "RFID tag captured"; }
                else { scanStatus.setText("No tag detected — try again"); msg = "No tag detected"; }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    private void save() {
        // The storage check runs before any validation, so nothing is attempted on a nearly full
        // device.
        if (!StorageGuard.canWrite(this)) { Toast.makeText(this,"Storage critically low. Free device storage before saving Asset Masters.",Toast.LENGTH_LONG).show(); return; }
        if (text(code).isEmpty() || text(assetName).isEmpty() || text(epc).isEmpty()) { Toast.makeText(this, "Asset Code, Asset Name and RFID EPC are required", Toast.LENGTH_LONG).show(); return; }
        String enteredCode = text(code);
        // The trimmed code must be one or more letters, digits, "_", "/" or "-". For example,
        // "lab-01/a" passes and is stored as "LAB-01/A", while "LAB 01" fails because of the
        // space.
        if(!enteredCode.matches("[A-Za-z0-9_/-]+")){code.setError("Use letters, numbers, hyphen (-), underscore (_) or forward slash (/) only");code.requestFocus();Toast.makeText(this,"Asset Code accepts letters, numbers, -, _ and / only",Toast.LENGTH_LONG).show();return;}
        Models.Asset a = new Models.Asset(); 
        a.assetCode = enteredCode.toUpperCase(Locale.US); 
        a.assetName = text(assetName); 
        a.epc = text(epc); 
        a.assetType = selected(assetType);
        a.assetStatus = selected(assetStatus);
        a.make = selected(make);
        a.model = selected(model);
        a.assetOwner = text(assetOwner);
        // Example: make "Dell" with no model gives "Dell"; with model "X" it gives "Dell / X".
        a.makeModel = combine(a.make, a.model);
        a.serialNo = text(serial); 
        a.building = selected(building); 
        a.floor = selected(floor); 
        a.room = selected(room); 
        a.rack = selected(rack); 
        a.remarks = text(remarks);
        // Index 0 is the latitude and index 1 the longitude.
        String[] loc = LocationUtil.last(this); a.latitude = loc[0]; a.longitude = loc[1];
        try {
            // A new asset clears the form for the next scan; a successful edit closes the screen.
            // An exception from either path is reported as a likely duplicate code or EPC.
            if (editing == null) { db.saveAsset(a); Toast.makeText(this, "✓ Asset registered successfully", Toast.LENGTH_LONG).show(); clear(); }
            else { boolean ok = db.updateAsset(editId, a); Toast.makeText(this, ok ? "✓ Asset Master updated successfully" : "Unable to update Asset Master", Toast.LENGTH_LONG).show(); if(ok) finish(); }
        } catch (Exception e) { Toast.makeText(this, "Save failed. Asset Code or RFID EPC may already exist.", Toast.LENGTH_LONG).show(); }
    }

    private void populate(Models.Asset a) {
        // Each text field except epc is guarded against null.
        code.setText(a.assetCode == null ? "" : a.assetCode); assetName.setText(a.assetName == null ? "" : a.assetName); assetOwner.setText(a.assetOwner==null?"":a.assetOwner); epc.setText(a.epc); serial.setText(a.serialNo==null?"":a.serialNo); remarks.setText(a.remarks==null?"":a.remarks);
        choose(assetType,a.assetType); choose(assetStatus,a.assetStatus); choose(make,a.make); choose(model,a.model); choose(building,a.building); choose(floor,a.floor); choose(room,a.room); choose(rack,a.rack); scanStatus.setText("Existing EPC loaded — scan only if changing the tag");
    }
    /**
     * Matches the exact item text; a null or unmatched value leaves the current selection
     * unchanged.
     */
    private void choose(Spinner sp,String val){if(val==null)return;for(int i=0;i<sp.getCount();i++){if(val.equals(String.valueOf(sp.getItemAtPosition(i)))){sp.setSelection(i);return;}}}
    private String combine(String mk,String mdl){if(mk.isEmpty())return mdl;if(mdl.isEmpty())return mk;return mk+" / "+mdl;}
    private String text(EditText e) { return e.getText().toString().trim(); }
    /**
     * Resets each category spinner to its placeholder at position 0 and the status spinner to its
     * first option.
     */
    private void clear() { code.setText(""); assetName.setText(""); assetOwner.setText(""); epc.setText(""); serial.setText(""); remarks.setText(""); for(Spinner s:Arrays.asList(assetType,make,model,building,floor,room,rack)) s.setSelection(0); assetStatus.setSelection(0); scanStatus.setText("Ready to scan next asset"); code.requestFocus(); }
    private String friendly(String t) { return t.substring(0,1)+t.substring(1).toLowerCase(Locale.US); }
    /**
     * The hardware trigger starts the same scan as the on-screen button.
     */
    @Override protected void triggerPressed() {
        scan();
    }
    /**
     * Converts dp to pixels with rounding; for example, 12dp at density 1.5 gives 18.5, which
     * truncates to 18.
     */
    private int px(int dp){return(int)(dp*getResources().getDisplayMetrics().density+.5f);}
}
