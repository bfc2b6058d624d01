/*
 * Robolectric test of the notification history tab in TabsActivity. Pushes for a listed DVR go in
 * through the FCMServiceTest helpers. The test then opens the last tab and checks the row order, a
 * live update, the pre-alarm setting, deletion on long press, and that tapping a row finishes
 * TabsActivity with a playback result. await polls the main looper, because the list's cursor
 * arrives from a loader working off the main thread.
 */
package bridavex.swiftconnection.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.R;
import bridavex.swiftconnection.RealTabHostShadow;
import bridavex.swiftconnection.TabsActivity;
import remote.iWatchDVR.SoCatch.FCMServiceTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class})
public class NotificationHistoryFragmentTest {
    /** Runs the main looper until the condition holds (the loader queries on a background thread). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing looper time by 20 ms and sleeping 10 ms. The final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Depth-first search of the view tree; returns the first Spinner found, or null if there is
    // none.
    private static Spinner findSpinner(View view) {
        if (view instanceof Spinner)
            return (Spinner) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = findSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static long datetimeAt(ListView list, int pos) {
        Cursor c = (Cursor) list.getItemAtPosition(pos);
        // The list's items are cursors moved to that position, so this reads that row's datetime
        // column.
        return c.getLong(c.getColumnIndex("datetime"));
    }

    @Test
    public void listsNewestFirstDeletesOnLongPressAndTapOpensPlaybackLessPreAlarm() throws Exception {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        // Registers uuid-1 so the pushes below are recorded. Both pushes have type 3, on channels
        // 1 and 2, at 1000 and 2000.
        FCMServiceTest.addDvr(app, "uuid-1");
        FCMServiceTest.push("uuid-1", 1000L, 1, 3);
        FCMServiceTest.push("uuid-1", 2000L, 2, 3);

        // the DVR list screen's notification tab
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        // The notification tab is the last tab.
        tabs.getChildTabViewAt(tabs.getTabCount() - 1).performClick();
        await(() -> activity.findViewById(R.id.notifList) != null);
        ListView list = activity.findViewById(R.id.notifList);
        // The first cursor can be shown before the loader has finished. Waiting for a different
        // cursor and two child views makes sure the loaded rows are on screen.
        Cursor first = ((android.support.v4.widget.CursorAdapter) list.getAdapter()).getCursor();
        await(() -> ((android.support.v4.widget.CursorAdapter) list.getAdapter()).getCursor() != first
                && list.getChildCount() == 2);
        // Newest first: 2000 is shown before 1000.
        assertEquals(2000L, datetimeAt(list, 0));
        assertEquals(1000L, datetimeAt(list, 1));

        // an update of one row reaches the shown list
        ContentValues later = new ContentValues();
        later.put("datetime", 1500L);
        // The row id comes from the list itself, and the provider's change must reach the shown
        // cursor without any action on the screen.
        app.getContentResolver().update(ContentUris.withAppendedId(app.getNotifURI(), list.getItemIdAtPosition(1)), later, null, null);
        await(() -> datetimeAt(list, 1) == 1500L);

        // pre-alarm 10 seconds
        activity.findViewById(R.id.button_setting).performClick();
        AlertDialog setting = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 is the choice that the final check shows to be 10 seconds: 2000 - 10 = 1990.
        findSpinner(setting.getWindow().getDecorView()).setSelection(2);
        // Advancing the looper lets the spinner's selection callback run before the dialog is
        // closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The neutral button closes the setting dialog with the chosen pre-alarm.
        setting.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // long-press the older one and confirm
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the adapter count and the child views to drop to one, so position 0 is
        // the remaining row.
        await(() -> list.getCount() == 1 && list.getChildCount() == 1);
        assertEquals(2000L, datetimeAt(list, 0));

        shadowOf(list).performItemClick(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Type 3 and channel 2 come from the push. The time is 2000 minus the 10-second pre-alarm,
        // and the host comes from the DVR row.
        assertEquals(3, result.getIntExtra("NType", 0));
        assertEquals(2, result.getIntExtra("NChannel", -1));
        assertEquals(2000L - 10, result.getLongExtra("NDateTime", 0));
        assertEquals("127.0.0.1", result.getStringExtra("host"));
    }
}
