/*
 * Signs the user in to Google with the Drive file scope, then offers import or export of the DVR
 * list through DriveOptionFragment, moving data between DriveMan and one text file in Google
 * Drive. Export reuses the file id saved in ExportPreference; without one it creates empty
 * contents, opens the Drive create-file screen, saves the returned id and then writes through
 * writeToDrive. Import reads a saved file with readFile; without a saved id it opens a text/plain
 * picker and reads the chosen file with loadFile, which saves the id. Every screen started for a
 * result returns through onActivityResult, keyed by the three REQUEST_CODE values, and the Drive
 * clients are built there only after sign-in succeeds. m_driveId and m_progressBar are shared by
 * all paths; the bar shows while work runs and is hidden when a result or error comes back.
 */
package bridavex.swiftconnection.drive;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.drive.CreateFileActivityOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import bridavex.swiftconnection.R;

public class DriveActivity extends FragmentActivity implements DriveOptionFragment.DriveOptionListener {
    private static final String TAG = "__DriveActivity__";

    /**
     * The three codes tell onActivityResult which launched screen answered, so they must stay
     * distinct.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_CREATOR = 2;
    private static final int REQUEST_CODE_OPENER  = 3;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Null until sign-in returns RESULT_OK. newFileToDrive and writeToDrive check
     * mDriveResourceClient and return early when it is null; readFile, loadFile and
     * openAndChooseDriveFile use the clients directly.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    private View m_progressBar;
    /**
     * Reloaded from ExportPreference at the start of each import or export, then replaced by the
     * id returned from the create or picker screen.
     */
    private DriveId m_driveId;

    private DriveMan m_driveMan;

