// Stand-in for the services' sign-in API: silent sign-in with the account the device remembers,
// the sign-in screen's intent (SignInScreen) and result, and sign-out.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.util.UUID;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final class GoogleSignInApi {
        public static OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            SharedPreferences device = GoogleApiClient.device(client.getContext());
            String id = device.getString("account_id", null);
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            // The server auth code is a random UUID made anew on each call, not a code a server
            // issued.
            String code = options != null && options.getServerClientId() != null ? UUID.randomUUID().toString() : null;
            return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(id == null ? null
                    : new GoogleSignInAccount(id, device.getString("account_name", null), device.getString("account_email", null), code)));
        }

        public static Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            if (options != null && options.getServerClientId() != null) {
                intent.putExtra("server_client_id", options.getServerClientId());
            }
            return intent;
        }

        /** No account in data (a cancelled screen): a failed result. */
        public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String id = data == null ? null : data.getStringExtra("account_id");
            return new GoogleSignInResult(id == null ? null : new GoogleSignInAccount(id, data.getStringExtra("account_name"),
                    data.getStringExtra("account_email"), data.getStringExtra("server_auth_code")));
        }

        /**
         * Only the account id is removed here; the name and email stay in the preferences but are
         * never read without an id.
         */
        public static void signOut(GoogleApiClient client) {
            GoogleApiClient.device(client.getContext()).edit().remove("account_id").apply();
        }
    }
}
