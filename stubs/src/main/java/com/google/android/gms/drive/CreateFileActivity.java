// Stand-in for Google Drive's create-file picker (Google Drive can't be had here): a screen with
// the new file's title and a Save button; Save makes the file in the stand-in Drive from the
// initial contents and returns its DriveId in EXTRA_RESPONSE_DRIVE_ID.
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

public class CreateFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent request = getIntent();

        final EditText title = new EditText(this);
        title.setId(android.R.id.edit);
        title.setText(request.getStringExtra(DriveClient.EXTRA_TITLE));
        Button save = new Button(this);
        save.setId(android.R.id.button1);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contents = request.getStringExtra(DriveClient.EXTRA_CONTENTS);
                MetadataChangeSet metadata = new MetadataChangeSet.Builder()
                        .setTitle(title.getText().toString())
                        .setMimeType(request.getStringExtra(DriveClient.EXTRA_MIME_TYPE))
                        .build();
                try {
                    DriveId id = new DriveStore(CreateFileActivity.this, request.getStringExtra(DriveClient.EXTRA_ACCOUNT))
                            .create(metadata, contents == null ? null : new File(contents));
                    setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, id));
                } catch (IOException e) {
                    setResult(RESULT_FIRST_USER);
                }
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(save);
        setContentView(layout);
    }
}
