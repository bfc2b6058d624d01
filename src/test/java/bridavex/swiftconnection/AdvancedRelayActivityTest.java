/*
 * Robolectric test that drives AdvancedRelayActivity against the StandInDvr rule, which runs for
 * each test. Before the test, the application creates its Peer and connects it to the rule's local
 * port as a DVR module. After the test, the Peer is released. The test works the screen's buttons
 * and seek bars, then checks the rule's model. Replies arrive asynchronously, so each check goes
 * through waitFor, which polls until the screen reflects the new state.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import standin.dvr.DvrModel;
import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class AdvancedRelayActivityTest {
    @Rule
    public final StandInDvr dvr = StandInDvr.running();
    Peer peer;

    @Before
    public void connect() throws Exception {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        app.createPeer();
        peer = app.getPeer();
        // Asserting the connect makes a refused connection fail the test here, not as a later
        // waitFor timeout.
        assertTrue(peer.connect("127.0.0.1", dvr.port(), "admin", "1234", DeviceType.DVR.getModule(), true));
    }

    @After
    public void release() {
        peer.release();
    }

    /**
     * Each pass idles the main looper so posted UI updates run, then sleeps 20 ms. The test fails
     * once 15000 ms have passed without the condition becoming true.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    @Test
    public void readsAndSetsEachRelaysMode() {
        AdvancedRelayActivity screen = Robolectric.buildActivity(AdvancedRelayActivity.class).setup().get();
        SeekBar autoTime = screen.findViewById(R.id.advanced_relay_auto_time);
        SeekBar manualTime = screen.findViewById(R.id.advanced_relay_manual_time);
        View on = screen.findViewById(R.id.advanced_relay_on);
        View off = screen.findViewById(R.id.advanced_relay_off);
        View auto = screen.findViewById(R.id.advanced_relay_auto);
        View manual = screen.findViewById(R.id.advanced_relay_manual);
        // relay 1: auto for 5 s
        waitFor(() -> autoTime.getProgress() == 5 && !auto.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.button_relay_relay2).getVisibility());

        // This button switches to the second relay, model index 1. That relay starts off, so off
        // is disabled and auto is enabled.
        screen.findViewById(R.id.button_relay_relay1).performClick();
        assertEquals("Relay 2", ((TextView) screen.findViewById(R.id.advanced_relay_current)).getText().toString());
        waitFor(() -> !off.isEnabled() && auto.isEnabled());
        DvrModel.Relay relay = dvr.model().relays.get(1);
        on.performClick();
        waitFor(() -> !on.isEnabled() && off.isEnabled());
        // Pressing on sets model mode 1 and swaps which button is disabled.
        assertEquals(1, relay.mode);

        // setProgress alone sends nothing; calling the listener's onStopTrackingTouch sends auto
        // mode 0 with a continueTime of 12.
        autoTime.setProgress(12);
        shadowOf(autoTime).getOnSeekBarChangeListener().onStopTrackingTouch(autoTime);
        waitFor(() -> !auto.isEnabled());
        assertEquals(0, relay.mode);
        assertEquals(12, relay.continueTime);

        // The manual time is taken from the bar when manual is pressed. While the relay runs,
        // every mode button and the time bar are disabled.
        manualTime.setProgress(3);
        manual.performClick();
        waitFor(() -> !manual.isEnabled() && !on.isEnabled() && !off.isEnabled());
        assertEquals(3, relay.manualSeconds);
        assertFalse(manualTime.isEnabled());
    }
}
