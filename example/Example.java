import android.app.Activity;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's part, run by the README's start command under Robolectric; prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge(activity);
        billing(activity);
    }

    private void bridge(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setLoginListener(code -> System.out.println("login: " + code + " uid=" + sdk.getLoginUid()
                + " session=" + sdk.getLoginSession() + " sauth=" + sdk.getPropStr("SAUTH_JSON")));
        sdk.ntInit(code -> System.out.println("init: " + code + " bridge_uuid=" + sdk.getPropStr("bridge_uuid")));
        sdk.login();
    }

    /** Play billing: the device's store (a stand-in whose buy screen answers unpaid), SKU details, one order. */
    private void billing(Activity activity) throws Exception {
        com.android.vending.billing.BillingStore store = new com.android.vending.billing.BillingStore();
        store.addSku("gem_small", "inapp", "$0.99", 990000, "USD", "Gems", "A handful of gems");
        org.robolectric.Shadows.shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                com.android.vending.billing.BillingStore.bindIntent(),
                new android.content.ComponentName(com.android.vending.billing.BillingStore.PACKAGE, "BillingStore"), store);
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setQuerySkuDetailsListener(details -> System.out.println("sku details: " + details));
        sdk.setOrderListener(order -> System.out.println("order: " + order));
        sdk.ntInit(code -> System.out.println("billing init: " + code));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        sdk.querySkuDetails("inapp", java.util.Arrays.asList("gem_small"));
        com.netease.ntunisdk.base.OrderInfo order = new com.netease.ntunisdk.base.OrderInfo("gem_small");
        order.setOrderId("example-order-1");
        order.setUserData("example user data");
        sdk.checkOrder(order);
        // The store's buy screen runs, and the game hands its result to the SDK.
        org.robolectric.shadows.ShadowActivity.IntentForResult buy =
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(com.android.vending.billing.BuyActivity.class, buy.intent).create().get();
        sdk.sdkOnActivityResult(buy.requestCode, org.robolectric.Shadows.shadowOf(screen).getResultCode(),
                org.robolectric.Shadows.shadowOf(screen).getResultIntent());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
