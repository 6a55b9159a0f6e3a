/*
 * Shares one location listener across all callers by counting them: start registers GPS and
 * network updates for the first caller, and stop removes them when the last one leaves. The newest
 * fix is kept in static state guarded by the class lock, seeded from recent last-known fixes. last
 * returns latitude and longitude as text only while the kept fix is at most one minute old.
 */
package in.syvator.assettracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public final class LocationUtil {
    /**
     * Fixes older than 60 seconds are treated as unusable.
     */
    private static final long MAX_FIX_AGE_MS = 60_000L;
    private static LocationManager manager;
    private static LocationListener listener;
    private static Location latest;
    private static int users = 0;

    private LocationUtil() {}

    public static synchronized void start(Context context) {
        Context app = context.getApplicationContext();
        // Without fine or coarse permission, the caller is not counted and nothing starts.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // Each permitted start counts as a user even when updates are already running, so every
        // start needs a matching stop.
        users++;
        if (listener != null) return;
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // If no location service is available, listener stays null and a later start tries again.
        if (manager == null) return;
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (location == null) return;
                synchronized (LocationUtil.class) {
                    // A fix replaces the kept one when it is at least as recent or reports a
                    // smaller accuracy radius.
                    if (latest == null || location.getTime() >= latest.getTime() || location.getAccuracy() < latest.getAccuracy()) latest = location;
                }
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        // Seeding gives last a value before the first update arrives, if a cached fix is recent
        // enough.
        seedRecent(LocationManager.GPS_PROVIDER);
        seedRecent(LocationManager.NETWORK_PROVIDER);
        // Requests an update every second with no minimum distance; disabled providers are skipped
        // and registration errors are ignored.
        try { if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener); } catch (Exception ignored) {}
        try { if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1_000L, 0f, listener); } catch (Exception ignored) {}
    }

    public static synchronized void stop(Context context) {
        if (users > 0) users--;
        // Teardown happens only when the count reaches zero, and clears the kept fix too.
        if (users > 0) return;
        if (manager != null && listener != null) { try { manager.removeUpdates(listener); } catch (Exception ignored) {} }
        listener = null; manager = null; latest = null;
    }

    private static void seedRecent(String provider) {
        if (manager == null) return;
        try {
            Location location = manager.getLastKnownLocation(provider);
            if (isFresh(location) && (latest == null || location.getTime() > latest.getTime())) latest = location;
        } catch (Exception ignored) {}
    }

    private static boolean isFresh(Location location) {
        if (location == null) return false;
        long age = System.currentTimeMillis() - location.getTime();
        // A negative age, a fix stamped later than the device clock, is also rejected.
        return age >= 0 && age <= MAX_FIX_AGE_MS;
    }

    public static synchronized String[] last(Context context) {
        // A missing or stale fix gives two empty strings instead of null.
        if (!isFresh(latest)) return new String[]{"", ""};
        return new String[]{format(latest.getLatitude()), format(latest.getLongitude())};
    }

    /**
     * Seven decimals with a US locale keep a dot as separator, for example 12.5 becomes
     * 12.5000000.
     */
    private static String format(double value) { return String.format(Locale.US, "%.7f", value); }
}
