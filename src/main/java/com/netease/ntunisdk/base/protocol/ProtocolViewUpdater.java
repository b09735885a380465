/*
 * Opens the protocol view on the UI thread with the loader's compact flag, unless it is already
 * showing.
 */
package com.netease.ntunisdk.base.protocol;

final class ProtocolViewUpdater implements Runnable {
	final ProtocolLoader loader;

	ProtocolViewUpdater(ProtocolLoader protocolLoader) {
		loader = protocolLoader;
	}

	public final void run() {
		if(!loader.manager.protocolView.isShowing()){
			loader.manager.protocolView.show(loader.showCompact);
		}
	}
}
