/*
 * Receives the list of SKU details that a channel's query produced.
 */
package com.netease.ntunisdk.base;

public interface OnQuerySkuDetailsListener {
    void querySkuDetailsDone(java.util.List<SkuDetailsInfo> skuDetails);
}
