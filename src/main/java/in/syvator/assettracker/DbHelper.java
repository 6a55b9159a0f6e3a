/*
 * Keeps the app's local SQLite store: asset records, tag scan reads, search events, audit sessions
 * with their per-tag results, and lookup lists of master values. It exposes the reads and writes
 * the rest of the app calls. onCreate and onUpgrade share createSchema and createIndexes, so a new
 * install and an upgraded one end with the same tables. The scan, search and audit writers look up
 * the asset by EPC and copy its code, name and owner into the history row, so later asset edits do
 * not change past events. Most writers set uploaded to 0; the sync helpers select rows still at 0,
 * and markUploaded sets one row to 1 by id. Timestamps come from now() as local text, and range
 * and date filters compare or pattern-match that text.
 */
package in.syvator.assettracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.syvator.assettracker.Models.Asset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or getWritableDatabase
 * call, and runs onCreate or onUpgrade at that moment.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME="sws_asset_tracking.db";
    /**
     * Version 11 is compared with the version stored in the file; a lower stored value triggers
     * onUpgrade with it as oldVersion, and the oldVersion<11 branch there is keyed to this same
     * number.
     */
    public DbHelper(Context c){ super(c,DB_NAME,null,11); }
    /**
     * Runs only when no database file exists yet; the tables must come first because each index
     * names a table and its columns.
     */
    @Override public void onCreate(SQLiteDatabase db){ createSchema(db); createIndexes(db); }
    private void createSchema(SQLiteDatabase db){
        // asset_code and epc are each UNIQUE, so a second asset with the same code or tag makes
        // saveAsset's insertOrThrow throw. Coordinates are kept as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS assets (id INTEGER PRIMARY KEY AUTOINCREMENT, asset_code TEXT NOT NULL UNIQUE, epc TEXT NOT NULL UNIQUE, asset_name TEXT NOT NULL DEFAULT '', asset_type TEXT, asset_status TEXT NOT NULL DEFAULT 'Active', make TEXT, model TEXT, asset_owner TEXT, make_model TEXT, serial_no TEXT, building TEXT, floor TEXT, room TEXT, rack TEXT, remarks TEXT, created_at TEXT NOT NULL, latitude TEXT, longitude TEXT, uploaded INTEGER NOT NULL DEFAULT 0)");
        // The asset columns are nullable because a search row can be stored without a matching
        // asset; found holds 0 or 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS search_records (id INTEGER PRIMARY KEY AUTOINCREMENT, asset_id INTEGER, epc TEXT, asset_code TEXT, asset_name TEXT, asset_owner TEXT, found INTEGER NOT NULL, event_datetime TEXT NOT NULL, latitude TEXT, longitude TEXT, uploaded INTEGER NOT NULL DEFAULT 0)");
        // epc carries no UNIQUE constraint: addScanRecord keeps one row per tag by checking first,
        // but saveScanSnapshot inserts without checking.
        db.execSQL("CREATE TABLE IF NOT EXISTS scan_records (id INTEGER PRIMARY KEY AUTOINCREMENT, epc TEXT NOT NULL, asset_id INTEGER, asset_code TEXT, asset_name TEXT, asset_type TEXT, asset_status TEXT, asset_owner TEXT, read_count INTEGER NOT NULL DEFAULT 1, rssi TEXT, event_datetime TEXT NOT NULL, latitude TEXT, longitude TEXT, uploaded INTEGER NOT NULL DEFAULT 0)");
        // ended_at stays null until endAudit stamps it; the other columns hold the filter values
        // the audit was started with.
        db.execSQL("CREATE TABLE IF NOT EXISTS audit_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, building TEXT, floor TEXT, room TEXT, rack TEXT, asset_type TEXT, asset_status TEXT NOT NULL DEFAULT 'Active', make TEXT, model TEXT, started_at TEXT NOT NULL, ended_at TEXT)");
        // UNIQUE(session_id, epc) lets the audit inserts use CONFLICT_IGNORE, so a tag is recorded
        // at most once per session however often it is read.
        db.execSQL("CREATE TABLE IF NOT EXISTS audit_records (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER NOT NULL, asset_id INTEGER, epc TEXT NOT NULL, asset_code TEXT, asset_name TEXT, asset_owner TEXT, status TEXT NOT NULL, event_datetime TEXT NOT NULL, latitude TEXT, longitude TEXT, uploaded INTEGER NOT NULL DEFAULT 0, UNIQUE(session_id, epc))");
        // The UNIQUE pair uses SQLite's default BINARY collation, so values differing only in
        // letter case, such as "Dell" and "DELL", are kept as separate entries.
        db.execSQL("CREATE TABLE IF NOT EXISTS master_values (id INTEGER PRIMARY KEY AUTOINCREMENT, master_type TEXT NOT NULL, master_value TEXT NOT NULL, created_at TEXT NOT NULL, UNIQUE(master_type, master_value))");
    }
    /**
     * Every statement uses IF NOT EXISTS, so running this again from onUpgrade on an existing file
     * does nothing for indexes already present. The composite index matches the uploaded=0 AND
     * found=1 filter that pending uses for search_records.
     */
    private void createIndexes(SQLiteDatabase db){
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_assets_code ON assets(asset_code)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_assets_epc ON assets(epc)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_assets_name ON assets(asset_name)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_assets_type ON assets(asset_type)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_assets_uploaded ON assets(uploaded)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_scan_event ON scan_records(event_datetime)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_scan_uploaded ON scan_records(uploaded)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_search_event ON search_records(event_datetime)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_search_uploaded_found ON search_records(uploaded,found)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_event ON audit_records(event_datetime)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_uploaded ON audit_records(uploaded)");
    }
    /**
     * Every step below either checks before acting or uses IF NOT EXISTS, so a device that skips
     * several versions gets the same single pass as one that moves up by one.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        // CREATE TABLE IF NOT EXISTS only builds tables that are absent, with their full current
        // columns. Tables that already exist keep their old columns, so the addColumnIfMissing
        // calls below must run after this, and the indexes, which name new columns, after them.
        createSchema(db);
        // assets table columns
        addColumnIfMissing(db,"assets","make","TEXT");
        addColumnIfMissing(db,"assets","model","TEXT");
        addColumnIfMissing(db,"assets","asset_owner","TEXT");
        addColumnIfMissing(db,"assets","asset_type","TEXT");
        // SQLite accepts NOT NULL on ADD COLUMN only with a non-null default; 'Active' supplies
        // it, and existing rows then read as 'Active'.
        addColumnIfMissing(db,"assets","asset_status","TEXT NOT NULL DEFAULT 'Active'");
        addColumnIfMissing(db,"assets","make_model","TEXT");
        addColumnIfMissing(db,"assets","serial_no","TEXT");
        addColumnIfMissing(db,"assets","building","TEXT");
        addColumnIfMissing(db,"assets","floor","TEXT");
        addColumnIfMissing(db,"assets","room","TEXT");
        addColumnIfMissing(db,"assets","rack","TEXT");
        addColumnIfMissing(db,"assets","remarks","TEXT");
        addColumnIfMissing(db,"assets","latitude","TEXT");
        addColumnIfMissing(db,"assets","longitude","TEXT");
        // The default of 0 makes every row that existed before this column appear as not uploaded,
        // so pending returns all of them.
        addColumnIfMissing(db,"assets","uploaded","INTEGER NOT NULL DEFAULT 0");
        // audit_sessions columns
        addColumnIfMissing(db,"audit_sessions","asset_type","TEXT");
        // Unlike the column created by createSchema, this one has no default, so session rows that
        // existed before it hold null.
        addColumnIfMissing(db,"audit_sessions","asset_status","TEXT");
        addColumnIfMissing(db,"audit_sessions","make","TEXT");
        addColumnIfMissing(db,"audit_sessions","model","TEXT");
        // scan_records columns
        addColumnIfMissing(db,"scan_records","read_count","INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(db,"scan_records","rssi","TEXT");
        // asset_owner columns on the history tables
        addColumnIfMissing(db,"search_records","asset_owner","TEXT");
        addColumnIfMissing(db,"scan_records","asset_owner","TEXT");
        addColumnIfMissing(db,"audit_records","asset_owner","TEXT");
        createIndexes(db);
        // migrate category → asset_type for existing rows
        if(columnExists(db,"assets","category") && columnExists(db,"assets","asset_type")){
            // Copies category into asset_type only where asset_type is null or blank, so a value
            // already set there wins. For example, category 'Laptop' with asset_type null becomes
            // asset_type 'Laptop', while asset_type 'Printer' stays. An error is swallowed so the
            // upgrade still finishes.
            try{ db.execSQL("UPDATE assets SET asset_type=category WHERE (asset_type IS NULL OR TRIM(asset_type)='') AND category IS NOT NULL AND TRIM(category)<>''"); }catch(Exception ignored){}
        }
        // migrate master_values CATEGORY entries → ASSET_TYPE
        if(tableExists(db,"master_values")){
            // UPDATE OR IGNORE renames each CATEGORY row to ASSET_TYPE unless that value already
            // exists under ASSET_TYPE. Such rows hit the unique pair, stay as CATEGORY, and the
            // DELETE then removes them. For example, CATEGORY/Laptop alongside ASSET_TYPE/Laptop
            // leaves just the ASSET_TYPE row. If the UPDATE throws, the DELETE does not run.
            try{ db.execSQL("UPDATE OR IGNORE master_values SET master_type='ASSET_TYPE' WHERE master_type='CATEGORY'"); db.execSQL("DELETE FROM master_values WHERE master_type='CATEGORY'"); }catch(Exception ignored){}
        }
        // clear history rows when upgrading from a version before 11
        if(oldVersion<11){ db.delete("scan_records",null,null); db.delete("search_records",null,null); db.delete("audit_records",null,null); db.delete("audit_sessions",null,null); }
    }
    /**
     * The table, column and definition are joined straight into the SQL text; every caller passes
     * fixed literals.
     */
    private void addColumnIfMissing(SQLiteDatabase db,String table,String column,String definition){ if(!columnExists(db,table,column)) db.execSQL("ALTER TABLE "+table+" ADD COLUMN "+column+" "+definition); }
    private boolean columnExists(SQLiteDatabase db,String table,String column){ try(Cursor c=db.rawQuery("PRAGMA table_info("+table+")",null)){ int idx=c.getColumnIndex("name"); while(c.moveToNext()) if(idx>=0 && column.equalsIgnoreCase(c.getString(idx))) return true; }catch(Exception ignored){} return false; }
    /**
     * True only when sqlite_master lists a table with exactly this name; errors give false.
     */
    private boolean tableExists(SQLiteDatabase db,String t){ try(Cursor c=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",new String[]{t})){return c.moveToFirst();}catch(Exception e){return false;} }
    /**
     * Gives local device time as fixed-width "yyyy-MM-dd HH:mm:ss" text with ASCII digits
     * (Locale.US). This makes string order equal time order, which historyRange,
     * deleteHistoryBefore and pendingForDate depend on.
     */
    public static String now(){return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());}
    /**
     * A null or empty status is stored as 'Active'. created_at is stamped here, and the row starts
     * not uploaded. insertOrThrow throws on a constraint failure, such as a duplicate code or EPC
     * or a null code or EPC, instead of returning -1. On success it returns the new row id.
     */
    public long saveAsset(Asset a){ ContentValues v=new ContentValues(); v.put("asset_code",a.assetCode); v.put("epc",a.epc); v.put("asset_name",a.assetName); v.put("asset_type",a.assetType); v.put("asset_status",a.assetStatus!=null&&!a.assetStatus.isEmpty()?a.assetStatus:"Active"); v.put("make",a.make); v.put("model",a.model); v.put("asset_owner",a.assetOwner); v.put("make_model",a.makeModel); v.put("serial_no",a.serialNo); v.put("building",a.building); v.put("floor",a.floor); v.put("room",a.room); v.put("rack",a.rack); v.put("remarks",a.remarks); v.put("created_at",now()); v.put("latitude",a.latitude); v.put("longitude",a.longitude); v.put("uploaded",0); return getWritableDatabase().insertOrThrow("assets",null,v); }

    /**
     * The type is trimmed and upper-cased and the value only trimmed, so (" make ", " Dell ") is
     * stored as MAKE/Dell. A duplicate pair is ignored, insertWithOnConflict returns -1, and the
     * method returns false; a null type or value, or a blank value, also gives false.
     */
    public boolean addMasterValue(String type,String value){ if(type==null||value==null||value.trim().isEmpty()) return false; ContentValues v=new ContentValues(); v.put("master_type",type.trim().toUpperCase(Locale.US)); v.put("master_value",value.trim()); v.put("created_at",now()); return getWritableDatabase().insertWithOnConflict("master_values",null,v,SQLiteDatabase.CONFLICT_IGNORE)!=-1; }
    /**
     * Upper-cases the type, which matches how addMasterValue stores it, but does not trim it, so "
     * make" finds nothing. A null type throws NullPointerException. Values come back sorted
     * without regard to case.
     */
    public ArrayList<String> getMasterValues(String type){ ArrayList<String> out=new ArrayList<>(); try(Cursor c=getReadableDatabase().query("master_values",new String[]{"master_value"},"master_type=?",new String[]{type.toUpperCase(Locale.US)},null,null,"master_value COLLATE NOCASE")){ while(c.moveToNext()) out.add(c.getString(0)); } return out; }
    /**
     * COUNT(*) always returns one row, so moveToFirst cannot fail here.
     */
    public int masterValueCount(String type){ try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM master_values WHERE master_type=?",new String[]{type.toUpperCase(Locale.US)})){c.moveToFirst();return c.getInt(0);} }
    /**
     * A null, blank or "ALL" type lists every entry grouped by type. The returned cursor stays
     * open and the caller must close it.
     */
    public Cursor listMasterValues(String type){ if(type==null||type.trim().isEmpty()||type.equalsIgnoreCase("ALL")) return getReadableDatabase().query("master_values",null,null,null,null,null,"master_type, master_value COLLATE NOCASE"); return getReadableDatabase().query("master_values",null,"master_type=?",new String[]{type.toUpperCase(Locale.US)},null,null,"master_value COLLATE NOCASE"); }
    /**
     * Removes only the list entry; asset columns that hold the value keep it.
     */
    public boolean deleteMasterValue(long id){ return getWritableDatabase().delete("master_values","id=?",new String[]{String.valueOf(id)})>0; }

    /**
     * Exact, case-sensitive match on the tag ID.
     */
    public Asset findAssetByEpc(String epc){return oneAsset("epc=?",new String[]{epc});}
    /**
     * UPPER on both sides makes the lookup ignore case, so "ab-01" finds "AB-01".
     */
    public Asset findAssetByCode(String code){return oneAsset("UPPER(asset_code)=UPPER(?)",new String[]{code});}
    /**
     * First tries an exact match on code, EPC or name. If none matches, it takes an asset whose
     * name contains the text, so "Lap" can find "Laptop 3". Both lookups are limited to one row
     * without ordering, so among several matches SQLite decides which comes back. SQLite's LIKE
     * ignores ASCII case, and a % or _ typed in the query acts as a wildcard.
     */
    public Asset findAssetForSearch(String q){ if(q==null||q.trim().isEmpty()) return null; Asset a=oneAsset("asset_code=? OR epc=? OR asset_name=?",new String[]{q.trim(),q.trim(),q.trim()}); if(a!=null) return a; return oneAsset("asset_name LIKE ?",new String[]{"%"+q.trim()+"%"}); }
    /**
     * Returns every asset whose code, name or EPC contains the text, sorted by name and then by
     * code, ignoring case. A null or blank query gives an empty list, not all assets.
     */
    public ArrayList<Asset> assetsForSearch(String q){ ArrayList<Asset> out=new ArrayList<>(); if(q==null||q.trim().isEmpty()) return out; String like="%"+q.trim()+"%"; try(Cursor c=getReadableDatabase().query("assets",null,"asset_code LIKE ? OR asset_name LIKE ? OR epc LIKE ?",new String[]{like,like,like},null,null,"asset_name COLLATE NOCASE, asset_code COLLATE NOCASE")) { while(c.moveToNext()) out.add(assetFrom(c)); } return out; }

    // fetch all assets of a type, sorted by name
    public ArrayList<Asset> assetsByType(String type){
        ArrayList<Asset> out=new ArrayList<>();
        // The input is trimmed, but the comparison with the stored asset_type is exact and
        // case-sensitive.
        if(type==null||type.trim().isEmpty()) return out;
        try(Cursor c=getReadableDatabase().query("assets",null,"asset_type=?",new String[]{type.trim()},null,null,"asset_name COLLATE NOCASE, asset_code COLLATE NOCASE")){
            while(c.moveToNext()) out.add(assetFrom(c));
        }
        return out;
    }

    /**
     * LIMIT "1" fetches at most one row. The result is null when nothing matches, and the cursor
     * is closed once assetFrom has copied the row.
     */
    private Asset oneAsset(String where,String[] args){ try(Cursor c=getReadableDatabase().query("assets",null,where,args,null,null,null,"1")){ return c.moveToFirst()?assetFrom(c):null; } }
    /**
     * Columns are found by name, so any projection that includes them works. Most use
     * getColumnIndexOrThrow, and a cursor lacking one throws IllegalArgumentException.
     * asset_status, make, model and asset_owner are looked up leniently: status falls back to
     * 'Active' when missing or null, and the other three are left unset.
     */
    private Asset assetFrom(Cursor c){ Asset a=new Asset(); a.id=c.getLong(c.getColumnIndexOrThrow("id")); a.assetCode=c.getString(c.getColumnIndexOrThrow("asset_code")); a.epc=c.getString(c.getColumnIndexOrThrow("epc")); a.assetName=c.getString(c.getColumnIndexOrThrow("asset_name")); a.assetType=c.getString(c.getColumnIndexOrThrow("asset_type")); int si=c.getColumnIndex("asset_status"); a.assetStatus=(si>=0&&!c.isNull(si))?c.getString(si):"Active"; a.makeModel=c.getString(c.getColumnIndexOrThrow("make_model")); int mi=c.getColumnIndex("make"); if(mi>=0&&!c.isNull(mi)) a.make=c.getString(mi); int mo=c.getColumnIndex("model"); if(mo>=0&&!c.isNull(mo)) a.model=c.getString(mo); int i=c.getColumnIndex("asset_owner"); if(i>=0&&!c.isNull(i)) a.assetOwner=c.getString(i); a.serialNo=c.getString(c.getColumnIndexOrThrow("serial_no")); a.building=c.getString(c.getColumnIndexOrThrow("building")); a.floor=c.getString(c.getColumnIndexOrThrow("floor")); a.room=c.getString(c.getColumnIndexOrThrow("room")); a.rack=c.getString(c.getColumnIndexOrThrow("rack")); a.remarks=c.getString(c.getColumnIndexOrThrow("remarks")); a.createdAt=c.getString(c.getColumnIndexOrThrow("created_at")); a.latitude=c.getString(c.getColumnIndexOrThrow("latitude")); a.longitude=c.getString(c.getColumnIndexOrThrow("longitude")); a.uploaded=c.getInt(c.getColumnIndexOrThrow("uploaded")); return a; }
    public int assetCount(){ try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM assets",null)){c.moveToFirst();return c.getInt(0);} }
    /**
     * Only the three history tables are accepted, because the name becomes part of the SQL;
     * anything else throws IllegalArgumentException. Both bounds are inclusive text comparisons,
     * so a full day needs "yyyy-MM-dd 00:00:00" to "yyyy-MM-dd 23:59:59". Search rows are limited
     * to found ones.
     */
    public Cursor historyRange(String table,String from,String to){ String safe="scan_records".equals(table)?"scan_records":"search_records".equals(table)?"search_records":"audit_records".equals(table)?"audit_records":null; if(safe==null) throw new IllegalArgumentException("Unsupported history table"); String where="event_datetime>=? AND event_datetime<=?"; if("search_records".equals(safe)) where+=" AND found=1"; return getReadableDatabase().query(safe,null,where,new String[]{from,to},null,null,"event_datetime ASC,id ASC"); }
    /**
     * An unrecognised name is counted as assets rather than failing.
     */
    public int tableCount(String table){ String safe=safeTable(table,"assets"); try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM "+safe,null)){c.moveToFirst();return c.getInt(0);} }
    /**
     * iso is expected as a bare "yyyy-MM-dd" date. Appending " 00:00:00" deletes rows strictly
     * before the start of that day and keeps the day itself. Any other table gives 0 deleted.
     */
    public int deleteHistoryBefore(String table,String iso){ if(!"scan_records".equals(table)&&!"search_records".equals(table)&&!"audit_records".equals(table)) return 0; return getWritableDatabase().delete(table,"event_datetime < ?",new String[]{iso+" 00:00:00"}); }
    public int clearHistoryTable(String table){ if(!"scan_records".equals(table)&&!"search_records".equals(table)&&!"audit_records".equals(table)) return 0; return getWritableDatabase().delete(table,null,null); }
    /**
     * VACUUM rebuilds the file to give back space freed by deletes; SQLite refuses it while a
     * transaction is open.
     */
    public void vacuum(){ getWritableDatabase().execSQL("VACUUM"); }
    /**
     * A null or blank query lists every asset by code. Otherwise the same %text% pattern is bound
     * once for each of the twelve placeholders, one per searched column; a null column never
     * matches LIKE. The cursor must be closed by the caller.
     */
    public Cursor listAssets(String q){ if(q==null) q=""; q=q.trim(); if(q.isEmpty()) return getReadableDatabase().query("assets",null,null,null,null,null,"asset_code COLLATE NOCASE"); String like="%"+q+"%"; return getReadableDatabase().query("assets",null,"asset_code LIKE ? OR asset_name LIKE ? OR epc LIKE ? OR asset_type LIKE ? OR asset_status LIKE ? OR make LIKE ? OR model LIKE ? OR asset_owner LIKE ? OR building LIKE ? OR floor LIKE ? OR room LIKE ? OR rack LIKE ?",new String[]{like,like,like,like,like,like,like,like,like,like,like,like},null,null,"asset_code COLLATE NOCASE"); }
    /**
     * History rows keep their copied asset details and asset_id after the asset is deleted.
     */
    public boolean deleteAsset(long id){ return getWritableDatabase().delete("assets","id=?",new String[]{String.valueOf(id)})>0; }
    /**
     * The code is trimmed but matched exactly and case-sensitively, unlike findAssetByCode.
     */
    public boolean deleteAssetByCode(String code){ if(code==null||code.trim().isEmpty())return false; return getWritableDatabase().delete("assets","asset_code=?",new String[]{code.trim()})>0; }
    public Asset findAssetById(long id){return oneAsset("id=?",new String[]{String.valueOf(id)});}
    /**
     * Every column except created_at is overwritten, so a null field in a clears the stored value
     * while the creation time is kept. Status falls back to 'Active' as in saveAsset. uploaded
     * goes back to 0 so pending picks up the edit. Returns true only if a row with this id exists.
     */
    public boolean updateAsset(long id,Asset a){ ContentValues v=new ContentValues(); v.put("asset_code",a.assetCode); v.put("asset_name",a.assetName); v.put("epc",a.epc); v.put("asset_type",a.assetType); v.put("asset_status",a.assetStatus!=null&&!a.assetStatus.isEmpty()?a.assetStatus:"Active"); v.put("make",a.make); v.put("model",a.model); v.put("asset_owner",a.assetOwner); v.put("make_model",a.makeModel); v.put("serial_no",a.serialNo); v.put("building",a.building); v.put("floor",a.floor); v.put("room",a.room); v.put("rack",a.rack); v.put("remarks",a.remarks); v.put("latitude",a.latitude); v.put("longitude",a.longitude); v.put("uploaded",0); return getWritableDatabase().update("assets",v,"id=?",new String[]{String.valueOf(id)})>0; }
    /**
     * Renames a master list entry and carries the rename into asset rows that held the old value.
     * For example, renaming MAKE "Dell" to "Dell Inc" gives every asset whose make is "Dell" the
     * new make, resets those rows to uploaded=0, and then rebuilds make_model.
     */
    public boolean updateMasterValue(long id,String type,String newValue){
        if(newValue==null||newValue.trim().isEmpty())return false;
        SQLiteDatabase db=getWritableDatabase();
        String oldVal=null;
        // The old value must be read before the update, because it is what finds the assets to
        // change.
        try(Cursor c=db.query("master_values",new String[]{"master_value"},"id=?",new String[]{String.valueOf(id)},null,null,null,"1")){if(c.moveToFirst())oldVal=c.getString(0);}
        if(oldVal==null)return false;
        // The list rename and the asset changes run in one transaction, so they are committed
        // together or not at all.
        ContentValues v=new ContentValues();v.put("master_value",newValue.trim());db.beginTransaction();try{
            // Returning here skips setTransactionSuccessful, so the finally block's endTransaction
            // rolls back.
            int updated=db.update("master_values",v,"id=?",new String[]{String.valueOf(id)});if(updated<=0)return false;
            String col=columnForMasterType(type);
            // type is compared exactly, so only upper-case names map to a column. For an unmapped
            // type, only the list entry is renamed.
            if(col==null){ db.setTransactionSuccessful(); return true; }
            // The match is exact, so assets holding the old value with different case or spacing
            // are left alone.
            ContentValues av=new ContentValues();av.put(col,newValue.trim());av.put("uploaded",0);db.update("assets",av,col+"=?",new String[]{oldVal});
            if("MAKE".equals(type)||"MODEL".equals(type)){
                // rebuild the combined make_model text for every asset
                try(Cursor ac=db.query("assets",new String[]{"id","make","model"},null,null,null,null,null)){
                    while(ac.moveToNext()){
                        String mk=ac.isNull(1)?"":ac.getString(1); String md=ac.isNull(2)?"":ac.getString(2);
                        // Joins make and model with " / ": "HP" and "X1" give "HP / X1", make only
                        // gives "HP", and both empty give "". This runs over every asset and
                        // leaves uploaded as it was.
                        String nw=mk.isEmpty()?md:(md.isEmpty()?mk:mk+" / "+md);
                        ContentValues u=new ContentValues();u.put("make_model",nw);
                        db.update("assets",u,"id=?",new String[]{String.valueOf(ac.getLong(0))});
                    }
                }
            }
            db.setTransactionSuccessful(); return true;
        }catch(Exception e){return false;} finally{db.endTransaction();}
    }
    /**
     * Maps the seven master types that have a matching asset column; any other type returns null.
     */
    private String columnForMasterType(String type){ if("ASSET_TYPE".equals(type))return"asset_type"; if("MAKE".equals(type))return"make"; if("MODEL".equals(type))return"model"; if("BUILDING".equals(type))return"building"; if("FLOOR".equals(type))return"floor"; if("ROOM".equals(type))return"room"; if("RACK".equals(type))return"rack"; return null; }

    /**
     * Opens a search before the tag is read: found is 0 and location is empty. The returned id is
     * what markSearchFound needs. Until then the row is hidden from searchRecords, historyRange
     * and pending. With a null asset, only the flag, time and location are stored.
     */
    public long addSearchPending(Asset a){ ContentValues v=new ContentValues(); if(a!=null){ v.put("asset_id",a.id); v.put("asset_code",a.assetCode);v.put("asset_name",a.assetName);v.put("asset_owner",a.assetOwner);v.put("epc",a.epc);} v.put("found",0); v.put("event_datetime",now()); v.put("latitude","");v.put("longitude",""); v.put("uploaded",0); return getWritableDatabase().insert("search_records",null,v); }
    /**
     * Sets found to 1 and moves event_datetime to the moment of finding, replacing the start time.
     * Returns false when no row has this id.
     */
    public boolean markSearchFound(long sid,String epc,String lat,String lon){ ContentValues v=new ContentValues(); v.put("found",1); v.put("epc",epc); v.put("event_datetime",now()); v.put("latitude",lat); v.put("longitude",lon); v.put("uploaded",0); return getWritableDatabase().update("search_records",v,"id=?",new String[]{String.valueOf(sid)})>0; }
    /**
     * Inserts an already-found search with a caller-supplied time; a null or empty dt falls back
     * to now().
     */
    public long saveSearchSnapshot(Asset a,String epc,String dt,String lat,String lon){ ContentValues v=new ContentValues(); if(a!=null){ v.put("asset_id",a.id); v.put("asset_code",a.assetCode);v.put("asset_name",a.assetName);v.put("asset_owner",a.assetOwner); } v.put("epc",epc); v.put("found",1); v.put("event_datetime",dt!=null&&!dt.isEmpty()?dt:now()); v.put("latitude",lat); v.put("longitude",lon); v.put("uploaded",0); return getWritableDatabase().insert("search_records",null,v); }
    /**
     * Records a search in one step; rows with found=false are kept but left out of every
     * found-only read.
     */
    public long addSearch(Asset a,boolean found,String epc,String lat,String lon){ ContentValues v=new ContentValues(); if(a!=null){ v.put("asset_id",a.id); v.put("asset_code",a.assetCode);v.put("asset_name",a.assetName);v.put("asset_owner",a.assetOwner); } v.put("epc",epc); v.put("found",found?1:0); v.put("event_datetime",now()); v.put("latitude",lat); v.put("longitude",lon); v.put("uploaded",0); return getWritableDatabase().insert("search_records",null,v); }
    /**
     * Returns only found searches, oldest first; the caller closes the cursor.
     */
    public Cursor searchRecords(){ return getReadableDatabase().query("search_records",null,"found=1",null,null,null,"id ASC"); }
    public int clearSearchRecords(){ return getWritableDatabase().delete("search_records",null,null); }

    // count-aware scan insert: an EPC already recorded gets its read count incremented
    public long addScanRecord(String epc,String rssi,String lat,String lon){ SQLiteDatabase db=getWritableDatabase(); try(Cursor ex=db.query("scan_records",new String[]{"id","read_count"},"epc=?",new String[]{epc},null,null,null,"1")){ if(ex.moveToFirst()){long id=ex.getLong(0);int cnt=ex.getInt(1)+1;ContentValues u=new ContentValues();u.put("read_count",cnt);u.put("rssi",rssi);u.put("event_datetime",now());u.put("latitude",lat);u.put("longitude",lon);u.put("uploaded",0);db.update("scan_records",u,"id=?",new String[]{String.valueOf(id)});return id;} } ContentValues v=new ContentValues(); v.put("epc",epc); v.put("read_count",1); v.put("rssi",rssi); v.put("event_datetime",now()); v.put("latitude",lat); v.put("longitude",lon); v.put("uploaded",0); // snapshot the asset master data
        // Reached only when no scan row has this EPC yet, so the asset lookup happens once per
        // tag. Later reads update the count, RSSI, time and location but keep the asset details
        // copied on the first read. For example, a third read turns read_count 2 into 3. The
        // method returns the existing id for a repeat read and the new id otherwise.
        Asset a=findAssetByEpc(epc); if(a!=null){v.put("asset_id",a.id);v.put("asset_code",a.assetCode);v.put("asset_name",a.assetName);v.put("asset_owner",a.assetOwner);v.put("asset_type",a.assetType);v.put("asset_status",a.assetStatus);} return db.insert("scan_records",null,v); }
    /**
     * Inserts unconditionally with the caller's count and time, without merging into an existing
     * row for the tag. dt is not defaulted; a null dt breaks event_datetime's NOT NULL, and insert
     * then returns -1.
     */
    public long saveScanSnapshot(String epc,int rc,String rssi,String dt,String lat,String lon){ ContentValues v=new ContentValues(); v.put("epc",epc); v.put("read_count",rc); v.put("rssi",rssi); v.put("event_datetime",dt); v.put("latitude",lat); v.put("longitude",lon); v.put("uploaded",0); Asset a=findAssetByEpc(epc); if(a!=null){v.put("asset_id",a.id);v.put("asset_code",a.assetCode);v.put("asset_name",a.assetName);v.put("asset_owner",a.assetOwner);v.put("asset_type",a.assetType);v.put("asset_status",a.assetStatus);} return getWritableDatabase().insert("scan_records",null,v); }
    public int scanCount(){ try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM scan_records",null)){c.moveToFirst();return c.getInt(0);} }
    /**
     * All scan rows, oldest first; the caller closes the cursor.
     */
    public Cursor scanRecords(){ return getReadableDatabase().query("scan_records",null,null,null,null,null,"id ASC"); }
    public int clearScanRecords(){ return getWritableDatabase().delete("scan_records",null,null); }

    // Audit
    public long startAudit(String building,String floor,String room,String rack,String assetType,String assetStatus,String make,String model){ ContentValues v=new ContentValues(); v.put("building",building); v.put("floor",floor); v.put("room",room); v.put("rack",rack); v.put("asset_type",assetType); v.put("asset_status",assetStatus); v.put("make",make); v.put("model",model); v.put("started_at",now()); return getWritableDatabase().insert("audit_sessions",null,v); }
    /**
     * A second call replaces the earlier end time.
     */
    public void endAudit(long id){ ContentValues v=new ContentValues(); v.put("ended_at",now()); getWritableDatabase().update("audit_sessions",v,"id=?",new String[]{String.valueOf(id)}); }
    /**
     * Status is FOUND when the EPC belongs to a registered asset and UNREGISTERED otherwise. A
     * repeat EPC in the same session is ignored and returns false, as does a failed insert. A
     * blank dt falls back to now().
     */
    public boolean saveAuditSnapshot(long sid,String epc,String dt,String lat,String lon){ Asset a=findAssetByEpc(epc); ContentValues v=new ContentValues(); v.put("session_id",sid); v.put("epc",epc);
        if(a!=null){ v.put("asset_id",a.id);v.put("asset_code",a.assetCode);v.put("asset_name",a.assetName);v.put("asset_owner",a.assetOwner);v.put("status","FOUND"); } else { v.put("status","UNREGISTERED"); } v.put("event_datetime",dt!=null&&!dt.isEmpty()?dt:now()); v.put("latitude",lat); v.put("longitude",lon); v.put("uploaded",0); return getWritableDatabase().insertWithOnConflict("audit_records",null,v,SQLiteDatabase.CONFLICT_IGNORE)!=-1; }
    /**
     * Same as saveAuditSnapshot but always stamped with the current time.
     */
    public boolean addAuditScan(long sid,String epc,String lat,String lon){ Asset a=findAssetByEpc(epc); ContentValues v=new ContentValues(); v.put("session_id",sid); v.put("epc",epc);
        String st=a!=null?"FOUND":"UNREGISTERED"; if(a!=null){ v.put("asset_id",a.id);v.put("asset_code",a.assetCode);v.put("asset_name",a.assetName);v.put("asset_owner",a.assetOwner);} v.put("status",st); v.put("event_datetime",now()); v.put("latitude",lat); v.put("longitude",lon); v.put("uploaded",0); return getWritableDatabase().insertWithOnConflict("audit_records",null,v,SQLiteDatabase.CONFLICT_IGNORE)!=-1; }
    /**
     * Starts from "1=1" so each non-blank filter can be appended as " AND col=?"; a blank filter
     * adds no condition, and all blank returns every asset. For example, building "B1" and room
     * "101" give "1=1 AND building=? AND room=?" with those two arguments. empty() trims only for
     * the test, so values are matched untrimmed and exactly. Results are ordered by code.
     */
    public Cursor expectedForAudit(String building,String floor,String room,String rack,String assetType,String assetStatus,String make,String model){ StringBuilder sb=new StringBuilder("1=1"); ArrayList<String> args=new ArrayList<>(); if(!empty(building)){sb.append(" AND building=?");args.add(building);} if(!empty(floor)){sb.append(" AND floor=?");args.add(floor);} if(!empty(room)){sb.append(" AND room=?");args.add(room);} if(!empty(rack)){sb.append(" AND rack=?");args.add(rack);} if(!empty(assetType)){sb.append(" AND asset_type=?");args.add(assetType);} if(!empty(assetStatus)){sb.append(" AND asset_status=?");args.add(assetStatus);} if(!empty(make)){sb.append(" AND make=?");args.add(make);} if(!empty(model)){sb.append(" AND model=?");args.add(model);} return getReadableDatabase().query("assets",null,sb.toString(),args.toArray(new String[0]),null,null,"asset_code"); }
    /**
     * One session's results in the order they were recorded.
     */
    public Cursor auditScans(long sid){ return getReadableDatabase().query("audit_records",null,"session_id=?",new String[]{String.valueOf(sid)},null,null,"id"); }
    /**
     * Deletes every audit result and session in one transaction; the returned count covers only
     * the result rows.
     */
    public int clearAuditResults(){ SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try{ int n=db.delete("audit_records",null,null); db.delete("audit_sessions",null,null); db.setTransactionSuccessful(); return n; }finally{db.endTransaction();} }

    // Sync helpers
    public Cursor pending(String table){ if("search_records".equals(table)) return getReadableDatabase().query(table,null,"uploaded=0 AND found=1",null,null,null,"id"); return getReadableDatabase().query(table,null,"uploaded=0",null,null,null,"id"); }
    /**
     * Picks rows by a date prefix: "yyyy-MM-dd" plus "%" is matched against created_at for assets
     * and event_datetime for other tables. Search rows must also be found. Rows from that date
     * already marked uploaded are skipped.
     */
    public Cursor pendingForDate(String table,String yyyyMmDd){ String col=("assets".equals(table)?"created_at":"event_datetime"); String where="uploaded=0 AND "+col+" LIKE ?"; if("search_records".equals(table)) where+=" AND found=1"; return getReadableDatabase().query(table,null,where,new String[]{yyyyMmDd+"%"},null,null,"id"); }
    /**
     * Marks one row; later writers that edit the row put it back to uploaded=0, so pending returns
     * it again.
     */
    public void markUploaded(String table,long id){ ContentValues v=new ContentValues(); v.put("uploaded",1); getWritableDatabase().update(table,v,"id=?",new String[]{String.valueOf(id)}); }
    // maps a table name to a known table, or the fallback when unknown
    private String safeTable(String table,String fallback){ if("assets".equals(table))return"assets"; if("search_records".equals(table))return"search_records"; if("scan_records".equals(table))return"scan_records"; if("audit_records".equals(table))return"audit_records"; if("master_values".equals(table))return"master_values"; if("audit_sessions".equals(table))return"audit_sessions"; return fallback;}
    /**
     * True for null or whitespace-only text.
     */
    private boolean empty(String s){return s==null||s.trim().isEmpty();}
}
