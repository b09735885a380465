// Stand-in for a device's store app behind the billing service: a catalog of SKUs with prices that
// the host fills, the purchases owned and not yet consumed, and consume. Each purchase is signed
// with a key made when the store starts. Its buy screen (BuyActivity) answers unpaid (cancelled)
// unless a test's own call to setPay(true) says the user pays. The host registers it for
// bindIntent(), as a device's store app answers that intent.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingStore extends Binder implements IInAppBillingService {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** The store the buy screen answers for: the one started last. */
    static BillingStore running;

    private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    /** Owned and not yet consumed, by "package:SKU": {purchase JSON, signature, package name, token}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private final KeyPair keys;
    private boolean pay;

    public BillingStore() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        attachInterface(this, DESCRIPTOR);
        running = this;
    }

    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(PACKAGE);
    }

    public void addSku(String sku, String type, String price, long priceMicros, String currency, String title, String description) throws JSONException {
        catalog.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                .put("title", title).put("description", description));
    }

    /** Whether the user pays on the buy screen; only a test sets it. */
    public void setPay(boolean pay) {
        this.pay = pay;
    }

    boolean pays() {
        return pay;
    }

    /** Records that packageName owns sku, bought with payload; returns {purchase JSON, signature, ...}. */
    public synchronized String[] own(String packageName, String sku, String payload) throws JSONException, GeneralSecurityException {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        // Signs with SHA256withRSA under a key made for each store. Google Play signs purchase
        // data under SHA1withRSA with the app's one fixed key.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        String[] purchase = {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), packageName, token};
        owned.put(packageName + ":" + sku, purchase);
        return purchase;
    }

    @Override
    public int isBillingSupported(String packageName, String type) {
        return "inapp".equals(type) ? BILLING_OK : BILLING_UNAVAILABLE;
    }

    @Override
    public List<String> getSkuDetails(String packageName, String type, List<String> skus) {
        List<String> details = new ArrayList<String>();
        for (String sku : skus) {
            JSONObject item = catalog.get(sku);
            if (item != null && type.equals(item.optString("type"))) details.add(item.toString());
        }
        return details;
    }

    @Override
    public synchronized Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        JSONObject item = catalog.get(sku);
        if (item == null || !item.optString("type").equals(type)) {
            b.putInt(RESPONSE_CODE, BILLING_ITEM_UNAVAILABLE);
        } else if (owned.containsKey(packageName + ":" + sku)) {
            b.putInt(RESPONSE_CODE, BILLING_ITEM_ALREADY_OWNED);
        } else {
            b.putInt(RESPONSE_CODE, BILLING_OK);
            b.putParcelable(BUY_INTENT, new Intent().setClassName(packageName, BuyActivity.class.getName())
                    .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("payload", developerPayload));
        }
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(String packageName, String type) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // Answers every owned purchase in one bundle, with no SKU list and no continuation token.
        // Google Play also lists the SKUs and may page with a token.
        for (String[] p : owned.values()) {
            if (p[2].equals(packageName)) {
                data.add(p[0]);
                signatures.add(p[1]);
            }
        }
        Bundle b = new Bundle();
        b.putInt(RESPONSE_CODE, BILLING_OK);
        b.putStringArrayList(PURCHASE_DATA, data);
        b.putStringArrayList(DATA_SIGNATURE, signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[3].equals(purchaseToken) && e.getValue()[2].equals(packageName)) {
                owned.remove(e.getKey());
                return BILLING_OK;
            }
        }
        return BILLING_ITEM_NOT_OWNED;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
