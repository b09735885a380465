package com.netease.ntunisdk.base.update.patch;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks the update server, named by the system property SERVER_URL_PROPERTY, for patches. */
public final class RemoteRequester {
    public static final String SERVER_URL_PROPERTY = "unisdk.update.server";

    private RemoteRequester() {
    }

    /** The update server's base URL, ending in "/". */
    public static String getServerUrl() {
        // An unset property gives the base "/". new URL then throws MalformedURLException for lack
        // of a protocol.
        String url = System.getProperty(SERVER_URL_PROPERTY, "");
        // A base "x" becomes "x/"; "x/" is kept as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    /** The server's JSON answer for channel ("base", a channel id or "extras") at version. */
    static JSONObject request(String channel, String version) throws IOException, JSONException {
        // Both values are URL-encoded, so a channel containing "&" or spaces stays one parameter.
        URL url = new URL(getServerUrl() + "patch?channel=" + URLEncoder.encode(channel, "UTF-8")
                + "&ver=" + URLEncoder.encode(version, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // getInputStream throws IOException on a status of 400 or above, so a body read here came
        // with a lower status.
        try (InputStream in = conn.getInputStream()) {
            // Throws JSONException when the body isn't a single JSON object.
            return new JSONObject(UniSdkUtils.readString(in));
        } finally {
            conn.disconnect();
        }
    }
}
