/*
 * Fetches a URL over HTTP into a local file in one blocking call and reports the outcome as a
 * boolean. Failures are logged as warnings and never thrown, so callers only branch on the result.
 */
package com.netease.ntunisdk.base.update.common;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Downloader {
    private static final String TAG = "UniDownloader";

    private Downloader() {
    }

    /** Downloads url into the file at path; true only when the whole file arrived. */
    public static boolean download(String url, String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 fails before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                UniSdkUtils.w(TAG, "download " + url + ": HTTP " + conn.getResponseCode());
                return false;
            }
            // getContentLength gives -1 when the server sends no length; total counts the bytes
            // actually written for the check below.
            long expected = conn.getContentLength();
            long total = 0;
            // Opening the FileOutputStream replaces any file already at path, so on a false return
            // the file may hold only part of the body. For example, a Content-Length of 1000 with
            // 600 bytes before the stream ends returns false.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    total += n;
                }
            }
            // Without a Content-Length the end of the stream is the end of the file.
            return expected < 0 || total == expected;
        } catch (IOException e) {
            UniSdkUtils.w(TAG, "download " + url + ": " + e);
            return false;
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
