// Stand-in for the services' client. connect answers on the main looper: onConnected, or
// onConnectionFailed on a device without the services (setServicesAvailable, a test's call).
// What the services keep on the device (the signed-in account, boards, achievements) lives in
// the "gms" preferences (device()).
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        /**
         * This and addOnConnectionFailedListener keep only the last one given, while the services'
         * builder registers every one added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        public Builder addApi(Api<?> api) {
            client.apis.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            client.apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public static SharedPreferences device(Context context) {
        return context.getSharedPreferences("gms", Context.MODE_PRIVATE);
    }

    public static void setServicesAvailable(Context context, boolean available) {
        device(context).edit().putBoolean("services_missing", !available).apply();
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) apis.get(api);
    }

    /**
     * signInMode is ignored here; only the services_missing flag decides between onConnected and
     * onConnectionFailed.
     */
    public void connect(int signInMode) {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (device(context).getBoolean("services_missing", false)) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                } else {
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Games.API counts as connected only while an account is signed in on the device. */
    public boolean hasConnectedApi(Api<?> api) {
        return connected && apis.containsKey(api) && (api != Games.API || device(context).contains("account_id"));
    }
}
