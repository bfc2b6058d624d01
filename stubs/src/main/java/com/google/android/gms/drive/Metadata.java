// Stand-in for Google Drive's file metadata (Google Drive can't be had here): the title and MIME
// type the stand-in Drive keeps beside each file.
package com.google.android.gms.drive;

public class Metadata {
    final String m_title;
    final String m_mimeType;

    Metadata(String title, String mimeType) {
        m_title = title;
        m_mimeType = mimeType;
    }
}
