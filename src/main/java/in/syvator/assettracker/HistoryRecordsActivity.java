/*
 * Shows a form for choosing a record type and a from/to date-time range, then writes a history
 * Excel report through ExcelExporter on a background thread and reports the outcome in a status
 * notice and a toast. The from and to calendars are shared state: the pickers change them in
 * place, and generateExcel formats them for the query. A second card opens ExcelUploadActivity.
 */
package in.syvator.assettracker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HistoryRecordsActivity extends AppCompatActivity {
    private Calendar from = Calendar.getInstance();
    private Calendar to = Calendar.getInstance();
    private Spinner type;
    private TextView fromView;
    private TextView toView;
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The default range is the last 24 hours. Opened at 10:30:15, from becomes yesterday
        // 10:30:00 and to becomes today 10:30:59, so the end minute is covered up to its last
        // second. The pickers set only hour and minute, so these seconds stay in place.
        from.add(Calendar.DATE, -1); from.set(Calendar.SECOND, 0);
        to.set(Calendar.SECOND, 59);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.page(this, "History Records", "Generate historical Scan, Search or Audit Excel reports");
        LinearLayout generateCard = Ui.card(this);
        generateCard.addView(Ui.cardTitle(this, "GENERATE RECORDS EXCEL"));
        generateCard.addView(Ui.label(this, "Record Type"));
        type = new Spinner(this); type.setBackground(Ui.inputBackground());
        // Position 0 is a placeholder; selectedType maps it to "", which generateExcel rejects.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"-- Select Type --", "Scan", "Search", "Audit"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); type.setAdapter(adapter);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54));
        spinnerParams.setMargins(0,0,0,Ui.dp(this,11)); type.setLayoutParams(spinnerParams); generateCard.addView(type);
        generateCard.addView(Ui.label(this, "From Date Time"));
        fromView = Ui.valueBox(this, display(from)); fromView.setClickable(true); fromView.setFocusable(true);
        fromView.setOnClickListener(v -> pickDateTime(from, fromView)); generateCard.addView(fromView);
        generateCard.addView(Ui.label(this, "To Date Time"));
        toView = Ui.valueBox(this, display(to)); toView.setClickable(true); toView.setFocusable(true);
        toView.setOnClickListener(v -> pickDateTime(to, toView)); generateCard.addView(toView);
        Button excel = Ui.coloredButton(this, "⇩  GENERATE RECORDS (EXCEL)", Ui.PURPLE);
        excel.setOnClickListener(v -> generateExcel()); generateCard.addView(excel);
        status = Ui.notice(this, "", Ui.BLUE); status.setVisibility(TextView.GONE); generateCard.addView(status);
        page.addView(generateCard);

        LinearLayout uploadCard = Ui.card(this);
        uploadCard.addView(Ui.cardTitle(this, "EXCEL WEB UPLOAD"));
        TextView uploadHint = Ui.text(this, "Upload any previously downloaded Scan, Search or Audit Excel file.");
        uploadHint.setTextSize(13); uploadHint.setTextColor(Ui.MUTED); uploadCard.addView(uploadHint);
        Button upload = Ui.coloredButton(this, "⇧  UPLOAD WEB (EXCEL)", Ui.ORANGE);
        UploadUi.configureButton(this, upload);
        upload.setOnClickListener(v -> startActivity(new Intent(this, ExcelUploadActivity.class))); uploadCard.addView(upload);
        page.addView(uploadCard);
        sv.addView(page); setContentView(sv);
    }

    /**
     * Shows a date dialog and, after a date is picked, a time dialog seeded with the calendar's
     * current hour and minute. The label is refreshed only after the time is chosen.
     */
    private void pickDateTime(Calendar target, TextView output) {
        DatePickerDialog dateDialog = new DatePickerDialog(this, (view, y, m, d) -> {
            target.set(Calendar.YEAR, y); target.set(Calendar.MONTH, m); target.set(Calendar.DAY_OF_MONTH, d);
            TimePickerDialog timeDialog = new TimePickerDialog(this, (timeView, h, min) -> {
                target.set(Calendar.HOUR_OF_DAY, h); target.set(Calendar.MINUTE, min);
                output.setText(display(target));
            }, target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), true); timeDialog.show();
        }, target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /**
     * Display format for labels, for example 05-03-2024 14:07, with seconds hidden.
     */
    private String display(Calendar calendar) {return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(calendar.getTime());}
    /**
     * Query format with seconds, for example 2024-03-05 14:07:59. A zero-padded year-first layout
     * also sorts correctly as plain text.
     */
    private String dbValue(Calendar calendar) {return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());}

    /**
     * Depends on the adapter's order: Scan, Search, Audit at positions 1 to 3.
     */
    private String selectedType() {
        int position = type.getSelectedItemPosition();
        if (position == 1) return "SCAN";
        if (position == 2) return "SEARCH";
        if (position == 3) return "AUDIT";
        return "";
    }

    private void generateExcel() {
        String recordType = selectedType();
        if (recordType.isEmpty()) { Toast.makeText(this, "Select Record Type", Toast.LENGTH_SHORT).show(); return; }
        // Equal from and to pass, because only a strictly later from is rejected.
        if (from.after(to)) { Toast.makeText(this, "From Date Time must be before To Date Time", Toast.LENGTH_LONG).show(); return; }
        status.setVisibility(TextView.VISIBLE); status.setText("Generating " + recordType + " history Excel...");
        // The export runs off the UI thread; both outcomes return to it through runOnUiThread
        // before touching views.
        new Thread(() -> {
            try {
                // A new DbHelper is created for each export on the worker thread.
                DbHelper db = new DbHelper(this);
                // The returned path is only shown in the success toast; it is not kept anywhere.
                String path = ExcelExporter.exportHistoryRange(this, db, recordType, dbValue(from), dbValue(to));
                runOnUiThread(() -> {
                    status.setText("✓ Excel generated successfully."); status.setTextColor(Ui.GREEN);
                    Toast.makeText(this, "Excel saved in Downloads/SWS_Asset_Management\n" + path, Toast.LENGTH_LONG).show();
                });
            } catch (Exception error) {
                // Shows the exception message; this can read "null" for exceptions that carry no
                // message.
                runOnUiThread(() -> { status.setText("Excel generation failed: " + error.getMessage()); status.setTextColor(Ui.RED); });
            }
        }).start();
    }
}
