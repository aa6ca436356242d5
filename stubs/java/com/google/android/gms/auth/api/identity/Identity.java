/*
 * Stand-in for Google sign-in's Identity entry point (play-services-auth), which cannot run
 * without Google Play services. It hands out the stand-in AuthorizationClient.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Context context) { return new AuthorizationClient(); }
}
