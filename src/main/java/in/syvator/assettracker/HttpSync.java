/*
 * Uploads local records and spreadsheet rows to the configured web endpoint, one form-encoded POST
 * per row, on a new background thread per call. The upload path counts the pending rows first,
 * then turns each cursor row into ordered parameters with toParams, sends them with post, and
 * marks the row uploaded only when ack accepts the reply. Progress and completion callbacks are
 * always posted to the main looper, so UI code can use them directly. A failed request is counted
 * and its message kept as the last reply rather than stopping the batch.
 */
package in.syvator.assettracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpSync {
    /**
     * The last argument is the body of the final reply, or the message of the final exception.
     */
    public interface Callback { void done(int ok, int fail, String last); }
    public interface ProgressCallback { void progress(int done,int total,int ok,int fail); void done(int ok,int fail,String last); }

    /**
     * A null date uploads every pending row of the table; a date limits the query to that day's
     * pending rows.
     */
    public static void uploadAsync(Context ctx, String table, Callback cb) { upload(ctx, table, null, null, cb); }
    public static void uploadAsyncDate(Context ctx, String table, String date, Callback cb) { upload(ctx, table, date, null, cb); }
    public static void uploadAsyncProgress(Context ctx, String table, ProgressCallback cb) { upload(ctx, table, null, cb, null); }
    public static void uploadAsyncDateProgress(Context ctx, String table, String date, ProgressCallback cb) { upload(ctx, table, date, cb, null); }

    /**
     * Sends rows supplied by the caller rather than database rows, so nothing is marked uploaded;
     * the count of acknowledged rows is the only record of success.
     */
    public static void uploadExcelRowsProgress(Context ctx, String flag, List<Map<String,String>> rows, ProgressCallback cb) {
        new Thread(() -> {
            int ok=0, fail=0, done=0; String last="";
            int total = rows == null ? 0 : rows.size();
            if(cb!=null) new Handler(Looper.getMainLooper()).post(() -> cb.progress(0, total, 0, 0));
            if (rows != null) for (Map<String,String> source : rows) {
                LinkedHashMap<String,String> p = new LinkedHashMap<>();
                p.put("flag", flag);
                p.put("imei", AppKeyManager.storedImei(ctx));
                // Source entries are copied after flag and imei, so a source key with either name
                // overwrites them; null keys are skipped and null values are sent as empty
                // strings.
                if (source != null) {
                    for (Map.Entry<String,String> e : source.entrySet()) {
                        if(e.getKey() != null) p.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
                    }
                }
                String dt = p.get("datetime");
                if(dt == null || dt.trim().isEmpty()) {
                    String raw = p.get("event_datetime");
                    if(raw == null || raw.trim().isEmpty()) raw = DbHelper.now();
                    p.put("datetime", wireDate(raw));
                } else if(!dt.matches("\\d{14}")) {
                    p.put("datetime", wireDate(dt));
                }
                try {
                    last = post(Prefs.endpoint(ctx), p);
                    if (ack(last)) ok++; else fail++;
                } catch (Exception ex) { last = ex.getMessage(); fail++; }
                done++;
                // Copies into fresh locals because the lambda needs effectively final values of
                // the running counters.
                int fd=done, fok=ok, ff=fail;
                if(cb!=null) new Handler(Looper.getMainLooper()).post(() -> cb.progress(fd, total, fok, ff));
            }
            final int a=ok, b=fail; final String lr=last;
            new Handler(Looper.getMainLooper()).post(() -> { if(cb!=null) cb.done(a,b,lr); });
        }).start();
    }

    /**
     * Exactly one of pc and simple is non-null from the public entry points, but done is delivered
     * to whichever are set.
     */
    private static void upload(Context ctx, String table, String date, ProgressCallback pc, Callback simple) {
        new Thread(() -> {
            int ok=0, fail=0, done=0, total=0; String last="";
            DbHelper db = new DbHelper(ctx);
            // A first pass only counts rows so the initial progress call can report the total
            // before any request is made.
            try(Cursor c = date == null ? db.pending(table) : db.pendingForDate(table, date)) { while(c.moveToNext()) total++; }
            int ft=total;
            if(pc!=null) new Handler(Looper.getMainLooper()).post(() -> pc.progress(0, ft, 0, 0));
            try(Cursor cur = date == null ? db.pending(table) : db.pendingForDate(table, date)) {
                while (cur.moveToNext()) {
                    Map<String,String> p = toParams(ctx, table, cur);
                    try {
                        last = post(Prefs.endpoint(ctx), p);
                        // The row id is marked uploaded only on an acknowledged reply; rejected or
                        // failed rows stay pending for a later run.
                        if (ack(last)) { db.markUploaded(table, cur.getLong(cur.getColumnIndexOrThrow("id"))); ok++; } else fail++;
                    } catch (Exception e) { last = e.getMessage(); fail++; }
                    done++;
                    int fd=done, fok=ok, ff=fail;
                    if(pc!=null) new Handler(Looper.getMainLooper()).post(() -> pc.progress(fd, ft, fok, ff));
                }
            }
            final int a=ok, b=fail; final String lr=last;
            new Handler(Looper.getMainLooper()).post(() -> { if(pc!=null) pc.done(a,b,lr); if(simple!=null) simple.done(a,b,lr); });
        }).start();
    }

    private static Map<String,String> toParams(Context ctx, String table, Cursor c) {
        LinkedHashMap<String,String> p = new LinkedHashMap<>();
        // Any table name other than the three listed is sent with the AUDIT flag.
        String flag = table.equals("assets") ? "MASTER" : table.equals("scan_records") ? "SCAN" : table.equals("search_records") ? "SEARCH" : "AUDIT";
        String imei = AppKeyManager.storedImei(ctx);
        p.put("flag", flag); p.put("imei", imei); put(p,"epc",c);
        // Uses event_datetime, else created_at, else the current time, then converts to wire
        // format.
        p.put("datetime", wireDate(first(c, "event_datetime", "created_at")));
        String[] keys = {"asset_code","asset_name","asset_type","asset_status","make","model","asset_owner","make_model","serial_no",
                "building","floor","room","rack","remarks","latitude","longitude","status","found","read_count","rssi","event_datetime","created_at"};
        // Columns that are absent from this cursor or null are left out of the request rather than
        // sent empty.
        for(String k:keys) put(p,k,c);
        // Rows that carry an EPC are completed from the matching asset record, filling only fields
        // still absent or empty, so values stored on the row win over the master record.
        int epcCol=c.getColumnIndex("epc"); if(epcCol>=0 && !c.isNull(epcCol)) { Models.Asset a=new DbHelper(ctx).findAssetByEpc(c.getString(epcCol)); if(a!=null){ putIfMissing(p,"asset_code",a.assetCode); putIfMissing(p,"asset_name",a.assetName); putIfMissing(p,"asset_type",a.assetType); putIfMissing(p,"asset_status",a.assetStatus); putIfMissing(p,"make",a.make); putIfMissing(p,"model",a.model); putIfMissing(p,"asset_owner",a.assetOwner); putIfMissing(p,"building",a.building); putIfMissing(p,"floor",a.floor); putIfMissing(p,"room",a.room); putIfMissing(p,"rack",a.rack); } }
        return p;
    }
    /**
     * Returns the first listed column that exists and holds a non-empty string, falling back to
     * DbHelper.now().
     */
    private static String first(Cursor c, String... cols){ for(String k:cols){int i=c.getColumnIndex(k); if(i>=0&&!c.isNull(i)){String v=c.getString(i); if(v!=null&&!v.isEmpty()) return v;}} return DbHelper.now(); }

    // Converts "yyyy-MM-dd HH:mm:ss" to the ddMMyyyyHHmmss wire format;
    // unparseable input falls back to the current time.
    private static String wireDate(String s){
        try{
            SimpleDateFormat in=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date d=in.parse(s);
            return new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(d);
        }catch(Exception ignore){
            return new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date());
        }
    }
    private static void put(Map<String,String> p,String k,Cursor c){int i=c.getColumnIndex(k); if(i>=0&&!c.isNull(i))p.put(k,c.getString(i));}
    /**
     * Fills the key when it is absent, null or empty, and only with a non-null value.
     */
    private static void putIfMissing(Map<String,String>p,String k,String v){if((!p.containsKey(k)||p.get(k)==null||p.get(k).isEmpty())&&v!=null)p.put(k,v);}

    private static String post(String endpoint, Map<String,String> p) throws Exception {
        if(endpoint == null || endpoint.trim().isEmpty()) throw new IOException("Web URL is empty");
        String e = endpoint.trim();
        if(!e.matches("(?i)^https?://.*")) e = "https://" + Prefs.normalizeHost(e);
        e = e.replaceAll("(?i)/api/v1/?", "/");
        // Both checks throw before any connection is opened; callers catch the exception and count
        // the row as failed.
        if(!p.containsKey("imei") || p.get("imei").isEmpty()) throw new IOException("IMEI is missing");
        if(!p.containsKey("epc") || p.get("epc").isEmpty()) throw new IOException("EPC is missing");
        StringBuilder b=new StringBuilder();
        // Parameters are written in map insertion order, with null values encoded as empty
        // strings.
        for(Map.Entry<String,String>en:p.entrySet()){ if(b.length()>0)b.append('&'); b.append(URLEncoder.encode(en.getKey(),"UTF-8")).append('=').append(URLEncoder.encode(en.getValue()==null?"":en.getValue(),"UTF-8")); }
        // Connect timeout 12 s, read timeout 15 s; fixed-length streaming sends the exact byte
        // count of the encoded body.
        HttpURLConnection con=(HttpURLConnection)new URL(e).openConnection(); con.setConnectTimeout(12000); con.setReadTimeout(15000); con.setRequestMethod("POST"); con.setDoOutput(true); con.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8"); byte[] data=b.toString().getBytes(StandardCharsets.UTF_8); con.setFixedLengthStreamingMode(data.length);
        try(OutputStream os=con.getOutputStream()){ os.write(data);}
        // Non-2xx replies are read from the error stream; lines are joined without separators.
        int c=con.getResponseCode(); InputStream in=c>=200&&c<300?con.getInputStream():con.getErrorStream(); String r=""; if(in!=null){BufferedReader br=new BufferedReader(new InputStreamReader(in)); StringBuilder s=new StringBuilder(); String line; while((line=br.readLine())!=null)s.append(line); r=s.toString();}
        // A non-2xx status throws with the code and body, which callers keep as the last reply.
        if(c<200||c>=300) throw new IOException("HTTP "+c+" "+r); return r;
    }
    /**
     * Case-insensitive check. "1" and "ok" must be the whole trimmed body, while the other markers
     * may appear anywhere in it. A body that reports failure, with a false success field or an
     * unsuccessful message, never counts.
     */
    private static boolean ack(String s){ if(s==null)return false; String x=s.trim().toLowerCase(Locale.US); if(x.contains("unsuccess")||x.matches("(?s).*\"success\"\\s*:\\s*(false|0|\"false\").*"))return false; return x.equals("1")||x.equals("ok")||x.contains("success")||x.contains("acknowledged")||x.contains("\"status\":\"ok\"")||x.contains("\"status\":\"success\""); }
}
