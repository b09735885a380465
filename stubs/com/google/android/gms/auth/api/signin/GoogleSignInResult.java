// Stand-in for the services' sign-in result: a success carries the account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    /**
     * A String here; the real method returns a Status.
     */
    public String getStatus() {
        return isSuccess() ? "SUCCESS" : "SIGN_IN_REQUIRED";
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
