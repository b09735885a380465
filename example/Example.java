import android.app.Activity;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.update.patch.PatchManager;
import com.netease.ntunisdk.base.update.patch.RemoteRequester;

import android.os.Looper;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

/** The game's part, run by the README's start command under Robolectric; prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge(activity);
        patch(activity);
    }

    private void bridge(Activity activity) throws Exception {
        SdkBase sdk = SdkMgr.init(activity);
        sdk.setLoginListener(code -> System.out.println("login: " + code + " uid=" + sdk.getLoginUid()
                + " session=" + sdk.getLoginSession() + " sauth=" + sdk.getPropStr("SAUTH_JSON")));
        sdk.ntInit(code -> System.out.println("init: " + code + " bridge_uuid=" + sdk.getPropStr("bridge_uuid")));
        sdk.login();
    }

    /** The patch check against the update server stand-in with one patch on offer, signed by a key of its own. */
    private void patch(Activity activity) throws Exception {
        UpdateServer server = new UpdateServer();
        System.setProperty(RemoteRequester.SERVER_URL_PROPERTY, server.url());
        SdkBase sdk = SdkMgr.getInst() != null ? SdkMgr.getInst() : SdkMgr.init(activity);
        byte[] dex = "patch dex".getBytes();
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(dex)) md5.append(String.format("%02X", b));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(gen.generateKeyPair().getPrivate());
        signer.update(md5.toString().getBytes());
        server.put("files/fix1.dex", dex);
        server.offer(sdk.getChannel(), new JSONObject().put("unisdk_ver", "4").put("name", "fix1.dex")
                .put("channel", sdk.getChannel()).put("size", dex.length).put("download_url", "files/fix1.dex")
                .put("hash_value", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
        PatchManager.checkUpdate(activity, sdk, new ArrayList<>(), new ArrayList<>(), "g1", "", sdk.getChannel(), "", "");
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("UniPatchManager").size() < 2; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniPatchManager")) System.out.println(item.msg);
        for (JSONObject report : server.reports) System.out.println("reported: " + report.getString("step") + " " + report.getString("name"));
        server.stop();
    }
}
