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

import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.push.PushMan;
import bridavex.swiftconnection.push.PushPreference;
import bridavex.swiftconnection.push.PushRobot;
import bridavex.swiftconnection.push.PushType;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();

    public static void addDvr(BridaVexApplication app, String uuid) {
        ContentValues values = new ContentValues();
        values.put("name", "Front");
        values.put("host", "127.0.0.1");
        values.put("port", "8080");
        values.put("user", "admin");
        values.put("password", "pw");
        values.put("method", "DVR");
        values.put("uuid", uuid);
        app.getContentResolver().insert(app.getURI(), values);
    }

    /** Delivers a push to FCMService as the push service does. */
    public static void push(String uuid, long datetime, int channel, int type) {
        Map<String, String> data = new HashMap<>();
        data.put("uuid", uuid);
        data.put("alert", "Motion " + datetime);
        data.put("datetime", Long.toString(datetime));
        data.put("channel", Integer.toString(channel));
        data.put("type", Integer.toString(type));
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void tokenRefreshIsKeptAndHandedToPushMan() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushMan pushMan = PushRobot.NewInstance(activity, PushType.GOOGLE);

        Robolectric.buildService(FCMInstanceIdService.class).create().get().onTokenRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, new PushPreference(app).getRegisterId());
        assertEquals(token, pushMan.getRegisterId());
    }

    @Test
    public void pushForListedDvrAddsHistoryRowAndNotificationOpeningPlayback() {
        addDvr(app, "uuid-1");
        push("uuid-1", 1700000000L, 2, 3);

        try (Cursor c = app.getContentResolver().query(app.getNotifURI(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals(1700000000L, c.getLong(c.getColumnIndex("datetime")));
            assertEquals(2, c.getInt(c.getColumnIndex("ch")));
            assertEquals("uuid-1", c.getString(c.getColumnIndex("uuid")));
        }
        StatusBarNotification[] shown = notifications().getActiveNotifications();
        assertEquals(1, shown.length);
        Intent open = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
        assertEquals("bridavex.swiftconnection.BridaVexActivity", open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("NType", 0));
        assertEquals(1700000000L - 3, open.getLongExtra("NDateTime", 0));
        assertEquals(2, open.getIntExtra("NChannel", -1));
        assertEquals("127.0.0.1", open.getStringExtra("host"));
        assertEquals("8080", open.getStringExtra("port"));
    }

    @Test
    public void pushForUnknownDvrAddsNothing() {
        addDvr(app, "uuid-1");
        push("uuid-other", 1700000000L, 0, 2);

        try (Cursor c = app.getContentResolver().query(app.getNotifURI(), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, notifications().getActiveNotifications().length);
    }
}
