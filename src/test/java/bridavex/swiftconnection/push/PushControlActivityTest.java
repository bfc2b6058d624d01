/*
 * Robolectric tests of PushControlActivity and PushControlSetupActivity against a StandInDvr that
 * the JUnit rule runs for each test. open() starts the list screen with extras pointing at that
 * DVR's local port and the push token. The DVR's schedule for that token starts with the items
 * "Office hours" and "Weekend". Edits made on screen are checked on the DVR side through
 * DvrCmdHandler.schedule, and waitFor polls for them because the requests run off the main thread.
 */
package bridavex.swiftconnection.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.Clock;
import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.R;
import standin.dvr.DvrCmdHandler;
import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class PushControlActivityTest {
    /**
     * Sent as RegisterID; the DVR keeps schedules per token, and held reads them back with the
     * same token.
     */
    private static final String TOKEN = "standin-token-1";

    @Rule
    public final StandInDvr dvr = StandInDvr.running();
    /**
     * Reads the state of the same DVR instance that the rule runs.
     */
    private final DvrCmdHandler cmd = DvrCmdHandler.of(dvr);

    private PushControlActivity open(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushControlActivity.class)
                .putExtra("host", "127.0.0.1")
                .putExtra("port", Integer.toString(dvr.port()))
                .putExtra("user", "admin")
                .putExtra("password", password)
                .putExtra("RegisterID", TOKEN);
        return Robolectric.buildActivity(PushControlActivity.class, intent).setup().get();
    }

    /**
     * Polls for up to 10 seconds, sleeping and then idling the main looper so callbacks posted by
     * background work can run. It fails the test if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static ListView shownRows(PushControlActivity activity, int count) throws InterruptedException {
        // Waits for an adapter with exactly count rows. populateItems then makes the ListView
        // build its child views, so that getChildAt works.
        waitFor(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() == count);
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        return list;
    }

    private String held(int item, String field) {
        List<Map<String, String>> items = cmd.schedule(TOKEN);
        // Returns null while the DVR holds too few items instead of throwing, so waitFor
        // conditions can be polled before the item exists.
        return items.size() > item ? items.get(item).get(field) : null;
    }

    @Test
    public void listShowsTheDvrsItemsAndNewAddsUpToSeven() throws Exception {
        PushControlActivity activity = open("1234");
        ListView list = shownRows(activity, 2);
        assertEquals("Office hours", ((TextView) list.getChildAt(0).findViewById(R.id.pushScheduleItem_Name)).getText().toString());
        assertEquals("Weekend", ((TextView) list.getChildAt(1).findViewById(R.id.pushScheduleItem_Name)).getText().toString());
        // The first item is enabled, with Sunday off and Monday on.
        assertTrue(((Switch) list.getChildAt(0).findViewById(R.id.pushScheduleItem_Enable)).isChecked());
        assertFalse(((ToggleButton) list.getChildAt(0).findViewById(R.id.pushScheduleItem_Sun)).isChecked());
        assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.pushScheduleItem_Mon)).isChecked());

        // Six clicks on top of the two existing items reach seven.
        for (int i = 0; i < 6; i++) {
            activity.findViewById(R.id.button_new).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, activity.getListAdapter().getCount());
        waitFor(() -> cmd.schedule(TOKEN).size() == 7);
        // The seventh item reaches the DVR named Item07.
        assertTrue(cmd.schedule(TOKEN).stream().anyMatch(item -> "Item07".equals(item.get("name"))));
    }

    @Test
    public void enableSwitchAndWeekdayToggleAreHeldByTheDvr() throws Exception {
        PushControlActivity activity = open("1234");
        ListView list = shownRows(activity, 2);

        // Clicking the switch turns item 0 off on the DVR.
        list.getChildAt(0).findViewById(R.id.pushScheduleItem_Enable).performClick();
        waitFor(() -> "false".equals(held(0, "enable")));
        list.getChildAt(0).findViewById(R.id.pushScheduleItem_Sun).performClick();
        // After Sunday is toggled on, the DVR holds "63" for weekDay. The next two checks show
        // that enable stays false and the name is unchanged.
        waitFor(() -> "63".equals(held(0, "weekDay")));
        assertEquals("false", held(0, "enable"));
        assertEquals("Office hours", held(0, "name"));

        // a new item takes the id the DVR gave it, so its switch edits it there
        activity.findViewById(R.id.button_new).performClick();
        // Waits until the third row has taken id 3 from the DVR, so that the switch click below
        // edits item index 2 there.
        waitFor(() -> activity.data.get(2).id == 3);
        shownRows(activity, 3).getChildAt(2).findViewById(R.id.pushScheduleItem_Enable).performClick();
        waitFor(() -> "true".equals(held(2, "enable")));
    }

    @Test
    public void setupScreenChangesTimesEventsAndChannelsAndSaveSendsThem() throws Exception {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        app.createPeer();
        // Connects the application's peer to the DVR before the setup screen opens; the assertion
        // fails the test if the connection fails.
        assertTrue(app.getPeer().connect("127.0.0.1", dvr.port(), "admin", "1234", DeviceType.DVR.getModule(), true));
        PushControlActivity list = open("1234");
        shownRows(list, 2).getChildAt(0).findViewById(R.id.pushScheduleItem).performClick();
        // Tapping the row starts PushControlSetupActivity, and its intent is reused both to build
        // it and to return its result.
        Intent edit = shadowOf(list).getNextStartedActivity();
        PushControlSetupActivity setup = Robolectric.buildActivity(PushControlSetupActivity.class, edit).setup().get();

        // start time: show the dial and touch it at its right edge, a quarter of the day
        setup.findViewById(R.id.push_schedule_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Clock clock = setup.findViewById(R.id.push_schedule_startClock);
        long now = SystemClock.uptimeMillis();
        // A press and release at the right edge and vertical middle of the dial set the start to
        // 06:00. That is 6 × 3600 = 21600 seconds, the begin value checked later.
        clock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, clock.getWidth() - 1, clock.getHeight() / 2f, 0));
        clock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, clock.getWidth() - 1, clock.getHeight() / 2f, 0));
        assertEquals("06:00 >", ((TextView) setup.findViewById(R.id.push_schedule_startText)).getText().toString());

        // events: system off; motion on the third channel too (was the first two)
        setup.findViewById(R.id.push_schedule_setSystem).performClick();
        setup.findViewById(R.id.push_schedule_setMotion).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView channels = dialog.getListView();
        shadowOf(channels).populateItems();
        // Child 3 of the channel list is Backyard; clicking it adds that channel to motion.
        assertEquals("Backyard", ((TextView) channels.getChildAt(3).findViewById(R.id.backup_channels_name)).getText().toString());
        channels.getChildAt(3).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        setup.findViewById(R.id.button_save_push_schedule).performClick();
        ShadowActivity shadowSetup = shadowOf(setup);
        // Hands the setup result to the list screen, which sends the edited item to the DVR.
        shadowOf(list).receiveResult(edit, shadowSetup.getResultCode(), shadowSetup.getResultIntent());
        // begin is 21600 (06:00) and system is 0 because it was turned off. motion 7 has bits set
        // for the first three channels. end 64800 (18:00) is left unchanged.
        waitFor(() -> "21600".equals(held(0, "begin")));
        assertEquals("0", held(0, "system"));
        assertEquals("7", held(0, "motion"));
        assertEquals("64800", held(0, "end"));
    }

    @Test
    public void wrongPasswordLeavesTheListEmpty() throws Exception {
        PushControlActivity activity = open("wrong");
        // Waits for the DVR to answer one request, then idles a few more rounds so any late
        // callback would have run before the checks.
        waitFor(() -> cmd.answered() == 1);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With the wrong password no adapter is set and the screen stays open.
        assertNull(activity.getListAdapter());
        assertFalse(activity.isFinishing());
    }
}
