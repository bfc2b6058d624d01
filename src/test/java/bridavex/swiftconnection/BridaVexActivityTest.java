/*
 * Robolectric tests that drive BridaVexActivity, the live view, against the DVR served by the
 * StandInDvr rule, and check both the screen and the DVR's recorded model state. The helpers run
 * in a set order: start builds the activity with a chosen Wi-Fi state and gives its panel a
 * surface; connect inserts a DVR row and hands it back as the DVR list's result; live and waitFor
 * pump the main looper until the first frame and the channel label appear. Other test classes
 * create an instance, take its dvr rule and call these same helpers (connect or connected, then
 * live, click, root).
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import standin.dvr.DvrModel;
import standin.dvr.StandInDvr;

/**
 * Each test gets a fresh instance, so activity, controller and wifi start unset or at their
 * defaults; start fills activity and controller.
 */
@RunWith(RobolectricTestRunner.class)
public class BridaVexActivityTest {
    /**
     * Serves the DVR's model and port for each test; classes that reuse these helpers register
     * this same object as their own rule.
     */
    @Rule
    public final StandInDvr dvr = StandInDvr.running();
    BridaVexActivity activity;
    /**
     * Kept so a test can pause, resume or deliver a new intent to the same activity after
     * connecting.
     */
    ActivityController<BridaVexActivity> controller;
    /**
     * Read by start, so a test must change it before calling connect; DISCONNECTED means Wi-Fi is
     * on but not joined.
     */
    NetworkInfo.State wifi = NetworkInfo.State.CONNECTED;

    /** Starts the launcher as Android would, with Wi-Fi switched on (and joined, unless wifi says) and the panel's surface ready. */
    void start() throws Exception {
        // Set before the activity is built, so the network state is already in place when the
        // activity is created.
        wifi(wifi);
        // setup runs the create, start and resume steps in one call.
        controller = Robolectric.buildActivity(BridaVexActivity.class).setup();
        activity = controller.get();
        // Runs work the activity posted to the main thread, such as starting the DVR list that
        // startOpensTheDvrList then looks for.
        shadowOf(Looper.getMainLooper()).idle();
        // Without this the panel never receives surface callbacks, so no frame could be shown and
        // live would time out.
        surfaceReady(activity.findViewById(R.id.glpanel));
    }

