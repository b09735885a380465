/*
 * Acts as a UniSDK channel that logs in without a real account: a device UUID from Utils is
 * published on the shared SdkMgr instance as bridge_uuid and sent inside extra_data. init and
 * login both publish that UUID. login also fills fixed session props, then branches on the
 * is_guest_login prop, opening a registration or transfer web page for some values before it
 * reports the result. Orders go to another registered SDK instance chosen by channel, and
 * achievement calls go to the login instance keyed google, while extendFunc can replace the
 * published UUID on request.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkBridge extends SdkBase {
    public static final String TAG = "UniSdk Bridge";
    //SDK的版本
    private static final String VER = "3";
    //渠道静态
    private static final String CHANNEL = "bridge";
    private static final int TYPE_ID = 2;
    /**
     * bridge_ad is the only fallback channel listed in PAY_CHANNELS_ORDER.
     */
    private static final String BRIDGE_AD = "bridge_ad";
    private static final String GOOGLE = "google" ;
    //渠道下单的优先级
    private static final String[] PAY_CHANNELS_ORDER = {
            BRIDGE_AD,
    };

    public SdkBridge(Context gameCtx) {
        super(gameCtx);
        UniSdkUtils.d(TAG, "SdkBridge [constructed]");
    }



    @Override
    public void init(OnFinishInitListener initListner) {
        UniSdkUtils.d(TAG, "SdkBridge [init]");
        // The features are set before finishInit, so they are already recorded when the listener
        // runs.
        setFeature("FEATURE_NEED_UNITED_LOGIN", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);
        String gameId = getPropStr("GAMEID");
        UniSdkUtils.d(TAG, "SdkBridge [init] gameId="+gameId);

        // false is passed here and in login, whereas extendFunc passes true when it asks for a new
        // UUID; the result goes on the shared SdkMgr instance rather than on this instance's
        // props.
        String uuid = Utils.getUuid(myCtx,false);
        UniSdkUtils.d(TAG, "SdkBridge [init] uuid=" + uuid);
        SdkMgr.getInst().setPropStr("bridge_uuid", uuid);
        // The ad id and tracking flag are only logged here; login reads them again to put them
        // into extra_data.
        String googleAdid = Utils.getGoogleAdId(myCtx);
        String isLimitAdTrackingEnable = Utils.isLimitAdTrackingEnable(myCtx);
        UniSdkUtils.d(TAG, "SdkBridge [init] isLimitAdTrackingEnable=" + isLimitAdTrackingEnable);
        UniSdkUtils.d(TAG, "SdkBridge [init] googleAdid=" + googleAdid);
        // Init finishes synchronously with code 0, and a null listener is simply skipped.
        if (initListner != null)
            initListner.finishInit(0);
    }



    @Override
    public void login() {
        UniSdkUtils.d(TAG, "SdkBridge [login]");
        setJFSauth("deviceid", getPropStr("DEVICE_ID"), false);
        //getUuid是SDK自己实现的获取UUID的方法
        String uuid = Utils.getUuid(myCtx,false);
        // UIN, SESSION and LOGIN_STAT get fixed values before the branch below, and getLoginUid
        // and getLoginSession return the first two while hasLogin is true.
        setPropStr("UIN", "0");
        SdkMgr.getInst().setPropStr("bridge_uuid", uuid);
        setPropStr("SESSION", "bridgeSession");
        setPropInt("LOGIN_STAT",1);
        // Defaults to 0 when unset, which takes the first branch below and completes login at
        // once.
        String isGuestLogin = getPropStr("is_guest_login", "0");

        String googleAdid = Utils.getGoogleAdId(myCtx);
        String isLimitAdTrackingEnable = Utils.isLimitAdTrackingEnable(myCtx);
        UniSdkUtils.d(TAG, "SdkBridge [login] isLimitAdTrackingEnable=" + isLimitAdTrackingEnable);
        UniSdkUtils.d(TAG, "SdkBridge [login] googleAdid=" + googleAdid);

        // extra_data carries the guest flag, the UUID, the tracking flag and the ad id; a
        // JSONException is only logged, and the fields put before it are kept.
        JSONObject json_extra = new JSONObject();
        try {
            json_extra.put("is_guest_login",isGuestLogin);
            json_extra.put("uuid",uuid);
            json_extra.put("enable_adv_track", isLimitAdTrackingEnable);
            json_extra.put("adv_id", googleAdid);
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "SdkBridge [login] JSONException="+e);
            e.printStackTrace();
        }
        UniSdkUtils.d(TAG, "SdkBridge [login] isGuestLogin="+isGuestLogin);
        UniSdkUtils.d(TAG, "SdkBridge [login] extra="+json_extra);
        // Set for every dispatch below; any other value clears it again with the common props.
        setJFSauth("extra_data", json_extra.toString(), true);

        // DEBUG_MODE 1 selects the test pages; any other value, including the default 0, selects
        // the release pages.
        int isDebug = getPropInt("DEBUG_MODE", 0);//非debug
        UniSdkUtils.d(TAG, "SdkBridge [login] isDebug="+isDebug);
        // Values 0 and 1 finish login directly. Value 2 opens the transfer page and value 3 the
        // registration page, and each still reports code 0 right after the page is opened, without
        // waiting for it. Any other value, such as 5, resets the common props and reports code 10.
        if("0".equals(isGuestLogin)){//游客
            loginDone(0);

        }else if("1".equals(isGuestLogin)){//登录
            loginDone(0);
        }else if("2".equals(isGuestLogin)){//引き継ぎ
            if (1 == isDebug){//当前为debug模式
                UniSdkUtils.d(TAG, "SdkBridge [login] debug url= "+Const.TRANSFERRING_URL_DEBUG);
                openWebView(uuid, Const.TRANSFERRING_URL_DEBUG);
            }else{//当前为非debug模式
                UniSdkUtils.d(TAG, "SdkBridge [login] release url="+Const.TRANSFERRING_URL);
                openWebView(uuid,Const.TRANSFERRING_URL);
            }
            loginDone(0);

        }else if("3".equals(isGuestLogin)){//引継・登録　
            if (1 == isDebug){//当前为debug模式
                UniSdkUtils.d(TAG, "SdkBridge [login] debug url="+Const.REGISTRATION_URL_DEBUG);
                openWebView(uuid, Const.REGISTRATION_URL_DEBUG);
            }else{//当前为非debug模式
                UniSdkUtils.d(TAG, "SdkBridge [login] release url="+Const.REGISTRATION_URL);
                openWebView(uuid,Const.REGISTRATION_URL);
            }
            loginDone(0);
        }else{
            resetCommonProp();
            loginDone(10);
        }

    }

    @Override
    public String getLoginSession() {
        // Returns the not_login marker instead of a stored session while logged out.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void logout() {
        UniSdkUtils.d(TAG, "SdkBridge [logout]");
        // Common props are cleared before logoutDone is reported.
        resetCommonProp();
        logoutDone(0);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo() {
        UniSdkUtils.d(TAG, "SdkBridge [upLoadUserInfo]");
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    /**
     * Both version getters return the same VER value.
     */
    @Override
    public String getUniSDKVersion() {
        return VER;
    }

    @Override
    public void openManager() {
    }

    /**
     * Opens the page as a POST that carries the UUID; an empty uuid or url only logs and returns,
     * and the login that called it still reports its result.
     */
    private void openWebView(String uuid, String strUrl){
        if (TextUtils.isEmpty(uuid)){
            UniSdkUtils.d(TAG, "SdkBridge [openWebView] uuid id null");
            return;
        }
        if (TextUtils.isEmpty(strUrl)){
            UniSdkUtils.d(TAG, "SdkBridge [openWebView] url  null");
            return;
        }
        if (strUrl.contains("#gameid#")) {
            String gameId = getPropStr("GAMEID");
            UniSdkUtils.d(TAG, "SdkBridge [openWebView] gameId=" + gameId);
            // With GAMEID g1 the placeholder segment becomes g1; with an empty GAMEID the
            // placeholder stays in the address.
            if (!TextUtils.isEmpty(gameId)) {
                strUrl = strUrl.replace("#gameid#", gameId);
            }
        }
        UniSdkUtils.d(TAG, "SdkBridge [openWebView] url=" + strUrl);
        // The POST flag, the body (UUID=abc for uuid abc) and the full-fit and close-button props
        // are all set before ntOpenWebView, which is called last.
        setPropInt("webview_post", 1);
        setPropStr("webview_body", "UUID="+ uuid);
        SdkMgr.getInst().setPropStr("WEBVIEW_FULLFIT", "1");
        SdkMgr.getInst().setPropStr("WEBVIEW_CLBTN", "1");
        ntOpenWebView(strUrl);
    }

    /**
     * Routes the order to the instance whose key matches the order's own channel. Otherwise the
     * first key of PAY_CHANNELS_ORDER present in sdkInstMap takes it, and the order's channel is
     * rewritten to that key.
     */
    @Override
    public void checkOrder(OrderInfo order) {
        UniSdkUtils.i(TAG, "SdkBridge [checkOrder]  order= " + OrderInfo.obj2Json(order));
        String orderChannel = order.getOrderChannel();
        if (sdkInstMap!=null)
            UniSdkUtils.i(TAG,"SdkBridge [checkOrder] sdkInstMap="+sdkInstMap.toString());
        if (sdkInstMap.containsKey(orderChannel)) {
            UniSdkUtils.i(TAG, "SdkBridge [checkOrder] "+orderChannel+" checkOrder");
            order.setOrderChannel(orderChannel);
            sdkInstMap.get(orderChannel).checkOrder(order);
        } else {
            boolean flag = false;
            for (String channel : PAY_CHANNELS_ORDER) {
                if (sdkInstMap.containsKey(channel)) {
                    flag = true;
                    UniSdkUtils.i(TAG, "SdkBridge [checkOrder] "+channel+" checkOrder");
                    order.setOrderChannel(channel);
                    sdkInstMap.get(channel).checkOrder(order);
                    break;
                }

            }
            // When no candidate matches, the order is only logged and no instance receives it.
            if (!flag) {
                UniSdkUtils.w(TAG, "SdkBridge [checkOrder] No pay way");
            }
        }
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.d(TAG, "SdkBridge [extendFunc]");
        UniSdkUtils.d(TAG, "SdkBridge [extendFunc] json="+json.toString());
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString throws JSONException when methodId is absent, and that is caught and only
            // logged; unknown method ids are ignored.
            String method = jsonObject.getString("methodId");
            if ("create_new_uuid".equals(method)) {
                //生成新的UUID
                String uuid = Utils.getUuid(myCtx,true);
                UniSdkUtils.d(TAG, "SdkBridge [extendFunc] method="+method+", uuid="+uuid);
                // UIN goes back to 0 and bridge_uuid is replaced, while SESSION and LOGIN_STAT
                // keep their values.
                setPropStr("UIN", "0");
                SdkMgr.getInst().setPropStr("bridge_uuid", uuid);
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "SdkBridge [extendFunc] JSONException="+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Delegated to the login instance keyed google; when none is registered the call does nothing.
     */
    @Override
    public void displayAchievement(){
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            SdkBase sdkInst = loginSdkInstMap.get(GOOGLE);
            sdkInst.displayAchievement();
        }
    }
    /**
     * Passes the id and step unchanged to the same google instance, and does nothing when it is
     * absent.
     */
    @Override
    public void updateAchievement(String achievenmentId, int step){
        if (loginSdkInstMap.containsKey(GOOGLE)) {
            SdkBase sdkInst = loginSdkInstMap.get(GOOGLE);
            sdkInst.updateAchievement(achievenmentId, step);
        }
    }
}
