package com.netease.ntunisdk.base.protocol;

import com.netease.ntunisdk.base.UniSdkUtils;

/** Ends the agreement flow on the UI thread: the view, if open, closes. */
final class ProtocolFinishTask implements Runnable {
    final ProtocolManager manager;

    ProtocolFinishTask(ProtocolManager protocolManager) {
        manager = protocolManager;
    }

    public final void run() {
        UniSdkUtils.i("UniSDK-protocol-manager", "protocol finished");
        // Only an open view is dismissed, so a run before show, or a second run, does nothing.
        if (manager.protocolView.isShowing())
            manager.protocolView.dismiss();
    }
}
