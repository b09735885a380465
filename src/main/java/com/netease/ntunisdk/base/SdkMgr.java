package com.netease.ntunisdk.base;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * The start the game calls with its Activity. It creates the channels named in the config asset
 * (the main channel's class, its pay channel classes and its login channel classes).
 */
public class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    public static final String CONFIG_ASSET = "ntunisdk_config.json";

    /**
     * The main channel instance; null until init has run. If a later pay or login class fails to
     * load, it keeps the main instance and the maps as filled so far.
     */
    private static SdkBase inst;

    public static SdkBase getInst() {
        return inst;
    }

    /** Creates the channels named in the shipped config asset; returns the main instance. */
    public static SdkBase init(Context ctx) throws IOException, JSONException, ReflectiveOperationException {
        InputStream in = ctx.getAssets().open(CONFIG_ASSET);
        // The asset is closed even when its JSON doesn't parse or a named class fails to load.
        try {
            return init(ctx, new JSONObject(UniSdkUtils.readString(in)));
        } finally {
            in.close();
        }
    }

    /** Creates the channels named in config: {"main": class, "pay": [classes], "login": [classes]}. */
    public static SdkBase init(Context ctx, JSONObject config) throws JSONException, ReflectiveOperationException {
        // Set first because the pay and login instances go into its maps. A missing "main" key
        // throws JSONException before anything is created.
        inst = create(ctx, config.getString("main"));
        // "pay" and "login" are optional: a missing array creates no instances of that kind.
        JSONArray pay = config.optJSONArray("pay");
        for (int i = 0; pay != null && i < pay.length(); i++) {
            SdkBase sdk = create(ctx, pay.getString(i));
            inst.sdkInstMap.put(sdk.getChannel(), sdk);
        }
        JSONArray login = config.optJSONArray("login");
        for (int i = 0; login != null && i < login.length(); i++) {
            SdkBase sdk = create(ctx, login.getString(i));
            inst.loginSdkInstMap.put(sdk.getChannel(), sdk);
        }
        UniSdkUtils.i(TAG, "main=" + inst.getChannel() + " pay=" + inst.sdkInstMap.keySet() + " login=" + inst.loginSdkInstMap.keySet());
        return inst;
    }

    private static SdkBase create(Context ctx, String className) throws ReflectiveOperationException {
        // Each class needs a public constructor taking one Context, or NoSuchMethodException is
        // thrown.
        Constructor<?> constructor = Class.forName(className).getConstructor(Context.class);
        return (SdkBase) constructor.newInstance(ctx);
    }
}
