// Stand-in for the billing service interface that a device's store app serves on the bind intent
// "com.android.vending.billing.InAppBillingService.BIND". Written from IabHelper's calls; a local
// (same-process) binder only, so the calls are plain Java calls.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int BILLING_OK = 0;
    int BILLING_USER_CANCELED = 1;
    int BILLING_UNAVAILABLE = 3;
    int BILLING_ITEM_UNAVAILABLE = 4;
    int BILLING_ITEM_ALREADY_OWNED = 7;
    int BILLING_ITEM_NOT_OWNED = 8;

    /** Keys of the Bundles below and extras of the buy screen's result. */
    String RESPONSE_CODE = "RESPONSE_CODE";
    String BUY_INTENT = "BUY_INTENT";
    String PURCHASE_DATA = "PURCHASE_DATA";
    String DATA_SIGNATURE = "DATA_SIGNATURE";

    int isBillingSupported(String packageName, String type);

    /** The JSON details of those of skus that the store sells as type. */
    List<String> getSkuDetails(String packageName, String type, List<String> skus);

    /** RESPONSE_CODE and, when it is BILLING_OK, the buy screen's Intent under BUY_INTENT. */
    Bundle getBuyIntent(String packageName, String sku, String type, String developerPayload);

    /** RESPONSE_CODE and the owned purchases: JSON under PURCHASE_DATA, signatures under DATA_SIGNATURE (lists). */
    Bundle getPurchases(String packageName, String type);

    int consumePurchase(String packageName, String purchaseToken);

    /** The service behind a bound binder; null when nothing was bound. */
    static IInAppBillingService asInterface(IBinder binder) {
        // A remote binder gives null here; AIDL's generated asInterface would wrap it in a proxy.
        return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
    }
}
