/*
 * Robolectric tests of Drive export and import of the DVR list. Every test goes through
 * chooseOption, which opens DriveActivity, completes sign-in by feeding SignInActivity's result
 * back, pauses and resumes it, then clicks the option dialog: the positive button exports and the
 * negative button imports. export() then runs CreateFileActivity and returns its result to
 * DriveActivity, after which ExportPreference holds the DriveId that tests read or overwrite
 * through resources(). Rows go in through the content resolver at the application's DVR URI, and
 * names() reads them back sorted by name.
 */
package bridavex.swiftconnection.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.drive.CreateFileActivity;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.R;
import bridavex.swiftconnection.RealTabHostShadow;
import bridavex.swiftconnection.TabsActivity;

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Content URI of the DVR rows; both insert and names work against it, so tests see exactly
     * what the provider holds.
     */
    private final Uri dvrs = ((BridaVexApplication) app).getURI();

    @Test
    @Config(shadows = {RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class})
    public void exportWritesTheListAndImportRestoresIt() {
        // The returned row URI is kept so that front can be deleted after the export, making the
        // restored list differ from the current one.
        Uri front = insert("front", "10.0.0.1");
        insert("back", "10.0.0.2");
        export();
        // Reads the exported file back through the same Drive client, using the DriveId that
        // export() left in ExportPreference.
        String text = Utils.readFromInputStream(resources()
                .openFile(new ExportPreference(app).getExportDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY).getResult().getInputStream());
        assertTrue(text, text.contains("front||10.0.0.1||80||admin||") && text.contains("back||10.0.0.2||80||admin||"));

        // After these two steps the list is back and other, so only an import can bring back
        // exactly back and front.
        app.getContentResolver().delete(front, null, null);
        insert("other", "10.0.0.3");
        // TabsActivity owns the button_gdrive button that starts DriveActivity for a result; the
        // RealTabHostShadow config on this test lets its tab host run.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        idle();
        tabs.findViewById(R.id.button_gdrive).performClick();
        // Passing TabsActivity's own intent makes DriveActivity start with the same extras as it
        // does in the app.
        Intent open = shadowOf(tabs).getNextStartedActivityForResult().intent;
        DriveActivity drive = chooseOption(open, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(drive.isFinishing());
        // Hands DriveActivity's result back to TabsActivity, which must then show the imported
        // rows in dvrList.
        shadowOf(tabs).receiveResult(open, shadowOf(drive).getResultCode(), shadowOf(drive).getResultIntent());
        ListView list = tabs.findViewById(R.id.dvrList);
        List<String> shown = new ArrayList<>();
        // Reads names from the adapter's cursor rows, which checks what the screen shows rather
        // than only what the provider holds.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            shown.add(row.getString(row.getColumnIndex("name")));
        }
        // Sorted because the adapter's order is not part of what is checked.
        Collections.sort(shown);
        assertEquals("[back, front]", shown.toString());
    }

    @Test
    public void importOfAFileWithoutDvrRowsShowsTheErrorAndKeepsTheList() throws Exception {
        insert("front", "10.0.0.1");
        insert("back", "10.0.0.2");
        export();
        // Overwrites the exported file with text that has no "||" row, so the import finds no DVR
        // in it.
        writeExport("no rows here");

        DriveActivity drive = chooseOption(null, DialogInterface.BUTTON_NEGATIVE);
        // A failed import keeps DriveActivity open and shows an alert with the importerr string.
        assertFalse(drive.isFinishing());
        assertEquals(app.getString(R.string.importerr), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rows from before the failed import are still there.
        assertEquals("[back, front]", names());
    }

    @Test
    public void importOfTheExportOfAnEmptyListEmptiesTheList() throws Exception {
        insert("front", "10.0.0.1");
        export();
        // Empty content is what the test treats as the export of an empty list. Importing it
        // succeeds, finishes the activity and removes every row.
        writeExport("");
        assertTrue(chooseOption(null, DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertEquals("[]", names());
    }

    private void writeExport(String text) throws Exception {
        DriveContents contents = resources()
                .openFile(new ExportPreference(app).getExportDriveId().asDriveFile(), DriveFile.MODE_WRITE_ONLY).getResult();
        // The bytes are written to the write-only contents and only count once commitContents
        // succeeds.
        contents.getOutputStream().write(text.getBytes());
        assertTrue(resources().commitContents(contents, null).isSuccessful());
    }

    /** Exports through the stand-in create screen. */
    private void export() {
        // The positive button picks export. DriveActivity then starts an IntentSender, which the
        // shadow records together with its request code.
        DriveActivity drive = chooseOption(null, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentSenderRequest request = shadowOf(drive).getLastIntentSenderRequest();
        // FLAG_NO_CREATE returns the PendingIntent already made for CreateFileActivity instead of
        // a new one. Its saved intent therefore carries the extras set when the export started; if
        // none existed, this call would give null.
        PendingIntent picker = PendingIntent.getActivity(app, 0, new Intent(app, CreateFileActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        Activity create = Robolectric.buildActivity(CreateFileActivity.class, shadowOf(picker).getSavedIntent()).setup().get();
        // button1 is the dialog's positive button; clicking it confirms the file and sets
        // CreateFileActivity's result.
        create.findViewById(android.R.id.button1).performClick();
        // The recorded request code ties this result to DriveActivity's pending IntentSender
        // request.
        shadowOf(drive).callOnActivityResult(request.requestCode, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // Idling lets the queued write of the list run before the finish check.
        idle();
        assertTrue(drive.isFinishing());
    }

    /**
     * Opens DriveActivity, signs in through the stand-in sign-in screen and picks import or export;
     * the user leaves the screen and comes back on the way, which signs in no second time.
     */
    private DriveActivity chooseOption(Intent open, int button) {
        ActivityController<DriveActivity> controller = Robolectric.buildActivity(DriveActivity.class, open).setup();
        DriveActivity drive = controller.get();
        // The first activity DriveActivity starts for a result is sign-in.
        Intent signIn = shadowOf(drive).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        shadowOf(drive).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // Records the request pending after sign-in. After a pause, stop, restart and resume,
        // assertSame proves that the restart started no new request, so there is no second
        // sign-in.
        ShadowActivity.IntentForResult started = shadowOf(drive).peekNextStartedActivityForResult();
        controller.pause().stop().restart().resume();
        assertSame(started, shadowOf(drive).peekNextStartedActivityForResult());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return drive;
    }

    private DriveResourceClient resources() {
        // Uses the last signed-in account, which only exists once chooseOption has signed in.
        // Tests call export() before they call resources().
        return Drive.getDriveResourceClient(app, GoogleSignIn.getLastSignedInAccount(app));
    }

    private Uri insert(String name, String host) {
        // Every row gets port 80, user admin and password 1234, with a uuid of "uuid-" plus the
        // name, for example uuid-front.
        ContentValues values = new DVRItem(name, host, 80, "admin", "1234", 4, "1.0", "uuid-" + name, "DVR").toContentValues();
        return app.getContentResolver().insert(dvrs, values);
    }

    private String names() {
        List<String> names = new ArrayList<>();
        // Sorting in the query by name makes the output read like "[back, front]".
        try (Cursor c = app.getContentResolver().query(dvrs, null, null, null, "name")) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        }
        return names.toString();
    }

    private static void idle() {
        // Runs all tasks queued on the main looper, such as loader callbacks and dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
