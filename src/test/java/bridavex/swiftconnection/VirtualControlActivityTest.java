package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.dvr.RemoteControlHandler;
import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class})
public class VirtualControlActivityTest {
    @Rule
    public final StandInDvr dvr = StandInDvr.running();

    // The password is a parameter so a test can send the model's password, a wrong one, or null.
    private VirtualControlActivity open(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualControlActivity.class)
                .putExtra("host", "127.0.0.1")
                .putExtra("port", String.valueOf(dvr.port()))
                .putExtra("user", dvr.model().user)
                .putExtra("password", password);
        VirtualControlActivity activity = Robolectric.buildActivity(VirtualControlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until the stand-in DVR has received n commands and returns them. */
    private List<String> awaitReceived(int n) throws InterruptedException {
        // Lets main-looper tasks due within 20 ms run, then polls up to 500 times 10 ms, about 5
        // s. It returns whatever arrived even if short, so the caller's assertEquals shows what is
        // missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < 500 && RemoteControlHandler.received(dvr).size() < n; i++)
            Thread.sleep(10);
        return RemoteControlHandler.received(dvr);
    }

    // Looks the id up by name at run time, so each view name below is formed from a string suffix.
    private View view(VirtualControlActivity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    @Test
    public void eachIrKeyReachesTheDvrAsItsCommand() throws Exception {
        VirtualControlActivity activity = open(dvr.model().password);
        // Tapping the second tab moves the pager to page 1, which is checked before any key is
        // pressed.
        activity.mTabHost.getTabWidget().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) view(activity, "virtual_control_pager")).getCurrentItem());

        // Each entry is "suffix=command": the suffix completes the btn_ir_ view name, and the
        // command is what the DVR must log after "ir ".
        String[] keys = ("rec=Record lock=Lock 01=_1 02=_2 03=_3 04=_4 05=_5 06=_6 07=_7 08=_8 09=_9 mute=Mute 00=_0"
                + " 10_plus=_l0Plus menu_pause=MenuPause esc=Escape up_slow=UpSlow left_forward=LeftRewind"
                + " enter_mode=EnterMode right_forward=RightForward down_stop=DownStop play=Play auto=Auto pip=PIP"
                + " osd=OSD iris_open=IrisOpen zoom=Zoom tour=Tour iris_close=IrisClose 4_divide=_2x2 ptz=PTZ"
                + " 9_divide=_3x3 13_divide=_13ch 16_divide=_4x4").split(" ");
        // Guards against a split spacing error silently dropping or merging keys.
        assertEquals(34, keys.length);
        List<String> expected = new ArrayList<>();
        for (String key : keys) {
            String[] pair = key.split("=");
            assertTrue(view(activity, "btn_ir_" + pair[0]).performClick());
            expected.add("ir " + pair[1]);
            // Compares the whole list after every press, so a key that sends the wrong command or
            // an extra one fails at that key.
            assertEquals(expected, awaitReceived(expected.size()));
        }
    }

    // Presses at the cursor's centre in screen coordinates and moves by dx, dy, without lifting;
    // release sends the up separately, so the start command can be awaited first.
    private void drag(View cursor, float dx, float dy) {
        int[] pos = new int[2];
        cursor.getLocationOnScreen(pos);
        float x = pos[0] + cursor.getWidth() / 2f;
        float y = pos[1] + cursor.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        cursor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cursor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    private void release(View cursor) {
        long t = SystemClock.uptimeMillis();
        // The up event sits at (0, 0), yet the expected moveEnd direction matches the drag's, so
        // the end direction does not come from this position.
        cursor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void mouseClicksAndDragsReachTheDvr() throws Exception {
        VirtualControlActivity activity = open(dvr.model().password);
        view(activity, "mouse_btn_left").performClick();
        // Waiting for the left click before tapping right fixes the order the two commands are
        // recorded in.
        awaitReceived(1);
        view(activity, "mouse_btn_right").performClick();
        assertEquals(Arrays.asList("click LeftClick", "click RightClick"), awaitReceived(2));

        View cursor = view(activity, "mouse_cursor");
        // Screen y grows downward, so (0, -60) is Up, (60, 0) is Right and (-50, 50) is LeftDown.
        // Each drag adds a moveStart and each release a moveEnd, so after the two clicks move i is
        // awaited at 3 + 2i and then 4 + 2i, for example 3 and 4 when i is 0.
        float[][] moves = {{0, -60}, {60, 0}, {-50, 50}};
        for (int i = 0; i < moves.length; i++) {
            drag(cursor, moves[i][0], moves[i][1]);
            awaitReceived(3 + 2 * i);
            release(cursor);
            awaitReceived(4 + 2 * i);
        }
        assertEquals(Arrays.asList("click LeftClick", "click RightClick", "moveStart Up", "moveEnd Up",
                "moveStart Right", "moveEnd Right", "moveStart LeftDown", "moveEnd LeftDown"),
                RemoteControlHandler.received(dvr));
    }

    @Test
    public void aWrongPasswordIsRefusedWithoutACrash() throws Exception {
        open(null); // a DVR stored without a password still opens the remote
        VirtualControlActivity activity = open("wrong");
        view(activity, "mouse_btn_left").performClick();
        view(activity, "btn_ir_rec").performClick();
        // Idles inside the loop so the main-thread work that logs each refusal runs; it stops at
        // two RemoteControl entries or after about 5 s.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("RemoteControl").size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, ShadowLog.getLogsForTag("RemoteControl").size());
        assertTrue(ShadowLog.getLogsForTag("RemoteControl").get(0).msg.endsWith("HTTP 401"));
        // Neither refused request was recorded as a command, and the screen stays open.
        assertTrue(RemoteControlHandler.received(dvr).isEmpty());
        assertFalse(activity.isFinishing());
    }
}
