/*
 * Wraps one store purchase. The constructor parses the purchase JSON once, keeps the raw text and
 * the signature, and copies four fields into final strings that the getters return unchanged. The
 * class is Serializable, so a purchase can be stored or passed on as a whole.
 */
package com.netease.ntunisdk.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** One purchase as the store reports it: its JSON data and the store's signature of that data. */
public class Purchase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    /**
     * Throws JSONException if the text is not a JSON object; a missing key gives an empty string
     * through optString instead of failing.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        // A null signature becomes "" so getSignature never returns null.
        this.signature = signature == null ? "" : signature;
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("purchaseToken");
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getOrderId() { return orderId; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }

    @Override
    public String toString() {
        return "Purchase:" + originalJson;
    }
}
