package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The order server client (gas3). createOrder sends an order, with its pay channel's own fields
 * (getJfPaylMap), to the order server at the JF_GAS3_URL property of the SDK instance it was made
 * with, and hands the server's reply to the callback on a worker thread; the reply is empty when
 * the server could not be reached.
 */
public class JfGas {
    private static final String TAG = "UniSDK JfGas";
    public static final String URL_PROP = "JF_GAS3_URL";

    public interface CreateOrderCallback {
        void callbackResult(String data);
    }

    private final SdkBase sdk;

    public JfGas(SdkBase sdk) {
        this.sdk = sdk;
    }

    public void createOrder(OrderInfo order, final CreateOrderCallback callback) {
        // With no pay instance for the order's channel, the fields come from the instance this
        // client was made with.
        SdkBase payInst = sdk.sdkInstMap.get(order.getOrderChannel());
        final JSONObject body = new JSONObject();
        try {
            body.put("product_id", order.getProductId());
            body.put("channel", order.getOrderChannel());
            body.put("user_data", order.getUserData());
            // Channel fields go in after the base fields, so a key like "channel" replaces the
            // base value.
            for (Map.Entry<String, String> e : (payInst == null ? sdk : payInst).getJfPaylMap(order).entrySet()) {
                body.put(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            // The body is still sent, holding whatever was put before the failure.
            UniSdkUtils.e(TAG, "createOrder: " + e.getMessage());
        }
        // Read when the order is sent. An empty URL fails in new URL, and the reply is then "".
        final String url = sdk.getPropStr(URL_PROP);
        UniSdkUtils.d(TAG, "createOrder " + url + " " + body);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback runs on this new thread, not on the UI thread.
                callback.callbackResult(post(url, body.toString()));
            }
        }).start();
    }

    private static String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Both connect and read give up after 10 s, which makes the reply "".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // A non-2xx status makes getInputStream throw, which also makes the reply "".
            InputStream in = conn.getInputStream();
            String reply = UniSdkUtils.readString(in);
            in.close();
            return reply;
        } catch (IOException e) {
            UniSdkUtils.e(TAG, "createOrder failed: " + e);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
