package com.netease.ntunisdk.base.protocol.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * Loads the agreement (version and HTML text) from the asset {@link #PROTOCOL_ASSET} and keeps,
 * per uid, the version that uid agreed to in the preferences, so it lasts across restarts.
 */
public class ProtocolProvider {
    public static final String PROTOCOL_ASSET = "ntunisdk_protocol.json";
    private final Activity activity;
    private final SharedPreferences sp;
    /**
     * volatile because loadProtocol and the readers may run on different threads. It is null until
     * a load succeeds, and a failed load keeps the earlier value.
     */
    private volatile ProtocolData data;

    public ProtocolProvider(Activity activity) {
        this.activity = activity;
        sp = activity.getApplicationContext().getSharedPreferences("unisdk_protocol", Context.MODE_PRIVATE);
    }

    public void loadProtocol() {
        try (InputStream in = activity.getAssets().open(PROTOCOL_ASSET)) {
            JSONObject json = new JSONObject(UniSdkUtils.readString(in));
            // optString gives "" for a missing key, so an asset without a version still counts: a
            // uid that agreed to "" is then up to date.
            data = new ProtocolData(json.optString("version"), json.optString("text"));
        } catch (Exception e) {
            UniSdkUtils.e("UniSDK-protocol-manager", "loadProtocol Exception : " + e.getMessage());
        }
    }

    /** True while the uid has not agreed to the loaded version. */
    public boolean hasNewVersion(String uid) {
        // A uid with nothing stored reads as null, which never equals a loaded version, so it
        // counts as new.
        return data != null && !TextUtils.equals(sp.getString(uid, null), data.getVersion());
    }

    public String getProtocolText() {
        return data == null ? null : data.getText();
    }

    public ProtocolData getProtocolData() {
        return data;
    }

    public void recordAgreement(String uid) {
        // Nothing is recorded before a version is loaded. commit writes synchronously, so the
        // agreement is stored before this returns.
        if (data != null)
            sp.edit().putString(uid, data.getVersion()).commit();
    }
}
