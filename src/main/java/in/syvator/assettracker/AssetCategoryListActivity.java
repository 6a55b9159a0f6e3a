/*
 * Lets the user pick one of seven master categories, choose one of its stored values, and rename
 * or delete it. The edit and remove cards each have their own parameter and value spinners. A
 * parameter position maps to TYPES by subtracting one, because position 0 is a placeholder. Value
 * lists are reloaded from the database when a parameter is picked, on resume, and after every
 * successful change, so both cards stay consistent. Edit and remove turn the selected display text
 * back into a row id by scanning the category's cursor, then act on that id.
 */
package in.syvator.assettracker;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Edit and remove organization master values.
 *
 * The same Edit / Remove UI is used for Asset Type, Make, Model, Building,
 * Floor, Room and Rack.
 */
public class AssetCategoryListActivity extends AppCompatActivity {

    /**
     * Must stay in the same order as the labels in parameterSpinner after its placeholder. For
     * example, spinner position 3 ("Model") maps to TYPES[2], "MODEL".
     */
    private static final String[] TYPES = {
            "ASSET_TYPE", "MAKE", "MODEL", "BUILDING", "FLOOR", "ROOM", "RACK"
    };

    /**
     * Parallel to TYPES, indexed the same way; used only for the removal dialog title.
     */
    private static final String[] LABELS = {
            "Asset Type", "Make", "Model", "Building", "Floor", "Room", "Rack"
    };

    private DbHelper db;
    private Spinner editParameter;
    private Spinner editValue;
    private EditText newValue;
    private Spinner removeParameter;
    private Spinner removeValue;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new DbHelper(this);

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(Ui.BG);

        LinearLayout page = Ui.root(this, "Edit Organization Masters");

        LinearLayout editCard = Ui.card(this);
        editCard.addView(Ui.cardTitle(this, "EDIT ORGANIZATION MASTER"));

        editCard.addView(Ui.label(this, "Parameter"));
        editParameter = parameterSpinner();
        editCard.addView(editParameter);

        editCard.addView(Ui.label(this, "Value"));
        editValue = valueSpinner();
        editCard.addView(editValue);

        editCard.addView(Ui.label(this, "New Value"));
        newValue = Ui.edit(this, "Enter new value");
        editCard.addView(newValue);

        Button edit = Ui.coloredButton(this, "✎  EDIT", Ui.BLUE);
        edit.setOnClickListener(v -> editSelected());
        editCard.addView(edit);
        page.addView(editCard);

        LinearLayout removeCard = Ui.card(this);
        removeCard.addView(Ui.cardTitle(this, "REMOVE ORGANIZATION MASTER"));

        removeCard.addView(Ui.label(this, "Parameter"));
        removeParameter = parameterSpinner();
        removeCard.addView(removeParameter);

        removeCard.addView(Ui.label(this, "Value"));
        removeValue = valueSpinner();
        removeCard.addView(removeValue);

        Button remove = Ui.coloredButton(this, "−  REMOVE", Ui.RED);
        remove.setOnClickListener(v -> removeSelected());
        removeCard.addView(remove);
        page.addView(removeCard);

        // The listeners are attached before the explicit loads, so each value spinner starts with
        // only its placeholder until a parameter is chosen.
        editParameter.setOnItemSelectedListener(parameterListener(editValue, true));
        removeParameter.setOnItemSelectedListener(parameterListener(removeValue, false));
        loadValues(editParameter, editValue);
        loadValues(removeParameter, removeValue);

        sv.addView(page, new FrameLayout.LayoutParams(-1, -2));
        setContentView(sv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the value lists from the database, but it also drops
        // any value the user had selected.
        if (editParameter != null) loadValues(editParameter, editValue);
        if (removeParameter != null) loadValues(removeParameter, removeValue);
    }

