// Stand-in for Google sign-in's account (a sign-in service that can't be had here): the local
// account that the stand-in sign-in screen signs in; Drive keeps each account's files apart.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String m_name;

    GoogleSignInAccount(String name) {
        m_name = name;
    }

    public String getEmail() {
        return m_name;
    }
}
