// Stand-in for the crash reporting library's uploader: keeps the default entity and posts an
// entity as multipart/form-data to the crash server named by the system property
// "crashhunter.server" (e.g. the loopback URL of the crash server's stand-in).
package com.netease.androidcrashhandler;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class MyNetworkUtils {
    public static final String SERVER_PROPERTY = "crashhunter.server";
    private static final String TAG = "MyNetworkUtils";

    private final MyPostEntity defaultEntity = new MyPostEntity();

    public MyPostEntity getDefaultPostEntity() {
        return defaultEntity;
    }

    /** Posts the entity; true when the server took it. */
    public boolean post(MyPostEntity entity) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null) {
            Log.w(TAG, "no crash server set in " + SERVER_PROPERTY);
            return false;
        }
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                for (Map.Entry<String, String> e : entity.getParams().entrySet()) {
                    if (e.getValue() != null) {
                        writePart(out, boundary, "name=\"" + e.getKey() + "\"", null,
                                e.getValue().getBytes(StandardCharsets.UTF_8));
                    }
                }
                for (Map.Entry<String, MyPostEntity.Part> e : entity.getFiles().entrySet()) {
                    writePart(out, boundary, "name=\"file\"; filename=\"" + e.getKey() + "\"",
                            e.getValue().type, e.getValue().bytes());
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "post to " + server + " failed", e);
            return false;
        }
    }

    public boolean postScriptError(MyPostEntity entity) {
        return post(entity);
    }

    private static void writePart(OutputStream out, String boundary, String disposition, String type, byte[] body)
            throws IOException {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                + (type != null ? "Content-Type: " + type + "\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
