// Stand-in for the services' sign-in screen, which the example or a test works as the user would:
// choose signs the chosen account in on the device and returns the screen's activity result, with
// a server auth code when the sign-in intent asked for one.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

public final class SignInScreen {
    public static Intent choose(Context context, Intent signInIntent, String id, String name, String email) {
        GoogleApiClient.device(context).edit().putString("account_id", id).putString("account_name", name)
                .putString("account_email", email).apply();
        Intent result = new Intent().putExtra("account_id", id).putExtra("account_name", name)
                .putExtra("account_email", email);
        if (signInIntent.hasExtra("server_client_id")) {
            result.putExtra("server_auth_code", UUID.randomUUID().toString());
        }
        return result;
    }
}
