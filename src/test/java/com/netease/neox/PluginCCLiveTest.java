/*
 * Robolectric tests drive PluginCCLive's players and check what reaches the engine, which
 * ShadowCCPlayer records as calls, each with a handle, a name and string values. setUp clears that
 * record, creates the plugin on a running activity and gives the player handle 5, so engineGot can
 * assert that every recorded call carries it. Some calls are recorded only after the main looper
 * runs, so tests advance it through engineGot before reading. last and lastStat pick the newest
 * call of a name and parse a ReportStat's first value as JSON.
 */
package com.netease.neox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.netease.neox.engine.ShadowCCPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PluginCCLiveTest {
    /**
     * The tests expect this URL's size and bitrate list back from the engine: a 640x360 frame and
     * the list "high,low".
     */
    private static final String LIVE = "rtmp://127.0.0.1/live/1?size=640x360&vbrs=high,low";
    /**
     * duration=1000 becomes getDuration() 1000, and the stream completes after 1000 ms of looper
     * time.
     */
    private static final String VOD = "http://127.0.0.1/v.mp4?size=320x240&duration=1000";
    private Activity activity;
    private PluginCCLive plugin;
    private CCPlayer player;

    @Before
    public void setUp() {
        // The shadow's call list outlives a single test, so it is cleared first; otherwise earlier
        // tests' calls would show up in engineGot.
        ShadowCCPlayer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new PluginCCLive();
        plugin.onCreate(activity, null);
        player = plugin.createCCPlayer();
        // Only a player with a handle reaches the engine;
        // nothingReachesTheEngineWithoutHandleOrAfterDestroy relies on this.
        player.setHandle(5);
    }

    /** Runs the main looper for ms; the names of all callbacks the engine got so far. */
    private List<String> engineGot(long ms) {
        // Moves the main looper's clock on by ms and runs what falls due; ms 0 runs only what is
        // already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        List<String> names = new ArrayList<>();
        for (ShadowCCPlayer.Call call : ShadowCCPlayer.CALLS) {
            assertEquals(5, call.handle);
            names.add(call.name);
        }
        return names;
    }

    private ShadowCCPlayer.Call last(String name) {
        ShadowCCPlayer.Call last = null;
        for (ShadowCCPlayer.Call call : ShadowCCPlayer.CALLS) {
            // Keeps overwriting, so the result is the newest call with that name, or null if there
            // is none, in which case lastStat throws NullPointerException.
            last = call.name.equals(name) ? call : last;
        }
        return last;
    }

    private JSONObject lastStat() throws Exception {
        return new JSONObject(last("ReportStat").values.get(0));
    }

    @Test
    public void liveWithLoginUserAndExtraInfo() throws Exception {
        player.login("game", "u@example.com", "pw");
        player.setUserInfo(42, "dev1");
        player.setExtraInfo("room=1");
        player.playLive(LIVE);
        assertEquals(asList("GetVbrList", "ReportStat", "VideoReady"), engineGot(0));
        // The first value is the chosen bitrate, here the first listed one since none was set; the
        // second is the full list from the URL.
        assertEquals(asList("high", "high,low"), last("GetVbrList").values);
        JSONObject stat = lastStat();
        assertEquals("game|u@example.com|42|dev1|room=1", stat.get("src") + "|" + stat.get("urs") + "|"
                + stat.get("uid") + "|" + stat.get("device") + "|" + stat.get("extra"));
    }

    @Test
    public void liveWithoutInfoUsesDefaultsAndDeviceId() throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("imei-1");
        player.playLive(LIVE);
        // Called only to run pending work; the names are not checked.
        engineGot(0);
        JSONObject stat = lastStat();
        // With no login or user info, the stat carries the default source and account, takes the
        // device id from TelephonyManager and leaves extra empty.
        assertEquals("xyq|viewer@mail.example|imei-1|", stat.get("src") + "|" + stat.get("urs") + "|"
                + stat.get("device") + "|" + stat.get("extra"));
    }

    @Test
    public void vodPlaysToCompletionWithStatistics() throws Exception {
        player.playVOD(VOD);
        assertEquals(1000, player.getDuration());
        // 1000 ms of looper time give a stat at start and another at completion, with position and
        // pos both 1000.
        assertEquals(asList("ReportStat", "VideoReady", "ReportStat", "VideoComplete"), engineGot(1000));
        assertEquals(1000, player.getCurrentPosition());
        assertEquals(1000, lastStat().getLong("pos"));
    }

    @Test
    public void unplayableStreamsAndControlsWithoutStreamReachEngineAsErrors() {
        player.playLive("ftp://127.0.0.1/live/1");
        player.playVOD("not a url");
        player.pause();
        player.resume();
        player.seekTo(10);
        player.playLive("rtmp://127.0.0.1/live/1");
        // Five of the six Errors are recorded at once; one more arrives only when the looper runs,
        // so engineGot(1000) returns six.
        assertEquals(5, ShadowCCPlayer.CALLS.size());
        assertEquals(Collections.nCopies(6, "Error"), engineGot(1000));
    }

    @Test
    public void pauseResumeSeekVolumeAndStop() throws Exception {
        // The duration becomes 5000 so that the pause near 200 ms and the seek to 3000 happen
        // before completion.
        player.playVOD(VOD.replace("1000", "5000"));
        engineGot(200);
        player.pause();
        long position = player.getCurrentPosition();
        engineGot(1000);
        // The position stays frozen while paused, even after 1000 ms.
        assertEquals(position, player.getCurrentPosition());
        player.resume();
        player.seekTo(3000);
        player.setVolume(0.5f);
        assertTrue(engineGot(1000).contains("SeekComplete"));
        assertEquals(0.5, lastStat().getDouble("volume"), 0);
        assertTrue(lastStat().getLong("pos") >= 3000);
        player.stop();
        int got = ShadowCCPlayer.CALLS.size();
        player.seekTo(1);
        // After stop, seekTo adds no call, even with 2000 ms of looper time.
        assertEquals(got, engineGot(2000).size());
        assertEquals(0, player.getDuration());
    }

    @Test
    public void setVbrTakesOnlyAListedNewValueOnceTheListCameAndReplaysLive() {
        // A bitrate set before playback becomes the first GetVbrList value once the list is known.
        player.setVbr("low");
        player.playLive(LIVE);
        engineGot(0);
        assertEquals(asList("low", "high,low"), last("GetVbrList").values);
        int texture = player.getTextureName();
        player.setVbr("low");
        // "low" is already current and "mid" is not listed, so neither replays the stream.
        player.setVbr("mid");
        assertEquals(1, engineGot(0).stream().filter("GetVbrList"::equals).count());
        // Only a listed, different bitrate replays the live stream: a second GetVbrList and a new
        // texture name.
        player.setVbr("high");
        assertEquals(2, engineGot(0).stream().filter("GetVbrList"::equals).count());
        assertEquals(asList("high", "high,low"), last("GetVbrList").values);
        assertNotEquals(texture, player.getTextureName());
    }

    @Test
    public void textureUpdatesStoreSizeAndReadyIsReportedOnce() throws Exception {
        player.playLive(LIVE);
        engineGot(200);
        player.updateExternal();
        player.updateExternal();
        // Two texture updates still report VideoReady once, and the last stat records one frame.
        assertEquals(1, engineGot(1000).stream().filter("VideoReady"::equals).count());
        assertEquals(1, lastStat().getInt("frames"));
        assertTrue(player.getTextureName() != 0);
        assertEquals(640 * 360, player.getWidth() * player.getHeight());
    }

    @Test
    public void activityPauseMutesAndStopsTheDisplayUntilResume() throws Exception {
        player.playLive(LIVE);
        // Pausing the activity before the looper runs holds back VideoReady and reports muted 1;
        // resuming delivers it and reports muted 0.
        plugin.onPause(activity);
        assertFalse(engineGot(1000).contains("VideoReady"));
        assertEquals(1, lastStat().getInt("muted"));
        plugin.onResume(activity);
        assertTrue(engineGot(1000).contains("VideoReady"));
        assertEquals(0, lastStat().getInt("muted"));
    }

    @Test
    public void nothingReachesTheEngineWithoutHandleOrAfterDestroy() {
        CCPlayer other = plugin.createCCPlayer();
        // This player never got a handle, so its calls do not reach the engine.
        other.playVOD(VOD);
        other.seekTo(10);
        player.playLive(LIVE);
        plugin.destroyCCPlayer(player);
        // Destroying the player before the looper runs leaves no call from it either.
        assertEquals(asList(), engineGot(2000));
    }

    @Test
    public void roomMessagesAndHardwareDecoder() {
        assertNull(plugin.fetchMsg());
        // Handle 3 enters and then says two lines, each returning 0; a say on handle 4, which
        // never entered, and a non-JSON command return -1.
        assertEquals(0, plugin.controlMsg("{\"cmd\":\"enter\"}", 3));
        assertEquals(0, plugin.controlMsg("{\"cmd\":\"say\",\"text\":\"hi\"}", 3));
        assertEquals(0, plugin.controlMsg("{\"cmd\":\"say\",\"text\":\"there\"}", 3));
        assertEquals(-1, plugin.controlMsg("{\"cmd\":\"say\",\"text\":\"x\"}", 4));
        assertEquals(-1, plugin.controlMsg("dance", 3));
        // fetchMsg returns the queued lines as JSON in order, then is empty and returns null.
        assertArrayEquals(new String[] {"{\"handle\":3,\"text\":\"hi\"}", "{\"handle\":3,\"text\":\"there\"}"},
                plugin.fetchMsg());
        assertNull(plugin.fetchMsg());
        assertFalse(plugin.supportHardwareDecoder());
        // The property decides supportHardwareDecoder; finally clears it so other tests see it
        // unset.
        System.setProperty("ijkplayer.h264_decoder", "OMX.h264.decoder");
        try {
            assertTrue(plugin.supportHardwareDecoder());
        } finally {
            System.clearProperty("ijkplayer.h264_decoder");
        }
    }
}
