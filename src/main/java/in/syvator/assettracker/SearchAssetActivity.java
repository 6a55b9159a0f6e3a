/*
 * Runs a search for registered assets, then a UHF RFID hunt that reports only the target assets
 * whose tags are actually read. A search loads target assets from the database by text query or by
 * asset type and indexes them by normalized EPC. Each matching tag read records that asset once,
 * with RSSI, last location and time, and then refreshes the result cards. Stopping the hunt by
 * button, trigger, page exit or error, or reaching every target, saves one snapshot per found
 * asset on a background thread. The shared found maps are guarded by the lock on foundAssetIds.
 */
package in.syvator.assettracker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class SearchAssetActivity extends BaseRfidActivity {

    private DbHelper db;

    private EditText query;
    private Spinner assetTypeSpinner;
    private Button searchButton;
    private TextView status;
    private LinearLayout resultsBox;
    private LinearLayout resultsList;

    /**
     * Assets loaded by the current search, in database order; targetsByEpc indexes the same assets
     * by trimmed, upper-cased EPC for tag lookup.
     */
    private final ArrayList<Models.Asset> targets = new ArrayList<>();
    private final HashMap<String, Models.Asset> targetsByEpc = new HashMap<>();
    /**
     * Per-hunt results keyed by asset id; the set marks which targets were read and the three maps
     * hold that read's RSSI, coordinate pair and time.
     */
    private final HashSet<Long> foundAssetIds = new HashSet<>();
    private final HashMap<Long, String> foundRssi = new HashMap<>();
    private final HashMap<Long, String[]> foundLocation = new HashMap<>();
    private final HashMap<Long, String> foundTime = new HashMap<>();

    /**
     * hunting tells the toggle button whether to start or stop; resultsSaved stops the same found
     * set from being saved twice.
     */
    private boolean hunting = false;
    private boolean resultsSaved = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new DbHelper(this);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(Ui.BG);

        LinearLayout page = Ui.page(this, "Search Asset", "Locate one or more registered assets using RFID");

        LinearLayout find = Ui.card(this);
        find.addView(Ui.cardTitle(this, "SEARCH ASSET"));
        find.addView(Ui.label(this, "Asset Code / Asset Name / EPC"));
        query = Ui.edit(this, "Enter Asset Code, Asset Name or EPC");
        find.addView(query);

        TextView or = Ui.centerText(this, "OR");
        find.addView(or);

        find.addView(Ui.label(this, "Asset Type"));
        assetTypeSpinner = new Spinner(this);
        assetTypeSpinner.setBackground(Ui.inputBackground());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        ap.setMargins(0,0,0,Ui.dp(this,11));
        assetTypeSpinner.setLayoutParams(ap);
        find.addView(assetTypeSpinner);
        // Must run after the spinner is created, since it sets the spinner's adapter.
        loadTypes();

        searchButton = Ui.coloredButton(this, "🔎  SEARCH ASSET", Ui.PURPLE);
        searchButton.setOnClickListener(v -> searchAsset());
        find.addView(searchButton);

        Button clear = Ui.coloredButton(this, "⌫  CLEAR SEARCH RESULTS", Ui.RED);
        clear.setOnClickListener(v -> clearSearchResults());
        find.addView(clear);

        status = Ui.notice(this, "", Ui.BLUE);
        status.setVisibility(View.GONE);
        find.addView(status);
        page.addView(find);

        resultsBox = Ui.card(this);
        resultsBox.setVisibility(View.GONE);
        resultsBox.addView(Ui.cardTitle(this, "MATCHING ASSETS"));
        resultsList = new LinearLayout(this);
        resultsList.setOrientation(LinearLayout.VERTICAL);
        resultsBox.addView(resultsList);
        page.addView(resultsBox);

        LinearLayout actions = Ui.card(this);
        actions.addView(Ui.cardTitle(this, "SEARCH RECORD ACTIONS"));
        Button downloadButton = Ui.coloredButton(this, "⇩  DOWNLOAD EXCEL", Ui.ORANGE);
        downloadButton.setOnClickListener(v -> downloadExcelAfterSave());
        actions.addView(downloadButton);

        Button uploadButton = Ui.coloredButton(this, "⇧  UPLOAD WEB", Ui.OP_LIME);
        UploadUi.configureButton(this, uploadButton);
        uploadButton.setOnClickListener(v -> UploadUi.upload(this, "search_records"));
        actions.addView(uploadButton);
        page.addView(actions);

        sv.addView(page);
        setContentView(sv);
    }

    /**
     * Position 0 holds a placeholder prompt, which prepareTargets reads as no type selected; the
     * real types follow from the ASSET_TYPE master values.
     */
    private void loadTypes() {
        ArrayList<String> d = new ArrayList<>();
        d.add("-- Select Asset Type --");
        d.addAll(db.getMasterValues("ASSET_TYPE"));
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, d);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        assetTypeSpinner.setAdapter(a);
    }

    /**
     * Resets every per-hunt collection, loads targets and indexes their EPCs, returning true only
     * when at least one target exists so that the caller may start the reader.
     */
    private boolean prepareTargets() {
        targets.clear();
        targetsByEpc.clear();
        foundAssetIds.clear();
        foundRssi.clear();
        foundLocation.clear();
        foundTime.clear();
        resultsSaved = false;
        String q = query.getText().toString().trim();
        String type = assetTypeSpinner.getSelectedItemPosition() > 0
                ? String.valueOf(assetTypeSpinner.getSelectedItem()) : "";
        // A non-empty query wins over the type selection; the type is used only when the query box
        // is blank.
        if (!q.isEmpty()) {
            targets.addAll(db.assetsForSearch(q));
        } else if (!type.isEmpty()) {
            targets.addAll(db.assetsByType(type));
        } else {
            Toast.makeText(this,
                    "Enter Asset Code / Asset Name / EPC or select Asset Type",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        if (targets.isEmpty()) {
            resultsBox.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setText("No matching Assets found.");
            status.setTextColor(Ui.RED);
            return false;
        }
        // Assets with a null or blank EPC stay in targets but get no key, so no tag read can ever
        // match them. Example: EPC " e200ab " is stored under "E200AB".
        for (Models.Asset a : targets) {
            if (a.epc != null && !a.epc.trim().isEmpty()) {
                targetsByEpc.put(a.epc.trim().toUpperCase(Locale.US), a);
            }
        }
        resultsBox.setVisibility(View.GONE);
        renderTargets();
        status.setVisibility(View.VISIBLE);
        // Example: 1 target gives "1 matching Asset loaded.", 3 targets give "3 matching Assets
        // loaded.".
        status.setText(targets.size() + " matching Asset"
                + (targets.size() == 1 ? "" : "s")
                + " loaded. Only RFID-confirmed FOUND Assets will be displayed.");
        status.setTextColor(Ui.NAVY);
        return true;
    }

    /**
     * Acts as a toggle: while hunting, it stops as a manual stop; otherwise it starts a new hunt
     * only if prepareTargets found targets.
     */
    private void searchAsset() {
        if (hunting) {
            stopSearch(false);
            return;
        }
        if (!prepareTargets()) return;

        hunting = true;
        searchButton.setText("■  STOP SEARCH");
        searchButton.setBackground(Ui.buttonBackground(Ui.RED));

        // Each read EPC is normalized the same way as the keys in targetsByEpc, so a read matches
        // an asset regardless of case or surrounding spaces.
        rfid.start(new RfidManager.Listener() {
            @Override
            public void onTag(String epc, String rssi) {
                if (epc == null) return;
                Models.Asset matched = targetsByEpc.get(epc.trim().toUpperCase(Locale.US));
                if (matched == null) return;
                // The check and the insert share one lock, so only the first read of an asset is
                // recorded and later reads of the same tag return here without a beep or refresh.
                synchronized (foundAssetIds) {
                    if (foundAssetIds.contains(matched.id)) return;
                    foundAssetIds.add(matched.id);
                    foundRssi.put(matched.id, rssi == null ? "" : rssi);
                }
                ScanBeep.tag();
                // Only the first two entries of the location array are kept, copied into a new
                // array for this asset.
                String[] loc = LocationUtil.last(SearchAssetActivity.this);
                synchronized (foundAssetIds) {
                    // Record the time and coordinate for this confirmed matching tag.
                    foundLocation.put(matched.id, new String[]{loc[0], loc[1]});
                    foundTime.put(matched.id, DbHelper.now());
                    resultsSaved = false; // new result must be saved on STOP
                }
                runOnUiThread(() -> {
                    renderTargets();
                    status.setVisibility(View.VISIBLE);
                    status.setText("FOUND: " + foundAssetIds.size() + " / " + targets.size());
                    status.setTextColor(Ui.GREEN);
                    // When every target has been found, the hunt ends by itself once and is
                    // reported as completed.
                    if (hunting && foundAssetIds.size() >= targets.size()) stopSearch(true);
                });
            }
            @Override
            public void onError(String m) {
                runOnUiThread(() -> {
                    Toast.makeText(SearchAssetActivity.this, "RFID error: " + m,
                            Toast.LENGTH_LONG).show();
                    stopSearch(false);
                });
            }
        });
    }

    /**
     * Ends a hunt and resets the button. The completed flag only selects the wording: true when
     * every target was found, false for a manual stop, an error or leaving the page.
     */
    private void stopSearch(boolean completed) {
        // Errors from the reader stop are ignored so that the button and status still reset.
        try { rfid.stop(); } catch (Exception ignored) {}
        hunting = false;
        searchButton.setText("🔎  SEARCH ASSET");
        searchButton.setBackground(Ui.buttonBackground(Ui.PURPLE));
        renderTargets();

        int found = foundAssetIds.size();
        // With nothing found there is nothing to save, so only a status message is shown.
        if (found <= 0) {
            status.setVisibility(View.VISIBLE);
            status.setText(completed ? "Search completed. No Assets found." : "Search stopped. No Assets found.");
            status.setTextColor(Ui.NAVY);
            return;
        }

        saveFoundResultsOnStop(completed);
    }

    /**
     * Builds the found list in target order under the lock, then writes one search snapshot per
     * asset on a new thread and reports found and saved counts back on the UI thread.
     */
    private void saveFoundResultsOnStop(boolean completed) {
        // A repeated stop with no new reads since the last save skips saving; onTag clears this
        // flag whenever it records a new asset.
        if (resultsSaved) return;
        if (!StorageGuard.canWrite(this)) {
            status.setVisibility(View.VISIBLE);
            status.setText("Storage critically low. Search results could not be saved.");
            status.setTextColor(Ui.RED);
            return;
        }

        final ArrayList<Models.Asset> found = new ArrayList<>();
        synchronized (foundAssetIds) {
            for (Models.Asset a : targets) if (foundAssetIds.contains(a.id)) found.add(a);
        }

        status.setVisibility(View.VISIBLE);
        status.setText("Stopping Search... saving " + found.size() + " FOUND records.");

        // A snapshot counts as saved only when the returned id is positive. Example: 4 found with
        // one id of 0 shows "Found: 4   Saved: 3". An asset without a recorded location is saved
        // with empty coordinates.
        new Thread(() -> {
            int ok = 0;
            for (Models.Asset a : found) {
                String[] loc = foundLocation.get(a.id);
                String scanTime = foundTime.get(a.id);
                long id = db.saveSearchSnapshot(a, a.epc, scanTime,
                        loc == null ? "" : loc[0],
                        loc == null ? "" : loc[1]);
                if (id > 0) ok++;
            }
            final int saved = ok;
            runOnUiThread(() -> {
                resultsSaved = true;
                status.setText((completed ? "✓ SEARCH COMPLETED" : "Search stopped")
                        + "\nFound: " + foundAssetIds.size() + "   Saved: " + saved);
                status.setTextColor(Ui.GREEN);
            });
        }).start();
    }

    /**
     * Rebuilds the whole result list from scratch, showing a card only for targets in the found
     * set, and hides the results card while none are found.
     */
    private void renderTargets() {
        // Guards against calls made before onCreate has created the list.
        if (resultsList == null) return;
        resultsList.removeAllViews();
        int displayed = 0;
        for (Models.Asset a : targets) {
            synchronized (foundAssetIds) { if (!foundAssetIds.contains(a.id)) continue; }
            displayed++;
            LinearLayout card = Ui.card(this);

            TextView title = Ui.text(this, "Asset Code: " + n(a.assetCode));
            title.setTextSize(15);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(Ui.NAVY);
            title.setTextIsSelectable(true);
            card.addView(title);

            StringBuilder t = new StringBuilder();
            t.append("EPC: ").append(n(a.epc));
            t.append("\nAsset Name: ").append(n(a.assetName));
            t.append("\nAsset Type: ").append(n(a.assetType));
            // The owner line is left out when the owner is null or blank; the RSSI line likewise
            // appears only when a non-empty RSSI was recorded.
            if (!n(a.assetOwner).isEmpty()) {
                t.append("\nAsset Owner: ").append(n(a.assetOwner));
            }
            t.append("\nStatus: FOUND");
            String rssi;
            synchronized (foundAssetIds) { rssi = foundRssi.get(a.id); }
            if (rssi != null && !rssi.isEmpty()) {
                t.append("\nRSSI: ").append(rssi);
            }
            TextView line = Ui.text(this, t.toString());
            line.setTextSize(13);
            line.setTextColor(Ui.GREEN);
            card.addView(line);
            resultsList.addView(card);
        }
        resultsBox.setVisibility(displayed > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops any running hunt without saving, empties all search state and criteria, and resets the
     * button and panels.
     */
    private void clearSearchResults() {
        if (hunting) {
            try { rfid.stop(); } catch (Exception ignored) {}
            hunting = false;
        }
        targets.clear();
        targetsByEpc.clear();
        foundAssetIds.clear();
        foundRssi.clear();
        foundLocation.clear();
        foundTime.clear();
        resultsSaved = false;
        // Clear the search criteria as well, so the next search starts from a
        // completely clean state and cannot reuse the previous asset/type.
        query.setText("");
        assetTypeSpinner.setSelection(0);
        searchButton.setText("🔎  SEARCH ASSET");
        searchButton.setBackground(Ui.buttonBackground(Ui.PURPLE));
        resultsList.removeAllViews();
        resultsBox.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setText("Search results cleared.");
        status.setTextColor(Ui.BLUE);
        Toast.makeText(this, "Current Search results cleared", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the export on a new thread with its own DbHelper and shows success or the exception
     * message through runOnUiThread.
     */
    private void downloadExcelAfterSave() {
        new Thread(() -> {
            try {
                ExcelExporter.exportSearch(this, new DbHelper(this));
                runOnUiThread(() -> Toast.makeText(this,
                        "Search Excel saved in Downloads/SWS_Asset_Management",
                        Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        "Excel export failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Maps null to an empty string so labels and emptiness checks never see null.
     */
    private String n(String s) { return s == null ? "" : s; }

    /**
     * The trigger behaves exactly like the search button, starting or stopping a hunt.
     */
    @Override protected void triggerPressed() { searchAsset(); }

    @Override
    protected void onPause() {
        // The reader must not keep scanning after the page is left. The hunt ends as a manual stop,
        // so the button resets and the found results are saved.
        if (hunting) stopSearch(false);
        super.onPause();
    }
}
