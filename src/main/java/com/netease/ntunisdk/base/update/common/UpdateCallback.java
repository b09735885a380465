package com.netease.ntunisdk.base.update.common;

import android.os.Bundle;

/** Receives an update task's result code and data on the main thread. */
public interface UpdateCallback {
    /**
     * Called on the main thread, once per message, in the order the messages were sent.
     */
    void onReceiveResult(int code, Bundle data);
}
