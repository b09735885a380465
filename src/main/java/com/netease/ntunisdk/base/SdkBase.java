/*
 * Holds a channel's string properties, its login state and the game's listeners, and forwards the
 * game's calls to the pay instances in sdkInstMap and the login instances in loginSdkInstMap.
 * Results go back through main(): each result method looks its listener up on SdkMgr's current
 * instance, or on this one before any exists, so a sub-instance reports to the listeners the game
 * set on the main one. Subclasses implement init, login, order checks and the like; the other
 * calls either forward to the sub-instances or do nothing. ntInit starts the sub-instances' init
 * before this channel's own.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of every channel: properties and features, the login state, the game's listeners and
 * the pay and login instances that SdkMgr attaches to the main channel.
 */
public abstract class SdkBase {
    private static final String TAG = "UniSDK Base";
    /**
     * The keys that resetCommonProp removes.
     */
    private static final String[] LOGIN_PROPS = {"UIN", "SESSION", "USER_ID", "USR_NAME", "UEMAIL", "LOGIN_STAT", "SAUTH_JSON"};

    protected Context myCtx;
    /** Pay instances, keyed by their getChannel(). */
    protected Map<String, SdkBase> sdkInstMap = new LinkedHashMap<String, SdkBase>();
    /** Login instances, keyed by their getChannel(). */
    protected Map<String, SdkBase> loginSdkInstMap = new LinkedHashMap<String, SdkBase>();

    /**
     * ConcurrentHashMap can be read and written from several threads without locking, but it
     * rejects null keys and values.
     */
    private final Map<String, String> props = new ConcurrentHashMap<String, String>();
    /**
     * The listener fields are read only from the main instance; setting them on a sub-instance has
     * no effect while SdkMgr has an instance.
     */
    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnOrderCheckListener orderListener;
    private OnUpdateRankFinishedListener rankListener;
    private OnUpdateAchievementFinishedListener achievementListener;
    private OnQuestCompletedListener questListener;
    private OnQuerySkuDetailsListener skuDetailsListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract void init(OnFinishInitListener listener);
    public abstract void login();
    public abstract void logout();
    public abstract String getLoginUid();
    public abstract String getLoginSession();
    public abstract String getChannel();
    public abstract String getSDKVersion();
    protected abstract String getUniSDKVersion();

    /** The channel's UniSDK version, for callers outside the channels (the patch check). */
    public final String getUniSdkVersionStr() {
        return getUniSDKVersion();
    }

    public abstract void upLoadUserInfo();
    public abstract void openManager();
    public abstract void checkOrder(OrderInfo order);

    /** Initialises each pay and login instance, then this channel, which reports to the listener. */
    public void ntInit(OnFinishInitListener listener) {
        // A sub-instance's result is only logged; the game's listener hears only this channel's
        // result. Pay instances come first, then login ones, each in insertion order.
        for (final SdkBase inst : subInstances()) {
            inst.init(new OnFinishInitListener() {
                @Override
                public void finishInit(int code) {
                    UniSdkUtils.i(TAG, inst.getChannel() + " finishInit: " + code);
                }
            });
        }
        init(listener);
    }

    private List<SdkBase> subInstances() {
        List<SdkBase> list = new ArrayList<SdkBase>(sdkInstMap.values());
        list.addAll(loginSdkInstMap.values());
        return list;
    }

    /** The instance the game's listeners are set on: SdkMgr's main instance, or this one before it exists. */
    private SdkBase main() {
        // Before SdkMgr has an instance, listeners set on this object are the ones used.
        SdkBase inst = SdkMgr.getInst();
        return inst == null ? this : inst;
    }

    // ---- properties and features ----

    public String getPropStr(String key) {
        return getPropStr(key, "");
    }

    public String getPropStr(String key, String defaultValue) {
        // A null key throws NullPointerException from the map.
        String value = props.get(key);
        return value == null ? defaultValue : value;
    }

