package in.syvator.assettracker;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Storage figures for the maintenance screen, and the guard that save paths check before they
 * write: below 100 MB free is critical (no writes), below 500 MB a warning.
 */
public final class StorageGuard {
    private static final long CRITICAL=100L*1024*1024, WARNING=500L*1024*1024;
    private StorageGuard(){}

    public static long dbBytes(Context c){ File db=c.getDatabasePath(DbHelper.DB_NAME); long n=0; for(String suffix:new String[]{"","-journal","-wal"}){ File f=new File(db.getPath()+suffix); if(f.isFile()) n+=f.length(); } return n; }
    public static long freeBytes(Context c){ return c.getFilesDir().getUsableSpace(); }
    public static boolean isCritical(Context c){ return freeBytes(c)<CRITICAL; }
    public static boolean isWarning(Context c){ return freeBytes(c)<WARNING; }
    public static boolean canWrite(Context c){ return !isCritical(c); }
    public static String human(long bytes){
        if(bytes<1024) return bytes+" B";
        String[] units={"KB","MB","GB","TB"}; double v=bytes; int i=-1;
        do { v/=1024; i++; } while(v>=1024 && i<units.length-1);
        return String.format(Locale.US,"%.1f %s",v,units[i]);
    }
}
