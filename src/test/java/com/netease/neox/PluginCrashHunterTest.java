/*
 * Robolectric tests of PluginCrashHunter sending reports to a local CrashServer, whose URL goes to
 * the network code through a system property. setUp saves the default uncaught-exception handler
 * because creating the plugin replaces it; tearDown restores it, clears the property and stops the
 * server so tests do not share them. Reports are checked by their form fields and by attached
 * files, whose names are built from the crash identity.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.neox.engine.ShadowPluginCrashHunter;

import crashserver.CrashServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginCrashHunterTest {
    private Thread.UncaughtExceptionHandler saved;
    private CrashServer server;
    private PluginCrashHunter plugin;

    @Before
    public void setUp() throws Exception {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        server = new CrashServer();
        System.setProperty(MyNetworkUtils.SERVER_PROPERTY, server.url());
        // Null lists no native crash files, so a list set by an earlier test is not carried over.
        ShadowPluginCrashHunter.setCrashFiles((String[]) null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new PluginCrashHunter();
        plugin.onCreate(activity, null);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        System.clearProperty(MyNetworkUtils.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void crashOnThreadAttachesExistingNativeFilesAndReachesServer() throws Exception {
        File log = File.createTempFile("engine", ".log");
        log.deleteOnExit();
        Files.writeString(log.toPath(), "engine log");
        // One existing file and one that does not exist: only the existing one is attached, named
        // identity + "_" + file name + ".other".
        ShadowPluginCrashHunter.setCrashFiles(log.getPath(), log.getPath() + ".missing");
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // The uncaught handler runs on the dying thread; join waits for it, so the report has been
        // sent before the asserts.
        thread.join();

        String id = AndroidCrashHandler.getInstance().getCrashIdentity();
        CrashServer.Report report = server.reports().get(0);
        assertEquals(1, server.reports().size());
        // With nothing configured, project and appkey carry the defaults "unknown" and "invalid".
        assertEquals("unknown", report.fields.get("project"));
        assertEquals("invalid", report.fields.get("appkey"));
        assertEquals("engine log", report.files.get(id + "_" + log.getName() + ".other"));
        assertFalse(report.files.containsKey(id + "_" + log.getName() + ".missing.other"));
        assertTrue(report.files.get(id + ".trace").contains("boom"));
    }

    @Test
    public void crashWithoutNativeFilesStillReachesServer() {
        // Calls the installed handler directly on the test thread, so no thread has to die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("x"));
        String id = AndroidCrashHandler.getInstance().getCrashIdentity();
        CrashServer.Report report = server.reports().get(0);
        assertEquals(id, report.fields.get("identify"));
        assertTrue(report.files.containsKey(id + ".trace"));
        // No file starts with identity + "_", so nothing native is attached.
        assertFalse(report.files.keySet().stream().anyMatch(name -> name.startsWith(id + "_")));
    }

    @Test
    public void gameVersionAndParamsGoOnEachReport() {
        // Version and params set once appear on later reports, the version as res_version and each
        // param under its own key.
        plugin.setGameVersion("1.2.3");
        plugin.setParam("role", "hero");
        assertEquals("hero", plugin.getParam("role"));
        assertNull(plugin.getParam("unset"));
        plugin.postHunterMessage("hunt", "msg");
        assertEquals("1.2.3", server.reports().get(0).fields.get("res_version"));
        assertEquals("hero", server.reports().get(0).fields.get("role"));
    }

    @Test
    public void scriptErrorAndHunterMessageReachServerAndLeaveDefaultEntity() {
        plugin.postScriptError("lua_error", "stack");
        plugin.postHunterMessage("hunt", "msg");

        CrashServer.Report script = server.reports().get(0);
        CrashServer.Report hunter = server.reports().get(1);
        // Each post uses its first argument as the identity and names its file identity +
        // ".script" or ".other".
        assertEquals("lua_error", script.fields.get("identify"));
        assertEquals("stack", script.files.get("lua_error.script"));
        assertEquals("hunt", hunter.fields.get("identify"));
        assertEquals("OTHER", hunter.fields.get("error_type"));
        assertEquals("msg", hunter.files.get("hunt.other"));
        assertEquals("unknown", hunter.fields.get("project"));
        assertFalse(hunter.files.containsKey("lua_error.script"));
        // identify and error_type belong to one report only and do not stay behind as params.
        assertNull(plugin.getParam("identify"));
        assertNull(plugin.getParam("error_type"));
    }

    @Test
    public void deviceInfoAnswersKnownKeysOnly() {
        assertEquals(Build.MODEL, plugin.getDeviceInfo("model"));
        // Only known keys answer; an unknown key returns null.
        assertNull(plugin.getDeviceInfo("no_such_key"));
    }
}
