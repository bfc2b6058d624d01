// Stand-in for Google Drive's file handle (Google Drive can't be had here): a file of the
// stand-in Drive, opened for reading or writing through DriveResourceClient.
package com.google.android.gms.drive;

public class DriveFile {
    public static final int MODE_READ_ONLY = 1;
    public static final int MODE_WRITE_ONLY = 2;

    final DriveId m_driveId;

    DriveFile(DriveId driveId) {
        m_driveId = driveId;
    }

    @Override
    public String toString() {
        return "DriveFile " + m_driveId.encodeToString();
    }
}
