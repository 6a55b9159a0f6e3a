/*
 * Runs in one of two modes chosen by the "from_local_assets" extra. In edit mode, two cards each
 * look up a typed Asset Code; one opens the registration screen with that row's id, the other
 * confirms and deletes the asset. In local mode, a search card combines a show-all action, a text
 * query and an asset-type filter, and the matching rows are drawn as cards into the list
 * container. The stored filter fields are shared by the button handlers, refreshLocalAssets and
 * onResume, so results come back with the same filter after returning. In edit mode the local-mode
 * views stay null.
 */
package in.syvator.assettracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Asset maintenance screen.
 *
 * By default it accepts an existing Asset Code and either opens it for editing
 * in the registration screen or removes it. When launched with
 * "from_local_assets" it shows a filtered list of Asset Masters present on the handheld.
 */
public class AssetListActivity extends AppCompatActivity {
    private DbHelper db;
    /**
     * Stays null in edit mode, which is why refreshLocalAssets and showInitialLocalAssetsMessage
     * check it first.
     */
    private LinearLayout list;
    private EditText search;
    private Spinner localAssetType;
    private TextView summary;
    private boolean fromLocalAssets;
    /**
     * The last applied text filter; an empty string means no text filter.
     */
    private String localQuery = "";
    /**
     * The last applied asset-type text; an empty string means any type.
     */
    private String localType = "";
    /**
     * Stays false until the first show-all or search, so onResume does not load every asset before
     * the user asks for results.
     */
    private boolean localResultsLoaded = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new DbHelper(this);
        fromLocalAssets = getIntent().getBooleanExtra("from_local_assets", false);
        if (fromLocalAssets) buildLocalAssetsScreen();
        else buildEditAssetsScreen();
    }

    private void buildEditAssetsScreen() {
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.root(this, "Edit Asset Masters");

        LinearLayout editCard = Ui.card(this);
        editCard.addView(Ui.cardTitle(this, "EDIT ASSET MASTER"));
        editCard.addView(Ui.label(this, "Asset Code"));
        EditText editCode = Ui.edit(this, "Paste or type Asset Code");
        editCode.setSelectAllOnFocus(false);
        // Selectable text supports the copy-and-paste described in the help text below.
        editCode.setTextIsSelectable(true);
        editCard.addView(editCode);
        Button edit = Ui.coloredButton(this, "✎  EDIT", Ui.BLUE);
        edit.setOnClickListener(v -> {
            String code = editCode.getText().toString().trim();
            if (code.isEmpty()) {
                editCode.setError("Enter Asset Code");
                editCode.requestFocus();
                return;
            }
            Models.Asset a = db.findAssetByCode(code);
            // A null lookup result is treated as an unknown code.
            if (a == null) {
                Toast.makeText(this, "Asset Code not found", Toast.LENGTH_LONG).show();
                return;
            }
            Intent i = new Intent(this, RegisterAssetActivity.class);
            // The registration screen receives the row id, not the code.
            i.putExtra("asset_id", a.id);
            startActivity(i);
        });
        editCard.addView(edit);
        page.addView(editCard);

        LinearLayout removeCard = Ui.card(this);
        removeCard.addView(Ui.cardTitle(this, "REMOVE ASSET MASTER"));
        removeCard.addView(Ui.label(this, "Asset Code"));
        EditText removeCode = Ui.edit(this, "Paste or type Asset Code");
        removeCode.setSelectAllOnFocus(false);
        removeCode.setTextIsSelectable(true);
        removeCard.addView(removeCode);
        Button remove = Ui.coloredButton(this, "−  REMOVE", Ui.RED);
        remove.setOnClickListener(v -> {
            String code = removeCode.getText().toString().trim();
            if (code.isEmpty()) {
                removeCode.setError("Enter Asset Code");
                removeCode.requestFocus();
                return;
            }
            Models.Asset a = db.findAssetByCode(code);
            if (a == null) {
                Toast.makeText(this, "Asset Code not found", Toast.LENGTH_LONG).show();
                return;
            }
            // The input field is passed in so it is cleared only after a successful deletion.
            confirmDelete(a.id, a.assetCode, a.epc, removeCode);
        });
        removeCard.addView(remove);
        page.addView(removeCard);

        TextView help = Ui.text(this,
                "Asset Code is the unique client-assigned code and may contain letters, numbers, hyphen (-), underscore (_) or forward slash (/). Copy and paste is supported.");
        help.setTextSize(12);
        help.setTextColor(Ui.MUTED);
        page.addView(help);
        sv.addView(page, new FrameLayout.LayoutParams(-1, -2));
        setContentView(sv);
    }

    private void buildLocalAssetsScreen() {
        LinearLayout page = Ui.root(this, "Local Assets");

        LinearLayout searchCard = Ui.card(this);
        searchCard.addView(Ui.cardTitle(this, "DISPLAY LOCAL ASSETS"));
        Button showAll = Ui.coloredButton(this, "↻  SHOW ALL ASSETS", Ui.CYAN);
        showAll.setOnClickListener(v -> {
            // Both the widgets and the stored filter state are reset, so the refresh and any later
            // resume show every asset.
            search.setText("");
            localAssetType.setSelection(0);
            localQuery = "";
            localType = "";
            localResultsLoaded = true;
            refreshLocalAssets();
        });
        searchCard.addView(showAll);
        TextView or1 = Ui.centerText(this, "OR");
        or1.setTextSize(13);
        or1.setTextColor(Ui.MUTED);
        or1.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
        searchCard.addView(or1);

        searchCard.addView(Ui.label(this, "Asset Code / Asset Name / EPC"));
        search = Ui.edit(this, "Enter Asset Code / Asset Name / EPC");
        search.setSelectAllOnFocus(false);
        searchCard.addView(search);
        TextView or2 = Ui.centerText(this, "OR");
        or2.setTextSize(13);
        or2.setTextColor(Ui.MUTED);
        or2.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
        searchCard.addView(or2);

        searchCard.addView(Ui.label(this, "Asset Type"));
        localAssetType = new Spinner(this);
        localAssetType.setBackground(Ui.inputBackground());
        ArrayList<String> assetTypes = new ArrayList<>();
        assetTypes.add("-- Select Asset Type --");
        assetTypes.addAll(db.getMasterValues("ASSET_TYPE"));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, assetTypes);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        localAssetType.setAdapter(typeAdapter);
        LinearLayout.LayoutParams typeLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        typeLp.setMargins(0, 0, 0, Ui.dp(this, 11));
        localAssetType.setLayoutParams(typeLp);
        searchCard.addView(localAssetType);

        Button searchButton = Ui.coloredButton(this, "⌕  SEARCH", Ui.ORANGE);
        searchButton.setOnClickListener(v -> {
            localQuery = search.getText().toString().trim();
            // The type filter is stored as the spinner's display text, with the placeholder
            // meaning no filter. For example, an empty query with the placeholder selected is
            // refused with a toast.
            localType = localAssetType.getSelectedItemPosition() > 0
                    ? String.valueOf(localAssetType.getSelectedItem()) : "";
            if (localQuery.isEmpty() && localType.isEmpty()) {
                Toast.makeText(this, "Enter Asset Code / Asset Name / EPC or select Asset Type", Toast.LENGTH_LONG).show();
                return;
            }
            localResultsLoaded = true;
            refreshLocalAssets();
        });
        searchCard.addView(searchButton);
        summary = Ui.text(this, "Select SHOW ALL ASSETS or use a filter and press SEARCH.");
        summary.setTextSize(13);
        summary.setTextColor(Ui.MUTED);
        searchCard.addView(summary);
        Button downloadMasters = Ui.coloredButton(this, "⇩  DOWNLOAD EXCEL", Ui.PURPLE);
        downloadMasters.setOnClickListener(v -> {
            try {
                // The exporter's returned string is shown to the user. Any exception is reported
                // by its message instead of being thrown on.
                String file = ExcelExporter.exportAssetMasters(this, db);
                Toast.makeText(this, "Asset Masters Excel downloaded\n" + file, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Unable to download Asset Masters: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        searchCard.addView(downloadMasters);

        Button uploadWeb = Ui.coloredButton(this, "⇧  UPLOAD WEB", Ui.OP_LIME);
        // The button is set up by the shared upload helper before its click handler starts an
        // "assets" upload.
        UploadUi.configureButton(this, uploadWeb);
        uploadWeb.setOnClickListener(v -> UploadUi.upload(this, "assets"));
        searchCard.addView(uploadWeb);
        page.addView(searchCard);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(Ui.BG);
        sv.addView(page, new FrameLayout.LayoutParams(-1, -2));
        setContentView(sv);
        // Shows the placeholder card instead of querying, so opening the screen does not read
        // every asset.
        showInitialLocalAssetsMessage();
    }

    private void showInitialLocalAssetsMessage() {
        if (list == null) return;
        list.removeAllViews();
        LinearLayout info = Ui.card(this);
        TextView t = Ui.centerText(this,
                "No assets loaded yet.\n\nTap SHOW ALL ASSETS or enter a filter and press SEARCH.");
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 24), Ui.dp(this, 12), Ui.dp(this, 24));
        t.setTextColor(Ui.MUTED);
        info.addView(t);
        list.addView(info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes only in local mode and only once results have been requested.
        if (fromLocalAssets && list != null && localResultsLoaded) refreshLocalAssets();
    }

    private void refreshLocalAssets() {
        if (list == null) return;
        list.removeAllViews();
        int shown = 0;
        // The text filter goes to listAssets. The type filter is applied here, ignoring case, and
        // skipped rows are not counted. For example, localType "Laptop" still shows a row whose
        // type is "laptop".
        try (Cursor c = db.listAssets(localQuery)) {
            while (c.moveToNext()) {
                // value() returns "" for a missing or null column, so the isEmpty checks below
                // never meet null.
                String assetType = value(c, "asset_type");
                if (localType != null && !localType.isEmpty() && !localType.equalsIgnoreCase(assetType)) continue;
                shown++;
                String code = value(c, "asset_code");
                String assetName = value(c, "asset_name");
                String epc = value(c, "epc");
                LinearLayout card = Ui.card(this);
                TextView title = Ui.text(this, "Asset Code: " + code);
                title.setTextSize(16);
                title.setTypeface(null, android.graphics.Typeface.BOLD);
                title.setTextColor(Ui.NAVY);
                title.setTextIsSelectable(true);
                title.setLongClickable(true);
                card.addView(title);

                String assetStatus = value(c, "asset_status");
                String make = value(c, "make");
                String model = value(c, "model");
                String owner = value(c, "asset_owner");
                String serial = value(c, "serial_no");
                String building = value(c, "building");
                String floor = value(c, "floor");
                String room = value(c, "room");
                String rack = value(c, "rack");

                StringBuilder details = new StringBuilder();
                details.append("EPC: ").append(epc);
                if (!assetName.isEmpty()) details.append("\nAsset Name: ").append(assetName);
                if (!assetType.isEmpty()) details.append("\nAsset Type: ").append(assetType);
                if (!assetStatus.isEmpty()) details.append("\nAsset Status: ").append(assetStatus);
                // The separator appears only when both parts are present. For example, make "Dell"
                // with an empty model gives "Make / Model: Dell", and with model "X" it gives
                // "Dell / X".
                if (!make.isEmpty() || !model.isEmpty())
                    details.append("\nMake / Model: ").append(make)
                            .append(!make.isEmpty() && !model.isEmpty() ? " / " : "").append(model);
                if (!owner.isEmpty()) details.append("\nAsset Owner: ").append(owner);
                if (!serial.isEmpty()) details.append("\nAsset Serial Number: ").append(serial);
                String location = joinLocation(building, floor, room, rack);
                if (!location.isEmpty()) details.append("\nLocation: ").append(location);
                TextView d = Ui.text(this, details.toString());
                d.setTextSize(13);
                d.setTextColor(Ui.MUTED);
                card.addView(d);

                list.addView(card);
            }
        }
        // Sets the summary to the database's total asset count next to the number of cards shown
        // after the type filter.
        summary.setText("LOCAL ASSETS   " + db.assetCount() + "    ·    DISPLAYED   " + shown);

        // The empty-state text tells "nothing stored" apart from "nothing matches", based on
        // whether any filter is set.
        if (shown == 0) {
            LinearLayout empty = Ui.card(this);
            TextView t = Ui.centerText(this,
                    (localQuery.isEmpty() && localType.isEmpty())
                            ? "No Asset Masters registered locally."
                            : "No assets match the selected search criteria.");
            t.setPadding(Ui.dp(this, 12), Ui.dp(this, 24), Ui.dp(this, 12), Ui.dp(this, 24));
            empty.addView(t);
            list.addView(empty);
        }
    }

    /**
     * The dialog message tells the user that existing Search/Audit history is retained after
     * removal.
     */
    private void confirmDelete(long id, String code, String epc, EditText field) {
        new AlertDialog.Builder(this)
                .setTitle("Remove Asset Master?")
                .setMessage("Asset Code: " + code + "\nEPC: " + epc + "\n\nThis permanently removes the local Asset Master. Existing Search/Audit history is retained.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("REMOVE", (d, i) -> {
                    boolean ok = db.deleteAsset(id);
                    Toast.makeText(this, ok ? "Asset Master removed" : "Unable to remove Asset Master", Toast.LENGTH_LONG).show();
                    if (ok) field.setText("");
                }).show();
    }

    private String value(Cursor c, String col) {
        // getColumnIndex returns -1 for a column the cursor lacks, which maps to an empty string
        // here instead of an exception.
        int index = c.getColumnIndex(col);
        return index < 0 || c.isNull(index) ? "" : c.getString(index);
    }

    /**
     * Skips null or blank parts and trims the rest. For example, building "B1", floor "", room "
     * R2 " and rack null give "B1 / R2".
     */
    private String joinLocation(String building, String floor, String room, String rack) {
        StringBuilder sb = new StringBuilder();
        String[] parts = {building, floor, room, rack};
        for (String x : parts) {
            if (x == null || x.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(" / ");
            sb.append(x.trim());
        }
        return sb.toString();
    }
}
