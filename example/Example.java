/*
 * Runs one Robolectric test that drives the SDK's parts in turn on a single Activity: bridge
 * login, live playback, the crash report, the patch check, the google channel, billing and the
 * protocol dialog. Each step prints what its listeners, loopers and local servers received rather
 * than asserting on it. The local servers are reached through system properties set before the
 * code under test runs, and are stopped when their step ends. Work that the code posts is run by
 * idling the loopers explicitly, and waits on worker threads are bounded polls.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.android.vending.billing.BillingStore;
import com.android.vending.billing.BuyActivity;
import com.google.android.gms.auth.api.signin.SignInScreen;
import com.google.android.gms.common.api.GoogleApiClient;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.neox.CCPlayer;
import com.netease.neox.PluginCCLive;
import com.netease.neox.PluginCrashHunter;
import com.netease.neox.engine.ShadowCCPlayer;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.protocol.ProtocolManager;
import com.netease.ntunisdk.base.update.patch.PatchManager;
import com.netease.ntunisdk.base.update.patch.RemoteRequester;

import crashserver.CrashServer;
import updateserver.UpdateServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The game's part, run by the README's start command under Robolectric; prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start, postCreate, resume and visible, so
        // every part below gets a resumed Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The order matters: bridge creates SdkMgr's first instance, patch reuses whatever
        // instance exists, and google and billing each replace it with a fresh init.
        bridge(activity);
        live(activity);
        crash(activity);
        patch(activity);
        google(activity);
        billing(activity);
        protocol(activity);
    }

    private void bridge(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity);
        // Set before login because loginDone looks the listener up on the main instance at the
        // moment it reports, so a listener set later would miss this result.
        sdk.setLoginListener(code -> System.out.println("login: " + code + " uid=" + sdk.getLoginUid()
                + " session=" + sdk.getLoginSession() + " sauth=" + sdk.getPropStr("SAUTH_JSON")));
        sdk.ntInit(code -> System.out.println("init: " + code + " bridge_uuid=" + sdk.getPropStr("bridge_uuid")));
        sdk.login();
    }

    /** The engine's part: the live plug-in plays a stream for 1 s; prints what the engine got. */
    private void live(Activity activity) {
        PluginCCLive plugin = new PluginCCLive();
        plugin.onCreate(activity, null);
        CCPlayer player = plugin.createCCPlayer();
        player.setHandle(7);
        player.login("game", "viewer@example.com", "");
        player.playLive("rtmp://127.0.0.1/live/1?size=1280x720&vbrs=high,standard");
        // Advances the main looper by one second of virtual time, running the playback work posted
        // for that span.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Called before the reads below, so the printed texture, size and position are those after
        // this update.
        player.updateExternal();
        System.out.println("live: texture=" + player.getTextureName() + " size=" + player.getWidth() + "x"
                + player.getHeight() + " position=" + player.getCurrentPosition());
        // CALLS is a static list on the shadow class, so it holds every engine call recorded in
        // this run so far, not only this player's.
        ShadowCCPlayer.CALLS.forEach(call -> System.out.println("engine got: " + call));
        plugin.destroyCCPlayer(player);
    }

    private void crash(Activity activity) throws Exception {
        CrashServer server = new CrashServer();
        // The local server's URL is published under MyNetworkUtils.SERVER_PROPERTY before the
        // hunter is created or sends anything.
        System.setProperty(MyNetworkUtils.SERVER_PROPERTY, server.url());
        PluginCrashHunter hunter = new PluginCrashHunter();
        hunter.onCreate(activity, null);
        hunter.postHunterMessage("hello", "a hunter message");
        System.out.println("crash server received: " + server.reports());
        server.stop();
    }

    /** The patch check against the update server stand-in with one patch on offer, signed by a key of its own. */
    private void patch(Activity activity) throws Exception {
        UpdateServer server = new UpdateServer();
        System.setProperty(RemoteRequester.SERVER_URL_PROPERTY, server.url());
        // Reuses the instance that bridge created when one exists, so the patch check sees that
        // channel.
        SdkBase sdk = SdkMgr.getInst() != null ? SdkMgr.getInst() : SdkMgr.init(activity);
        byte[] dex = "patch dex".getBytes();
        StringBuilder md5 = new StringBuilder();
        // Uppercase hex of the MD5 digest, two characters per byte: the 16 digest bytes give a
        // 32-character string.
        for (byte b : MessageDigest.getInstance("MD5").digest(dex)) md5.append(String.format("%02X", b));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(gen.generateKeyPair().getPrivate());
        // The signature is over the hex text of the digest, not the raw digest bytes; its Base64
        // form becomes hash_value below.
        signer.update(md5.toString().getBytes());
        // Served under the same relative path that the offer gives as download_url.
        server.put("files/fix1.dex", dex);
        // The offer is keyed by the channel, and its size is dex.length, 9 bytes for "patch dex".
        server.offer(sdk.getChannel(), new JSONObject().put("unisdk_ver", "4").put("name", "fix1.dex")
                .put("channel", sdk.getChannel()).put("size", dex.length).put("download_url", "files/fix1.dex")
                .put("hash_value", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
        PatchManager.checkUpdate(activity, sdk, new ArrayList<>(), new ArrayList<>(), "g1", "", sdk.getChannel(), "", "");
        // Polls for at most 100 rounds, about 10 s of real sleep, until UniPatchManager has logged
        // two messages; each round sleeps 100 ms for the worker threads, then idles the main
        // looper by one virtual second to run what they posted.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("UniPatchManager").size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniPatchManager")) System.out.println(item.msg);
        for (JSONObject report : server.reports) System.out.println("reported: " + report.getString("step") + " " + report.getString("name"));
        server.stop();
    }

    /** google as the main channel: login through the sign-in screen, a score and an achievement. */
    private void google(Activity activity) throws Exception {
        // Replaces SdkMgr's instance with one whose main channel is the google channel.
        SdkBase sdk = SdkMgr.init(activity, new JSONObject("{main: 'com.netease.ntunisdk.SdkGoogle'}"));
        sdk.setLoginListener(code -> System.out.println("google login: " + code + " uid=" + sdk.getLoginUid()
                + " name=" + sdk.getPropStr("USR_NAME") + " email=" + sdk.getPropStr("UEMAIL") + " session=" + sdk.getLoginSession()));
        sdk.setUpdateRankListener(ok -> System.out.println("google updateRank: " + ok));
        sdk.setUpdateAchievementListener(ok -> System.out.println("google updateAchievement: " + ok));
        sdk.ntInit(code -> System.out.println("google init: " + code));
        // Each pass idles every looper; three passes let work that one looper posts to another run
        // through up to three hops.
        Runnable idle = () -> {
            for (int i = 0; i < 3; i++) ShadowLooper.getAllLoopers().forEach(l -> shadowOf(l).idle());
        };
        sdk.login();
        idle.run();
        // the user picks an account on the sign-in screen, whose result the game hands back
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("google sign-in screen: " + screen.intent.getAction());
        // The chosen account is handed back with the original request code, as the game's own
        // onActivityResult would do.
        sdk.sdkOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                SignInScreen.choose(activity, screen.intent, "1001", "Ann", "ann@example.com"));
        sdk.updateRank("high_score", 4200);
        sdk.updateAchievement("first_win", 0);
        idle.run();
        // Prints 0 when nothing was stored under board_high_score.
        System.out.println("google board high_score: " + GoogleApiClient.device(activity).getLong("board_high_score", 0));
    }

    /** Play billing: the device's store (a stand-in whose buy screen answers unpaid), SKU details, one order. */
    private void billing(Activity activity) throws Exception {
        BillingStore store = new BillingStore();
        store.addSku("gem_small", "inapp", "$0.99", 990000, "USD", "Gems", "A handful of gems");
        // Registers the store as the binder that any bindService with BillingStore.bindIntent()
        // connects to, before the SDK is initialised.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BillingStore.bindIntent(),
                new ComponentName(BillingStore.PACKAGE, "BillingStore"), store);
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setQuerySkuDetailsListener(details -> System.out.println("sku details: " + details));
        sdk.setOrderListener(order -> System.out.println("order: " + order));
        sdk.ntInit(code -> System.out.println("billing init: " + code));
        // Runs posted main-looper work, such as the service-connection callback, before the SKU
        // query is made.
        shadowOf(Looper.getMainLooper()).idle();
        sdk.querySkuDetails("inapp", Arrays.asList("gem_small"));
        OrderInfo order = new OrderInfo("gem_small");
        order.setOrderId("example-order-1");
        order.setUserData("example user data");
        // Starts the purchase, which opens the store's buy screen for result.
        sdk.checkOrder(order);
        // The store's buy screen runs, and the game hands its result to the SDK.
        IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // Only create() runs; the buy screen sets its result there, and its result code and intent
        // are then read through the shadow.
        Activity screen = Robolectric.buildActivity(BuyActivity.class, buy.intent).create().get();
        // Handed back with the request code of the original start, so the channel can match it to
        // the purchase.
        sdk.sdkOnActivityResult(buy.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // Runs what the result posted, so the order listener has reported before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void protocol(Activity activity) throws Exception {
        ProtocolManager protocol = new ProtocolManager(activity);
        // showProtocol loads on a worker thread and posts to the UI thread: wait for that post and run it.
        Callable<Dialog> ui = () -> {
            // Waits up to 500 × 10 ms, about 5 s, while the main looper has nothing queued, then
            // runs whatever was posted and returns the latest dialog.
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog();
        };
        // Drains main-looper work first, so the wait in ui stops only for the post that
        // showProtocol makes.
        shadowOf(Looper.getMainLooper()).idle();
        protocol.showProtocol("player-1", false);
        Dialog dialog = ui.call();
        ArrayList<View> agree = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains "Agree" in any letter case.
        dialog.getWindow().getDecorView().findViewsWithText(agree, "Agree", View.FIND_VIEWS_WITH_TEXT);
        System.out.println("protocol: shown=" + dialog.isShowing() + " version=" + protocol.getProtocolData().getVersion()
                + " text=" + protocol.getProtocolData().getText());
        // The last match in view order is clicked.
        agree.get(agree.size() - 1).performClick();
        System.out.println("protocol: agreed, shown=" + dialog.isShowing());
        // Dialog count before the second show; if it is unchanged afterwards, that call showed no
        // view.
        int dialogs = ShadowDialog.getShownDialogs().size();
        protocol.showProtocol("player-1", false);
        ui.call();
        System.out.println("protocol: shown again, finished without a view="
                + (ShadowDialog.getShownDialogs().size() == dialogs && !dialog.isShowing()));
    }
}
