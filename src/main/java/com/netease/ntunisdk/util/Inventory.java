package com.netease.ntunisdk.util;

import java.util.ArrayList;
import java.util.List;

/** The purchases that the store reports as owned and not yet consumed. */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase p) {
        purchases.add(p);
    }

    /**
     * Hands out a copy, so a caller changing the returned list leaves the inventory as it was.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
