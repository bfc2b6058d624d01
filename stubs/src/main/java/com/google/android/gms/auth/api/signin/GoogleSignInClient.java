// Stand-in for Google sign-in's client (a sign-in service that can't be had here): its sign-in
// intent opens the stand-in sign-in screen, which signs the local account in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context m_context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        m_context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(m_context, SignInActivity.class);
    }
}
