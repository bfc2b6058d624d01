// Stand-in for Google Drive's file id (Google Drive can't be had here): names one file of the
// stand-in Drive, which keeps its files in the app's private storage; encodes to and decodes
// from a string so that it can be kept in preferences.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    final String m_account;
    final String m_resourceId;

    DriveId(String account, String resourceId) {
        m_account = account;
        m_resourceId = resourceId;
    }

    public String encodeToString() {
        return PREFIX + m_account + "/" + m_resourceId;
    }

    public static DriveId decodeFromString(String s) {
        int slash = s.lastIndexOf('/');
        if (!s.startsWith(PREFIX) || slash < PREFIX.length())
            throw new IllegalArgumentException("not an encoded DriveId: " + s);
        return new DriveId(s.substring(PREFIX.length(), slash), s.substring(slash + 1));
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_account);
        dest.writeString(m_resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString(), in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
