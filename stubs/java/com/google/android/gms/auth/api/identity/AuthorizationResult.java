/*
 * Stand-in for Google's authorization result: a granted bearer token, never a pending consent.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class AuthorizationResult {
    private final String token;

    AuthorizationResult(String token) { this.token = token; }

    public boolean hasResolution() { return false; }

    public PendingIntent getPendingIntent() { return null; }

    public String getAccessToken() { return token; }
}
