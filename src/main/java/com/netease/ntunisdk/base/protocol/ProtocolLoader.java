/*
 * Runs off the UI thread when started by the manager: it loads the protocol, decides whether the
 * dialog is needed, parses the HTML text into the view, then posts work to the UI thread. Each run
 * posts exactly one runnable: a finish task on every early exit, or the view updater on success.
 */
package com.netease.ntunisdk.base.protocol;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.netease.ntunisdk.base.UniSdkUtils;

final class ProtocolLoader implements Runnable {
	final ProtocolManager manager;
	final boolean showCompact;
	final String uid;

	ProtocolLoader(ProtocolManager protocolManager, boolean showCompact, String uid) {
		manager = protocolManager;
		this.showCompact = showCompact;
		this.uid = uid;
	}

	public final void run() {
		manager.provider.loadProtocol();
		// A compact request skips the version check and always shows, while a non-compact one asks
		// the provider about this uid.
		boolean newVersion = true;
		if (!showCompact)
			newVersion = manager.provider.hasNewVersion(uid);
		if (!newVersion) {
			UniSdkUtils.i("UniSDK-protocol-manager", "no need showCompactView ");
			manager.activity.runOnUiThread(new ProtocolFinishTask(manager));
		} else {
			try {
				String protoc = manager.provider.getProtocolText();
				if (TextUtils.isEmpty(protoc)) {
					UniSdkUtils.i("UniSDK-protocol-manager", "empty  ProtocolText");
					manager.activity.runOnUiThread(new ProtocolFinishTask(manager));
					return;
				}
				Spanned spanned = Html.fromHtml(protoc.trim());
				// The link spans are collected for the view; any failure while parsing or setting
				// the text takes the finish path instead.
				URLSpan[] urlSpan = spanned.getSpans(0, spanned.length(), URLSpan.class);
				manager.protocolView.setProtocolText(spanned);
				manager.protocolView.setUrlSpans(urlSpan);
			} catch (Exception e) {
				UniSdkUtils.e("UniSDK-protocol-manager", "text fromHtml Exception : " + e.getMessage());
				manager.activity.runOnUiThread(new ProtocolFinishTask(manager));
				return;
			}
			manager.activity.runOnUiThread(new ProtocolViewUpdater(this));
		}
	}
}
