// Stand-in for the crash reporting library's handler: catches uncaught exceptions, gives each
// crash an identity, runs the game's callback, then posts the report (the default entity's
// parameters and files, and the stack trace) and hands the crash on to the handler before it.
package com.netease.androidcrashhandler;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

public class AndroidCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final AndroidCrashHandler INSTANCE = new AndroidCrashHandler();

    private final MyNetworkUtils networkUtils = new MyNetworkUtils();
    private MyCrashCallBack callBack;
    private Thread.UncaughtExceptionHandler previous;
    private String crashIdentity;

    public static AndroidCrashHandler getInstance() {
        return INSTANCE;
    }

    public MyNetworkUtils getNetworkUtils() {
        return networkUtils;
    }

    public void setCallBack(MyCrashCallBack callBack) {
        this.callBack = callBack;
    }

    public String getCrashIdentity() {
        return crashIdentity;
    }

    public void setResVersion(String version) {
        networkUtils.getDefaultPostEntity().setParam("res_version", version);
    }

    public void startCrashHandle(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        crashIdentity = UUID.randomUUID().toString();
        if (callBack != null) {
            callBack.crashCallBack();
        }
        MyPostEntity report = new MyPostEntity(networkUtils.getDefaultPostEntity());
        report.setParam("identify", crashIdentity);
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        report.setFile(trace.toString(), crashIdentity + ".trace", "text/plain");
        networkUtils.post(report);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