    /** A null value removes the property. */
    public void setPropStr(String key, String value) {
        // Removal stands in for a null value, since the map cannot hold one.
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public int getPropInt(String key, int defaultValue) {
        // A missing key gives parseInt(null), which throws NumberFormatException, so it returns
        // defaultValue, as do values such as "true" or " 1".
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public void setFeature(String name, boolean enabled) {
        // Features share the property map as "1" or "0", so setPropStr(name, "1") also enables
        // one.
        setPropInt(name, enabled ? 1 : 0);
    }

    public boolean hasFeature(String name) {
        return getPropInt(name, 0) == 1;
    }

    public boolean hasLogin() {
        // Only the text "1" counts as logged in; an absent key or any other value does not.
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    public void setLoginStat(int stat) {
        setPropInt("LOGIN_STAT", stat);
    }

    /** Clears the login properties here and on the main instance. */
    public void resetCommonProp() {
        // When this object is the main instance, each key is removed twice with no effect beyond
        // the first.
        for (String key : LOGIN_PROPS) {
            props.remove(key);
            main().props.remove(key);
        }
    }

    /** Clears this instance's own properties and features (its login state among them), as on exit. */
    protected void resetFields() {
        // Only this instance's map is cleared; the main instance keeps its properties.
        props.clear();
    }

    /**
     * Adds key to the login auth JSON (SAUTH_JSON) that the game sends to its server; with isJson
     * the value is itself parsed as JSON.
     */
    public void setJFSauth(String key, String value, boolean isJson) {
        try {
            // Starts from the current SAUTH_JSON or an empty object: setJFSauth("ext",
            // "{\"a\":1}", true) on an empty one stores {"ext":{"a":1}}. A value that is not JSON
            // is logged and leaves SAUTH_JSON unchanged.
            JSONObject sauth = new JSONObject(getPropStr("SAUTH_JSON", "{}"));
            sauth.put(key, isJson ? new JSONObject(value) : value);
            setPropStr("SAUTH_JSON", sauth.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "setJFSauth " + key + ": " + e.getMessage());
        }
    }

    public void saveClientLog(OrderInfo order, String extra) {
        UniSdkUtils.i(TAG, "clientLog channel=" + getChannel() + " order=" + (order == null ? null : OrderInfo.obj2Json(order)) + " extra=" + extra);
    }

    /**
     * Opens url in a WebView over the game's Activity: a POST of webview_body when webview_post is
     * 1, full screen when WEBVIEW_FULLFIT is "1" and with a close button when WEBVIEW_CLBTN is "1".
     */
    public void ntOpenWebView(final String url) {
        // runOnUiThread and the Dialog both need an Activity, so another Context only logs a
        // warning.
        if (!(myCtx instanceof Activity)) {
            UniSdkUtils.w(TAG, "ntOpenWebView needs an Activity");
            return;
        }
        final Activity activity = (Activity) myCtx;
        // webview_post and webview_body are read from this instance, while WEBVIEW_FULLFIT and
        // WEBVIEW_CLBTN are read from the main instance.
        final boolean post = getPropInt("webview_post", 0) == 1;
        final String body = getPropStr("webview_body");
        final boolean fullFit = "1".equals(main().getPropStr("WEBVIEW_FULLFIT"));
        final boolean closeButton = "1".equals(main().getPropStr("WEBVIEW_CLBTN"));
        // Views are built on the UI thread from values captured beforehand, so later property
        // changes do not affect this dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity, fullFit
                        ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Dialog);
                FrameLayout layout = new FrameLayout(activity);
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                layout.addView(webView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (closeButton) {
                    Button close = new Button(activity);
                    close.setText("Close");
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // FrameLayout draws later children on top, so the button sits over the WebView
                    // in its top end corner.
                    layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                }
                dialog.setContentView(layout);
                if (post) {
                    // An unset webview_body posts an empty body, because getPropStr defaults to
                    // "".
                    webView.postUrl(url, body.getBytes(StandardCharsets.UTF_8));
                } else {
                    webView.loadUrl(url);
                }
                dialog.show();
            }
        });
    }

    // ---- the game's listeners (set on the main instance) and the results handed to them ----

