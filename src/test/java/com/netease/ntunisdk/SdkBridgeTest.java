/*
 * Robolectric tests of SdkBridge as SdkMgr's main channel. start builds it from a JSON config,
 * registers listeners that record codes into results (login as is, logout plus 100, init plus
 * 1000) and runs ntInit. The bridge keeps a UUID both in a private file and in
 * SharedPreferencesHelper, and storedUuid asserts that the two agree. Login writes a SAUTH_JSON
 * property whose extra_data the tests read, and for some is_guest_login values opens a dialog
 * whose WebView posts to an account page, which the PostingWebView shadow captures.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkBridgeTest.PostingWebView.class)
public class SdkBridgeTest {
    /** Robolectric's WebView leaves postUrl out; this one keeps what was posted. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * url and body hold the last postUrl call and stay null until one happens.
         */
        String url;
        String body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // The body is decoded with the platform's default charset.
            this.body = new String(postData);
        }
    }

    private Activity activity;
    private SdkBase sdk;
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = start();
    }

    private SdkBase start() throws Exception {
        // Each call makes a new instance on the same activity, so a second start shows what
        // survives through storage.
        SdkBase inst = SdkMgr.init(activity, new JSONObject("{\"main\":\"com.netease.ntunisdk.SdkBridge\"}"));
        inst.setLoginListener(code -> results.add(code));
        inst.setLogoutListener(code -> results.add(100 + code));
        inst.ntInit(code -> results.add(1000 + code));
        return inst;
    }

    private String storedUuid() throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(activity.openFileInput("bridge_uuid.txt")))) {
            assertEquals(r.readLine(), SharedPreferencesHelper.getInstance(activity).getSharedPreference(SharedPreferencesHelper.UUID_KEY, null));
            return (String) SharedPreferencesHelper.getInstance(activity).getSharedPreference(SharedPreferencesHelper.UUID_KEY, null);
        }
    }

    private JSONObject extraData() throws Exception {
        return new JSONObject(sdk.getPropStr("SAUTH_JSON")).getJSONObject("extra_data");
    }

    @Test
    public void initKeepsUuidAndReadsAdId() throws Exception {
        assertEquals(List.of(1000), results);
        assertTrue(sdk.hasFeature("FEATURE_NEED_UNITED_LOGIN") && sdk.hasFeature("FEATURE_HAS_ACHIEVEMENT"));
        String uuid = sdk.getPropStr("bridge_uuid");
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, uuid.length());
        assertEquals(uuid, storedUuid());
        // A new instance reads the saved UUID back instead of making another.
        assertEquals(uuid, start().getPropStr("bridge_uuid"));

        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-1");
        // Polls up to 100 times, 50 ms apart, about 5 seconds, until getGoogleAdId returns the new
        // value, so login runs after it is seen.
        for (int i = 0; i < 100 && !"ad-1".equals(Utils.getGoogleAdId(activity)); i++) {
            Thread.sleep(50);
        }
        sdk.login();
        assertEquals("ad-1", extraData().getString("adv_id"));
        assertEquals("1", extraData().getString("enable_adv_track"));
    }

    @Test
    public void loginCodesAndSession() throws Exception {
        sdk.setPropStr("DEVICE_ID", "dev-1");
        // Guest values "0" and "1" log in without a dialog, each reporting 0 and putting the
        // device id, guest flag and UUID into SAUTH_JSON.
        for (String guest : new String[] {"0", "1"}) {
            sdk.setPropStr("is_guest_login", guest);
            sdk.login();
            assertEquals("dev-1", new JSONObject(sdk.getPropStr("SAUTH_JSON")).getString("deviceid"));
            assertEquals(guest, extraData().getString("is_guest_login"));
            assertEquals(sdk.getPropStr("bridge_uuid"), extraData().getString("uuid"));
        }
        assertEquals("0", sdk.getLoginUid());
        assertEquals("bridgeSession", sdk.getLoginSession());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        sdk.logout();
        assertEquals("", sdk.getLoginUid());
        assertEquals("not_login", sdk.getLoginSession());

        sdk.setPropStr("is_guest_login", "4");
        sdk.login();
        // Traced: 1000 from init, 0 and 0 from the two logins, 100 from logout (100 + 0), and 10
        // from the login with guest value "4", which fails and leaves SAUTH_JSON empty.
        assertEquals(List.of(1000, 0, 0, 100, 10), results);
        assertFalse(sdk.hasLogin());
        assertEquals("", sdk.getPropStr("SAUTH_JSON"));
    }

    private PostingWebView openedPage(String guest) {
        sdk.setPropStr("is_guest_login", guest);
        sdk.login();
        // The dialog is shown through the main looper, which is idled before looking for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        // The WebView is the first child of the content's first child; the second child is the
        // close control clicked below.
        return Shadow.extract(((ViewGroup) layout.getChildAt(0)).getChildAt(0));
    }

    @Test
    public void transferAndRegistrationPages() throws Exception {
        sdk.setPropStr("GAMEID", "g42");
        PostingWebView page = openedPage("2");
        // Guest value "2" opens the update page with GAMEID in the path and posts the UUID; "3"
        // opens the reg page, and DEBUG_MODE 1 switches to the test host.
        assertEquals("https://accounts.example/ntv/g42/update/top?type=2", page.url);
        assertEquals("UUID=" + sdk.getPropStr("bridge_uuid"), page.body);
        assertEquals("2", extraData().getString("is_guest_login"));
        assertEquals(sdk.getPropStr("bridge_uuid"), extraData().getString("uuid"));

        sdk.setPropInt("DEBUG_MODE", 1);
        page = openedPage("3");
        assertEquals("https://test.accounts.example/ntv/g42/reg/top?type=2", page.url);
        assertEquals("3", extraData().getString("is_guest_login"));
        // Each page-opening login still reports 0 at once, and no further code follows.
        assertEquals(List.of(1000, 0, 0), results);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());

        sdk.setPropStr("GAMEID", "");
        page = openedPage("2");
        // With GAMEID empty the placeholder stays in the URL unreplaced.
        assertEquals("https://test.accounts.example/ntv/#gameid#/update/top?type=2", page.url);
    }

    @Test
    public void extendFuncRemakesUuid() throws Exception {
        String uuid = sdk.getPropStr("bridge_uuid");
        sdk.extendFunc("{\"methodId\":\"other\"}");
        sdk.extendFunc("not json");
        // Another methodId and non-JSON input both leave the UUID unchanged.
        assertEquals(uuid, sdk.getPropStr("bridge_uuid"));

        sdk.extendFunc("{\"methodId\":\"create_new_uuid\"}");
        String made = sdk.getPropStr("bridge_uuid");
        assertNotEquals(uuid, made);
        // create_new_uuid makes a different UUID and stores it in both places.
        assertEquals(made, storedUuid());
    }

    @Test
    public void checkOrderWithoutPayChannel() {
        sdk.checkOrder(new OrderInfo("gem"));
        // With no payment channel, checkOrder only logs; the test looks for that text under
        // SdkBridge.TAG.
        assertTrue(ShadowLog.getLogsForTag(SdkBridge.TAG).stream().anyMatch(l -> l.msg.contains("No pay way")));
    }
}
