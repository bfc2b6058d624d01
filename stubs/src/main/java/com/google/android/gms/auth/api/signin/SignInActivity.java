// Stand-in for Google sign-in's screen (a sign-in service that can't be had here): signs the
// local account in, keeps it in the app's private preferences and returns RESULT_OK at once.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences(GoogleSignIn.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(GoogleSignIn.KEY_ACCOUNT, GoogleSignIn.LOCAL_ACCOUNT).commit();
        setResult(RESULT_OK);
        finish();
    }
}
