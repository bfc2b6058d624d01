package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.dvr.StandInDvr;

/** The relay screen, opened from the live view's control popup, against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class RelayActivityTest {
    /** Drives the live view (its helpers, not its tests). */
    BridaVexActivityTest live = new BridaVexActivityTest();
    @Rule
    public final StandInDvr dvr = live.dvr;

    /** Taps an entry of the connected live view's control popup and starts the screen it asks for. */
    static <T extends DisplayActivity> T openFromControl(BridaVexActivityTest live, int entry, Class<T> screen) throws Exception {
        BridaVexActivity activity = live.activity;
        activity.findViewById(R.id.button_control).performClick();
        BridaVexActivityTest.root(activity.mControlPopup).findViewById(entry).performClick();
        // Under Robolectric the popup tap only records the intent, so the screen is fetched here
        // and built by hand from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails if the entry asked for a different screen class than the caller expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, intent).setup().get();
        // The opened screen's GL panel gets the same surface setup the live view's tests use
        // before it is handed back.
        BridaVexActivityTest.surfaceReady(opened.findViewById(R.id.glpanel));
        return opened;
    }

    /**
     * Returns only once the screen has built mRelayPopup, since every test taps entries inside it.
     */
    RelayActivity open() throws Exception {
        live.connected();
        RelayActivity relay = openFromControl(live, R.id.button_control_relay, RelayActivity.class);
        live.waitFor(() -> relay.mRelayPopup != null);
        return relay;
    }

    @Test
    public void aRelayWithPoleZeroPulsesForTheChosenSeconds() throws Exception {
        // Relay buttons count from 1 while the model's list counts from 0, so button_relay_2
        // drives index 1, and index 0 must stay at 0 seconds.
        dvr.model().relays.get(0).pole = 0;
        RelayActivity relay = open();
        relay.findViewById(R.id.button_relay_2).performClick();
        BridaVexActivityTest.root(relay.mRelayPopup).findViewById(R.id.button_relay_5sec).performClick();
        live.waitFor(() -> dvr.model().relays.get(1).activatedSeconds == 5);
        assertEquals(0, dvr.model().relays.get(0).activatedSeconds);
    }

    @Test
    public void aRelaySwitchesAFailureShowsItsToastAndTheLayoutsWork() throws Exception {
        RelayActivity relay = open();
        assertEquals(ViewGroup.GONE, relay.findViewById(R.id.button_relay_3).getVisibility());
        relay.findViewById(R.id.button_relay_2).performClick();
        BridaVexActivityTest.root(relay.mRelayPopup).findViewById(R.id.button_relay_nc).performClick();
        // Waits for the switch mode the NC entry sends to reach relay index 1.
        live.waitFor(() -> dvr.model().relays.get(1).switchMode == 3);

        // With no permissions left the next switch is refused, which shows as the failure toast
        // and as relay index 0 keeping switch mode 0.
        dvr.model().permissions.clear();
        relay.findViewById(R.id.button_relay_1).performClick();
        BridaVexActivityTest.root(relay.mRelayPopup).findViewById(R.id.button_relay_auto).performClick();
        live.waitFor(() -> relay.getString(R.string.relaySwitchFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dvr.model().relays.get(0).switchMode);

        // Moves the clock 850 ms on before the next tap.
        SystemClock.sleep(850);
        relay.findViewById(R.id.button_relay_1x1).performClick();
        // The condition holds at once, so only the work waitFor does before its first check
        // matters here.
        live.waitFor(() -> true);
        assertEquals("Front Door", label(relay));
        SystemClock.sleep(850);
        relay.findViewById(R.id.button_relay_1x1).performLongClick();
        ((ViewGroup) BridaVexActivityTest.root(relay.m1x1PopupPort).findViewById(R.id.popup_items)).getChildAt(2).performClick();
        live.waitFor(() -> true);
        assertEquals("Backyard", label(relay));
    }

    /**
     * Reads the channel name the screen is showing, whichever DisplayActivity it is.
     */
    static String label(DisplayActivity screen) {
        return ((TextView) screen.findViewById(R.id.text_channelName)).getText().toString();
    }
}
