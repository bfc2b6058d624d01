// Stand-in for Google sign-in's options (a sign-in service that can't be had here): holds the
// scopes asked for; the stand-in sign-in grants them all to the local account.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Collections.<Scope>emptyList());

    final List<Scope> m_scopes;

    private GoogleSignInOptions(List<Scope> scopes) {
        m_scopes = scopes;
    }

    public static final class Builder {
        private final List<Scope> m_scopes;

        public Builder(GoogleSignInOptions options) {
            m_scopes = new ArrayList<>(options.m_scopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            m_scopes.add(scope);
            m_scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(Collections.unmodifiableList(m_scopes));
        }
    }
}
