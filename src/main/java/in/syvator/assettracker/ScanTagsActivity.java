/*
 * Runs a live RFID inventory screen. Each read from RfidManager updates liveTags, which holds one
 * ScanItem per trimmed EPC in first-seen order. A ticker on the main looper redraws the table
 * every 250 ms, but only when dirtyUi is set, so a burst of reads costs one redraw per tick.
 * Stopping the scan, whether by button, hardware trigger or onPause, writes one snapshot row per
 * distinct EPC to the local database on a background thread. Excel export and web upload are given
 * the database or a table name, never the live map.
 */
package in.syvator.assettracker;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ScanTagsActivity extends BaseRfidActivity {
    private DbHelper db; private Button scanButton, clearButton, excelButton, uploadWeb; private TextView status, totalTagsView; private LinearLayout tableRows; private boolean scanning=false;
    /**
     * liveTags is also the lock for every read and write of the map, and its insertion order gives
     * the table its row order.
     */
    private boolean saved=false, dirtyUi=false; private final LinkedHashMap<String,ScanItem> liveTags=new LinkedHashMap<>(); private final Handler uiHandler=new Handler(Looper.getMainLooper());
    /**
     * The ticker schedules itself again only while scanning is true, so it ends on its own after a
     * stop; removeCallbacks also drops any run already queued.
     */
    private final Runnable uiTicker=new Runnable(){@Override public void run(){if(dirtyUi){dirtyUi=false;refreshLiveTable();}if(scanning)uiHandler.postDelayed(this,250);}};
    @Override protected void onCreate(Bundle s){super.onCreate(s); db=new DbHelper(this); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Ui.BG); LinearLayout root=Ui.page(this,"Scan RFID Tags","Fast live RFID inventory. Save to the local database only after scanning is stopped.");
        LinearLayout control=Ui.card(this); control.addView(Ui.cardTitle(this,"RFID TAG SCANNING")); scanButton=Ui.coloredButton(this,"▶  START SCAN",Ui.OP_CORAL); scanButton.setOnClickListener(v->toggleScan()); control.addView(scanButton);
        clearButton=Ui.coloredButton(this,"⌫  CLEAR SCAN RESULTS",Ui.OP_GOLD); clearButton.setOnClickListener(v->clearResults(true)); control.addView(clearButton); excelButton=Ui.coloredButton(this,"⇩  DOWNLOAD EXCEL",Ui.OP_INDIGO); excelButton.setOnClickListener(v->exportExcelAfterSave()); control.addView(excelButton); uploadWeb=Ui.coloredButton(this,"⇧  UPLOAD WEB",Ui.CYAN); UploadUi.configureButton(this,uploadWeb); uploadWeb.setOnClickListener(v->UploadUi.upload(this,"scan_records")); control.addView(uploadWeb); status=Ui.notice(this,"",Ui.BLUE); status.setVisibility(android.view.View.GONE); control.addView(status); root.addView(control);
        LinearLayout summary=Ui.card(this); summary.addView(Ui.cardTitle(this,"SCAN SUMMARY")); summary.addView(Ui.label(this,"Total Tags Found")); totalTagsView=Ui.valueBox(this,"0"); summary.addView(totalTagsView); root.addView(summary);
        LinearLayout card=Ui.card(this); card.addView(Ui.cardTitle(this,"SCANNED TAGS")); HorizontalScrollView tableScroll=new HorizontalScrollView(this); tableScroll.setHorizontalScrollBarEnabled(true); tableRows=new LinearLayout(this); tableRows.setOrientation(LinearLayout.VERTICAL); tableRows.addView(headerRow()); tableScroll.addView(tableRows,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)); card.addView(tableScroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); root.addView(card);
        scroll.addView(root); setContentView(scroll);}

    /**
     * Widths are in dp and the height is fixed at 42 dp; header and data rows pass the same widths
     * so the columns line up inside the horizontal scroll.
     */
    private TextView cell(String value,int width,boolean header){TextView t=new TextView(this);t.setText(value==null?"":value);t.setTextSize(header?12:11);t.setTextColor(header?Color.WHITE:Ui.TEXT);t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(Ui.dp(this,7),Ui.dp(this,6),Ui.dp(this,7),Ui.dp(this,6));t.setBackgroundColor(header?Color.rgb(225,79,92):Color.rgb(250,250,250));t.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,width),Ui.dp(this,42)));return t;}
    /**
     * Columns and widths here must match dataRow one for one, or the data will shift under the
     * wrong headings.
     */
    private LinearLayout headerRow(){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.addView(cell("EPC",235,true));r.addView(cell("Count",65,true));r.addView(cell("RSSI",75,true));r.addView(cell("Asset Code",115,true));r.addView(cell("Asset Name",145,true));r.addView(cell("Asset Type",110,true));r.addView(cell("Owner",120,true));r.addView(cell("Status",90,true));r.addView(cell("Date Time",150,true));return r;}
    private LinearLayout dataRow(ScanItem x){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.addView(cell(x.epc,235,false));r.addView(cell(String.valueOf(x.count),65,false));r.addView(cell(x.rssi,75,false));r.addView(cell(x.assetCode,115,false));r.addView(cell(x.assetName,145,false));r.addView(cell(x.assetType,110,false));r.addView(cell(x.assetOwner,120,false));r.addView(cell(x.assetStatus,90,false));r.addView(cell(x.time,150,false));return r;}

    /**
     * Values are copied under the lock and the views are built outside it, so new reads are not
     * held up during the rebuild. The header is added again because removeAllViews drops it, and
     * the total counts distinct EPCs, not reads.
     */
    private void refreshLiveTable(){ArrayList<ScanItem> copy;synchronized(liveTags){copy=new ArrayList<>(liveTags.values());}tableRows.removeAllViews();tableRows.addView(headerRow());for(ScanItem x:copy)tableRows.addView(dataRow(x));totalTagsView.setText(String.valueOf(copy.size()));}
    /**
     * Starting always clears the previous results first. Removing the ticker before posting it
     * keeps a second chain of ticks from running.
     */
    private void toggleScan(){if(scanning){stopScan();return;}synchronized(liveTags){liveTags.clear();}saved=false;dirtyUi=true;refreshLiveTable();scanning=true;scanButton.setText("■  STOP SCAN");scanButton.setBackground(Ui.buttonBackground(Ui.RED));status.setVisibility(android.view.View.VISIBLE);status.setText("Scanning...");uiHandler.removeCallbacks(uiTicker);uiHandler.post(uiTicker);
        // The first read of an EPC creates an item with count 1, the last known location and asset
        // details looked up by EPC. Later reads only raise the count and replace RSSI and time, so
        // location and asset fields stay as first seen. For example, three reads of one tag give
        // one row with count 3, and a tag with no asset keeps blank asset columns.
        rfid.start(new RfidManager.Listener(){public void onTag(String epc,String rssi){if(epc==null||epc.trim().isEmpty())return;String key=epc.trim();synchronized(liveTags){ScanItem x=liveTags.get(key);if(x==null){x=new ScanItem();x.epc=key;x.count=1;x.rssi=displayRssi(rssi);x.time=DbHelper.now();String[] loc=LocationUtil.last(ScanTagsActivity.this);x.lat=loc[0];x.lon=loc[1];Models.Asset a=db.findAssetByEpc(key);if(a!=null){x.assetCode=n(a.assetCode);x.assetName=n(a.assetName);x.assetType=n(a.assetType);x.assetStatus=n(a.assetStatus);x.assetOwner=n(a.assetOwner);}liveTags.put(key,x);}else{x.count++;x.rssi=displayRssi(rssi);x.time=DbHelper.now();}}
            // ScanBeep skips beeps closer than 110 ms apart, so fast repeated reads do not stack
            // tones.
            ScanBeep.tag();
            // The table is not touched here; setting dirtyUi leaves the redraw to the next tick.
            // Errors go through runOnUiThread before the status view is changed.
            dirtyUi=true;}public void onError(String m){runOnUiThread(()->{status.setVisibility(android.view.View.VISIBLE);status.setText("RFID error: "+m);});}});}

    /**
     * With the ticker cancelled, this direct refresh makes sure the last reads appear before the
     * results are saved.
     */
    private void stopScan(){rfid.stop();scanning=false;uiHandler.removeCallbacks(uiTicker);refreshLiveTable();scanButton.setText("▶  START SCAN");scanButton.setBackground(Ui.buttonBackground(Ui.OP_CORAL));ArrayList<ScanItem> copy;synchronized(liveTags){copy=new ArrayList<>(liveTags.values());}
        // With no tags nothing is written.
        if(copy.isEmpty()){status.setVisibility(android.view.View.VISIBLE);status.setText("Scan stopped. No tags found.");return;}
        // When storage is low, the results stay on screen but are not written to the database.
        if(!StorageGuard.canWrite(this)){status.setVisibility(android.view.View.VISIBLE);status.setText("Storage critically low. Scan results could not be saved.");status.setTextColor(Ui.RED);return;}
        status.setVisibility(android.view.View.VISIBLE);status.setText("Scan stopped. Saving "+copy.size()+" records...");
        // The worker uses the copied list, so clearing or restarting the scan during the save does
        // not change what is written. Only calls that return a value above zero count as saved.
        new Thread(()->{int ok=0;for(ScanItem x:copy){if(db.saveScanSnapshot(x.epc,x.count,x.rssi,x.time,x.lat,x.lon)>0)ok++;}final int savedCount=ok;runOnUiThread(()->{saved=true;status.setText("✓ Scan stopped. Saved "+savedCount+" records locally.");status.setTextColor(Ui.GREEN);});}).start();}
    /**
     * Unlike stopScan, this stops the reader without saving anything. Passing false hides the
     * status line and shows no toast.
     */
    private void clearResults(boolean showToast){if(scanning){rfid.stop();scanning=false;uiHandler.removeCallbacks(uiTicker);}synchronized(liveTags){liveTags.clear();}saved=false;dirtyUi=false;scanButton.setText("▶  START SCAN");scanButton.setBackground(Ui.buttonBackground(Ui.OP_CORAL));refreshLiveTable();status.setVisibility(showToast?android.view.View.VISIBLE:android.view.View.GONE);if(showToast){status.setText("Scan results cleared.");Toast.makeText(this,"Current Scan results cleared",Toast.LENGTH_SHORT).show();}}
    /**
     * The export runs on its own thread with a new DbHelper, and any exception is turned into a
     * failure toast with its message.
     */
    private void exportExcelAfterSave(){new Thread(()->{try{ExcelExporter.exportScan(this,new DbHelper(this));runOnUiThread(()->Toast.makeText(this,"Scan Excel saved in Downloads/SWS_Asset_Management",Toast.LENGTH_LONG).show());}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"Excel export failed: "+e.getMessage(),Toast.LENGTH_LONG).show());}}).start();}
    /**
     * Because onPause calls stopScan, leaving the screen during a scan still saves what was read.
     * onDestroy releases the tone generator that ScanBeep shares across the app.
     */
    private String displayRssi(String r){if(r==null)return"N/A";String x=r.trim();return x.isEmpty()||"null".equalsIgnoreCase(x)?"N/A":x;} private String n(String s){return s==null?"":s;} @Override protected void triggerPressed(){toggleScan();} @Override protected void onPause(){if(scanning)stopScan();super.onPause();} @Override protected void onDestroy(){uiHandler.removeCallbacks(uiTicker);ScanBeep.release();super.onDestroy();}
    /**
     * count is set to 1 when an item is created. Asset fields default to empty strings, so tags
     * with no asset show blank cells instead of null.
     */
    private static class ScanItem{String epc,rssi,time,lat,lon;int count=0;String assetCode="",assetName="",assetType="",assetStatus="",assetOwner="";}
}
