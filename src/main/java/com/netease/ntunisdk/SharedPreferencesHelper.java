/*
 * Keeps one process-wide wrapper around the private "unisdk_bridge" preferences, where the bridge
 * stores its uuid and ad-tracking values. Every value is written as String.valueOf text, so reads
 * return strings.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.SharedPreferences;

/** The bridge's own preferences: the uuid, the ad id and the ad-tracking tag. */
public class SharedPreferencesHelper {
    public static final String UUID_KEY = "bridge_uuid";
    public static final String GOOGLE_AD_ID_KEY = "google_ad_id";
    public static final String IS_LIMIT_AD_TRACKING_ENABLE_TAG = "google_ad_id_isLimitAdTrackingEnable";

    private static SharedPreferencesHelper instance;
    private final Context appCtx;
    private final SharedPreferences sp;

    private SharedPreferencesHelper(Context context) {
        appCtx = context.getApplicationContext();
        sp = appCtx.getSharedPreferences("unisdk_bridge", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesHelper getInstance(Context context) {
        // A new wrapper is built whenever the caller's application context differs from the one
        // held.
        if (instance == null || instance.appCtx != context.getApplicationContext()) {
            instance = new SharedPreferencesHelper(context);
        }
        return instance;
    }

    /** The stored string, or defaultObject when the key is absent. */
    public Object getSharedPreference(String key, Object defaultObject) {
        // A stored value comes back as a String even when defaultObject has another type.
        return sp.contains(key) ? sp.getString(key, null) : defaultObject;
    }

    public void put(String key, Object value) {
        // commit() writes synchronously; a null value is stored as the text "null".
        sp.edit().putString(key, String.valueOf(value)).commit();
    }
}
