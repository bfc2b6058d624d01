// Stand-in for Google Drive's resource client (Google Drive can't be had here): reads and writes
// the files of the stand-in Drive in the app's private storage; each task is done at once.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveResourceClient {
    private final DriveStore m_store;

    DriveResourceClient(DriveStore store) {
        m_store = store;
    }

    public Task<DriveContents> createContents() {
        try {
            File part = m_store.newPart();
            return Tasks.forResult(new DriveContents(null, part, null, new FileOutputStream(part)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        DriveId id = file.m_driveId;
        try {
            m_store.metadata(id);
            if (mode == DriveFile.MODE_READ_ONLY)
                return Tasks.forResult(new DriveContents(id, null, new FileInputStream(m_store.content(id)), null));
            return Tasks.forResult(new DriveContents(id, m_store.part(id), null, new FileOutputStream(m_store.part(id))));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Puts what was written in place of the file's contents, then applies the metadata changes. */
    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changes) {
        try {
            contents.close();
            m_store.commit(contents.getDriveId());
            if (changes != null) m_store.setMetadata(contents.getDriveId(), changes);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Closes the contents' streams; what was written is dropped and the file stays as it was. */
    public Task<Void> discardContents(DriveContents contents) {
        try {
            contents.close();
            if (contents.m_part != null) contents.m_part.delete();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Metadata> getMetadata(DriveFile file) {
        try {
            return Tasks.forResult(m_store.metadata(file.m_driveId));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
