package remote.iWatchDVR.SoCatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import bridavex.swiftconnection.BridaVexActivity;
import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.push.PushMan;
import bridavex.swiftconnection.push.PushPreference;
import bridavex.swiftconnection.push.PushRobot;
import bridavex.swiftconnection.push.PushType;
import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();

    public static void addDvr(BridaVexApplication app, String uuid) {
        // Default port 8080 and credentials admin/pw; this is enough for a push to match by uuid.
        addDvr(app, uuid, 8080, "admin", "pw");
    }

    static void addDvr(BridaVexApplication app, String uuid, int port, String user, String password) {
        ContentValues values = new ContentValues();
        values.put("name", "Front");
        values.put("host", "127.0.0.1");
        values.put("port", Integer.toString(port));
        values.put("user", user);
        values.put("password", password);
        values.put("method", "DVR");
        values.put("uuid", uuid);
        app.getContentResolver().insert(app.getURI(), values);
    }

    /** Delivers a push to FCMService as the push service does. */
    public static void push(String uuid, long datetime, int channel, int type) {
        Map<String, String> data = new HashMap<>();
        data.put("uuid", uuid);
        // The alert text carries the datetime, so each push has its own text.
        data.put("alert", "Motion " + datetime);
        data.put("datetime", Long.toString(datetime));
        data.put("channel", Integer.toString(channel));
        data.put("type", Integer.toString(type));
        // buildService(...).create() runs onCreate before the message is handled, and each push
        // uses a new service instance.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void tokenRefreshIsKeptAndHandedToPushMan() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The PushMan is created before the refresh, so the test checks that a new token reaches
        // an instance that already exists.
        PushMan pushMan = PushRobot.NewInstance(activity, PushType.GOOGLE);

        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        // Idling lets any work posted by onTokenRefresh run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, new PushPreference(app).getRegisterId());
        assertEquals(token, pushMan.getRegisterId());
    }

    @Test
    public void playbackPushForListedDvrAddsHistoryRowAndNotificationThatOpensPlayback() throws Exception {
        StandInDvr dvr = StandInDvr.start(0);
        try {
            // Uses the DVR's real port and credentials so the live view opened from the
            // notification can log in.
            addDvr(app, dvr.model().uuid, dvr.port(), dvr.model().user, dvr.model().password);
            push(dvr.model().uuid, 1700000000L, 2, 3);

            try (Cursor c = app.getContentResolver().query(app.getNotifURI(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getCount());
                assertEquals(1700000000L, c.getLong(c.getColumnIndex("datetime")));
                assertEquals(2, c.getInt(c.getColumnIndex("ch")));
            }
            StatusBarNotification[] shown = notifications().getActiveNotifications();
            assertEquals(1, shown.length);

            // the user taps the notification: the live view connects to that DVR and opens playback
            Intent tap = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
            // Marks Wi-Fi as connected before BridaVexActivity starts.
            bridavex.swiftconnection.BridaVexActivityTest.wifi(android.net.NetworkInfo.State.CONNECTED);
            BridaVexActivity live = Robolectric.buildActivity(BridaVexActivity.class, tap).setup().get();
            Intent play = null;
            // Polls up to 300 rounds of 50 ms, dropping every started activity that is not
            // PlayActivity, until playback starts.
            for (int i = 0; i < 300 && play == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                play = shadowOf(live).getNextStartedActivity();
                if (play != null && !"bridavex.swiftconnection.PlayActivity".equals(play.getComponent().getClassName()))
                    play = null;
            }
            assertNotNull(play);
            // The playback start is 3 less than the push time, on the push's channel 2, and the
            // port comes from the DVR row as a string.
            assertEquals(1700000000L - 3, play.getLongExtra("NDateTime", 0));
            assertEquals(2, play.getIntExtra("NChannel", -1));
            assertEquals(Integer.toString(dvr.port()), play.getStringExtra("port"));
        } finally {
            // Stopped in finally so the DVR never outlives a failing test.
            dvr.stop();
        }
    }

    @Test
    public void pushForUnknownDvrAddsNothing() {
        addDvr(app, "uuid-1");
        // The push's uuid matches no listed DVR.
        push("uuid-other", 1700000000L, 0, 2);

        try (Cursor c = app.getContentResolver().query(app.getNotifURI(), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, notifications().getActiveNotifications().length);
    }
}
