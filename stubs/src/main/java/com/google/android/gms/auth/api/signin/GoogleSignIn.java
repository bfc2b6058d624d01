// Stand-in for Google sign-in (a sign-in service that can't be had here): the signed-in account
// is a local one, kept in the app's private preferences by the stand-in sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    static final String PREFERENCES = "google_sign_in";
    static final String KEY_ACCOUNT = "account";
    static final String LOCAL_ACCOUNT = "local";

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Null until the sign-in screen has signed an account in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }
}
