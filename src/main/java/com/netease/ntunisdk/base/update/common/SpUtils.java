/*
 * Wraps named SharedPreferences for the update code. Reads go straight to the stored values, while
 * writes are batched: each put adds to one Editor held per preferences name, and a put with commit
 * true writes that whole batch synchronously. init must run before any other call, since every
 * method reaches the preferences through the stored application context. Values put with commit
 * false are not visible to getString or getInt until a later committing put on the same name.
 */
package com.netease.ntunisdk.base.update.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The update's named preferences. A put with commit false is held until the next put on the same
 * preferences with commit true, which writes them all at once; a channel's own values are kept
 * under "channel_key".
 */
public final class SpUtils {
    /**
     * One uncommitted Editor per preferences name. It is only touched inside the synchronized
     * puts, since putChannelString goes through putString.
     */
    private static final Map<String, SharedPreferences.Editor> PENDING = new HashMap<>();
    private static Context context;

    private SpUtils() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static SharedPreferences getPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String name, String key, String defValue) {
        return getPreferences(name).getString(key, defValue);
    }

    public static int getInt(String name, String key, int defValue) {
        return getPreferences(name).getInt(key, defValue);
    }

    /**
     * The key is the channel and key joined by "_", so channel "abc" with key "unisdk_ver" reads
     * "abc_unisdk_ver".
     */
    public static String getChannelString(String name, String channel, String key, String defValue) {
        return getString(name, channel + "_" + key, defValue);
    }

    public static synchronized void putString(String name, String key, String value, boolean commit) {
        done(name, editor(name).putString(key, value), commit);
    }

    public static synchronized void putInt(String name, String key, int value, boolean commit) {
        done(name, editor(name).putInt(key, value), commit);
    }

    public static synchronized void putLong(String name, String key, long value, boolean commit) {
        done(name, editor(name).putLong(key, value), commit);
    }

    public static void putChannelString(String name, String channel, String key, String value) {
        // Always commits, so it also writes any puts still pending on the same preferences.
        putString(name, channel + "_" + key, value, true);
    }

    private static SharedPreferences.Editor editor(String name) {
        SharedPreferences.Editor editor = PENDING.get(name);
        if (editor == null) {
            editor = getPreferences(name).edit();
            PENDING.put(name, editor);
        }
        return editor;
    }

    private static void done(String name, SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            // Removed before the commit so the next put starts a fresh Editor.
            PENDING.remove(name);
            editor.commit();
        }
    }
}
