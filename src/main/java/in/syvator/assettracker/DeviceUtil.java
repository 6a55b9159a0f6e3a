/*
 * Reads the device identifier for phone slot 0 and returns it trimmed, or an empty string when
 * READ_PHONE_STATE is not granted, no TelephonyManager is available, the value is null or the call
 * throws, so callers never get null.
 */
package in.syvator.assettracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public final class DeviceUtil {
    private DeviceUtil() {}

    public static String imeiSlot1(Context c) {
        if(ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) return "";
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm==null) return "";
            String v = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei(0) : tm.getDeviceId(0);
            return v!=null ? v.trim() : "";
        } catch(Exception e) { return ""; }
    }
}
