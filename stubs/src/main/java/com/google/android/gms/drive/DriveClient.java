// Stand-in for Google Drive's client (Google Drive can't be had here): hands out intent senders
// for the stand-in create and open screens, which return the chosen file's DriveId.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Both intent senders come back in tasks that are already complete. The create request first
 * closes the given contents' streams and passes their part file's path to the create screen. A
 * failed close gives a failed task instead of a sender.
 */
public class DriveClient {
    static final String EXTRA_ACCOUNT = "account";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MIME_TYPE = "mimeType";
    static final String EXTRA_CONTENTS = "contents";

    private final Context m_context;
    private final DriveStore m_store;

    DriveClient(Context context, DriveStore store) {
        m_context = context;
        m_store = store;
    }

    public Task<IntentSender> newCreateFileActivityIntentSender(CreateFileActivityOptions options) {
        Intent intent = new Intent(m_context, CreateFileActivity.class)
                .putExtra(EXTRA_ACCOUNT, m_store.m_account)
                .putExtra(EXTRA_TITLE, options.m_metadata.m_title)
                .putExtra(EXTRA_MIME_TYPE, options.m_metadata.m_mimeType);
        if (options.m_contents != null) {
            try {
                options.m_contents.close();
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            intent.putExtra(EXTRA_CONTENTS, options.m_contents.m_part.getPath());
        }
        return Tasks.forResult(sender(intent));
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent intent = new Intent(m_context, OpenFileActivity.class)
                .putExtra(EXTRA_ACCOUNT, m_store.m_account)
                .putStringArrayListExtra(EXTRA_MIME_TYPE, options.m_mimeTypes);
        return Tasks.forResult(sender(intent));
    }

    private IntentSender sender(Intent intent) {
        return PendingIntent.getActivity(m_context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
