// Stand-in for Google Drive's open-file picker options (Google Drive can't be had here): the MIME
// types the stand-in open screen lists. Both picker screens return the chosen file's DriveId in
// EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public class OpenFileActivityOptions {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    final ArrayList<String> m_mimeTypes;

    private OpenFileActivityOptions(ArrayList<String> mimeTypes) {
        m_mimeTypes = mimeTypes;
    }

    public static class Builder {
        private ArrayList<String> m_mimeTypes = new ArrayList<>();

        public Builder setMimeType(List<String> mimeTypes) {
            m_mimeTypes = new ArrayList<>(mimeTypes);
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(m_mimeTypes);
        }
    }
}
