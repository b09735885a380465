/*
 * Tests PatchUpdater and PatchManager against an in-process UpdateServer whose address reaches the
 * updater through a system property. Tests queue patch descriptions with server.offer under an
 * answer key ("base", a channel such as "a", or "extras"), and steps() filters the step reports
 * the server collects, keeping their order. setUp seeds the "unisdk_dynamic_info" preferences with
 * the local values that patches are matched against. results() reads the "patch result" lines
 * logged under the "UniPatchManager" tag.
 */
package com.netease.ntunisdk.base.update.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.update.common.SpUtils;
import com.netease.ntunisdk.base.update.common.TaskExecutor;
import com.netease.ntunisdk.base.utils.HashUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PatchUpdaterTest {
    private Application app;
    private UpdateServer server;
    private SharedPreferences prefs;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new UpdateServer();
        // Set before any request so the updater's requests reach this server.
        System.setProperty(RemoteRequester.SERVER_URL_PROPERTY, server.url());
        SpUtils.init(app);
        dir = app.getDir("patch", 0);
        prefs = app.getSharedPreferences("unisdk_dynamic_info", 0);
        // Channel "a;b" names two channels besides "base", and probability 50 is the local draw
        // that a patch's probability is compared with.
        prefs.edit().putString("game_id", "g1").putString("channel", "a;b").putString("a_unisdk_ver", "1.0(5)")
                .putString("unibase_ver", "2.0").putString("unibase_sub_ver", "7").putInt("app_ver", 7)
                .putString("package_name", "p.one").putString("mobile_ver", "15").putString("udid", "abc")
                .putString("mac", "m1").putInt("probability", 50).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A patch description; pairs of key and value replace the defaults (a null value removes). */
    private static JSONObject patch(String name, String channel, Object... kv) throws Exception {
        // The defaults give a patch that matches the seeded values: version "9" differs from every
        // local version, hash_value is the Base64 of the name, and download_url is "files/" plus
        // the name.
        JSONObject p = new JSONObject().put("unisdk_ver", "9").put("name", name).put("channel", channel)
                .put("hash_value", Base64.encodeToString(name.getBytes(), Base64.NO_WRAP)).put("size", 4)
                .put("download_url", "files/" + name);
        // An odd number of extra arguments throws ArrayIndexOutOfBoundsException when the last key
        // has no value.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) p.remove((String) kv[i]); else p.put((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    private List<String> steps(String step) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject r : server.reports) {
            if (step.equals(r.getString("step"))) names.add(r.getString("name"));
        }
        return names;
    }

    private static List<String> results() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniPatchManager")) out.add(item.msg);
        return out;
    }

    @Test
    public void checkUpdateRecordsLocalValuesAndForwardsValidationThenDownload() throws Exception {
        // Cleared so checkUpdate must write the local values itself; the assertions after it read
        // what it stored.
        prefs.edit().clear().commit();
        server.offer("bridge", patch("fix.dex", "bridge"));
        PatchManager.checkUpdate(app, SdkMgr.init(app), new ArrayList<>(), new ArrayList<>(), "g1", "key", "bridge", "", "");
        for (int i = 0; i < 2; i++) { // the check, then the download task that it queued
            CountDownLatch drained = new CountDownLatch(1);
            // A marker task queued behind the real ones; waiting for it assumes the executor runs
            // its tasks in order.
            TaskExecutor.execute(drained::countDown);
            assertTrue(drained.await(20, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // "patch result: 10" comes at once, and "patch result: 0" exactly 5000 ms of looper time
        // later: 4999 ms still gives one line, one more millisecond gives two.
        assertEquals(List.of("patch result: 10"), results());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(1, results().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("patch result: 10", "patch result: 0"), results());
        assertEquals("g1", prefs.getString("game_id", ""));
        assertEquals("3", prefs.getString("bridge_unisdk_ver", ""));
        assertEquals(app.getPackageName(), prefs.getString("package_name", ""));
        int draw = prefs.getInt("probability", 0);
        // checkUpdate draws a fresh probability in 1 to 100 rather than keeping the seeded 50.
        assertTrue(draw >= 1 && draw <= 100);
        assertEquals(List.of("fix.dex"), steps("match_patch_info"));
    }

    @Test
    public void noLocalGameIdOrChannelGivesZero() {
        // A missing game id, or then a missing channel, gives 0 before any request, so the server
        // gets no reports.
        prefs.edit().remove("game_id").commit();
        assertEquals(0, PatchUpdater.checkAndDownload(dir));
        prefs.edit().putString("game_id", "g1").remove("channel").commit();
        assertEquals(0, PatchUpdater.checkAndDownload(dir));
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void patchNotSignedByThePatchKeyIsRefusedAndLeavesNoFile() throws Exception {
        byte[] dex = "dex1".getBytes();
        File tmp = new File(app.getCacheDir(), "fix.dex");
        Files.write(tmp.toPath(), dex);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(gen.generateKeyPair().getPrivate()); // any key but the patch key's private half
        // The signature covers the file's MD5 hash text, so the signing key is the only mismatch.
        signer.update(HashUtil.calculateHash("MD5", tmp.getPath()).getBytes());
        server.put("files/fix.dex", dex);
        server.offer("base", patch("fix.dex", "base", "hash_value", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
        // The patch named "../out.dex" is matched and reported but never downloaded, and nothing
        // is written beside dir; the signed patch is downloaded, fails verification and is not
        // kept, so dir stays empty.
        server.put("files/../out.dex", dex);
        server.offer("a", patch("../out.dex", "a"));
        assertEquals(0, PatchUpdater.checkAndDownload(dir));
        assertArrayEquals(new String[0], dir.list());
        assertFalse(new File(dir.getParentFile(), "out.dex").exists());
        assertEquals(List.of("fix.dex", "../out.dex"), steps("match_patch_info"));
        assertEquals(List.of("fix.dex"), steps("download_patch_success"));
        assertEquals(List.of(), steps("verify_patch_success"));
    }

    @Test
    public void baseAndChannelAnswersTakeTheFirstApplicablePatch() throws Exception {
        // Per answer, a patch whose version equals the local one ("2.0(7)" for base, "1.0(5)" for
        // channel a) or that names another game is skipped, and only the first remaining one is
        // taken: "base1", not "base2".
        server.offer("base", patch("same-ver", "base", "unisdk_ver", "2.0(7)"));
        server.offer("base", patch("base1", "base"));
        server.offer("base", patch("base2", "base"));
        server.offer("a", patch("a-same-ver", "a", "unisdk_ver", "1.0(5)"));
        server.offer("b", patch("b-other-game", "b", "game_id", "g2"));
        server.offer("b", patch("b1", "b"));
        PatchUpdater.checkAndDownload(dir);
        assertEquals(List.of("base1", "b1"), steps("match_patch_info"));
        server.reports.clear();
        server.offer("a", patch("a1", "a"));
        PatchUpdater.checkAndDownload(dir);
        // Reports follow the answer order base, a, b; in the first run channel a had nothing
        // applicable left.
        assertEquals(List.of("base1", "a1", "b1"), steps("match_patch_info"));
    }

    @Test
    public void extrasApplyEveryRule() throws Exception {
        // One stored dex with its path and hash value, plus a recorded hash value for channel a,
        // for the rows that reuse them.
        prefs.edit().putInt("KEY_PATCH_DEX_CNT", 1).putString("KEY_PATCH_DEX_0", dir + "/loaded")
                .putString("KEY_PATCH_DEX_0_hash_value", "bG9hZGVk").putString("a_hash_value", "bGFzdA==").commit();
        String[][] cases = {
                {"ok", null, null}, {"no-size", "size", null}, {"same-ver", "unisdk_ver", "1.0"},
                {"bad-hash", "hash_value", "abcde"}, {"prob-low", "probability", "30"}, {"prob-high", "probability", "70"},
                {"prob-any", "probability", "*"}, {"prob-odd", "probability", "x"}, {"game-no", "game_id", "g2,g3"},
                {"game-ok", "game_id", "g2,g1"}, {"app-no", "app_ver", "8"}, {"app-ok", "app_ver", "7"},
                {"pkg-no", "package_name", "p.two"}, {"mobile-no", "mobile_ver", "14"}, {"udid-no", "udid", "xyz"},
                {"udid-ok", "udid", "xabcx"}, {"mac-no", "mac", "m2"}, {"mac-ok", "mac", "*"},
                {"loaded", null, null}, {"loaded-hash", "hash_value", "bG9hZGVk"}, {"last-hash", "hash_value", "bGFzdA=="}};
        for (String[] c : cases) {
            // Each row is a patch name with one overridden key and value, or no override when the
            // key is null.
            server.offer("extras", c[1] == null ? patch(c[0], "a") : patch(c[0], "a", c[1], c[2]));
        }
        PatchUpdater.checkAndDownload(dir);
        // Under "extras" every applicable patch is reported, not just the first; the refused rows
        // show that probability 30 is below the local 50, the game id list must hold "g1", the app
        // version must be 7, the udid only needs to contain "abc", and "*" matches any mac or
        // probability.
        assertEquals(List.of("ok", "prob-high", "prob-any", "prob-odd", "game-ok", "app-ok", "udid-ok", "mac-ok"),
                steps("match_patch_info"));
    }

    @Test
    public void validateDexGives10WithoutStoredDexAnd11WhenOneFailsItsCheck() throws Exception {
        // With no stored dex the check gives 10.
        assertEquals(10, PatchUpdater.validateDex());
        File dex = new File(dir, "old.dex");
        Files.write(dex.toPath(), "dex0".getBytes());
        prefs.edit().putInt("KEY_PATCH_DEX_CNT", 1).putString("KEY_PATCH_DEX_0", dex.getPath())
                .putString("KEY_PATCH_DEX_0_hash_value", "c2lnbg==").putInt("KEY_PATCH_DEX_0_notify", 1).commit();
        // A stored dex whose recorded hash value does not check out gives 11 and has its notify
        // flag set back from 1 to 0.
        assertEquals(11, PatchUpdater.validateDex());
        assertEquals(0, prefs.getInt("KEY_PATCH_DEX_0_notify", -1));
    }
}