    /** Wi-Fi switched on, in the given state. */
    public static void wifi(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // DetailedState.valueOf(state.name()) picks the detailed state with the same name, e.g.
        // CONNECTED maps to CONNECTED; the fourth argument marks Wi-Fi as available, i.e. switched
        // on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Gives the panel its surface, as the window would once laid out. */
    static void surfaceReady(GLPanel panel) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(panel)).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated and then surfaceChanged, sized to the
        // panel, in the order the window would send them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, panel.getWidth(), panel.getHeight());
        }
    }

    /** The DVR list hands back the row picked (as TabsActivity does) and the live view connects; answers that row. */
    Intent connect(String host, String port, String password, String method) throws Exception {
        // start has to run first, because the row goes through the activity's resolver and the
        // result answers the list request that start triggered.
        start();
        ContentValues row = new ContentValues();
        row.put("name", "Office");
        row.put("host", host);
        row.put("port", port);
        row.put("user", "admin");
        row.put("password", password);
        row.put("method", method);
        // The row is stored through the app's provider; parseId takes the new row's id from the
        // returned URI so it can be sent back as _id.
        long id = android.content.ContentUris.parseId(
                activity.getContentResolver().insert(activity.mApp.getURI(), row));
        Intent data = new Intent();
        // Every column is copied as a string extra, so the result looks like the row the list
        // hands back.
        for (String key : row.keySet())
            data.putExtra(key, row.getAsString(key));
        data.putExtra("_id", Long.toString(id));
        // Taking the request the activity actually started means the result carries its request
        // code; receiveResult then delivers RESULT_OK, which begins the connect.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, data);
        return data;
    }

    /**
     * Reads QuickAction's private mRootView by reflection so tests can find and click views inside
     * a popup.
     */
    static android.view.View root(bridavex.swiftconnection.widget.QuickAction.QuickAction popup) {
        try {
            java.lang.reflect.Field f = bridavex.swiftconnection.widget.QuickAction.QuickAction.class.getDeclaredField("mRootView");
            f.setAccessible(true);
            return (android.view.View) f.get(popup);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails instead of passing
            // a null view on.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (the event thread and the DVR work meanwhile). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 15 seconds in wall-clock nanoseconds; the assertTrue inside the loop fails
        // the test once it passes.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Each round runs pending main-thread work, then sleeps 20 ms so the event thread and
            // the DVR can move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs whatever the last round posted; this is why waitFor(() -> true) serves
        // as a single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Connects to the local DVR with password 1234 and the DVR method, then waits for live video;
     * the returned row lets a test hand the same DVR back again.
     */
    Intent connected() throws Exception {
        Intent row = connect("127.0.0.1", Integer.toString(dvr.port()), "1234", "DVR");
        live();
        return row;
    }

    /** Waits for the live view's first frame and its channel name. */
    void live() throws InterruptedException {
        // All four must hold together: progress bar hidden, a stream object, its first frame
        // received and a non-empty channel label.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE
                && activity.mStream != null && activity.mStream.firstFrameGot && !label().isEmpty());
    }

    String label() {
        return ((TextView) activity.findViewById(R.id.text_channelName)).getText().toString();
    }

    /** A layout switch is taken once 800 ms (of the app's clock) have passed since the previous one. */
    void click(int id) throws Exception {
        // 850 ms is more than the 800 ms gap, so the click that follows is not ignored as coming
        // too soon after the previous layout switch.
        SystemClock.sleep(850);
        activity.findViewById(id).performClick();
        waitFor(() -> true);
    }

    @Test
    public void startOpensTheDvrList() throws Exception {
        start();
        assertEquals(TabsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void connectShowsTheLiveGridWithTheDvrsChannels() throws Exception {
        // With the DVR's four channels the default grid is 2x2, so the label reads CH1-4 and there
        // are four visuals.
        connected();
        assertEquals("CH1-4", label());
        assertEquals(4, activity.mGLView.getVisuals().getVisual().length);
        // The 1x1 channel picker lists the DVR's channel names in order: child 0 is Front Door and
        // child 3 is Lobby.
        ViewGroup picker = root(activity.m1x1PopupPort).findViewById(R.id.popup_items);
        assertEquals("Front Door", ((TextView) picker.getChildAt(0)).getText().toString());
        assertEquals("Lobby", ((TextView) picker.getChildAt(3)).getText().toString());
        // After connecting, the activity writes the channel count ("4") and the DVR's uuid back
        // into the saved row.
        android.database.Cursor c = activity.getContentResolver().query(activity.mApp.getURI(), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("4", c.getString(c.getColumnIndex("channel")));
        assertEquals(dvr.model().uuid, c.getString(c.getColumnIndex("uuid")));
        c.close();

        // Leaving the screen pauses the live stream; coming back sets its masks, and frames arrive again.
        controller.pause();
        // Pausing the activity must pause the DVR's stream; frames is sampled afterwards so that
        // any later increase can only come from the resume.
        waitFor(() -> dvr.model().streams.get(0).paused);
        int frames = dvr.model().streams.get(0).frames;
        controller.resume();
        waitFor(() -> dvr.model().streams.get(0).frames > frames);
    }

    /** Wi-Fi on but not joined, so the phone is on mobile data: the connect waits for the user's consent. */
    @Test
    public void offWifiTheConnectAsksFirst() throws Exception {
        // Must be set before connect, because start reads it while building the activity.
        wifi = NetworkInfo.State.DISCONNECTED;
        connect("127.0.0.1", Integer.toString(dvr.port()), "1234", "DVR");
        // Nothing connects until the positive button of this consent dialog is pressed; live then
        // confirms that video arrives.
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert3G), shadowOf(ask).getMessage().toString());
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        live();
    }

    @Test
    public void wrongPasswordShowsConnectFailed() throws Exception {
        connect("127.0.0.1", Integer.toString(dvr.port()), "wrong", "DVR");
        // The DVR rejects the password "wrong", so the connect ends in the failure dialog.
        assertConnectFailed();
    }

    /**
     * Also used by the P2P tests; it waits until the latest progress dialog exists and the
     * progress bar is hidden, then checks the connetFailed message and that the app is not marked
     * connected.
     */
    void assertConnectFailed() throws Exception {
        waitFor(() -> ShadowProgressDialog.getLatestDialog() != null
                && activity.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        assertEquals(activity.getString(R.string.connetFailed),
                shadowOf((android.app.ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString());
        assertFalse(activity.mApp.m_bConnected);
    }

    /** A camera saved with the ONVIF method: its first channel alone, the layout buttons off. */
    @Test
    public void onvifMethodShowsTheFirstChannelAloneWithTheLayoutsOff() throws Exception {
        // Same DVR, with only the method changed to ONVIF.
        connect("127.0.0.1", Integer.toString(dvr.port()), "1234", "ONVIF");
        live();
        assertEquals(1, activity.mPreference.getDivide());
        assertEquals("Front Door", label());
        // A mask of 1 sets bit 0 alone, so the DVR streams only the first channel.
        assertEquals(1, dvr.model().streams.get(0).videoMask);
        assertFalse(activity.findViewById(R.id.button_2x2).isEnabled());
    }

    @Test
    public void layoutButtonsPickersAndSwipeChangeTheGrid() throws Exception {
        // Adds Camera 5 to Camera 16, giving the DVR 16 channels; this is what makes the 4x4
        // button usable and the CH1-16 label possible.
        for (int i = 5; i <= 16; i++) {
            standin.dvr.DvrModel.Channel channel = new standin.dvr.DvrModel.Channel();
            channel.name = "Camera " + i;
            dvr.model().channels.add(channel);
        }
        connected();
        click(R.id.button_1x1);
        assertEquals("Front Door", label());
        assertEquals(1, activity.mPreference.getDivide());
        // The PTZ button only appears when one channel is shown alone.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.button_1x1_ptz).getVisibility());

        SystemClock.sleep(850);
        // The layout gap is respected before the long clicks; the 1x1 long click opens the channel
        // picker, whose child 2 is the third channel, Backyard.
        activity.findViewById(R.id.button_2x2).performLongClick();
        activity.findViewById(R.id.button_1x1).performLongClick();
        ViewGroup picker = root(activity.m1x1PopupPort).findViewById(R.id.popup_items);
        picker.getChildAt(2).performClick();
        waitFor(() -> true);
        assertEquals("Backyard", label());

        SystemClock.sleep(850);
        GLPanel panel = activity.mGLView;
        // A leftward swipe of 280 px (x goes 300, 200, 20) moves from Backyard, index 2, to the
        // next channel, Lobby, index 3.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 100, 0));
        waitFor(() -> true);
        assertEquals("Lobby", label());
        // The channel bits are then 1 << 3 = 8, Lobby's bit.
        assertEquals(1 << 3, activity.mPreference.getVideoChbits());

        click(R.id.button_2x2);
        assertEquals("CH1-4", label());
        // 0x0F sets bits 0 to 3, i.e. the first four channels; the 4x4 button is enabled because
        // the DVR now has 16 channels.
        waitFor(() -> dvr.model().streams.get(0).videoMask == 0x0F);
        assertTrue(activity.findViewById(R.id.button_4x4).isEnabled());

        // a double tap on the lower right tile opens that channel alone
        SystemClock.sleep(850);
        t = SystemClock.uptimeMillis();
        // Taps 50 ms long and 100 ms apart at the same point form a double tap; x is three
        // quarters of the width, on the right half, where the fourth channel, Lobby, sits in the
        // 2x2 grid.
        int x = panel.getWidth() * 3 / 4, y = panel.getWidth() * 9 / 16;
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
        assertEquals("Lobby", label());

        click(R.id.button_3x3);
        // The 3x3 layout shows the first eight channels, so there are eight visuals rather than
        // nine.
        assertEquals("CH1-8", label());
        assertEquals(8, activity.mGLView.getVisuals().getVisual().length);
        SystemClock.sleep(850);
        // Long-pressing 4x4 opens its popup, and its first item selects all 16 channels: mask
        // 0xFFFF, one bit per channel.
        activity.findViewById(R.id.button_4x4).performLongClick();
        ((ViewGroup) root(activity.m4x4Popup).findViewById(R.id.popup_items)).getChildAt(0).performClick();
        waitFor(() -> dvr.model().streams.get(0).videoMask == 0xFFFF);
        assertEquals("CH1-16", label());
    }

    @Test
    public void streamPopupSwitchesMainStreamMuteAndTalk() throws Exception {
        connected();
        // The sub-stream button opens the stream popup; picking main stream sets the DVR stream's
        // active field to 1 and swaps the visible button.
        activity.findViewById(R.id.button_subStream).performClick();
        root(activity.mStreamPopup).findViewById(R.id.button_stream_mainStream).performClick();
        waitFor(() -> dvr.model().streams.get(0).active == 1);
        waitFor(() -> activity.findViewById(R.id.button_mainStream).getVisibility() == android.view.View.VISIBLE);

        root(activity.mStreamPopup).findViewById(R.id.button_stream_muteoff).performClick();
        // Unmuting starts the audio track and muting pauses it; the waits follow the track's play
        // state, not the buttons.
        waitFor(() -> activity.mAudioRender.mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        root(activity.mStreamPopup).findViewById(R.id.button_stream_muteon).performClick();
        waitFor(() -> activity.mAudioRender.mTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);

        // The permission is granted before two-way is turned on; the test then waits for the DVR
        // to receive talk bytes and, after turning it off, for the channel to close.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        root(activity.mStreamPopup).findViewById(R.id.button_stream_twowayon).performClick();
        waitFor(() -> dvr.model().twowayBytes > 0);
        root(activity.mStreamPopup).findViewById(R.id.button_stream_twowayoff).performClick();
        waitFor(() -> !dvr.model().twowayOpen);
    }

    @Test
    public void snapshotWritesAnImageFile() throws Exception {
        connected();
        activity.findViewById(R.id.button_snapshot).performClick();
        // The snapshot goes to SwiftConnection/snapshot0.jpg under the app's Pictures directory
        // and is written by the time the click returns, since there is no wait.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SwiftConnection/snapshot0.jpg");
        assertTrue(file.isFile());
        try (FileInputStream in = new FileInputStream(file)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void videoLossShowsInTheStatusPopupAndATileOpensItsChannel() throws Exception {
        connected();
        // Channel index 1 is Garage; its video loss is shown in the status popup's first row, in
        // tile 1, whose child 1 holds the name.
        dvr.setVideoLoss(1, true);
        ViewGroup row = (ViewGroup) ((ViewGroup) root(activity.mStatusPopupPort).findViewById(R.id.tracks)).getChildAt(0);
        ViewGroup tile = (ViewGroup) row.getChildAt(1);
        waitFor(() -> tile.getChildAt(1).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.button_status_event).getVisibility());
        assertEquals("Garage", ((TextView) tile.getChildAt(1)).getText().toString());

        // Clicking the event indicator brings back the plain status button; the tile click then
        // opens Garage alone, as divide 1 shows.
        activity.findViewById(R.id.button_status_event).performClick();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.button_status).getVisibility());
        SystemClock.sleep(850);
        tile.performClick();
        waitFor(() -> true);
        assertEquals("Garage", label());
        assertEquals(1, activity.mPreference.getDivide());
    }

    @Test
    public void controlPopupRegistersPushNotification() throws Exception {
        // Refreshing the token before connecting gives the push manager a register id that the DVR
        // can receive.
        Robolectric.setupService(remote.iWatchDVR.SoCatch.FCMInstanceIdService.class).onTokenRefresh();
        connected();
        activity.findViewById(R.id.button_control).performClick();
        root(activity.mControlPopup).findViewById(R.id.button_control_notify_on).performClick();
        // Turning notifications on sends the register id to the DVR; the off button appearing
        // shows the popup switched state.
        waitFor(() -> dvr.model().pushTokens.contains(activity.pushMan.getRegisterId()));
        waitFor(() -> root(activity.mControlPopup).findViewById(R.id.button_control_notify_off).getVisibility()
                == android.view.View.VISIBLE);
    }

    @Test
    public void homeReleasesTheConnectionAndReturnsToTheList() throws Exception {
        Intent row = connected();
        // Home releases stream 0; handing the same row back reconnects, which opens stream index
        // 1, and the second home must release that one.
        Intent list = home(0);
        // The list hands back a DVR again; home releases that connection too.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, row);
        waitFor(() -> dvr.model().streams.size() == 2 && activity.mStream != null && activity.mStream.firstFrameGot);
        home(1);
    }

    /** Presses home: the list opens, and the DVR's stream number index is released with the peer. Answers the list's intent. */
    Intent home(int index) throws Exception {
        // Clearing first means the later peek can only find the list started by this press of
        // home.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.button_home).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TabsActivity.class.getName(), list.getComponent().getClassName());
        DvrModel.Stream stream = dvr.model().streams.get(index);
        // The DVR's stream at index must be marked released, and the app no longer holds a peer.
        waitFor(() -> stream.released);
        assertEquals(null, activity.mApp.getPeer());
        return list;
    }

    @Test
    public void streamErrorsReconnectThreeTimesThenReportAPeerError() throws Exception {
        connected();
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        // Making the activity the top task lets the app address its error intents to this screen.
        task.topActivity = activity.getComponentName();
        shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        Intent[] sent = new Intent[4];
        // Four errors in a row: the third intent still asks to reconnect and carries the DVR's
        // port, while the fourth reports a peer error instead.
        for (int i = 0; i < 4; i++) {
            activity.mApp.OnErrorOccured();
            sent[i] = shadowOf(activity.mApp).getNextStartedActivity();
        }
        assertTrue(sent[2].getBooleanExtra("NReconnect", false));
        assertEquals(Integer.toString(dvr.port()), sent[2].getStringExtra("port"));
        assertFalse(sent[3].getBooleanExtra("NReconnect", false));
        assertTrue(sent[3].getBooleanExtra("NPeerError", false));

        // Delivering the first reconnect intent through pause, newIntent and resume makes the
        // activity open a second stream and release the first.
        controller.pause().newIntent(sent[0]).resume();
        waitFor(() -> dvr.model().streams.size() == 2 && activity.mStream != null && activity.mStream.firstFrameGot);
        assertTrue(dvr.model().streams.get(0).released);
    }
}