    private ExportPreference m_exportPreference;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);
        m_progressBar = findViewById(R.id.progressBar);

        m_driveMan = new DriveMan(this);
        m_exportPreference  = new ExportPreference(this);

        mGoogleSignInClient = buildGoogleSignInClient();
        // Sign-in starts at creation, so the option dialog appears only after onActivityResult
        // sees a successful sign-in.
        signIn();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible again, including on return from a launched
        // screen; onActivityResult then hides the bar.
        m_progressBar.setVisibility(View.VISIBLE);
    }

    private void signIn() {
        Log.i(TAG, "[signIn]");
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private GoogleSignInClient buildGoogleSignInClient() {
        // SCOPE_FILE limits Drive access to files this app creates or the user opens with it,
        // which is why import without a saved id goes through the picker.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }


    /**
     * Maps export failures to messages: API_NOT_CONNECTED gives the network message, any other
     * ApiException gives exporterr, and anything else gives exporterr_nodvr.
     */
    private void showExportError(Exception e) {
        m_progressBar.setVisibility(View.INVISIBLE);
        if (e instanceof ApiException) {
            ApiException ae = (ApiException) e;
            int code = ae.getStatusCode();
            Log.e(TAG, "[showExportError] "
                    + ae.getStatusCode()
                    + ", " + ae.getMessage());

            if(code == CommonStatusCodes.API_NOT_CONNECTED)      showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.networkerr));
            else                showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.exporterr));
        } else {
            // Non-API exceptions land here, including the "no dvr to export" RuntimeException
            // thrown in writeToDrive, so an empty list shows the no-DVR message.
            showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.exporterr_nodvr));
        }
    }


    private void showImportError(Exception e) {
        m_progressBar.setVisibility(View.INVISIBLE);
        if (e instanceof ApiException) {
            ApiException ae = (ApiException) e;
            int code = ae.getStatusCode();
            Log.e(TAG, "[showImportError] "
                    + ae.getStatusCode()
                    + ", " + ae.getMessage());

            // Only a disconnected API gets the network message; every other failure, API or not,
            // falls through to importerr.
            if(code == CommonStatusCodes.API_NOT_CONNECTED) { showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.networkerr)); return; }
        }
        showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.importerr));
    }

    private void newFileToDrive() {
        if (mDriveResourceClient == null) {
            Log.e(TAG, "[newFileToDrive] mDriveResourceClient null");
            return;
        } else {
            Log.d(TAG, "[newFileToDrive]");
        }

        // The failure listener sits on the continued task, so it catches both a failed
        // createContents and a failure inside createFileIntentSender.
        mDriveResourceClient
                .createContents()
                .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                        return createFileIntentSender(task.getResult());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "[newFileToDrive] Failed to create new contents.", e);
                        showExportError(e);
                    }
                });
    }

    private void writeToDrive() {
        // Without a file id, export goes to creation first; the creator result stores the new id
        // and calls back into this method.
        if (m_driveId == null) {
            Log.w(TAG, "[writeToDrive] drive id is NULL, make user create new");
            newFileToDrive();
            return;
        } else if (mDriveResourceClient == null) {
            Log.e(TAG, "[writeToDrive] mDriveResourceClient is NULL");
            return;
        }

        mDriveResourceClient
                .openFile(m_driveId.asDriveFile(), DriveFile.MODE_WRITE_ONLY)
                .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                        Log.d(TAG, "[writeToDrive] "
                                + task.getResult().getDriveId().asDriveFile().toString());
                        List<DVRItem> items = m_driveMan.exportDVRItems();
                        // With nothing to export, the opened contents are discarded rather than
                        // left open, and the throw routes to the no-DVR message.
                        if(items.size()==0) {
                            mDriveResourceClient.discardContents(task.getResult());
                            throw new RuntimeException("no dvr to export");
                        }

                        String contents = m_driveMan.covertToExportedString(items);
                        DriveContents driveContents = task.getResult();

                        OutputStream out = driveContents.getOutputStream();
                        // getBytes encodes with the platform default charset.
                        out.write(contents.getBytes());

                        // Passing null commits the new bytes without changing the file's metadata.
                        return mDriveResourceClient.commitContents(driveContents, null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        showExportError(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "[writeToDrive] ^_^");
                        m_progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(DriveActivity.this, getResources().getString(R.string.successupdatelist), Toast.LENGTH_LONG ).show();
                        finish();
                    }
                });
    }

    private void openAndChooseDriveFile() {
        Log.i(TAG, "[openAndChooseDriveFile]");

        OpenFileActivityOptions openFileActivityOptions =
                new OpenFileActivityOptions.Builder()
                        .setMimeType(Collections.singletonList("text/plain"))
                        .build();
        mDriveClient
                .newOpenFileActivityIntentSender(openFileActivityOptions)
                .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
                    @Override
                    public void onSuccess(IntentSender intentSender) {
                        try {
                            // The chosen file comes back in onActivityResult under
                            // REQUEST_CODE_OPENER.
                            startIntentSenderForResult(intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Log.w(TAG, "[openAndChooseDriveFile] Unable to send intent.", e);
                            showImportError(e);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "[openAndChooseDriveFile] Unable to create OpenFileActivityIntent.", e);
                        showImportError(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<IntentSender>() {
                    @Override
                    public void onSuccess(IntentSender intentSender) {
                        Log.e(TAG, "open ^_^");
                    }
                });
    }

    /**
     * Builds the create-file screen with the empty contents from createContents as initial
     * contents, a text/plain type and a title taken from resources.
     */
    private Task<Void> createFileIntentSender(DriveContents driveContents) {
        Log.i(TAG, "[createFileIntentSender]");

        MetadataChangeSet metadataChangeSet =
                new MetadataChangeSet.Builder()
                        .setMimeType("text/plain")
                        .setTitle(getResources().getString(R.string.driveExportFileName))
                        .build();

        CreateFileActivityOptions createFileActivityOptions =
                new CreateFileActivityOptions.Builder()
                        .setInitialMetadata(metadataChangeSet)
                        .setInitialDriveContents(driveContents)
                        .build();


        return mDriveClient
                    .newCreateFileActivityIntentSender(createFileActivityOptions)
                    .continueWith(new Continuation<IntentSender, Void>() {
                        @Override
                        public Void then(@NonNull Task<IntentSender> task) throws Exception {
                            startIntentSenderForResult(task.getResult(),
                                                        REQUEST_CODE_CREATOR,
                                                        null,
                                                        0,
                                                        0,
                                                        0);
                            return null;
                        }
                    });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hidden before the switch, so it is hidden for every request code and outcome,
        // cancellation included.
        m_progressBar.setVisibility(View.INVISIBLE);

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "[onActivityResult] signed in successfully.");
                    // Both clients are built from the account that just signed in; the options
                    // dialog is shown only after they exist.
                    mDriveClient = Drive.getDriveClient(this, GoogleSignIn.getLastSignedInAccount(this));
                    mDriveResourceClient = Drive.getDriveResourceClient(this, GoogleSignIn.getLastSignedInAccount(this));
                    showDriveOptionFragment();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    Log.e(TAG, "[onActivityResult] signed in error, resultCode= " + resultCode);
                }
                break;
            case REQUEST_CODE_CREATOR:
                if (resultCode == RESULT_OK) {
                    // The id is saved to ExportPreference before writing, so later exports go
                    // straight to writeToDrive even if this write fails.
                    m_driveId   = data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
                    Log.d(TAG, "[onActivityResult] create file ok, driveId= " +m_driveId.encodeToString());
                    m_exportPreference.setExportDriveId(m_driveId);
                    writeToDrive();

                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    Log.e(TAG, "[onActivityResult] create file error");
                    showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.exporterr));
                }
                break;
            case REQUEST_CODE_OPENER:
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "[onActivityResult] open file ok");

                    // The picked id is kept only in the field here; loadFile saves it to
                    // preferences once the import succeeds.
                    m_driveId =  data.getParcelableExtra(OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID);
                    loadFile(m_driveId.asDriveFile());

                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.retrieveerr));
                }
                break;
        }
    }

    private void showDriveOptionFragment() {
        DriveOptionFragment driveOptionFragment = DriveOptionFragment.newInstance(R.string.app_name, this);
        driveOptionFragment.show(getSupportFragmentManager(), DriveOptionFragment.class.getSimpleName());
    }

    private void showAlertFragment(String TITLE, String MSG){
        AlertFragment alertFragment = AlertFragment.newInstance(TITLE, MSG);
        alertFragment.show(getSupportFragmentManager(), AlertFragment.class.getSimpleName());
    }

    /**
     * Used when a saved id exists; unlike loadFile it reads the contents directly, with no
     * metadata lookup.
     */
    private void readFile() {
        Log.d(TAG, "[readFile]");
        Task<DriveContents> openFileTask =
                mDriveResourceClient.openFile(m_driveId.asDriveFile(), DriveFile.MODE_READ_ONLY);

        Task<List<DVRItem>> retrieveTask =
                openFileTask
                        .continueWith(new Continuation<DriveContents, List<DVRItem>>() {
                            @Override
                            public List<DVRItem> then(@NonNull Task<DriveContents> task) throws Exception {
                                DriveContents contents = task.getResult();
                                BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(contents.getInputStream()));
                                StringBuilder builder = new StringBuilder();
                                String line;
                                // Lines are rejoined with "\n" and trimmed before parsing, so "a",
                                // "b" becomes "a\nb\n" and then "a\nb".
                                while ((line = reader.readLine()) != null) {
                                    builder.append(line).append("\n");
                                }
                                reader.close();
                                // Read-only contents are released with discardContents, since
                                // there is nothing to commit.
                                mDriveResourceClient.discardContents(contents);
                                Log.d(TAG, "[readFile] " + builder.length());

                                return m_driveMan.parseExportedContent(builder.toString().trim());
                            }
                        });


        retrieveTask.addOnSuccessListener(new OnSuccessListener<List<DVRItem>>() {
            @Override
            public void onSuccess(List<DVRItem> items) {
                Log.d(TAG, "[readFile] onSuccess: " + items.size());

                Toast.makeText(DriveActivity.this, getResources().getString(R.string.importgdrive), Toast.LENGTH_LONG).show();
                m_driveMan.importDVRItems(items);

                // Both import paths report result code 4 to the caller before finishing.
                setResult(4);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "[readFile] onFailure: " + e.getMessage());
                m_progressBar.setVisibility(View.INVISIBLE);
                showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.importerr));
            }
        });
    }

    /**
     * Fetches metadata first so a file that cannot be reached fails before any read, then opens,
     * reads and parses it.
     */
    private void loadFile(DriveFile file) {
        Log.d(TAG, "[loadFile] " + m_driveId.asDriveFile().toString());
        m_progressBar.setVisibility(View.VISIBLE);

        // A final local so the anonymous Continuation can open the same file.
        final DriveFile  floadFile = file;
        Task<Metadata> getMetadataTask =
                                mDriveResourceClient
                                    .getMetadata(file);

        Task<List<DVRItem>> retrieveTask = getMetadataTask
                                    .continueWithTask(new Continuation<Metadata, Task<DriveContents>>() {
                                        @Override
                                        public Task<DriveContents> then(@NonNull Task<Metadata> task) throws Exception {
                                            // On metadata failure its exception is forwarded as a
                                            // failed task, skipping the open and reaching the
                                            // failure listener below.
                                            return task.isSuccessful()
                                                    ? mDriveResourceClient.openFile(floadFile, DriveFile.MODE_READ_ONLY)
                                                    : Tasks.forException(task.getException());
                                        }
                                    })
                                    .continueWith(new Continuation<DriveContents, List<DVRItem>>() {
                                        @Override
                                        public List<DVRItem> then(@NonNull Task<DriveContents> task) throws Exception {
                                            DriveContents driveContents = task.getResult();

                                            String content = Utils.readFromInputStream(driveContents.getInputStream());
                                            mDriveResourceClient.discardContents(driveContents);
                                            // The logged length falls back to 0 when the read
                                            // returned null.
                                            Log.d(TAG, "[loadFile]  ^_^: " + (content == null ? 0 : content.length()));

                                            return m_driveMan.parseExportedContent(content);
                                        }
                                    });

        retrieveTask.addOnSuccessListener(new OnSuccessListener<List<DVRItem>>() {
            @Override
            public void onSuccess(List<DVRItem> items) {
                Log.d(TAG, "[loadFile]  ^_^: " + items.size());
                m_driveMan.importDVRItems(items);
                // Saved only after a successful import, so the next import uses readFile on this
                // file.
                m_exportPreference.setExportDriveId(m_driveId);

                setResult(4);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "[loadFile] Unable to retrieve file metadata and contents", e);
                m_progressBar.setVisibility(View.INVISIBLE);
                showAlertFragment(getResources().getString(R.string.gdrive), getResources().getString(R.string.importerr));
            }
        });
    }

    @Override
    public void onImportFromDrive(DriveOptionFragment driveOptionFragment) {
        Log.d(TAG, "[onImportFormDrive]");
        m_progressBar.setVisibility(View.VISIBLE);
        // With no saved id, import must go through the picker; with one, readFile opens that file
        // directly.
        m_driveId = m_exportPreference.getExportDriveId();

        if(m_driveId==null) {
            Log.w(TAG, "[onImportFormDrive] no reference of export file");
            openAndChooseDriveFile();
        } else {
            readFile();
        }
    }

    @Override
    public void onExportToDrive(DriveOptionFragment driveOptionFragment) {
        Log.d(TAG, "[onExportToDrive]");
        m_progressBar.setVisibility(View.VISIBLE);

        // With no saved id, export creates a new file; with one, it overwrites the saved file.
        m_driveId = m_exportPreference.getExportDriveId();

        if(m_driveId==null) {
            newFileToDrive();
        } else {
            writeToDrive();
        }
    }
}
