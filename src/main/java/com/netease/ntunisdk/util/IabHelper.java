/*
 * Wraps a bound billing service, and its calls follow a fixed order. startSetup sets the service
 * field only after a successful check, so it must report success before launchPurchaseFlow or
 * querySkuDetails, which use the service without checking it. The inventory and consume calls
 * check it instead and report IABHELPER_SERVICE_GONE. A purchase spans two calls:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult takes them
 * back once, so the owning Activity must pass its activity results on. dispose unbinds the service
 * and clears both the service and any waiting purchase listener.
 */
package com.netease.ntunisdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the store's billing service, bound by its bind intent: setup, the
 * purchase flow (the store's buy screen, started for result and read back in
 * handleActivityResult), the owned purchases, consume and SKU details. The asynchronous calls run
 * on the main thread's queue and report to their listener there. The purchase data is not checked
 * against a key here: its signature is handed on with each Purchase.
 */
public class IabHelper {
    private static final String TAG = "UniSDK IabHelper";
    public static final String ITEM_TYPE_INAPP = "inapp";
    /** The helper's own result codes, beside the store's. */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SERVICE_GONE = -1003;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context context;
    /**
     * The async calls post their work here, so the service calls and the listeners run on the main
     * thread in the order they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private ServiceConnection connection;
    /**
     * Set only by a successful setup; cleared by dispose and by a disconnect of the current
     * connection.
     */
    private IInAppBillingService service;
    /**
     * Request code and listener of the purchase in flight; the listener is null while no purchase
     * waits.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** base64PublicKey: the app's key for the store's signatures; not used on the client. */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    private void logDebug(String msg) {
        if (debug) UniSdkUtils.d(TAG, msg);
    }

    /** Binds the billing service; the listener hears whether it is there and sells in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A repeated setup first unbinds the earlier connection, so only one connection is held at
        // a time.
        if (connection != null) dispose();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService s = IInAppBillingService.asInterface(binder);
                if (s == null) {
                    listener.onIabSetupFinished(new IabResult(IInAppBillingService.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                // Any code other than OK from the service's own support check goes to the listener
                // unchanged, and service stays null.
                int response = s.isBillingSupported(context.getPackageName(), ITEM_TYPE_INAPP);
                if (response != IInAppBillingService.BILLING_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing support."));
                    return;
                }
                service = s;
                logDebug("Billing service connected.");
                listener.onIabSetupFinished(new IabResult(IInAppBillingService.BILLING_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the current connection clears service, so a disconnect from a connection
                // that a newer setup replaced leaves the new service in place.
                if (connection == this) service = null;
            }
        };
        // bindService needs an explicit intent, so the store's package is set on it.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A false return means nothing was bound: the connection is dropped and the listener hears
        // BILLING_UNAVAILABLE at once, on the calling thread.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(IInAppBillingService.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** The bound billing service; null before setup, after dispose or when the service is gone. */
    public IInAppBillingService getIInAppBillingService() {
        return service;
    }

    public void dispose() {
        logDebug("Disposing.");
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /** Opens the store's buy screen for sku; extraData comes back as the purchase's developer payload. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Bundle buy = service.getBuyIntent(context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buy.getInt(IInAppBillingService.RESPONSE_CODE);
        if (response != IInAppBillingService.BILLING_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
            return;
        }
        // Stored only once the store returns a buy intent. An error code goes straight to the
        // listener and leaves any earlier waiting purchase in place.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult((Intent) buy.getParcelable(IInAppBillingService.BUY_INTENT), requestCode);
    }

    /** Reads back the buy screen's result; false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The null-listener check also keeps a result carrying the default request code 0 from
        // being taken when no purchase was started.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the callback, so each flow is answered once and a repeated result for the
        // same code returns false.
        purchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK. A null data Intent counts as
        // IABHELPER_BAD_RESPONSE, so RESULT_OK with no data ends in the last branch with code
        // -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.BILLING_OK);
        if (resultCode == Activity.RESULT_OK && response == IInAppBillingService.BILLING_OK) {
            Purchase purchase = null;
            try {
                String json = data.getStringExtra(IInAppBillingService.PURCHASE_DATA);
                // A missing PURCHASE_DATA extra leaves purchase null, which is reported the same
                // way as JSON that fails to parse.
                if (json != null) purchase = new Purchase(json, data.getStringExtra(IInAppBillingService.DATA_SIGNATURE));
            } catch (JSONException e) {
                UniSdkUtils.e(TAG, "purchase data: " + e.getMessage());
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data from the store."), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(IInAppBillingService.BILLING_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported as BILLING_USER_CANCELED whatever RESPONSE_CODE the data held.
            listener.onIabPurchaseFinished(new IabResult(IInAppBillingService.BILLING_USER_CANCELED, "User canceled."), null);
        } else {
            // Any other case, such as RESULT_OK with a store error code, passes that code on.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        }
        return true;
    }

    /** Reports the owned, not yet consumed, in-app purchases. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener always gets an inventory; it is empty when the service is gone or
                // the store reports an error.
                Inventory inv = new Inventory();
                if (service == null) {
                    listener.onQueryInventoryFinished(new IabResult(IABHELPER_SERVICE_GONE, "Billing service gone."), inv);
                    return;
                }
                Bundle owned = service.getPurchases(context.getPackageName(), ITEM_TYPE_INAPP);
                IabResult result = new IabResult(owned.getInt(IInAppBillingService.RESPONSE_CODE), "Inventory refresh.");
                if (result.isSuccess()) {
                    List<String> data = owned.getStringArrayList(IInAppBillingService.PURCHASE_DATA);
                    List<String> signatures = owned.getStringArrayList(IInAppBillingService.DATA_SIGNATURE);
                    try {
                        // Data and signatures are paired by index. If one entry fails to parse,
                        // the purchases before it stay in inv, but the result becomes
                        // IABHELPER_BAD_RESPONSE.
                        for (int i = 0; i < data.size(); i++) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data from the store: " + e.getMessage());
                    }
                }
                logDebug("Inventory: " + result + ", " + inv.getAllPurchases().size() + " purchases");
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, consume(purchase));
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // One result per purchase in list order, so results.get(i) belongs to
                // purchases.get(i).
                List<IabResult> results = new ArrayList<IabResult>();
                // The consumes run one after another, and a failed one does not stop the rest.
                for (Purchase p : purchases) results.add(consume(p));
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    private IabResult consume(Purchase p) {
        // Checked when the posted task runs, since the service may have gone after the call was
        // made.
        if (service == null) return new IabResult(IABHELPER_SERVICE_GONE, "Billing service gone.");
        // The purchase token tells the store which purchase to consume.
        int response = service.consumePurchase(context.getPackageName(), p.getToken());
        logDebug("consume " + p.getSku() + ": " + response);
        return new IabResult(response, (response == IInAppBillingService.BILLING_OK ? "Consumed " : "Error consuming ") + p.getSku());
    }

    /** The store's details of those of skus that it sells as itemType (synchronous). */
    public List<SkuDetails> querySkuDetails(String itemType, List<String> skus) {
        // Runs on the caller's thread and waits for the service's answer. Entries that fail to
        // parse are logged and skipped, so the list can be shorter than the store's answer.
        List<SkuDetails> list = new ArrayList<SkuDetails>();
        for (String json : service.getSkuDetails(context.getPackageName(), itemType, skus)) {
            try {
                list.add(new SkuDetails(json));
            } catch (JSONException e) {
                UniSdkUtils.e(TAG, "sku details: " + e.getMessage());
            }
        }
        return list;
    }
}
