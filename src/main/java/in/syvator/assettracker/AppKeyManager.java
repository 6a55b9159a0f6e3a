package in.syvator.assettracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app key and the registered device IMEI that a successful activation returned.
 */
public final class AppKeyManager {
    private static final String PREFS_NAME = "sws_app_key";
    private static final String KEY = "app_key";
    private static final String IMEI = "imei";

    private AppKeyManager() {}

    public static String normalizeKey(String key) { return key == null ? "" : key.trim().replaceAll("\\s+", ""); }
    public static String cleanImei(String imei) { return imei == null ? "" : imei.replaceAll("\\D", ""); }
    public static boolean validImeiFormat(String imei) { return imei != null && imei.matches("\\d{15}"); }

    public static String storedImei(Context c) { return prefs(c).getString(IMEI, ""); }
    public static boolean isActivated(Context c) { return !normalizeKey(prefs(c).getString(KEY, "")).isEmpty() && validImeiFormat(storedImei(c)); }

    /**
     * Called only after LicenseApi reported a successful activation.
     */
    public static void saveActivation(Context c, String key, String imei) { prefs(c).edit().putString(KEY, normalizeKey(key)).putString(IMEI, cleanImei(imei)).apply(); }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); }
}
