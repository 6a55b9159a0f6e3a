/*
 * Builds a settings page for web upload, UHF output power and read-only device and activation
 * details, and saves the edited values when the page is paused. The switch enables or dims the
 * host URL field. The power spinner lists 1 to 30 dBm, where position p means p + 1 dBm. It starts
 * from the stored power and can be synced from a value read off the reader on a background thread.
 * On pause, both settings are stored, and the reader is told the new power only when it differs
 * from the stored value.
 */
package in.syvator.assettracker;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {
    private Switch webSwitch;
    private EditText urlField;
    private Spinner powerSpinner;

    /**
     * Becomes true only at the end of onCreate, so onPause never saves from a page whose fields
     * were not fully built.
     */
    private boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);

        LinearLayout root = Ui.page(this, "Settings", "Connectivity, device identity and activation");

        LinearLayout webCard = Ui.card(this);
        webCard.addView(Ui.cardTitle(this, "WEB APPLICATION"));

        webSwitch = new Switch(this);
        webSwitch.setText("Enable Web Application Upload");
        webSwitch.setChecked(Prefs.enabled(this));
        webCard.addView(webSwitch);

        webCard.addView(Ui.label(this, "Host URL"));
        urlField = Ui.edit(this, "assets.example/handheld");
        urlField.setText(Prefs.url(this));
        // Applies the saved switch state to the URL field before any user toggling; the listener
        // below keeps them in step later.
        setUrlFieldState(urlField, webSwitch.isChecked());
        webSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setUrlFieldState(urlField, isChecked);
            if (isChecked) urlField.requestFocus();
        });
        webCard.addView(urlField);
        root.addView(webCard);

        LinearLayout configCard = Ui.card(this);
        configCard.addView(Ui.cardTitle(this, "CONFIG - OUTPUT POWER"));
        TextView powerInfo = Ui.text(this,
                "Set the UHF antenna output power. Lower power reduces read range; higher power increases read range.");
        powerInfo.setTextSize(13);
        powerInfo.setTextColor(Ui.MUTED);
        configCard.addView(powerInfo);

        configCard.addView(Ui.label(this, "Output Power"));
        powerSpinner = new Spinner(this);
        powerSpinner.setBackground(Ui.inputBackground());
        ArrayList<String> powerValues = new ArrayList<>();
        // Position i - 1 holds i dBm, so position 0 is 1 dBm and position 29 is 30 dBm.
        for (int i = 1; i <= 30; i++) powerValues.add(i + " dBm");
        ArrayAdapter<String> powerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, powerValues);
        powerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerSpinner.setAdapter(powerAdapter);
        int savedPower = Prefs.uhfPower(this);
        // A stored value outside 1 to 30 falls back to 30. Example: 0 becomes 30 and selects
        // position 29, while a stored 17 selects position 16.
        if (savedPower < 1 || savedPower > 30) savedPower = 30;
        powerSpinner.setSelection(savedPower - 1);
        LinearLayout.LayoutParams powerLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        powerLp.setMargins(0, 0, 0, Ui.dp(this, 8));
        powerSpinner.setLayoutParams(powerLp);
        configCard.addView(powerSpinner);

        TextView hardwarePower = Ui.text(this, "Current Reader Power: not read");
        hardwarePower.setTextSize(13);
        hardwarePower.setTextColor(Ui.MUTED);
        configCard.addView(hardwarePower);
        Button readPowerButton = Ui.coloredButton(this, "READ CURRENT POWER", Ui.OP_INDIGO);
        // The button is disabled while the read runs on its own thread, so it cannot start
        // overlapping reads, and is re-enabled on the UI thread.
        readPowerButton.setOnClickListener(v -> {
            readPowerButton.setEnabled(false);
            hardwarePower.setText("Current Reader Power: reading...");
            new Thread(() -> {
                int current = RfidManager.readPower();
                runOnUiThread(() -> {
                    readPowerButton.setEnabled(true);
                    // A negative result means the read failed. A non-negative value outside 1 to
                    // 30 is shown but leaves the spinner where it was.
                    if (current >= 0) {
                        hardwarePower.setText("Current Reader Power: " + current + " dBm");
                        if (current >= 1 && current <= 30) powerSpinner.setSelection(current - 1);
                    } else {
                        hardwarePower.setText("Current Reader Power: unable to read");
                    }
                });
            }).start();
        });
        configCard.addView(readPowerButton);
        root.addView(configCard);

        LinearLayout deviceCard = Ui.card(this);
        deviceCard.addView(Ui.cardTitle(this, "DEVICE & LICENSE"));
        deviceCard.addView(Ui.valueBox(this, AppKeyManager.storedImei(this)));
        deviceCard.addView(Ui.label(this, "ACTIVATION"));
        deviceCard.addView(Ui.valueBox(this, AppKeyManager.isActivated(this) ? "Activated" : "Not Activated"));
        root.addView(deviceCard);

        TextView autoSave = Ui.notice(this,
                "Settings are saved automatically when you leave this page.",
                Ui.OP_TEAL);
        root.addView(autoSave);

        scrollView.addView(root);
        setContentView(scrollView);
        ready = true;
    }

    @Override
    protected void onPause() {
        if (ready) saveSettingsAutomatically();
        super.onPause();
    }

    private void saveSettingsAutomatically() {
        String url = urlField == null ? "" : urlField.getText().toString().trim();
        boolean enabled = webSwitch != null && webSwitch.isChecked();
        // Position to dBm: position 16 saves 17.
        int power = powerSpinner == null ? Prefs.uhfPower(this)
                : 1 + powerSpinner.getSelectedItemPosition();
        // Read before saving so the new value can be compared with the one previously stored.
        int previousPower = Prefs.uhfPower(this);
        Prefs.save(this, enabled, url);
        Prefs.saveUhfPower(this, power);
        if (power != previousPower) {
            // The power is pushed to the reader on a new thread, and only when it changed.
            new Thread(() -> RfidManager.setPower(power)).start();
        }
    }

    /**
     * Disables or enables every kind of input on the field and dims it to 45% opacity while web
     * upload is off.
     */
    private void setUrlFieldState(EditText urlField, boolean enabled) {
        urlField.setEnabled(enabled);
        urlField.setFocusable(enabled);
        urlField.setFocusableInTouchMode(enabled);
        urlField.setClickable(enabled);
        urlField.setAlpha(enabled ? 1f : 0.45f);
    }
}
