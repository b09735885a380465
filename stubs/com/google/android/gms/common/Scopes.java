// Stand-in for the services' names of the common OAuth scopes.
package com.google.android.gms.common;

public final class Scopes {
    public static final String PROFILE = "profile";
}
