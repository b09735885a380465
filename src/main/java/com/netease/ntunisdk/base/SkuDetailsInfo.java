/*
 * Holds one store product's details as immutable public fields set once by the constructor, with
 * toString for logging.
 */
package com.netease.ntunisdk.base;

/** One store product's details, as reported by querySkuDetailsDone. */
public class SkuDetailsInfo {
    public final String sku;
    public final String type;
    public final String price;
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;

    public SkuDetailsInfo(String sku, String type, String price, long priceAmountMicros,
                          String priceCurrencyCode, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    @Override
    public String toString() {
        // Prints every field, with any null field shown as "null" by string concatenation, so a
        // log line always shows the whole record.
        return "SkuDetailsInfo{sku=" + sku + ", type=" + type + ", price=" + price + ", priceAmountMicros="
                + priceAmountMicros + ", priceCurrencyCode=" + priceCurrencyCode + ", title=" + title
                + ", description=" + description + "}";
    }
}
