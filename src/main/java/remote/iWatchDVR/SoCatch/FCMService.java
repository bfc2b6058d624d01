/*
 * Turns incoming push messages into stored notification records and system notifications, and
 * keeps the push registration token current. onNewToken saves the token and broadcasts it, by the
 * same steps as the instance-id service. onMessageReceived wraps the message data in a PushMessage
 * and hands it to sendNotification. That method looks up the sending device by uuid through the
 * application's content URIs, inserts a row into the notification list and builds a notification
 * titled with the device name. For live or playback types it also attaches a tap intent carrying
 * the device's connection fields and the alarm time, and messages whose uuid matches no stored
 * device are logged and dropped.
 */
package remote.iWatchDVR.SoCatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import bridavex.swiftconnection.AppUtility;
import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.PushNotificationWatchType;
import bridavex.swiftconnection.R;
import bridavex.swiftconnection.push.GooglePush;
import bridavex.swiftconnection.push.PushMessage;
import bridavex.swiftconnection.push.PushPreference;

public class FCMService extends FirebaseMessagingService {
    static String TAG = "__FCMService__";
    protected final int m_nPreAlarm = 3; // alarm off set

    /**
     * The builder and, on API 26 and later, the channel created in sendNotification both use this
     * id; they must stay equal so the built notification lands in that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "swiftconnection_nc_id"; // Notification
                                                                                   // Channel
                                                                                   // ID
    // Notification Channel name
    private static final String NOTIFICATION_CHANNEL_NAME = "swiftconnection_nc_name";

    public FCMService() {
        super();
    }

    /**
     * Either this callback or the instance-id service leaves the preference and any listeners
     * holding the latest token.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.e(TAG, "refresh token:" + refreshedToken);

        // save on preference
        PushPreference pp = new PushPreference(this);
        pp.setRegisterId(refreshedToken);

        // notifiy to the activity
        Intent i = new Intent(GooglePush.ACTION_GCM_REGISTER);
        i.putExtra(GooglePush.GCM_REGISTER_ID, refreshedToken);
        sendBroadcast(i);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the data payload is used; the PushMessage holds the uuid, alert, datetime, channel
        // and type fields that sendNotification reads.
        PushMessage pm = new PushMessage(remoteMessage.getData());
        Log.d(TAG, "[onMessageReceived] " + pm.toString());
        sendNotification(pm);
    }

    /**
     * Everything runs inside one try block, so a failure in the lookup, the insert or the building
     * is logged and that notification is skipped, while the finally block closes the cursor in
     * every case. The device row found by uuid supplies the name, credentials, host, port and
     * method for both the stored record and the tap intent.
     */
    private void sendNotification(PushMessage pm) {
        int notifyId;
        Random r = new Random();
        // The value falls in the range 0 to 799999 and serves as both the notification id and the
        // PendingIntent request code, so a repeated draw replaces the earlier notification that
        // has the same id.
        notifyId = r.nextInt(800000);

        Cursor cursor = null;
        try {
            BridaVexApplication RDVAPP = (BridaVexApplication) getApplication();

            // find the dvr on the list
            Uri nameuri = RDVAPP.getURIByUuid(pm.uuid);
            cursor = getContentResolver().query(nameuri, null, null, null, null);
            // An empty result means the uuid matches no device on the list, so nothing is stored
            // or shown.
            if (!cursor.moveToFirst()) {
                Log.i(TAG, "no match device on the list, uuid=" + pm.uuid);
            }

            else {
                // save to the notification list
                ContentResolver cr = getContentResolver();
                // The stored row holds the device row's _id, the unshifted message time, the
                // channel and the lookup URI, and both option columns are left empty.
                cr.insert(((BridaVexApplication) getApplication()).getNotifURI(),
                        packToContentValues(Integer.toString(cursor.getInt(cursor.getColumnIndex("_id"))), pm.alert,
                                Long.toString(pm.datetime), pm.uuid, Integer.toString(pm.channel), nameuri.toString(),
                                cursor.getString(cursor.getColumnIndex("host")), cursor.getString(cursor.getColumnIndex("port")),
                                "", ""));

                // prepare the notification message and icon
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FCMService.this,
                        NOTIFICATION_CHANNEL_ID);

                // The title is the app name followed directly by the device name, with no
                // separator between them.
                String sTitle = FCMService.this.getString(R.string.appName)
                        + cursor.getString(cursor.getColumnIndex("name"));
                notificationBuilder.setContentTitle(sTitle);

                // Only LIVE and PLAYBACK messages get content info; other types show the title,
                // text and ticker alone, and they also get no tap action below.
                switch (pm.type.getType()) {
                case PushNotificationWatchType.LIVE:
                case PushNotificationWatchType.PLAYBACK:
                    notificationBuilder.setContentInfo(pm.type.toString());
                    break;
                }

                notificationBuilder.setContentText(pm.alert);
                notificationBuilder.setTicker(pm.alert);
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_actionbar);

                // spawn BridaVex Application's main activity
                ComponentName cn;
                Intent panelintent;
                boolean bForeground[] = { false };
                int flags[] = { Intent.FLAG_ACTIVITY_NEW_TASK };
                // The one-element arrays are passed so the call can set them; bForeground[0] and
                // flags[0] are read back below to decide whether to start the activity now and
                // which flags the intent carries.
                cn = AppUtility.getApplicationStatus(FCMService.this, bForeground, flags);
                panelintent = new Intent();
                panelintent.setComponent(cn);
                // put dvr information to the intent
                panelintent.putExtra("_id", Integer.toString(cursor.getInt(cursor.getColumnIndex("_id"))));
                panelintent.putExtra("user", cursor.getString(cursor.getColumnIndex("user")));
                panelintent.putExtra("password", cursor.getString(cursor.getColumnIndex("password")));
                panelintent.putExtra("host", cursor.getString(cursor.getColumnIndex("host")));
                panelintent.putExtra("port", cursor.getString(cursor.getColumnIndex("port")));
                String sMethod = cursor.getString(cursor.getColumnIndex("method"));
                // A null or empty method column falls back to the connectDVR string resource.
                if (sMethod == null || sMethod.equals(""))
                    panelintent.putExtra("method", getResources().getString(R.string.connectDVR));
                else
                    panelintent.putExtra("method", sMethod);

                // add to take as a notification play base operation
                panelintent.putExtra("NlCoud", true);
                panelintent.putExtra("NChannel", pm.channel); // channel
                                                              // number
                /* proccess for pre-alarm function */
                long lPreAlarm;
                // The tap intent gets the shifted time while the stored row keeps the original: a
                // datetime of 1000 gives an NDateTime of 997.
                lPreAlarm = pm.datetime - m_nPreAlarm;
                /*
                 * start playback a few seconds before the alarm time
                 */
                panelintent.putExtra("NDateTime", lPreAlarm);
                panelintent.putExtra("NId", notifyId); // notification
                                                       // id
                panelintent.putExtra("NType", pm.type.getType());
                panelintent.putExtra("NAlert", pm.alert);
                panelintent.setFlags(flags[0]);

                // BridaVex activity is on the foreground
                if (bForeground[0] == true) {
                    // When the app is in the foreground the intent is delivered at once, and the
                    // notification is still built and posted afterward.
                    startActivity(panelintent); // send to the BridaVex
                                                // main activity
                }

                // set a pending intent so that clicking the notification
                // opens the main activity with the alarm information
                switch (pm.type.getType()) {
                case PushNotificationWatchType.LIVE:
                case PushNotificationWatchType.PLAYBACK:
                    // route this notification to BridaVexActivity
                    panelintent.setClassName(getResources().getString(R.string.rootPackName),
                            "bridavex.swiftconnection.BridaVexActivity");
                    // The class was set after any foreground start, so only the pending intent
                    // targets this activity. Using notifyId as the request code keeps this pending
                    // intent distinct from those of earlier notifications, and FLAG_ONE_SHOT lets
                    // it fire only once. Auto-cancel then clears the notification when it is
                    // tapped.
                    PendingIntent pi = PendingIntent.getActivity(FCMService.this, notifyId, panelintent,
                            PendingIntent.FLAG_ONE_SHOT);
                    notificationBuilder.setContentIntent(pi);
                    notificationBuilder.setAutoCancel(true);
                    break;
                }

                // vibration and sound
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

                // On API 26 and later a notification must belong to a channel, so the channel is
                // created before notify. Creating an existing id again with the same settings has
                // no effect, so repeating this for every message changes nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // initialize notification channel if necessary
                    try {
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                NOTIFICATION_CHANNEL_NAME, importance);
                        notificationChannel.setDescription("Channel description");
                        notificationChannel.enableVibration(true);
                        nm.createNotificationChannel(notificationChannel);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[initNotificationChannel] ERROR: " + e.getMessage());
                    }
                }

                Notification notification = notificationBuilder.build();
                // Each message shows as its own entry unless the random id repeats.
                nm.notify(notifyId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[sendNotification] ERROR: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds the notification-list row from string arguments, so every column is written as text;
     * sendNotification converts datetime and channel with toString before calling.
     */
    protected ContentValues packToContentValues(String id, String alert, String datetime, String uuid, String ch,
            String uri, String host, String port, String op1, String op2) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("alert", alert);
        contentvalues.put("datetime", datetime);
        contentvalues.put("uuid", uuid);
        contentvalues.put("ch", ch);
        contentvalues.put("uri", uri);
        contentvalues.put("host", host);
        contentvalues.put("port", port);
        contentvalues.put("option1", op1);
        contentvalues.put("option2", op2);
        return contentvalues;
    }
}