    public void setLoginListener(OnLoginDoneListener l) { loginListener = l; }
    public void setLogoutListener(OnLogoutDoneListener l) { logoutListener = l; }
    public void setOrderListener(OnOrderCheckListener l) { orderListener = l; }
    public void setUpdateRankListener(OnUpdateRankFinishedListener l) { rankListener = l; }
    public void setUpdateAchievementListener(OnUpdateAchievementFinishedListener l) { achievementListener = l; }
    public void setQuestListener(OnQuestCompletedListener l) { questListener = l; }
    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener l) { skuDetailsListener = l; }

    public void loginDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " loginDone: " + code);
        // The listener is looked up at call time, so the one current when the result arrives is
        // used.
        OnLoginDoneListener l = main().loginListener;
        if (l != null) l.loginDone(code);
    }

    public void logoutDone(int code) {
        UniSdkUtils.i(TAG, getChannel() + " logoutDone: " + code);
        OnLogoutDoneListener l = main().logoutListener;
        if (l != null) l.logoutDone(code);
    }

    public void checkOrderDone(OrderInfo order) {
        UniSdkUtils.i(TAG, getChannel() + " checkOrderDone: " + order);
        OnOrderCheckListener l = main().orderListener;
        if (l != null) l.orderCheckDone(order);
    }

    public void updateRankFinished(boolean success) {
        OnUpdateRankFinishedListener l = main().rankListener;
        if (l != null) l.updateRankFinished(success);
    }

    public void updateAchievementFinished(boolean success) {
        OnUpdateAchievementFinishedListener l = main().achievementListener;
        if (l != null) l.updateAchievementFinished(success);
    }

    public void onQuestCompleted(String quest) {
        OnQuestCompletedListener l = main().questListener;
        if (l != null) l.onQuestCompleted(quest);
    }

    public void querySkuDetailsDone(List<SkuDetailsInfo> skuDetails) {
        OnQuerySkuDetailsListener l = main().skuDetailsListener;
        if (l != null) l.querySkuDetailsDone(skuDetails);
    }

    // ---- calls a channel may leave alone: handed on to the pay and login instances ----

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // A subclass that overrides this without calling super stops the forwarding.
        for (SdkBase inst : subInstances()) inst.sdkOnActivityResult(requestCode, resultCode, data);
    }

    public void sdkOnResume() {
        for (SdkBase inst : subInstances()) inst.sdkOnResume();
    }

    public void sdkOnPause() {
        for (SdkBase inst : subInstances()) inst.sdkOnPause();
    }

    public void exit() {
        for (SdkBase inst : subInstances()) inst.exit();
    }

    public void queryInventory() {
        // Pay-only calls go to sdkInstMap alone, not to the login instances.
        for (SdkBase inst : sdkInstMap.values()) inst.queryInventory();
    }

    protected void queryInventory4PromoCodes() {
        for (SdkBase inst : sdkInstMap.values()) inst.queryInventory4PromoCodes();
    }

    public void querySkuDetails(String itemType, List<String> skus) {
        for (SdkBase inst : sdkInstMap.values()) inst.querySkuDetails(itemType, skus);
    }

    public void consume(OrderInfo order) {
        for (SdkBase inst : sdkInstMap.values()) inst.consume(order);
    }

    public void removeCheckedOrders(String orderId) {
        for (SdkBase inst : sdkInstMap.values()) inst.removeCheckedOrders(orderId);
    }

    public List<OrderInfo> getCheckedOrders() {
        List<OrderInfo> orders = new ArrayList<OrderInfo>();
        // Each pay instance's checked orders are joined in map order; the list is empty when there
        // are none.
        for (SdkBase inst : sdkInstMap.values()) orders.addAll(inst.getCheckedOrders());
        return orders;
    }

    // ---- calls a channel without the feature leaves as they are ----

    public void setDebugMode(boolean debug) {
    }

    public void share(ShareInfo shareInfo) {
    }

    public void extendFunc(String json) {
        // Calls that no channel handles are only logged.
        UniSdkUtils.d(TAG, getChannel() + " extendFunc not handled: " + json);
    }

    /** The channel's own fields for the order server; none by default. */
    public Map<String, String> getJfPaylMap(OrderInfo order) {
        // JfGas adds these entries after product_id, channel and user_data, so a key with one of
        // those names replaces that field.
        return new HashMap<String, String>();
    }

    /**
     * No-op default; the base never calls updateRankFinished, so the game's listener hears only
     * from a channel that overrides this.
     */
    public void updateRank(String id, double score) {
    }

    public void displayLeaderboard(String leaderboardId) {
    }

    public void updateAchievement(String achievementId, int step) {
    }

    public void displayAchievement() {
    }

    public void updateEvent(String eventId, int incrementAmount) {
    }

    public void displayQuests(int[] questSelectors) {
    }
}
