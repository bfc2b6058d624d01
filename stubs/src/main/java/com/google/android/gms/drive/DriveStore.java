// Part of the stand-in for Google Drive (Google Drive can't be had here): one account's Drive,
// kept in the app's private storage under files/drive/<account>/; each file is its contents
// beside a properties file with its title and MIME type.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

final class DriveStore {
    private static final String META = ".properties";
    private static final String PART = ".part";

    final String m_account;
    private final File m_dir;

    DriveStore(Context context, String account) {
        m_account = account;
        m_dir = new File(new File(context.getFilesDir(), "drive"), account);
        m_dir.mkdirs();
    }

    File content(DriveId id) {
        return new File(m_dir, id.m_resourceId);
    }

    File part(DriveId id) {
        return new File(m_dir, id.m_resourceId + PART);
    }

    /** A file to hold new contents before a file is made from them. */
    File newPart() {
        return new File(m_dir, "new-" + UUID.randomUUID() + PART);
    }

    /** Fails with an ApiException when the file is not in this Drive. */
    Metadata metadata(DriveId id) throws ApiException, IOException {
        File meta = new File(m_dir, id.m_resourceId + META);
        if (!id.m_account.equals(m_account) || !meta.isFile() || !content(id).isFile())
            throw new ApiException(new Status(CommonStatusCodes.ERROR, "no such file: " + id.encodeToString()));
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(meta)) {
            p.load(in);
        }
        return new Metadata(p.getProperty("title"), p.getProperty("mimeType"));
    }

    void setMetadata(DriveId id, MetadataChangeSet changes) throws IOException {
        Properties p = new Properties();
        File meta = new File(m_dir, id.m_resourceId + META);
        if (meta.isFile()) {
            try (InputStream in = new FileInputStream(meta)) {
                p.load(in);
            }
        }
        if (changes.m_title != null) p.setProperty("title", changes.m_title);
        if (changes.m_mimeType != null) p.setProperty("mimeType", changes.m_mimeType);
        try (OutputStream out = new FileOutputStream(meta)) {
            p.store(out, null);
        }
    }

    /** Makes a new file with the given metadata, its contents taken from a part file (if any). */
    DriveId create(MetadataChangeSet metadata, File contents) throws IOException {
        DriveId id = new DriveId(m_account, UUID.randomUUID().toString());
        if (contents != null && contents.isFile()) {
            if (!contents.renameTo(content(id))) throw new IOException("cannot move " + contents);
        } else if (!content(id).createNewFile()) {
            throw new IOException("cannot create " + content(id));
        }
        setMetadata(id, metadata);
        return id;
    }

    void commit(DriveId id) throws IOException {
        if (!part(id).renameTo(content(id))) throw new IOException("cannot commit " + id.encodeToString());
    }

    List<DriveId> list() {
        List<DriveId> ids = new ArrayList<>();
        String[] names = m_dir.list();
        if (names == null) return ids;
        for (String name : names) {
            if (name.endsWith(META)) ids.add(new DriveId(m_account, name.substring(0, name.length() - META.length())));
        }
        return ids;
    }
}
