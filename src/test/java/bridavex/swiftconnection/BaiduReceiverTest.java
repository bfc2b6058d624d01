/*
 * Robolectric tests of Baidu push handling. Two tests send a notification-click broadcast through
 * click() and check which activity it starts and with which extras. The third checks that a BAIDU
 * PushMan gets a register id again after unregistering and registering.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import bridavex.swiftconnection.push.PushMan;
import bridavex.swiftconnection.push.PushRobot;
import bridavex.swiftconnection.push.PushType;
import remote.iWatchDVR.SoCatch.FCMServiceTest;

@RunWith(RobolectricTestRunner.class)
public class BaiduReceiverTest {
    private final BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();

    /** Delivers a click on a live push of channel 1 as the push service does; returns what it opened. */
    private Intent click() {
        // The uuid in the custom content refers to this DVR. The broadcast itself carries no host
        // or port.
        FCMServiceTest.addDvr(app, "uuid-1");
        // setPackage makes the broadcast explicit, so only this app's receiver gets it.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_TITLE, "DVR")
                .putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, "Motion")
                .putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT,
                        "{\"uuid\":\"uuid-1\",\"datetime\":1700000000,\"channel\":1,\"type\":\"2\"}"));
        // Idling runs the receiver, so the started activity can be read right after.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void clickedLivePushOpensLiveViewOfThatChannel() {
        // another app is in front
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top task belongs to another package, so the app is not in front when the click
        // arrives.
        task.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        Intent open = click();
        assertEquals("bridavex.swiftconnection.BridaVexActivity", open.getComponent().getClassName());
        // The string "2" in type arrives as int 2; NAlert comes from EXTRA_DESCRIPTION, not from
        // the custom content.
        assertEquals(2, open.getIntExtra("NType", 0));
        assertEquals(1, open.getIntExtra("NChannel", -1));
        assertEquals("Motion", open.getStringExtra("NAlert"));
        assertEquals("127.0.0.1", open.getStringExtra("host"));
        assertEquals("8080", open.getStringExtra("port"));
    }

    @Test
    public void clickWithNoRunningTaskOpensLiveView() {
        // With no tasks set on the shadow, the click opens the same activity.
        assertEquals("bridavex.swiftconnection.BridaVexActivity", click().getComponent().getClassName());
    }

    @Test
    public void bindIdArrivesAgainAfterUnregisterAndRegister() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushMan baidu = PushRobot.NewInstance(activity, PushType.BAIDU);
        baidu.unregister();
        baidu.register();
        // a connectivity broadcast without the deprecated network-info extra
        baidu.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls at most 200 times at 10 ms each, about 2 s, idling the main looper between polls.
        for (int i = 0; i < 200 && baidu.getRegisterId() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(baidu.getRegisterId());
        // Unregistering again leaves no registration behind for other tests.
        baidu.unregister();
    }
}
