/*
 * Runs an RFID stock audit: the user picks an optional scope from the dropdowns, starts scanning,
 * and each distinct EPC is kept once in liveAudit with its time and last known location. Stopping,
 * the trigger key or pausing the screen copies that map and saves it on a worker thread as one
 * audit session with one snapshot per tag. After that save, Excel download and web upload become
 * available. The scope is frozen in the last* fields at start and reused for both saving and
 * export, and auditRun lets late save callbacks from an earlier run be dropped.
 */
package in.syvator.assettracker;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AuditActivity extends BaseRfidActivity {
    Spinner building,floor,room,rack,assetType,assetStatus,make,model;
    Button auditButton,downloadButton,uploadButton,clearButton;
    TextView status;
    LinearLayout auditResults;
    DbHelper db;
    /**
     * scanning tracks whether this screen started the reader; resultsSaved turns true only when
     * the save for the current run reports back, and any newly added tag sets it false again.
     */
    boolean scanning=false, resultsSaved=false;
    /**
     * Scope captured when an audit starts, with "" meaning All, so changing the dropdowns
     * mid-audit or after saving does not change what is saved or exported.
     */
    String lastBuilding="",lastFloor="",lastRoom="",lastRack="",lastType="",lastStatus="",lastMake="",lastModel="";
    /**
     * Id from db.startAudit for the last finished save; -1 means nothing saved, and
     * downloadAuditAfterSave ignores any value not above 0.
     */
    long savedSessionId=-1;
    /**
     * Counts audit starts and clears, so a save that finishes after either leaves the screen alone.
     */
    private int auditRun=0;

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        db=new DbHelper(this);
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(Ui.BG);
        LinearLayout page=Ui.page(this,"Audit Asset","Select audit scope, scan RFID tags and reconcile assets");

        LinearLayout scope=Ui.card(this); scope.addView(Ui.cardTitle(this,"AUDIT SCOPE"));
        building=drop(scope,"Building","BUILDING"); floor=drop(scope,"Floor","FLOOR"); room=drop(scope,"Room","ROOM"); rack=drop(scope,"Rack","RACK"); assetType=drop(scope,"Asset Type","ASSET_TYPE");
        assetStatus=statusDrop(scope); make=drop(scope,"Make","MAKE"); model=drop(scope,"Model","MODEL");
        TextView tip=Ui.text(this,"Leave any dropdown as All for a broader audit scope."); tip.setTextSize(12); tip.setTextColor(Ui.MUTED); scope.addView(tip); page.addView(scope);

        LinearLayout run=Ui.card(this);
        auditButton=Ui.coloredButton(this,"▶  START AUDIT",Ui.OP_LIME); auditButton.setOnClickListener(v->toggleAudit()); run.addView(auditButton);
        clearButton=Ui.coloredButton(this,"⌫  CLEAR AUDIT RESULTS",Ui.RED); clearButton.setOnClickListener(v->clearAuditResults()); run.addView(clearButton);
        status=Ui.notice(this,"",Ui.BLUE); status.setVisibility(View.GONE); run.addView(status); page.addView(run);

        LinearLayout results=Ui.card(this); results.addView(Ui.cardTitle(this,"AUDIT RESULTS"));
        auditResults=new LinearLayout(this); auditResults.setOrientation(LinearLayout.VERTICAL); results.addView(auditResults); page.addView(results);

        LinearLayout actions=Ui.card(this); actions.addView(Ui.cardTitle(this,"AUDIT RECORD ACTIONS"));
        downloadButton=Ui.coloredButton(this,"⇩  DOWNLOAD EXCEL",Ui.PURPLE); downloadButton.setEnabled(false); downloadButton.setAlpha(.45f); downloadButton.setOnClickListener(v->downloadAuditAfterSave()); actions.addView(downloadButton);
        uploadButton=Ui.coloredButton(this,"⇧  UPLOAD WEB",Ui.CYAN); uploadButton.setEnabled(false); uploadButton.setAlpha(.45f); uploadButton.setOnClickListener(v->UploadUi.upload(this,"audit_records")); actions.addView(uploadButton);
        page.addView(actions); sv.addView(page); setContentView(sv);
    }

    /**
     * First entry is "-- All --" followed by db.getMasterValues(type), so position 0 always means
     * no filter in selectedValue.
     */
    private Spinner drop(LinearLayout parent,String label,String type){ parent.addView(Ui.label(this,label)); Spinner sp=new Spinner(this); sp.setBackground(Ui.inputBackground()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,Ui.dp(this,54)); lp.setMargins(0,0,0,Ui.dp(this,10)); sp.setLayoutParams(lp); ArrayList<String> l=new ArrayList<>(); l.add("-- All --"); l.addAll(db.getMasterValues(type)); ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,l); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); sp.setAdapter(a); parent.addView(sp); return sp; }
    private Spinner statusDrop(LinearLayout parent){ parent.addView(Ui.label(this,"Asset Status")); Spinner sp=new Spinner(this); sp.setBackground(Ui.inputBackground()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,Ui.dp(this,54)); lp.setMargins(0,0,0,Ui.dp(this,10)); sp.setLayoutParams(lp); ArrayAdapter<String> a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"-- All --","Active","Repair","Scraped"}); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); sp.setAdapter(a); parent.addView(sp); return sp; }
    // Position 0 is the "-- All --" entry, which means no filter.
    private String selectedValue(Spinner s){ return s.getSelectedItemPosition()>0 ? String.valueOf(s.getSelectedItem()) : ""; }

    /**
     * Keyed by EPC so each tag is kept once, in first-seen order; every access locks the map,
     * because onTag posts its UI work through runOnUiThread while stop and refresh read the map on
     * the UI thread.
     */
    private final LinkedHashMap<String,AuditItem> liveAudit=new LinkedHashMap<>();

    /**
     * A call while scanning only stops. Starting resets the map, saved state and buttons and bumps
     * auditRun, so a save still running for the previous audit will not touch this one.
     */
    private void toggleAudit(){ if(scanning){stopAudit();return;}
        synchronized(liveAudit){ liveAudit.clear(); }
        resultsSaved=false; savedSessionId=-1; auditRun++; lastBuilding=selectedValue(building); lastFloor=selectedValue(floor); lastRoom=selectedValue(room); lastRack=selectedValue(rack); lastType=selectedValue(assetType); lastStatus=selectedValue(assetStatus); lastMake=selectedValue(make); lastModel=selectedValue(model);
        downloadButton.setEnabled(false); downloadButton.setAlpha(.45f); uploadButton.setEnabled(false); uploadButton.setAlpha(.45f);
        scanning=true; auditButton.setText("■  STOP AUDIT"); auditButton.setBackground(Ui.buttonBackground(Ui.RED)); status.setVisibility(View.VISIBLE); status.setText("Auditing... Unique tags: 0");
        // Blank EPCs and repeat reads are ignored; only a first sighting builds an item, beeps and
        // redraws. The size is read under the lock before posting, so the third distinct EPC shows
        // "Unique tags: 3".
        rfid.start(new RfidManager.Listener(){ @Override public void onTag(String epc, String rssi){ if(epc==null||epc.trim().isEmpty()) return; boolean added=false; synchronized(liveAudit){ if(!liveAudit.containsKey(epc)){ AuditItem x=new AuditItem(); x.epc=epc; x.time=DbHelper.now(); String[] loc=LocationUtil.last(AuditActivity.this); x.lat=loc[0]; x.lon=loc[1]; liveAudit.put(epc,x); added=true; resultsSaved=false; } } if(added){ ScanBeep.tag(); int n; synchronized(liveAudit){ n=liveAudit.size(); } runOnUiThread(()->{status.setText("Auditing... Unique tags: "+n+"\nLast EPC: "+epc); refreshAuditResults();}); } } @Override public void onError(String message){ runOnUiThread(()->status.setText("RFID error: "+message)); } });
    }

    private void stopAudit(){
        // Errors from stopping the reader are ignored so the screen still resets; the map is then
        // copied under its lock so saving works on a fixed list.
        try{rfid.stop();}catch(Exception ignored){} scanning=false;
        final ArrayList<AuditItem> copy; synchronized(liveAudit){ copy=new ArrayList<>(liveAudit.values()); }
        auditButton.setText("▶  START NEW AUDIT"); auditButton.setBackground(Ui.buttonBackground(Ui.OP_LIME));
        if(copy.isEmpty()){ downloadButton.setEnabled(false); downloadButton.setAlpha(.45f); uploadButton.setEnabled(false); uploadButton.setAlpha(.45f); status.setVisibility(View.VISIBLE); status.setText("Audit stopped. No tags scanned."); return; }
        // When storage is too low nothing is written; the scanned cards stay on screen but
        // download and upload stay disabled.
        if(!StorageGuard.canWrite(this)){ status.setVisibility(View.VISIBLE); status.setText("Storage critically low. Audit results could not be saved."); status.setTextColor(Ui.RED); return; }
        status.setVisibility(View.VISIBLE); status.setText("Audit stopped. Saving "+copy.size()+" records...");
        // One session row, one snapshot per tag, then the session is closed. Only successful
        // snapshot saves are counted, so the reported number can be below copy.size(). Upload is
        // enabled only when Prefs allows it. A new audit or a clear in the meantime keeps its own state.
        final int run=auditRun; new Thread(()->{ long sid=db.startAudit(lastBuilding,lastFloor,lastRoom,lastRack,lastType,lastStatus,lastMake,lastModel); int ok=0; for(AuditItem x:copy){ if(db.saveAuditSnapshot(sid,x.epc,x.time,x.lat,x.lon)) ok++; } db.endAudit(sid); int savedCount=ok; runOnUiThread(()->{ if(run!=auditRun) return; savedSessionId=sid; resultsSaved=true; downloadButton.setEnabled(true); downloadButton.setAlpha(1f); boolean web=Prefs.enabled(this); uploadButton.setEnabled(web); uploadButton.setAlpha(web?1f:.4f); status.setText("✓ Audit stopped. Saved "+savedCount+" records locally."); status.setTextColor(Ui.GREEN); }); }).start();
    }

    /**
     * Rebuilds every card from the current map, looking each EPC up with db.findAssetByEpc and
     * adding code and name only when the asset exists and those fields are non-empty.
     */
    private void refreshAuditResults(){
        if(auditResults==null) return;
        auditResults.removeAllViews();
        final ArrayList<AuditItem> copy; synchronized(liveAudit){ copy=new ArrayList<>(liveAudit.values()); }
        for(AuditItem x:copy){
            Models.Asset a=db.findAssetByEpc(x.epc);
            LinearLayout card=Ui.card(this);
            StringBuilder b=new StringBuilder(); b.append("EPC: ").append(x.epc==null?"":x.epc);
            if(a!=null){ if(a.assetCode!=null&&!a.assetCode.isEmpty()) b.append("\nAsset Code: ").append(a.assetCode); if(a.assetName!=null&&!a.assetName.isEmpty()) b.append("\nAsset Name: ").append(a.assetName); }
            TextView tv=Ui.text(this,b.toString()); tv.setTextSize(13); tv.setTextColor(Ui.NAVY); tv.setTextIsSelectable(true); card.addView(tv); auditResults.addView(card);
        }
    }
    /**
     * Exports only the last saved session, on a worker thread with its own DbHelper and the frozen
     * scope; success and failure are both shown by toast on the UI thread.
     */
    private void downloadAuditAfterSave(){ if(savedSessionId<=0) return; final long sid=savedSessionId; new Thread(()->{ try{ ExcelExporter.exportAudit(this,new DbHelper(this),sid,lastBuilding,lastFloor,lastRoom,lastRack,lastType,lastStatus,lastMake,lastModel); runOnUiThread(()->Toast.makeText(this,"Audit Excel saved in Downloads/SWS_Asset_Management",Toast.LENGTH_LONG).show()); }catch(Exception e){ runOnUiThread(()->Toast.makeText(this,"Excel export failed: "+e.getMessage(),Toast.LENGTH_LONG).show()); } }).start(); }
    /**
     * Stops any running scan without saving, empties the map and cards, and bumps auditRun so a
     * pending save callback leaves the cleared screen untouched.
     */
    private void clearAuditResults(){ if(scanning){ try{rfid.stop();}catch(Exception ignored){} scanning=false; } synchronized(liveAudit){ liveAudit.clear(); } if(auditResults!=null) auditResults.removeAllViews(); resultsSaved=false; savedSessionId=-1; auditRun++; auditButton.setText("▶  START AUDIT"); auditButton.setBackground(Ui.buttonBackground(Ui.OP_LIME)); downloadButton.setEnabled(false); downloadButton.setAlpha(.45f); uploadButton.setEnabled(false); uploadButton.setAlpha(.45f); status.setVisibility(View.VISIBLE); status.setText("Audit results cleared."); Toast.makeText(this,"Current Audit results cleared",Toast.LENGTH_SHORT).show(); }

    @Override protected void triggerPressed(){ toggleAudit(); }
    /**
     * Leaving the screen mid-scan ends the audit like the stop button, so collected tags are saved
     * rather than lost.
     */
    @Override protected void onPause(){ if(scanning){ try{rfid.stop();}catch(Exception ignored){} scanning=false; stopAudit(); } super.onPause(); }
    /**
     * One scanned tag: its EPC, the DbHelper.now() time of first sighting, and latitude and
     * longitude from LocationUtil.last.
     */
    private static class AuditItem { String epc,time,lat,lon; }
}
