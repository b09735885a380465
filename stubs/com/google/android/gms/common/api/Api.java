// Stand-in for the services' API token that a GoogleApiClient is built with (Games.API,
// Auth.GOOGLE_SIGN_IN_API); O is the type of the options it takes.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
