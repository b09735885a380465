/*
 * Holds a store product's parsed JSON object and reads a field from it on each getter call, so
 * nothing is copied out at construction. An absent key yields "" for the text getters and 0 for
 * the micros amount, through optString and optLong.
 */
package com.netease.ntunisdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A store product's details, read from the store's JSON. */
public class SkuDetails {
    private final JSONObject json;

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return json.optString("productId"); }
    public String getType() { return json.optString("type"); }
    public String getPrice() { return json.optString("price"); }
    public long getPrice_amount_micros() { return json.optLong("price_amount_micros"); }
    public String getPrice_currency_code() { return json.optString("price_currency_code"); }
    public String getTitle() { return json.optString("title"); }
    public String getDescription() { return json.optString("description"); }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
