/*
 * Stand-in for Google's authorization request: it keeps the scopes and the account that the
 * caller asks for.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationRequest {
    final List<Scope> scopes;
    final String account;

    AuthorizationRequest(List<Scope> scopes, String account) { this.scopes = scopes; this.account = account; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        List<Scope> scopes;
        String account;

        public Builder setRequestedScopes(List<Scope> scopes) { this.scopes = scopes; return this; }

        public Builder setAccount(Account account) { this.account = account.name; return this; }

        public AuthorizationRequest build() { return new AuthorizationRequest(scopes, account); }
    }
}
