/*
 * Robolectric tests of the playback screens against the DVR from the StandInDvr rule, with no live
 * view involved: each test first creates a peer in the application and connects it straight to the
 * DVR. Tests build TimeSearchActivity, PlayActivity, LogSearchActivity, LogSearchResultActivity
 * and BackupFilesPage directly from intents, and check the DVR model's newest stream (start time,
 * mask, pause, speed, release) through stream(). Times are today's local times turned into epoch
 * seconds by epoch, so the DVR's recordings are matched against the current date.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import standin.dvr.DvrModel;
import standin.dvr.StandInDvr;

/** Time search, log search, playback and backup against the stand-in DVR, with the app connected to it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final StandInDvr dvr = StandInDvr.running();
    BridaVexApplication app;
    /**
     * Captured once, so every date the test builds refers to the same day.
     */
    final LocalDate today = LocalDate.now();

    @Before
    public void connect() throws Exception {
        app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        // The peer must exist and be connected before any activity is built, since the screens use
        // the application's peer.
        app.createPeer();
        assertTrue(app.getPeer().connect("127.0.0.1", dvr.port(), "admin", "1234", DeviceType.DVR.getModule(), true));
    }

    /**
     * Same polling as the live-view helper, but with a 15 second deadline in wall-clock
     * milliseconds and SystemClock.sleep between idles.
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    long epoch(int h, int m, int s) {
        // Local time today in epoch seconds; epoch(10, 5, 0) is 10:05:00 today in the default
        // zone.
        return today.atTime(h, m, s).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The DVR's newest stream, once the app has started it. */
    DvrModel.Stream stream() {
        List<DvrModel.Stream> streams = dvr.model().streams;
        // The last stream in the list, or null before the app has opened one.
        return streams.isEmpty() ? null : streams.get(streams.size() - 1);
    }

    PlayActivity play(Intent intent, long start) {
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // Ready means the DVR's newest stream starts at the expected second, has sent frames, and
        // the progress bar is hidden.
        waitFor(() -> stream() != null && stream().start == start && stream().frames > 0
                && activity.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    Intent playAt(int h, int m) {
        Bundle b = new Bundle();
        b.putInt("Y", today.getYear());
        // The month is zero-based; channel 0x0F selects channels 1 to 4, shown in a 4-way divide.
        b.putInt("M", today.getMonthValue() - 1);
        b.putInt("D", today.getDayOfMonth());
        b.putInt("H", h);
        b.putInt("m", m);
        b.putInt("S", 0);
        b.putInt("channel", 0x0F);
        b.putInt("divide", 4);
        b.putInt("visualID", 0);
        return new Intent(app, PlayActivity.class).putExtras(b);
    }

    TreeSet<Integer> markedDays(TimeSearchActivity activity) {
        TreeSet<Integer> days = new TreeSet<>();
        ViewGroup grid = activity.findViewById(R.id.calendar_days);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).isActivated()) days.add((Integer) grid.getChildAt(i).getTag());
        return days;
    }

    @Test
    public void timeSearchMarksRecordedDaysShowsTheMinutesAndPlaysTheChosenMinute() throws Exception {
        Intent intent = new Intent(app, TimeSearchActivity.class)
                .putExtra("type", 160).putExtra("channel", 0x0F).putExtra("divide", 4).putExtra("visualid", 0);
        TimeSearchActivity activity = Robolectric.buildActivity(TimeSearchActivity.class, intent).setup().get();
        TreeSet<Integer> expected = new TreeSet<>();
        // Only recording days that fall in the current month can be marked on the calendar.
        for (DvrModel.RecordDay d : dvr.model().records) {
            LocalDate date = today.minusDays(d.daysAgo);
            if (date.getMonth() == today.getMonth() && date.getYear() == today.getYear()) expected.add(date.getDayOfMonth());
        }
        waitFor(() -> !markedDays(activity).isEmpty() && activity.mPlay.isEnabled());
        assertEquals(expected, markedDays(activity));

        // mRecorded is private to Clock and indexed by minute of day, hour * 60 + minute: 10:00 is
        // 600, 10:29 is 629, and 14:20 is 860.
        java.lang.reflect.Field f = Clock.class.getDeclaredField("mRecorded");
        f.setAccessible(true);
        boolean[] recorded = (boolean[]) f.get(activity.mClock);
        assertTrue(recorded[10 * 60] && recorded[10 * 60 + 29] && recorded[14 * 60 + 20]);
        assertFalse(recorded[10 * 60 + 30] || recorded[14 * 60 + 14]);

        // Picking 10:05 and pressing Play starts PlayActivity with that hour, minute and today's
        // day.
        activity.mClock.setTime(10, 5);
        activity.mPlay.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10, started.getIntExtra("H", -1));
        assertEquals(5, started.getIntExtra("m", -1));
        assertEquals(today.getDayOfMonth(), started.getIntExtra("D", -1));

        // a day without recordings: Play off, the clock empty, the month's marks kept
        int empty = 1;
        while (expected.contains(empty)) empty++;
        ViewGroup grid = activity.findViewById(R.id.calendar_days);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Integer.valueOf(empty).equals(grid.getChildAt(i).getTag())) grid.getChildAt(i).performClick();
        waitFor(() -> !activity.mPlay.isEnabled());
        // On that day the clock shows no recorded minutes and Play is off, while the month's marks
        // stay as they were.
        assertFalse(((boolean[]) f.get(activity.mClock))[10 * 60]);
        assertEquals(expected, markedDays(activity));
    }

    @Test
    public void playOpensTheRecordingAtTheMinuteAndPauseStepSpeedSeekReachTheStream() {
        PlayActivity activity = play(playAt(10, 5), epoch(10, 5, 0));
        DvrModel.Stream first = stream();
        // The stream opened for playback is a recorded one covering the 0x0F channels.
        assertEquals("recorded", first.kind);
        assertEquals(0x0F, first.videoMask);

        // Each control is checked on the DVR side: pause, one step, speed 2 forward and -2 for
        // rewind.
        activity.findViewById(R.id.button_play_pause).performClick();
        waitFor(() -> first.paused);
        activity.findViewById(R.id.button_play_step).performClick();
        waitFor(() -> first.steps == 1);
        activity.findViewById(R.id.button_play_forward).performClick();
        waitFor(() -> first.speed == 2);
        activity.findViewById(R.id.button_play_rewind).performClick();
        waitFor(() -> first.speed == -2);

        SeekBar seek = activity.findViewById(R.id.seekbar_play_seek);
        // Seeking to the end of the bar starts a new stream at 10:25 and releases the first one.
        seek.setProgress(seek.getMax());
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor(() -> stream() != first && stream().start == epoch(10, 25, 0) && stream().started);
        assertTrue(first.released);
    }

    /** A stream that loses its DVR asks the screen on top to reconnect. */
    @Test
    public void aStreamLostWithItsDvrAsksTheTopScreenToReconnect() {
        PlayActivity activity = play(playAt(10, 5), epoch(10, 5, 0));
        // The activity is made the top task so the reconnect request is addressed to it.
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        // Stopping the DVR loses the stream; the application then starts this same screen with
        // NReconnect set.
        dvr.stop();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getComponentName(), sent.getComponent());
        assertTrue(sent.getBooleanExtra("NReconnect", false));
    }

    /** A notification's time moves to the nearest recorded minute at or before it; its channel is shown alone. */
    @Test
    public void notificationPlaybackStartsAtTheRecordedMinuteOnItsChannel() {
        Intent intent = new Intent(app, PlayActivity.class)
                .putExtra("NId", 0).putExtra("NDateTime", epoch(10, 40, 30)).putExtra("NChannel", 2);
        // 10:40:30 is not recorded, so playback starts at 10:29:00, the last recorded minute
        // before it, with mask 1 << 2 = 4 for channel 2 alone.
        PlayActivity activity = play(intent, epoch(10, 29, 0));
        assertEquals(1 << 2, stream().videoMask);
        waitFor(() -> activity.mGLView.getVisuals() != null);
        assertEquals(2, activity.mGLView.getVisuals().getVisual()[0].Channel());
    }

    @Test
    public void logSearchListsTheMatchingEntriesNewestFirstAndPlaysOne() {
        LogSearchActivity search = Robolectric.buildActivity(LogSearchActivity.class).setup().get();
        ListView types = search.findViewById(R.id.logSearch_types);
        ListView channels = search.findViewById(R.id.logSearch_channels);
        // Item 0 turns every log type off and item 2 turns motion back on; for channels, item 0
        // then item 1 leaves only Front Door.
        search.mLogTypes.getView(0, null, types).performClick(); // all off
        search.mLogTypes.getView(2, null, types).performClick(); // motion
        search.mChannels.getView(0, null, channels).performClick();
        search.mChannels.getView(1, null, channels).performClick(); // Front Door
        // from 10:06, picked on the time search in its TimeSet mode
        search.findViewById(R.id.logSearch_startTime).performClick();
        // The start time is picked on a TimeSearchActivity built from the search's own request,
        // and its result is passed back.
        ShadowActivity.IntentForResult pick = shadowOf(search).getNextStartedActivityForResult();
        TimeSearchActivity time = Robolectric.buildActivity(TimeSearchActivity.class, pick.intent).setup().get();
        time.mClock.setTime(10, 6);
        time.findViewById(R.id.button_back).performClick();
        shadowOf(search).receiveResult(pick.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
        assertTrue(search.mTimeEnable[0].isChecked());
        search.findViewById(R.id.button_search).performClick();

        Intent intent = shadowOf(search).getNextStartedActivity();
        LogSearchResultActivity result = Robolectric.buildActivity(LogSearchResultActivity.class, intent).setup().get();
        ListView list = result.findViewById(R.id.logSearchResult_resultList);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        // Two motion entries on Front Door after 10:06 are expected, newest first: 14:17 and then
        // 12:00.
        assertEquals(2, rows.getCount());
        String date = today.toString();
        assertEquals(date + " 14:17:00", ((HashMap<?, ?>) rows.getItem(0)).get("Time"));
        assertEquals(date + " 12:00:00", ((HashMap<?, ?>) rows.getItem(1)).get("Time"));
        android.view.View row = rows.getView(0, null, list);
        assertEquals("Motion", ((TextView) row.findViewById(R.id.logSearchResult_logType)).getText().toString());
        assertEquals("CH1", ((TextView) row.findViewById(R.id.logSearchResult_play)).getText().toString());

        // Clicking the first row plays from 14:17:00 with mask 1, Front Door alone.
        row.performClick();
        play(shadowOf(result).getNextStartedActivity(), epoch(14, 17, 0));
        assertEquals(1, stream().videoMask);
    }

    @Test
    public void backupWritesAFileThatTheBackupFilesTabLists() {
        PlayActivity activity = play(playAt(10, 5), epoch(10, 5, 0));
        activity.findViewById(R.id.button_play_backup).performClick();
        assertTrue(activity.mBackupPopup.isShowing());
        android.view.View popup = BridaVexActivityTest.root(activity.mBackupPopup);
        popup.findViewById(R.id.button_backup_start).performClick();
        // The expected name is the date, then 100500 for the 10:05:00 start, then _5min.rec, e.g.
        // 20240102_100500_5min.rec.
        String name = String.format("%04d%02d%02d_100500_5min.rec", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        TextView status = popup.findViewById(R.id.backup_status);
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.backup_done, name)));
        File file = new File(BackupFilesPage.getBackupDir(activity), name);
        // The backup written for this recording is 5 * 1024 bytes.
        assertEquals(5 * 1024, file.length());

        // A plain FragmentActivity hosts the page, so the check only depends on BackupFilesPage
        // reading the backup directory.
        FragmentActivity tabs = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BackupFilesPage page = new BackupFilesPage();
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals(name, page.getListAdapter().getItem(0));
    }
}
