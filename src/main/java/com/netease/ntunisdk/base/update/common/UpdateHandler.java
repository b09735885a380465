package com.netease.ntunisdk.base.update.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Hands each message's code (what) and data to the callback on the main looper. */
public class UpdateHandler extends Handler {
    private final UpdateCallback callback;

    public UpdateHandler(UpdateCallback callback) {
        // Bound to the main looper, so the callback runs on the main thread whatever thread sends.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // getData gives an empty Bundle, never null, when the sender set none.
        callback.onReceiveResult(msg.what, msg.getData());
    }
}