    /**
     * Position 0 is a placeholder, so every real choice is at position 1 or higher, and the
     * positions line up with TYPES offset by one.
     */
    private Spinner parameterSpinner() {
        Spinner sp = new Spinner(this);
        sp.setBackground(Ui.inputBackground());
        ArrayAdapter<String> a = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                new String[]{"-- Select Parameter --", "Asset Type", "Make", "Model", "Building", "Floor", "Room", "Rack"}
        );
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        lp.setMargins(0, 0, 0, Ui.dp(this, 11));
        sp.setLayoutParams(lp);
        return sp;
    }

    /**
     * Has no adapter until loadValues installs one.
     */
    private Spinner valueSpinner() {
        Spinner sp = new Spinner(this);
        sp.setBackground(Ui.inputBackground());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 54));
        lp.setMargins(0, 0, 0, Ui.dp(this, 11));
        sp.setLayoutParams(lp);
        return sp;
    }

    /**
     * The edit flag clears the replacement text whenever the edit category changes, so text typed
     * for one value is not carried over to another category. The remove card passes false.
     */
    private AdapterView.OnItemSelectedListener parameterListener(Spinner valueSpinner, boolean edit) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                loadValues((Spinner) parent, valueSpinner);
                if (edit) {
                    newValue.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        };
    }

    /**
     * The value list always starts with a placeholder at position 0. The bounds check means the
     * placeholder or an out-of-range position loads no values at all. Installing a fresh adapter
     * returns the value selection to the placeholder.
     */
    private void loadValues(Spinner parameter, Spinner value) {
        int pos = parameter.getSelectedItemPosition();
        ArrayList<String> display = new ArrayList<>();
        display.add("-- Select Value --");
        if (pos > 0 && pos <= TYPES.length) {
            display.addAll(db.getMasterValues(TYPES[pos - 1]));
        }
        ArrayAdapter<String> a = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                display
        );
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        value.setAdapter(a);
    }

    /**
     * Checks run in order: parameter, then value, then replacement. A replacement made only of
     * whitespace trims to empty and is rejected.
     */
    private void editSelected() {
        int p = editParameter.getSelectedItemPosition();
        int v = editValue.getSelectedItemPosition();
        String replacement = newValue.getText().toString().trim();

        if (p <= 0) {
            Toast.makeText(this, "Select Parameter", Toast.LENGTH_LONG).show();
            return;
        }

        if (v <= 0) {
            Toast.makeText(this, "Select a Value to edit", Toast.LENGTH_LONG).show();
            return;
        }

        if (replacement.isEmpty()) {
            newValue.setError("Enter New Value");
            newValue.requestFocus();
            return;
        }

        String type = TYPES[p - 1];
        // The value is matched by its exact displayed text. If two stored values share the same
        // text, the first row found is used.
        String current = String.valueOf(editValue.getSelectedItem());
        long id = findMasterId(type, current);
        if (id < 0) {
            Toast.makeText(this,
                    "Selected Organization Master was not found",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The update returns a boolean, and only a true result clears the input and reloads both
        // cards, since both cards show the same data.
        boolean ok = db.updateMasterValue(id, type, replacement);
        Toast.makeText(
                this,
                ok ? "Organization Master updated" : "Unable to update. Value may already exist.",
                Toast.LENGTH_LONG
        ).show();

        if (ok) {
            newValue.setText("");
            loadValues(editParameter, editValue);
            loadValues(removeParameter, removeValue);
        }
    }

    /**
     * Validates like editSelected but without replacement text. The id is resolved before the
     * dialog opens, so the confirm action deletes that row even if the selections change while the
     * dialog is open.
     */
    private void removeSelected() {
        int p = removeParameter.getSelectedItemPosition();
        int v = removeValue.getSelectedItemPosition();
        if (p <= 0) {
            Toast.makeText(this, "Select Parameter", Toast.LENGTH_LONG).show();
            return;
        }
        if (v <= 0) {
            Toast.makeText(this, "Select a Value to remove", Toast.LENGTH_LONG).show();
            return;
        }

        String type = TYPES[p - 1];
        String value = String.valueOf(removeValue.getSelectedItem());
        long id = findMasterId(type, value);
        if (id < 0) {
            Toast.makeText(this,
                    "Selected Organization Master was not found",
                    Toast.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Remove " + LABELS[p - 1] + "?")
                .setMessage(value + "\n\nThis permanently removes this Organization Master value from the handheld.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("REMOVE", (d, i) -> {
                    // The deletion runs only when the user taps REMOVE; Cancel does nothing.
                    boolean ok = db.deleteMasterValue(id);
                    Toast.makeText(
                            this,
                            ok ? "Organization Master removed" : "Unable to remove Organization Master",
                            Toast.LENGTH_LONG
                    ).show();
                    if (ok) {
                        loadValues(editParameter, editValue);
                        loadValues(removeParameter, removeValue);
                    }
                }).show();
    }

    /**
     * Does a linear scan with a case-sensitive comparison and returns -1 when no row matches. The
     * try-with-resources closes the cursor on both the early return and the fall-through.
     */
    private long findMasterId(String type, String value) {
        try (Cursor c = db.listMasterValues(type)) {
            while (c.moveToNext()) {
                String x = c.getString(c.getColumnIndexOrThrow("master_value"));
                if (value.equals(x)) {
                    return c.getLong(c.getColumnIndexOrThrow("id"));
                }
            }
        }
        return -1L;
    }
}
