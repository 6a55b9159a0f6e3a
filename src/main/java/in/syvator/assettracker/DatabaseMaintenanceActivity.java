/*
 * Shows row counts, database size and free storage with a health message, and lets the user delete
 * Scan, Search or Audit history older than a chosen date or vacuum the database. The spinner
 * position picks the table and the calendar picks the cut-off date. Deletion runs on the UI thread
 * inside the confirmation dialog, while optimizing runs on a worker thread and reports back
 * through runOnUiThread. Both refresh the status so counts stay current.
 */
package in.syvator.assettracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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

public class DatabaseMaintenanceActivity extends AppCompatActivity {
    private DbHelper db;
    private TextView assets, orgMasters, scan, search, audit, dbSize, freeStorage, health, dateView;
    private Spinner historyType;
    /**
     * Cut-off date, starting as the current day; only the date part is formatted, so the time of
     * day never reaches the query.
     */
    private Calendar selected = Calendar.getInstance();

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        db=new DbHelper(this);
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(Ui.BG);
        LinearLayout page=Ui.page(this,"Database & Storage","Local database status and safe history maintenance");
        LinearLayout statusCard=Ui.card(this); statusCard.addView(Ui.cardTitle(this,"DATABASE & STORAGE STATUS"));
        assets=stat(statusCard,"Asset Masters"); orgMasters=stat(statusCard,"Organization Masters"); scan=stat(statusCard,"Scan Records"); search=stat(statusCard,"Search Records"); audit=stat(statusCard,"Audit Records"); dbSize=stat(statusCard,"Database Size"); freeStorage=stat(statusCard,"Free Device Storage");
        health=Ui.notice(this,"",Ui.GREEN); statusCard.addView(health); Button refresh=Ui.coloredButton(this,"↻  REFRESH STATUS",Ui.CYAN); refresh.setOnClickListener(v->refreshStatus()); statusCard.addView(refresh); page.addView(statusCard);

        LinearLayout maintenance=Ui.card(this); maintenance.addView(Ui.cardTitle(this,"HISTORY MAINTENANCE"));
        TextView info=Ui.text(this,"Maintenance affects only Scan, Search and Audit history. Asset Masters and Organization Masters are never removed here."); info.setTextSize(13); info.setTextColor(Ui.MUTED); maintenance.addView(info);
        maintenance.addView(Ui.label(this,"History Type"));
        historyType=new Spinner(this); historyType.setBackground(Ui.inputBackground()); ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"-- Select History --","Scan Records","Search Records","Audit Records"}); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); historyType.setAdapter(a); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,Ui.dp(this,54)); lp.setMargins(0,0,0,Ui.dp(this,11)); historyType.setLayoutParams(lp); maintenance.addView(historyType);
        maintenance.addView(Ui.label(this,"Delete Records Before Date")); dateView=Ui.valueBox(this,displayDate()); dateView.setClickable(true); dateView.setFocusable(true); dateView.setOnClickListener(v->pickDate()); maintenance.addView(dateView);
        Button deleteBefore=Ui.coloredButton(this,"DELETE HISTORY BEFORE DATE",Ui.ORANGE); deleteBefore.setOnClickListener(v->confirmDeleteBefore()); maintenance.addView(deleteBefore);
        Button vacuum=Ui.coloredButton(this,"OPTIMIZE DATABASE",Ui.OP_TEAL); vacuum.setOnClickListener(v->optimize()); maintenance.addView(vacuum);
        page.addView(maintenance);
        sv.addView(page); setContentView(sv); refreshStatus();
    }
    /**
     * Adds a label and a value box showing a dash until refreshStatus fills it.
     */
    private TextView stat(LinearLayout p,String label){ p.addView(Ui.label(this,label)); TextView t=Ui.valueBox(this,"—"); p.addView(t); return t; }
    /**
     * The critical check comes first, so a device low enough for both states shows only the
     * critical message; the thresholds themselves are decided in StorageGuard.
     */
    private void refreshStatus(){ assets.setText(String.valueOf(db.assetCount())); orgMasters.setText(String.valueOf(db.tableCount("master_values"))); scan.setText(String.valueOf(db.tableCount("scan_records"))); search.setText(String.valueOf(db.tableCount("search_records"))); audit.setText(String.valueOf(db.tableCount("audit_records"))); dbSize.setText(StorageGuard.human(StorageGuard.dbBytes(this))); freeStorage.setText(StorageGuard.human(StorageGuard.freeBytes(this))); if(StorageGuard.isCritical(this)){ health.setText("CRITICAL: Free storage is below 100 MB. New database writes should be avoided until storage is freed."); health.setTextColor(Ui.RED);} else if(StorageGuard.isWarning(this)){ health.setText("WARNING: Free storage is below 500 MB. Clear old history or free device storage."); health.setTextColor(Ui.ORANGE);} else { health.setText("Storage status is healthy."); health.setTextColor(Ui.GREEN);} }
    /**
     * DatePickerDialog gives 0-based months, the same as Calendar, so they are passed straight
     * through.
     */
    private void pickDate(){ new DatePickerDialog(this,(view,y,m,d)->{selected.set(y,m,d); dateView.setText(displayDate());},selected.get(Calendar.YEAR),selected.get(Calendar.MONTH),selected.get(Calendar.DAY_OF_MONTH)).show(); }
    /**
     * Year-first form for the query, day-first form for display; both fix Locale.US so the digits
     * stay ASCII whatever the device language.
     */
    private String dbDate(){ return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selected.getTime()); }
    private String displayDate(){ return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(selected.getTime()); }
    /**
     * Maps spinner positions 1 to 3 to table names; position 0, the prompt, gives an empty string
     * that confirmDeleteBefore rejects.
     */
    private String table(){ int p=historyType.getSelectedItemPosition(); if(p==1) return "scan_records"; if(p==2) return "search_records"; if(p==3) return "audit_records"; return ""; }
    private String label(){ int p=historyType.getSelectedItemPosition(); return p>0?String.valueOf(historyType.getSelectedItem()):""; }
    /**
     * The count returned by deleteHistoryBefore is shown as is, and the status is refreshed so the
     * table count drops.
     */
    private void confirmDeleteBefore(){ String t=table(); if(t.isEmpty()){Toast.makeText(this,"Select History Type",Toast.LENGTH_SHORT).show(); return;} new AlertDialog.Builder(this).setTitle("Delete old "+label()+"?").setMessage("Delete "+label()+" before "+displayDate()+"?\n\nAsset Masters and Organization Masters are not affected.").setNegativeButton("Cancel",null).setPositiveButton("DELETE",(d,w)->{ int n=db.deleteHistoryBefore(t,dbDate()); Toast.makeText(this,n+" records deleted",Toast.LENGTH_LONG).show(); refreshStatus(); }).show(); }
    /**
     * VACUUM can take a while on a large file, so it runs off the UI thread; the status is
     * refreshed only on success.
     */
    private void optimize(){ Toast.makeText(this,"Optimizing database...",Toast.LENGTH_SHORT).show(); new Thread(()->{ try{ db.vacuum(); runOnUiThread(()->{Toast.makeText(this,"Database optimized",Toast.LENGTH_LONG).show(); refreshStatus();}); }catch(Exception e){ runOnUiThread(()->Toast.makeText(this,"Optimize failed: "+e.getMessage(),Toast.LENGTH_LONG).show()); } }).start(); }
    /**
     * Refreshes whenever the screen returns, so changes made on other screens show up.
     */
    @Override protected void onResume(){ super.onResume(); if(db!=null) refreshStatus(); }
}
