/*
 * Lets the user pick a legacy Excel (.xls) report through the system document picker, read its
 * first sheet on a background thread with jxl, and upload the parsed rows through HttpSync with a
 * progress dialog. The header row is normalised to fixed keys, and the report kind (SCAN, SEARCH
 * or AUDIT) is inferred from the sheet name and those keys. Each later row becomes a key/value
 * map. The fields selectedUri, reportFlag and rows hold the current selection, and every UI update
 * checks them again. The flow always runs pick, then parse, then upload, and upload is refused
 * until a parse has produced at least one row.
 */
package in.syvator.assettracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

public class ExcelUploadActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult uses to recognise the result of its own picker.
     */
    private static final int PICK_XLS = 501;
    private Uri selectedUri;
    /**
     * Empty means no usable report is loaded; otherwise it holds "SCAN", "SEARCH" or "AUDIT", and
     * that value is sent with the upload.
     */
    private String reportFlag = "";
    /**
     * Replaced only on the UI thread; uploadExcel hands HttpSync a copy, so a later re-parse that
     * clears this list does not change an upload already running.
     */
    private final ArrayList<Map<String, String>> rows = new ArrayList<>();
    private TextView selectedFile;
    private TextView detectedType;
    private TextView recordCount;
    private TextView status;
    private Button uploadButton;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(Ui.BG);
        LinearLayout page = Ui.page(this, "Upload Web (Excel)", "Select a Scan, Search or Audit Excel report and upload its records");

        LinearLayout card = Ui.card(this);
        card.addView(Ui.cardTitle(this, "SELECT EXCEL REPORT"));
        TextView hint = Ui.text(this, "Select an Excel report previously downloaded from Scan RFID Tags, Search Asset or Audit Asset.");
        hint.setTextSize(13); hint.setTextColor(Ui.MUTED); card.addView(hint);
        Button choose = Ui.coloredButton(this, "▣  SELECT EXCEL FILE", Ui.CYAN); choose.setOnClickListener(v -> pickExcel()); card.addView(choose);
        card.addView(Ui.label(this, "Selected File")); selectedFile = Ui.valueBox(this, "No file selected"); card.addView(selectedFile);
        card.addView(Ui.label(this, "Detected Report")); detectedType = Ui.valueBox(this, "—"); card.addView(detectedType);
        card.addView(Ui.label(this, "Records")); recordCount = Ui.valueBox(this, "0"); card.addView(recordCount);
        // Starts disabled and dimmed to 0.4 alpha; only a successful parse, onResume or a finished
        // upload can enable it.
        uploadButton = Ui.coloredButton(this, "⇧  UPLOAD WEB", Ui.ORANGE); uploadButton.setEnabled(false); uploadButton.setAlpha(0.4f);
        uploadButton.setOnClickListener(v -> uploadExcel()); card.addView(uploadButton);
        status = Ui.notice(this, "Select an Excel file to continue.", Ui.BLUE); card.addView(status);
        page.addView(card);
        sv.addView(page); setContentView(sv);
    }

    private void pickExcel() {
        // The extra MIME list also admits application/octet-stream, so files that a provider
        // reports with a generic binary type can still be chosen.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/vnd.ms-excel");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.ms-excel", "application/excel", "application/x-excel", "application/x-msexcel", "application/octet-stream"});
        startActivityForResult(i, PICK_XLS);
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Ignores other request codes, cancelled picks and results that carry no URI.
        super.onActivityResult(req, res, data); if (req != PICK_XLS || res != RESULT_OK || data == null || data.getData() == null) return;
        // A provider that refuses a persistable grant throws here; the exception is swallowed so
        // the file is still parsed.
        selectedUri = data.getData(); try { getContentResolver().takePersistableUriPermission(selectedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        selectedFile.setText(fileName(selectedUri)); parseExcel(selectedUri);
    }

    private void parseExcel(Uri uri) {
        // Clears the previous report and disables upload before the background read starts, so
        // stale rows cannot be uploaded while the new file loads.
        rows.clear(); reportFlag = ""; uploadButton.setEnabled(false); uploadButton.setAlpha(.4f); detectedType.setText("Reading..."); recordCount.setText("0"); status.setText("Reading Excel report...");
        new Thread(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("Unable to open selected file");
                // Only sheet 0 is read; the other sheets in the workbook are ignored.
                Workbook wb = Workbook.getWorkbook(in); try { if (wb.getNumberOfSheets() <= 0) throw new IOException("Excel workbook has no worksheet");
                    Sheet sh = wb.getSheet(0); if (sh.getRows() < 1) throw new IOException("Excel worksheet is empty");
                    LinkedHashMap<Integer,String> columns = new LinkedHashMap<>();
                    // Columns whose header maps to "" are dropped, such as S No or unknown titles.
                    // If two columns map to the same key, both are kept here, and in each row the
                    // rightmost non-empty cell wins, because the entries are visited in column
                    // order.
                    for (int c=0;c<sh.getColumns();c++){String h=cell(sh,c,0); String m=mapHeader(h); if(!m.isEmpty()) columns.put(c,m);}
                    // Detection works on the mapped keys rather than the raw header text, so "Read
                    // Count" and "READ-COUNT" both count as read_count.
                    String flag = detectFlag(sh.getName(), columns.values()); if (flag.isEmpty()) throw new IOException("This is not a recognized Scan, Search or Audit report");
                    ArrayList<Map<String,String>> parsed = new ArrayList<>();
                    // Data starts at row 1. Blank cells are left out of the map, so a missing key
                    // means an empty cell.
                    for(int r=1;r<sh.getRows();r++){LinkedHashMap<String,String> row=new LinkedHashMap<>(); for(Map.Entry<Integer,String> e:columns.entrySet()){String v=cell(sh,e.getKey(),r).trim(); if(!v.isEmpty()) row.put(e.getValue(),v);}
                        // Rows without an EPC are skipped. In a SEARCH report, a row whose found
                        // cell is filled but not a yes value is skipped, a blank found cell counts
                        // as found, and every kept row gets found=1. event_datetime is also copied
                        // to datetime, and both keys are sent.
                        if(row.get("epc")==null||row.get("epc").trim().isEmpty()) continue; if("SEARCH".equals(flag)){String f=row.get("found"); if(f!=null&&!f.trim().isEmpty()&&!isFound(f)) continue; row.put("found","1");} String ts=row.get("event_datetime"); if(ts!=null&&!ts.isEmpty()) row.put("datetime",ts); parsed.add(row);}
                    // Results are swapped in on the UI thread, unless another file was picked in the
                    // meantime. Upload is enabled only when there is at least one row and web upload
                    // is on in Prefs. The workbook is closed whether or not the read succeeds.
                    runOnUiThread(()->{if(uri!=selectedUri)return;reportFlag=flag;rows.clear();rows.addAll(parsed);detectedType.setText(reportLabel(flag));recordCount.setText(String.valueOf(rows.size()));boolean web=Prefs.enabled(this);boolean en=!rows.isEmpty()&&web;uploadButton.setEnabled(en);uploadButton.setAlpha(en?1f:.4f);if(rows.isEmpty()){status.setText("No valid EPC records were found in this Excel file.");status.setTextColor(Ui.RED);}else if(!web){status.setText("Web Application Upload is disabled in Settings.");status.setTextColor(Ui.RED);}else{status.setText(rows.size()+" "+reportLabel(flag)+" records ready to upload.");status.setTextColor(Ui.GREEN);}}); } finally { wb.close(); }
            } catch (Exception e) { runOnUiThread(()->{if(uri!=selectedUri)return;reportFlag="";rows.clear();detectedType.setText("Unable to identify");recordCount.setText("0");status.setText("Excel read failed: "+e.getMessage());status.setTextColor(Ui.RED);uploadButton.setEnabled(false);uploadButton.setAlpha(.4f);});}
        }).start();
    }

    /**
     * Checks Prefs.enabled again because the setting may have changed since parsing finished.
     */
    private void uploadExcel() {
        if (!Prefs.enabled(this)) { Toast.makeText(this, "Web Application Upload is disabled in Settings", Toast.LENGTH_LONG).show(); return; }
        if (reportFlag.isEmpty() || rows.isEmpty()) { Toast.makeText(this, "Select a valid Excel report first", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,22),Ui.dp(this,12),Ui.dp(this,22),Ui.dp(this,12));
        TextView t = Ui.text(this, "Preparing upload..."); ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100);
        box.addView(t); box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,18)));
        // The dialog is not cancelable, so it stays up until HttpSync calls done.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Uploading "+reportLabel(reportFlag)).setView(box).setCancelable(false).create(); dialog.show();
        // Disabled during the upload so a second tap cannot start a parallel upload of the same
        // rows.
        uploadButton.setEnabled(false); uploadButton.setAlpha(.4f);
        // The percentage is done*100/total, so 7 of 20 gives 35, and a total of 0 shows 100. On
        // done, the button comes back only if upload is still enabled and rows remain. The last
        // message is added to the toast only when at least one row failed.
        HttpSync.uploadExcelRowsProgress(this, reportFlag, new ArrayList<>(rows), new HttpSync.ProgressCallback(){@Override public void progress(int done,int total,int success,int failed){bar.setProgress(total<=0?100:(done*100/total));t.setText(done+" / "+total+"   Uploaded: "+success+"   Failed: "+failed);}@Override public void done(int success,int failed,String last){dialog.dismiss();boolean en=Prefs.enabled(ExcelUploadActivity.this)&&!rows.isEmpty();uploadButton.setEnabled(en);uploadButton.setAlpha(en?1f:.4f);status.setText("Uploaded: "+success+"   Failed: "+failed);status.setTextColor(failed==0?Ui.GREEN:Ui.RED);Toast.makeText(ExcelUploadActivity.this,"Uploaded: "+success+"   Failed: "+failed+(failed>0&&last!=null&&!last.isEmpty()?"\n"+last:""),Toast.LENGTH_LONG).show();}});
    }

    /**
     * The checks run in a fixed order: SCAN, then SEARCH, then AUDIT. A sheet named "Audit" that
     * has an rssi column is therefore SCAN. Headers status and room on "Sheet1" give AUDIT, while
     * status alone gives "".
     */
    private String detectFlag(String sheetName, Collection<String> headers){String n=sheetName==null?"":sheetName.toLowerCase(Locale.US);HashSet<String> h=new HashSet<>(headers);if(n.contains("scan")||h.contains("read_count")||h.contains("rssi"))return"SCAN";if(n.contains("search")||h.contains("found"))return"SEARCH";if(n.contains("audit")||(h.contains("status")&&(h.contains("building")||h.contains("floor")||h.contains("room")||h.contains("rack"))))return"AUDIT";return"";}
    /**
     * Normalises a header by lowercasing it, replacing & with "and", collapsing every
     * non-alphanumeric run to "_" and trimming edge underscores. For example, " Asset Serial
     * Number " becomes asset_serial_number and then serial_no, and "S.No" becomes s_no and is
     * dropped. Several date/time spellings all collapse to event_datetime.
     */
    private String mapHeader(String header){if(header==null)return"";String h=header.trim().toLowerCase(Locale.US).replace("&","and").replaceAll("[^a-z0-9]+","_").replaceAll("^_+|_+$","");if(h.equals("s_no")||h.equals("sno"))return"";if(h.equals("epc"))return"epc";if(h.equals("read_count"))return"read_count";if(h.equals("rssi"))return"rssi";if(h.equals("asset_code"))return"asset_code";if(h.equals("asset_name"))return"asset_name";if(h.equals("asset_owner"))return"asset_owner";if(h.equals("asset_type"))return"asset_type";if(h.equals("asset_status"))return"asset_status";if(h.equals("make"))return"make";if(h.equals("model"))return"model";if(h.equals("asset_serial_number")||h.equals("serial_number"))return"serial_no";if(h.equals("building"))return"building";if(h.equals("floor"))return"floor";if(h.equals("room"))return"room";if(h.equals("rack"))return"rack";if(h.equals("status"))return"status";if(h.equals("found"))return"found";if(h.equals("scan_date_time")||h.equals("search_date_time")||h.equals("audit_date_time")||h.equals("date_time")||h.equals("datetime"))return"event_datetime";if(h.equals("latitude"))return"latitude";if(h.equals("longitude"))return"longitude";return"";}
    /**
     * Any jxl exception, such as a cell outside the sheet, is read as an empty string, so short
     * rows parse as blanks.
     */
    private String cell(Sheet sh,int c,int r){try{return sh.getCell(c,r).getContents();}catch(Exception e){return"";}}
    /**
     * Case-insensitive; only 1, yes, true and found count as found.
     */
    private boolean isFound(String v){String x=v.trim().toLowerCase(Locale.US);return x.equals("1")||x.equals("yes")||x.equals("true")||x.equals("found");}
    /**
     * Unknown flags are returned unchanged rather than mapped to a label.
     */
    private String reportLabel(String f){if("SCAN".equals(f))return"Scan";if("SEARCH".equals(f))return"Search";if("AUDIT".equals(f))return"Audit";return f;}
    /**
     * Reads the provider's DISPLAY_NAME; if the query fails or has no such column, it falls back
     * to a generic label.
     */
    private String fileName(Uri uri){String r=null;try(Cursor c=getContentResolver().query(uri,null,null,null,null)){if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);if(i>=0)r=c.getString(i);}}catch(Exception ignored){} return r==null?"Selected Excel file":r;}
    /**
     * Recomputes the button state on return, since the web-upload setting may have been changed
     * elsewhere; the null check covers any call before onCreate has built the views.
     */
    @Override protected void onResume(){super.onResume(); if(uploadButton!=null){boolean en=Prefs.enabled(this)&&!rows.isEmpty()&&!reportFlag.isEmpty();uploadButton.setEnabled(en);uploadButton.setAlpha(en?1f:.4f);}}
}
