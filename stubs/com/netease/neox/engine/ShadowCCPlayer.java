// Stand-in for the engine's native side of CCPlayer: Robolectric routes CCPlayer's native*
// callbacks here (instrumentedPackages and shadows in robolectric.properties), and each is kept
// with its handle and values in CALLS, in order, for the example and the tests to read.
package com.netease.neox.engine;

import com.netease.neox.CCPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(CCPlayer.class)
public class ShadowCCPlayer {
    /** One callback the engine received: the native method's name without "nativeOn". */
    public static final class Call {
        public final String name;
        public final long handle;
        public final List<String> values;

        Call(String name, long handle, String... values) {
            this.name = name;
            this.handle = handle;
            this.values = Arrays.asList(values);
        }

        @Override
        public String toString() {
            return name + "(" + handle + (values.isEmpty() ? "" : ", " + values) + ")";
        }
    }

    public static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<Call>());

    public static void reset() {
        CALLS.clear();
    }

    @Implementation
    public static void nativeOnVideoReady(long handle) {
        CALLS.add(new Call("VideoReady", handle));
    }

    @Implementation
    public static void nativeOnVideoComplete(long handle) {
        CALLS.add(new Call("VideoComplete", handle));
    }

    @Implementation
    public static void nativeOnError(long handle) {
        CALLS.add(new Call("Error", handle));
    }

    @Implementation
    public static void nativeOnGetVbrList(long handle, String curVbr, String[] vbrs) {
        CALLS.add(new Call("GetVbrList", handle, curVbr, String.join(",", vbrs)));
    }

    @Implementation
    public static void nativeOnReportStat(long handle, String msg) {
        CALLS.add(new Call("ReportStat", handle, msg));
    }

    @Implementation
    public static void nativeOnSeekComplete(long handle) {
        CALLS.add(new Call("SeekComplete", handle));
    }
}
