// Stand-in for the engine's native side of the crash reporter: Robolectric routes
// PluginCrashHunter.NativeOnCrash() here, which answers the file paths that the engine wants
// attached to a crash report (none unless set).
package com.netease.neox.engine;

import com.netease.neox.PluginCrashHunter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginCrashHunter.class)
public class ShadowPluginCrashHunter {
    private static String[] crashFiles;

    /** The file paths that the engine answers on the next crash. */
    public static void setCrashFiles(String... paths) {
        crashFiles = paths;
    }

    @Implementation
    protected static String[] NativeOnCrash() {
        return crashFiles;
    }
}
