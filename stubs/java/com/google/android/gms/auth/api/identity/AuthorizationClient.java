/*
 * Stand-in for Google's authorization client. It grants at once, with no consent screen, a
 * bearer token for the request's account or, when the request names none, for the default
 * account that the System property "stubs.google.account" names (user@gmail.com when unset).
 * The Drive stand-in of stubs/ tells the account from that token ("stub." + email).
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthorizationClient {
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Tasks.forResult(grant(request.account));
    }

    /** Reads the account a consent screen answered with ("authAccount"), else the default one. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        return grant(data == null ? null : data.getStringExtra("authAccount"));
    }

    static AuthorizationResult grant(String account) {
        if (account == null || account.isEmpty()) account = System.getProperty("stubs.google.account", "user@gmail.com");
        return new AuthorizationResult("stub." + account);
    }
}
