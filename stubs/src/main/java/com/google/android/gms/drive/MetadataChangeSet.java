// Stand-in for Google Drive's metadata change set (Google Drive can't be had here): the title and
// MIME type to give a file of the stand-in Drive; unset fields are left as they are.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String m_title;
    final String m_mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        m_title = title;
        m_mimeType = mimeType;
    }

    public static class Builder {
        private String m_title;
        private String m_mimeType;

        public Builder setMimeType(String mimeType) {
            m_mimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            m_title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(m_title, m_mimeType);
        }
    }
}
