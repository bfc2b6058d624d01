// Stand-in for Google Drive's file contents (Google Drive can't be had here): a stream on a file
// of the stand-in Drive; what is written goes to a part file that commitContents puts in place.
package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final DriveId m_driveId;
    final File m_part;
    private final InputStream m_in;
    private final OutputStream m_out;

    DriveContents(DriveId driveId, File part, InputStream in, OutputStream out) {
        m_driveId = driveId;
        m_part = part;
        m_in = in;
        m_out = out;
    }

    public DriveId getDriveId() {
        return m_driveId;
    }

    public InputStream getInputStream() {
        return m_in;
    }

    public OutputStream getOutputStream() {
        return m_out;
    }

    void close() throws IOException {
        if (m_in != null) m_in.close();
        if (m_out != null) m_out.close();
    }
}
