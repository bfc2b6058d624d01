/*
 * Tests the DVR list screen and its editor, DVRInformationActivity, over the content provider at
 * DVRS, with the real TabHost in place. Rows come either from provider inserts before the screen
 * opens or from the editor's save and delete buttons. runEditor takes the intent the list started
 * for a result and builds the editor from it. It runs the test's actions, and if the editor
 * finished, it hands the editor's result code and intent back to the list. The main looper is
 * idled after each step, so queued main-thread work has run before any assertion reads the list.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The no-op shadows leave the real TabHost in charge, so mTabHost's TabWidget holds the tab
 * indicators that the first test counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class})
public class TabsActivityTest {
    // Content URI of the saved DVR table; addDvr inserts here and savedCount counts here directly,
    // without going through either screen.
    private static final Uri DVRS = Uri.parse("content://bridavex.swiftconnection.dvr/dvr");

    // Runs every task queued on the main looper, so list reloads and dialogs appear before the
    // next check.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<TabsActivity> open() {
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
        idle();
        return controller;
    }

    private static ListView dvrList(Activity tabs) {
        return tabs.findViewById(R.id.dvrList);
    }

    /** The hosts of the list's rows, top first. */
    private static List<String> hosts(Activity tabs) {
        // Each getItem result is cast to a Cursor at that row, so this expects a cursor-backed
        // adapter and throws if a row has no "host" column.
        List<String> hosts = new ArrayList<>();
        ListView list = dvrList(tabs);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            hosts.add(row.getString(row.getColumnIndexOrThrow("host")));
        }
        return hosts;
    }

    // Every row is the same except for its host, so the tests tell rows apart by host alone.
    private static void addDvr(String host) {
        ContentValues values = new ContentValues();
        values.put("name", "Shop");
        values.put("host", host);
        values.put("port", "80");
        values.put("user", "admin");
        values.put("password", "1234");
        values.put("method", "DVR");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DVRS, values);
    }

    // Counts every stored row, whatever the list is showing; try-with-resources closes the cursor.
    private static int savedCount() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DVRS, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static void type(Activity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /** Opens the editor the list asked for, lets work act on it, and hands its result back to the list. */
    private static DVRInformationActivity runEditor(Activity tabs, Consumer<DVRInformationActivity> work) {
        // Taking the next start-for-result consumes it, and passing the same request to
        // receiveResult keeps its request code matched.
        Intent request = shadowOf(tabs).getNextStartedActivityForResult().intent;
        DVRInformationActivity editor = Robolectric.buildActivity(DVRInformationActivity.class, request).setup().get();
        work.accept(editor);
        idle();
        // Only a finished editor reports back; an editor left open, as in the empty-host test,
        // hands nothing to the list.
        if (editor.isFinishing()) {
            shadowOf(tabs).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            idle();
        }
        return editor;
    }

    // Calls the list's long-click listener directly, with no row view, passing the adapter's id
    // for that position.
    private static void longPress(Activity tabs, int position) {
        ListView list = dvrList(tabs);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aNewDvrIsListedSurvivesARestartAndATapHandsItBack() {
        ActivityController<TabsActivity> controller = open();
        TabsActivity tabs = controller.get();
        // DVR list, backup files, about, and notification history (enablePushNotificationHistory is on).
        assertEquals(4, tabs.mTabHost.getTabWidget().getTabCount());
        // The port is never typed, so the later result must carry the defaultPort string.
        tabs.findViewById(R.id.button_new).performClick();
        runEditor(tabs, editor -> {
            type(editor, R.id.text_name, "Shop");
            type(editor, R.id.text_host, "10.1.1.5");
            type(editor, R.id.text_user, "admin");
            type(editor, R.id.text_password, "1234");
            editor.findViewById(R.id.button_save).performClick();
        });
        assertEquals(Collections.singletonList("10.1.1.5"), hosts(tabs));

        // Tears the first screen down completely, so the reopened list can only show the row it
        // read back from storage.
        controller.pause().stop().destroy();
        tabs = open().get();
        assertEquals(Collections.singletonList("10.1.1.5"), hosts(tabs));

        ListView list = dvrList(tabs);
        // Clicks row 0 with the adapter's own view; the list then finishes with RESULT_OK and the
        // row's fields as extras.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        assertTrue(tabs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        Intent result = shadowOf(tabs).getResultIntent();
        assertEquals(Arrays.asList("10.1.1.5", tabs.getString(R.string.defaultPort), "admin", "1234", "DVR"),
                Arrays.asList(result.getStringExtra("host"), result.getStringExtra("port"), result.getStringExtra("user"),
                        result.getStringExtra("password"), result.getStringExtra("method")));
    }

    @Test
    public void aLongPressEditChangesTheHost() {
        addDvr("10.1.1.5");
        TabsActivity tabs = open().get();
        // A long press opens the editor filled in with that row, which the first assertion in the
        // lambda checks.
        longPress(tabs, 0);
        runEditor(tabs, editor -> {
            assertEquals("10.1.1.5", ((EditText) editor.findViewById(R.id.text_host)).getText().toString());
            type(editor, R.id.text_host, "10.1.1.6");
            editor.findViewById(R.id.button_save).performClick();
        });
        assertEquals(Collections.singletonList("10.1.1.6"), hosts(tabs));
    }

    @Test
    public void deleteRemovesTheDvrAfterTheConfirmation() {
        addDvr("10.1.1.5");
        addDvr("10.1.1.7");
        TabsActivity tabs = open().get();
        longPress(tabs, 1);
        runEditor(tabs, editor -> {
            editor.findViewById(R.id.button_delete).performClick();
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(editor.getString(R.string.confirmDeleteRecord), shadowOf(confirm).getMessage().toString());
            // Pressing delete alone removes nothing; both rows stay stored until the dialog's
            // positive button is clicked.
            assertEquals(2, savedCount());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        assertEquals(Collections.singletonList("10.1.1.7"), hosts(tabs));
    }

    @Test
    public void savingWithAnEmptyHostAlertsAndAddsNothing() {
        TabsActivity tabs = open().get();
        tabs.findViewById(R.id.button_new).performClick();
        // Only the user is filled in, so the host is empty when save is pressed.
        DVRInformationActivity editor = runEditor(tabs, e -> {
            type(e, R.id.text_user, "admin");
            e.findViewById(R.id.button_save).performClick();
        });
        assertEquals(editor.getString(R.string.msg_empty_dvr_info_field),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The editor stays open, so runEditor handed no result back and the list is untouched.
        assertFalse(editor.isFinishing());
        assertEquals(0, savedCount());
        assertTrue(hosts(tabs).isEmpty());
    }
}
