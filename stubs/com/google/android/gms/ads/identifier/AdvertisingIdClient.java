// Stand-in for the device's advertising-id service. The device's id and its limit-tracking flag
// live in the secure settings "advertising_id" and "limit_ad_tracking"; a device without an id
// gets a random one, kept there, on the first request.
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    /**
     * No main-thread check here; the real client throws IllegalStateException when called on the
     * main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        ContentResolver resolver = context.getContentResolver();
        String id = Settings.Secure.getString(resolver, "advertising_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            Settings.Secure.putString(resolver, "advertising_id", id);
        }
        return new Info(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 1);
    }
}
