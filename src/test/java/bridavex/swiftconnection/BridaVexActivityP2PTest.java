package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dvr.StandInDvr;
import standin.p2p.StandInTunnel;

/** A DVR row whose host is a P2P id connects through a tunnel (TUTK, or PPPP for 12-character ids). */
@RunWith(RobolectricTestRunner.class)
public class BridaVexActivityP2PTest {
	static final String TUTK_ID = "SCTESTTUTK0000000001";
	static final String PPPP_ID = "SCTESTPPPP01";
	/** Drives the live view (its helpers, not its tests). */
	BridaVexActivityTest live = new BridaVexActivityTest();
	@Rule
	public final StandInDvr dvr = live.dvr;

	@Before
	public void mapIds() {
		System.setProperty(StandInTunnel.PROPERTY_PREFIX + TUTK_ID, "127.0.0.1:" + dvr.port());
		System.setProperty(StandInTunnel.PROPERTY_PREFIX + PPPP_ID, "127.0.0.1:" + dvr.port());
	}

	@After
	public void resetTunnels() {
		StandInTunnel.resetAll();
		System.clearProperty(StandInTunnel.PROPERTY_PREFIX + TUTK_ID);
		System.clearProperty(StandInTunnel.PROPERTY_PREFIX + PPPP_ID);
	}

	/** Live view through the tunnel's local endpoint, with the DVR's channels. */
	void assertLiveThroughTunnel() throws Exception {
		live.live();
		BridaVexActivity activity = live.activity;
		assertEquals("127.0.0.1", activity.mPreference.getHost());
		assertEquals("10000", activity.mPreference.getPort());
		assertEquals("CH1-4", ((TextView) activity.findViewById(R.id.text_channelName)).getText().toString());
		assertEquals(4, activity.mGLView.getVisuals().getVisual().length);
	}

	@Test
	public void tutkIdConnectsThroughTheTutkTunnel() throws Exception {
		live.connect(TUTK_ID, Integer.toString(dvr.port()), "1234", "DVR");
		assertLiveThroughTunnel();
	}

	/** The row's port is the default 80: the DVR's HTTP port comes from the PPPP profile. */
	@Test
	public void twelveCharacterIdConnectsThroughThePpppTunnel() throws Exception {
		live.connect(PPPP_ID, "80", "1234", "DVR");
		assertLiveThroughTunnel();
	}

	@Test
	public void unknownIdShowsConnectFailed() throws Exception {
		live.connect("SCTESTUNKNOWN0000001", Integer.toString(dvr.port()), "1234", "DVR");
		live.assertConnectFailed();
	}
}
