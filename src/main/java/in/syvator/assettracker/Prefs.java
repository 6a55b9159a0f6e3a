/*
 * Stores the app's settings in one private SharedPreferences file: the web-enabled flag, the
 * server host and path, and the UHF output power. All host values pass through normalizeHost
 * before use or storage, and url() writes back any stored value that normalizes differently.
 * endpoint() adds the https scheme to that cleaned host.
 */
package in.syvator.assettracker;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    public static final String DEFAULT_URL = "portal.example/handheld";
    private static final String PREFS_NAME = "sws_asset_prefs";
    private static final String ENABLE = "web_enabled";
    private static final String UHF_POWER = "uhf_output_power";
    private static final String URL = "web_url";

    private Prefs(){}

    /**
     * Defaults to false when nothing has been saved.
     */
    public static boolean enabled(Context c){ return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ENABLE,false); }
    public static String url(Context c){
        SharedPreferences sp=c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw=sp.getString(URL,DEFAULT_URL);
        String clean=normalizeHost(raw);
        // Writes back only when cleaning changed the value, which keeps the stored setting in
        // normalized form.
        if(!clean.equals(raw)) sp.edit().putString(URL,clean).apply();
        return clean;
    }
    public static String endpoint(Context c){
        return "https://"+url(c);
    }
    public static int uhfPower(Context c){
        // Returns 30 when no power has been saved.
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(UHF_POWER,30);
    }
    public static void saveUhfPower(Context c,int power){
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(UHF_POWER,power).apply();
    }
    public static void save(Context c,boolean enabled,String url){ c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(ENABLE,enabled).putString(URL,normalizeHost(url)).apply(); }

    /**
     * Strips the scheme, surrounding slashes and any /api/v1 segment.
     * Any path on the default host collapses to the default URL.
     */
    public static String normalizeHost(String input){
        // A null or blank input falls back to the default URL.
        String u=input==null?"":input.trim(); if(u.isEmpty()) u=DEFAULT_URL;
        // Rewrites the host spelling portl.example to portal.example before the other steps run.
        u=u.replace("portl.example","portal.example");
        u=u.replaceFirst("(?i)^https?://","");
        while(u.startsWith("/")) u=u.substring(1);
        while(u.endsWith("/")) u=u.substring(0,u.length()-1);
        u=u.replaceAll("(?i)/api/v1/?","/");
        if(u.equalsIgnoreCase("portal.example") || u.equalsIgnoreCase("portal.example/handheld")) return DEFAULT_URL;
        if(u.toLowerCase().startsWith("portal.example/")) return "portal.example/handheld";
        return u;
    }
}
