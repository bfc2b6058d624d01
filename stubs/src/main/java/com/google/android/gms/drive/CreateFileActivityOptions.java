// Stand-in for Google Drive's create-file picker options (Google Drive can't be had here): the
// metadata and first contents of the file the stand-in create screen makes.
package com.google.android.gms.drive;

public class CreateFileActivityOptions {
    final MetadataChangeSet m_metadata;
    final DriveContents m_contents;

    private CreateFileActivityOptions(MetadataChangeSet metadata, DriveContents contents) {
        m_metadata = metadata;
        m_contents = contents;
    }

    public static class Builder {
        private MetadataChangeSet m_metadata = new MetadataChangeSet.Builder().build();
        private DriveContents m_contents;

        public Builder setInitialMetadata(MetadataChangeSet metadata) {
            m_metadata = metadata;
            return this;
        }

        public Builder setInitialDriveContents(DriveContents contents) {
            m_contents = contents;
            return this;
        }

        public CreateFileActivityOptions build() {
            return new CreateFileActivityOptions(m_metadata, m_contents);
        }
    }
}
