package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import remote.iWatchDVR.SoCatch.FCMServiceTest;

@RunWith(RobolectricTestRunner.class)
public class BaiduReceiverTest {
    @Test
    public void clickedLivePushOpensLiveViewOfThatChannel() {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        FCMServiceTest.addDvr(app, "uuid-1");
        // another app is in front
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // as the push service delivers a click
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_TITLE, "DVR")
                .putExtra(PushMessageReceiver.EXTRA_DESCRIPTION, "Motion")
                .putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT,
                        "{\"uuid\":\"uuid-1\",\"datetime\":1700000000,\"channel\":1,\"type\":\"2\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("bridavex.swiftconnection.BridaVexActivity", open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("NType", 0));
        assertEquals(1, open.getIntExtra("NChannel", -1));
        assertEquals("Motion", open.getStringExtra("NAlert"));
        assertEquals("127.0.0.1", open.getStringExtra("host"));
        assertEquals("8080", open.getStringExtra("port"));
    }
}
