package com.netease.ntunisdk.base.update.common;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.update.patch.RemoteRequester;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class PatchReporter {
    private static final String TAG = "UniPatchReporter";

    private PatchReporter() {
    }

    /**
     * Reports one step of a patch (step, its name and download URL, with the game id and channel
     * list kept in the preferences spName) to the update server; a failed report is only logged.
     */
    public static void report(String spName, String step, String name, String url) {
        // Blocks on the network, so call it off the main thread.
        HttpURLConnection conn = null;
        try {
            // game_id and channel are empty strings when spName has no such keys.
            JSONObject body = new JSONObject().put("step", step).put("name", name).put("url", url)
                    .put("game_id", SpUtils.getString(spName, "game_id", ""))
                    .put("channel", SpUtils.getString(spName, "channel", ""));
            // getServerUrl ends in "/", so this is the server's base followed by "report".
            conn = (HttpURLConnection) new URL(RemoteRequester.getServerUrl() + "report").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // getResponseCode sends the request and waits for the answer. The report counts as
            // done whatever the code.
            UniSdkUtils.d(TAG, step + " " + name + ": HTTP " + conn.getResponseCode());
        } catch (Exception e) {
            // JSON, network and any other exceptions end here and never reach the caller.
            UniSdkUtils.w(TAG, "report " + step + " " + name + ": " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
