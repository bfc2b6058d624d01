// Stand-in for Google Drive's open-file picker (Google Drive can't be had here): lists the titles
// of the stand-in Drive's files of the asked MIME types; a tap returns that file's DriveId in
// EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class OpenFileActivity extends ListActivity {
    private final List<DriveId> m_ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriveStore store = new DriveStore(this, getIntent().getStringExtra(DriveClient.EXTRA_ACCOUNT));
        List<String> mimeTypes = getIntent().getStringArrayListExtra(DriveClient.EXTRA_MIME_TYPE);
        List<String> titles = new ArrayList<>();
        for (DriveId id : store.list()) {
            try {
                Metadata metadata = store.metadata(id);
                if (mimeTypes.isEmpty() || mimeTypes.contains(metadata.m_mimeType)) {
                    m_ids.add(id);
                    titles.add(metadata.m_title);
                }
            } catch (Exception e) {
                // a file without its contents is not listed
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, m_ids.get(position)));
        finish();
    }
}
