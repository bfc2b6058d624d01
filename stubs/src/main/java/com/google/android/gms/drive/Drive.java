// Stand-in for Google Drive (Google Drive can't be had here): gives the signed-in account's
// clients of the stand-in Drive, which keeps its files in the app's private storage.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("drive.file");

    private Drive() {}

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(context, new DriveStore(context, account.getEmail()));
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(new DriveStore(context, account.getEmail()));
    }
}
