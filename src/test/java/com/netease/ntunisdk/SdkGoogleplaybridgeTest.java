/*
 * Drives the Google Play bridge through SdkMgr against an in-process BillingStore bound under
 * Robolectric, and checks what reaches the order listener for paid and cancelled purchases,
 * inventory queries, restarts and exit. setUp fills the store with two SKUs, maps product "p_gem"
 * to store SKU "gem", and calls start() so every test begins with the SDK set up. order() calls
 * checkOrder, and buyScreen() then plays the buy screen that was started and returns its result
 * through sdkOnActivityResult. Main-looper posts run only in idle(), so assertions on reported
 * orders come after an idle.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.android.vending.billing.BuyActivity;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import orderserver.OrderServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleplaybridgeTest {
    /**
     * Filled by the listener set in start(); tests poll it to check each reported OrderInfo in the
     * order the SDK reported it, and poll gives null when nothing came.
     */
    private final LinkedBlockingQueue<OrderInfo> orders = new LinkedBlockingQueue<OrderInfo>();
    private Activity activity;
    private BillingStore store;
    private SdkBase sdk;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pkg = activity.getPackageName();
        store = new BillingStore();
        store.addSku("gem", "inapp", "$0.99", 990000, "USD", "Gem", "One gem");
        store.addSku("coin", "inapp", "$1.99", 1990000, "USD", "Coin", "One coin");
        // Makes bindService for the store's bind intent connect to this store object; without it
        // setup would find no billing service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BillingStore.bindIntent(), new ComponentName(BillingStore.PACKAGE, "Store"), store);
        // The tests show "bridge_ad" is the store SKU: ordering "p_gem" buys "gem", and an owned
        // "gem" is reported back as "p_gem", while unmapped names such as "coin" go to the store
        // as they are.
        OrderInfo.regProduct("p_gem", Collections.singletonMap("bridge_ad", "gem"));
        start();
    }

    /**
     * Calling this again mid-test stands for an app restart; its idle() lets the store connection
     * and setup posts finish before the test goes on.
     */
    private void start() throws Exception {
        sdk = SdkMgr.init(activity);
        sdk.setOrderListener(orders::add);
        sdk.ntInit(code -> { });
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The order id is also the developer payload on the buy intent, and user data is "ud_" plus
     * the id, so "o3" gives "ud_o3" and a later report can be matched to its order.
     */
    private OrderInfo order(String pid, String id) {
        OrderInfo o = new OrderInfo(pid);
        o.setOrderId(id);
        o.setUserData("ud_" + id);
        sdk.checkOrder(o);
        return o;
    }

    /** Plays the buy screen that checkOrder opened and hands its result back as the game does. */
    private Intent buyScreen() {
        // Taking the intent from the shadow checks that checkOrder started it for a result and
        // gives the request code the SDK expects back.
        IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // BuyActivity answers paid or cancelled from the running store's pay flag, so create() is
        // enough for it to set its result.
        Activity screen = Robolectric.buildActivity(BuyActivity.class, buy.intent).create().get();
        sdk.sdkOnActivityResult(buy.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return buy.intent;
    }

    @Test
    public void paidOrderIsReportedKeptOnFileAndConsumed() throws Exception {
        store.setPay(true);
        order("p_gem", "o1");
        assertEquals("o1", buyScreen().getStringExtra("payload"));
        // Status 2 is the paid report: its etc JSON is the store purchase, it carries a signature,
        // and the store's empty purchase list afterwards shows the purchase was consumed.
        OrderInfo paid = orders.poll();
        assertEquals(2, paid.getOrderStatus());
        assertEquals("gem", new JSONObject(paid.getOrderEtc()).getString("productId"));
        assertFalse(paid.getSignature().isEmpty());
        assertTrue(store.getPurchases(pkg, "inapp").getStringArrayList("PURCHASE_DATA").isEmpty());

        start(); // a restart reads the kept purchase and its order back
        List<OrderInfo> checked = sdk.getCheckedOrders();
        assertEquals(1, checked.size());
        assertEquals(2, checked.get(0).getOrderStatus());
        assertEquals("ud_o1", checked.get(0).getUserData());
        // Removing by order id drops the kept order, so the next restart finds none.
        sdk.removeCheckedOrders("o1");
        start();
        assertTrue(sdk.getCheckedOrders().isEmpty());
    }

    @Test
    public void unpaidOrderReportsStatus3AndQueriesInventory() throws Exception {
        // The store already owns "gem" with an empty payload, so after "coin" is cancelled (status
        // 3) the SDK's inventory pass also reports "gem" as status 10, with the purchase's orderId
        // used as the order id.
        store.own(pkg, "gem", "");
        order("coin", "o2");
        buyScreen();
        OrderInfo unpaid = orders.poll();
        assertEquals(3, unpaid.getOrderStatus());
        assertEquals("User canceled.", unpaid.getOrderErrReason());
        OrderInfo owned = orders.poll();
        assertEquals(10, owned.getOrderStatus());
        assertEquals("p_gem", owned.getProductId());
        assertEquals(new JSONObject(owned.getOrderEtc()).getString("orderId"), owned.getOrderId());
        store.own(pkg, "coin", "o2"); // a purchase for the dropped order turns up later
        sdk.queryInventory();
        idle();
        // The owned gem is reported again, then the coin bought for "o2" comes with empty user
        // data, since the cancelled order's user data is not attached.
        assertEquals("p_gem", orders.poll().getProductId());
        assertEquals("", orders.poll().getUserData());
    }

    @Test
    public void inventoryReportsOwnedPurchasesWithTheirOrdersUserData() throws Exception {
        order("gem", "o3"); // the buy screen's result never comes back
        store.own(pkg, "gem", "o3");
        sdk.setFeature("ENABLE_GOOGE_PLAY_PROMO_CODES", true);
        // With this feature on, queryInventory itself reports nothing; the owned purchase is
        // reported only after the PURCHASES_UPDATED broadcast, with the waiting order's id and
        // user data.
        sdk.queryInventory();
        idle();
        assertNull(orders.poll());
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        OrderInfo owned = orders.poll();
        assertEquals(10, owned.getOrderStatus());
        assertEquals("o3", owned.getOrderId());
        assertEquals("ud_o3", owned.getUserData());
        sdk.consume(owned);
        assertTrue(sdk.getCheckedOrders().isEmpty());
    }

    @Test
    public void gas3GetsAnOrderIdFromTheOrderServer() throws Exception {
        OrderServer server = new OrderServer();
        // With this feature and the server URL, the order id of an owned purchase comes from the
        // order server, which receives the bridge_uuid prop as uuid; poll waits because the
        // request runs off the main looper.
        sdk.setFeature("UNISDK_JF_GAS3", true);
        sdk.setPropStr(JfGas.URL_PROP, server.url());
        store.own(pkg, "gem", "");
        sdk.queryInventory();
        idle();
        OrderInfo owned = orders.poll(5, TimeUnit.SECONDS);
        assertEquals(10, owned.getOrderStatus());
        JSONObject sent = server.orders().get(owned.getOrderId());
        assertEquals(sdk.getPropStr("bridge_uuid"), sent.getString("uuid"));
        server.stop();
        sdk.queryInventory(); // the kept purchase again, now with no server
        idle();
        // With the server stopped, the same kept purchase is reported as status 3 within fifteen
        // seconds.
        assertEquals(3, orders.poll(15, TimeUnit.SECONDS).getOrderStatus());
    }

    @Test
    public void checkOrderBeforeSetupToastsAndResumeSetsUpAgain() {
        // Dropping the store connection leaves billing not set up; sdkOnResume queues setup again,
        // so an order before idle() only toasts and the same order after idle() starts the buy
        // intent.
        shadowOf(activity.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        sdk.sdkOnResume();
        order("gem", "o4");
        assertEquals("Google Play in-app billing is not available on this device.", ShadowToast.getTextOfLatestToast());
        idle();
        order("gem", "o4");
        assertEquals("o4", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("payload"));
    }

    @Test
    public void querySkuDetailsReportsTheStoresDetails() {
        List<SkuDetailsInfo> details = new ArrayList<SkuDetailsInfo>();
        sdk.setQuerySkuDetailsListener(details::addAll);
        // "none" is not in the catalog, so only "coin" comes back, and no idle is needed before
        // the assertions.
        sdk.querySkuDetails("inapp", List.of("coin", "none"));
        assertEquals(1, details.size());
        assertEquals(1990000, details.get(0).priceAmountMicros);
        assertEquals("USD", details.get(0).priceCurrencyCode);
    }

    @Test
    public void loginSetsItsUidAndExitDisposesAndClears() throws Exception {
        // A bridge made directly reports a fixed login uid once login runs.
        SdkGoogleplaybridge play = new SdkGoogleplaybridge(activity);
        play.login();
        assertEquals("GoogleplayUid", play.getLoginUid());
        store.own(pkg, "gem", "o5");
        sdk.queryInventory();
        idle();
        assertEquals(1, sdk.getCheckedOrders().size());
        // exit clears the checked orders and unbinds the store connection exactly once.
        sdk.exit();
        assertTrue(sdk.getCheckedOrders().isEmpty());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
