/*
 * Robolectric test of PTZActivity that reuses BridaVexActivityTest's helpers and DVR rule: it
 * connects, switches to one channel, opens PTZ from the control popup, then drags on its panel. A
 * rightward drag must make the DVR record a move of (1, 0) on the first channel, and the release
 * must record exactly one stop and clear the move.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dvr.DvrModel;
import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class PTZActivityTest {
    /**
     * The helper instance owns the DVR rule, which is why dvr below is taken from it.
     */
    BridaVexActivityTest live = new BridaVexActivityTest();
    @Rule
    public final StandInDvr dvr = live.dvr;

    @Test
    public void aDragMovesTheChannelsCameraAndTheReleaseStopsIt() throws Exception {
        live.connected();
        // PTZ is only enabled with one channel shown, so the layout is switched to 1x1 first.
        live.click(R.id.button_1x1);
        assertTrue(BridaVexActivityTest.root(live.activity.mControlPopup).findViewById(R.id.button_control_ptz).isEnabled());
        PTZActivity ptz = RelayActivityTest.openFromControl(live, R.id.button_control_ptz, PTZActivity.class);
        live.waitFor(() -> "Front Door".equals(RelayActivityTest.label(ptz)));

        GLPanel panel = ptz.findViewById(R.id.glpanel);
        long t = SystemClock.uptimeMillis();
        // Moves of 50 px at a time along x, with y fixed, are expected to produce a move vector of
        // (1, 0).
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
        DvrModel.Channel frontDoor = dvr.model().channels.get(0);
        live.waitFor(() -> frontDoor.ptzMoves > 0);
        assertArrayEquals(new float[] {1, 0}, frontDoor.ptzMove, 1e-6f);

        // Releasing must send a single stop, which clears the channel's move vector.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, 200, 0));
        live.waitFor(() -> frontDoor.ptzStops == 1);
        assertEquals(null, frontDoor.ptzMove);
    }
}
