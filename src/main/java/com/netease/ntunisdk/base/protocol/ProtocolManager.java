/*
 * Entry point for the protocol dialog: it holds the activity, view and provider, which the loader
 * and updater in this package read directly. showProtocol sets the uid on the view first, then
 * starts a new thread for loading so it runs off the calling thread.
 */
package com.netease.ntunisdk.base.protocol;

import android.app.Activity;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.data.ProtocolData;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;
import com.netease.ntunisdk.base.protocol.view.ProtocolView;

public final class ProtocolManager {
	ProtocolProvider provider;
	Activity activity;
    ProtocolView protocolView;

    public ProtocolManager(Activity activity) {
        this.activity = activity;
        protocolView = new ProtocolView(activity, this);
        provider = new ProtocolProvider(activity);
    }

    public final ProtocolData getProtocolData() {
        return provider.getProtocolData();
    } 

    public final void onConfigurationChanged() {
        UniSdkUtils.i("UniSDK-protocol-manager", "handleOnConfigurationChanged");
        if (null != protocolView)
            protocolView.onConfigurationChanged();            
    }

    public final void showProtocol(String uid, boolean needForce) {
    	UniSdkUtils.i("UniSDK-protocol-manager", "showProtocol >> uid = "+ uid);
        protocolView.setUid(uid);
        // needForce becomes the loader's showCompact flag, so forcing skips the provider's
        // new-version check for this uid.
        new Thread(new ProtocolLoader(this, needForce, uid)).start();
    }
    
	public final void recordAgreement(String uid) {
		provider.recordAgreement(uid);
	}
}
