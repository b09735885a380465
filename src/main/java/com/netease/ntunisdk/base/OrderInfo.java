/*
 * Holds one order as mutable fields, plus a static registry that maps each product to its SKU on
 * each channel. Every string field except productId starts empty, so obj2Json writes them as ""
 * rather than omitting them; JSONObject.put removes a key whose value is null, which happens to
 * productId or to any field set to null. The registry is one process-wide Hashtable shared by all
 * orders, and getSdkPids looks the order's productId up in it at call time, so registering a
 * product again changes what existing orders see.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/** One order of the game: what is bought, through which channel, and how it ended. */
public class OrderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A product the game registered, with its SKU on each channel. */
    public static class ProductInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String productId;
        public final Map<String, String> sdkPids;

        public ProductInfo(String productId, Map<String, String> sdkPids) {
            this.productId = productId;
            this.sdkPids = sdkPids;
        }
    }

    /**
     * Hashtable rejects null keys and values, so regProduct with a null productId throws
     * NullPointerException.
     */
    private static final Hashtable<String, ProductInfo> productList = new Hashtable<String, ProductInfo>();

    private String productId;
    private String orderId = "";
    private String orderChannel = "";
    private String orderEtc = "";
    /**
     * Zero until a channel sets it.
     */
    private int orderStatus;
    private String orderErrReason = "";
    private String signature = "";
    private String userData = "";

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    /** Registers a product with its per-channel SKUs (channel to SKU). */
    public static void regProduct(String productId, Map<String, String> sdkPids) {
        // A second registration of the same productId replaces the first.
        productList.put(productId, new ProductInfo(productId, sdkPids));
    }

    public static Hashtable<String, ProductInfo> getProductList() {
        return productList;
    }

    public static boolean hasProduct(String productId) {
        // The null check is needed because Hashtable.containsKey(null) throws
        // NullPointerException.
        return productId != null && productList.containsKey(productId);
    }

    /** The registered product's SKU on each channel; empty for a product that is not registered. */
    public Map<String, String> getSdkPids() {
        ProductInfo info = productId == null ? null : productList.get(productId);
        // An unregistered product gets a new empty map on each call, so writes to it are lost; a
        // registered one returns the stored map itself.
        return info == null || info.sdkPids == null ? new HashMap<String, String>() : info.sdkPids;
    }

    public static JSONObject obj2Json(OrderInfo order) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", order.productId);
            json.put("orderId", order.orderId);
            json.put("orderChannel", order.orderChannel);
            json.put("orderEtc", order.orderEtc);
            json.put("orderStatus", order.orderStatus);
            json.put("orderErrReason", order.orderErrReason);
            json.put("signature", order.signature);
            json.put("userData", order.userData);
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK OrderInfo", "obj2Json: " + e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        // The JSON text is what the SdkBase log lines print for an order.
        return obj2Json(this).toString();
    }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getOrderChannel() { return orderChannel; }
    public void setOrderChannel(String orderChannel) { this.orderChannel = orderChannel; }
    public String getOrderEtc() { return orderEtc; }
    public void setOrderEtc(String orderEtc) { this.orderEtc = orderEtc; }
    public int getOrderStatus() { return orderStatus; }
    public void setOrderStatus(int orderStatus) { this.orderStatus = orderStatus; }
    public String getOrderErrReason() { return orderErrReason; }
    public void setOrderErrReason(String orderErrReason) { this.orderErrReason = orderErrReason; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getUserData() { return userData; }
    public void setUserData(String userData) { this.userData = userData; }
}
