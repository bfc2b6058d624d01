package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.function.BooleanSupplier;

import standin.dvr.StandInDvr;
import standin.p2p.StandInTunnel;

/** Job 8: a DVR row whose host is a P2P id connects through a tunnel (TUTK, or PPPP for 12-character ids). */
@RunWith(RobolectricTestRunner.class)
public class BridaVexActivityP2PTest {
	static final String TUTK_ID = "SCTESTTUTK0000000001";
	static final String PPPP_ID = "SCTESTPPPP01";
	StandInDvr dvr;
	BridaVexActivity activity;

	@Before
	public void startDvr() throws Exception {
		dvr = StandInDvr.start(0);
		System.setProperty(StandInTunnel.PROPERTY_PREFIX + TUTK_ID, "127.0.0.1:" + dvr.port());
		System.setProperty(StandInTunnel.PROPERTY_PREFIX + PPPP_ID, "127.0.0.1:" + dvr.port());
	}

	@After
	public void stopDvr() {
		StandInTunnel.resetAll();
		System.clearProperty(StandInTunnel.PROPERTY_PREFIX + TUTK_ID);
		System.clearProperty(StandInTunnel.PROPERTY_PREFIX + PPPP_ID);
		dvr.stop();
	}

	/** Starts the launcher with Wi-Fi up and the panel's surface ready; the DVR list hands back the row. */
	void connect(String host, String port) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity = Robolectric.buildActivity(BridaVexActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GLPanel panel = activity.findViewById(R.id.glpanel);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(panel)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, panel.getWidth(), panel.getHeight());
		}
		ContentValues row = new ContentValues();
		row.put("name", "Office");
		row.put("host", host);
		row.put("port", port);
		row.put("user", "admin");
		row.put("password", "1234");
		row.put("method", "DVR");
		long id = ContentUris.parseId(activity.getContentResolver().insert(activity.mApp.getURI(), row));
		Intent data = new Intent();
		for (String key : row.keySet())
			data.putExtra(key, row.getAsString(key));
		data.putExtra("_id", Long.toString(id));
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, data);
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Live view through the tunnel's local endpoint, with the DVR's channels. */
	void assertLiveThroughTunnel() {
		waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
				&& activity.mStream != null && activity.mStream.firstFrameGot);
		assertEquals("127.0.0.1", activity.mPreference.getHost());
		assertEquals("10000", activity.mPreference.getPort());
		assertEquals("CH1-4", ((TextView) activity.findViewById(R.id.text_channelName)).getText().toString());
		assertEquals(4, activity.mGLView.getVisuals().getVisual().length);
	}

	@Test
	public void tutkIdConnectsThroughTheTutkTunnel() {
		connect(TUTK_ID, Integer.toString(dvr.port()));
		assertLiveThroughTunnel();
	}

	/** The row's port is the default 80: the DVR's HTTP port comes from the PPPP profile. */
	@Test
	public void twelveCharacterIdConnectsThroughThePpppTunnel() {
		connect(PPPP_ID, "80");
		assertLiveThroughTunnel();
	}

	@Test
	public void unknownIdShowsConnectFailed() {
		connect("SCTESTUNKNOWN0000001", Integer.toString(dvr.port()));
		waitFor(() -> ShadowProgressDialog.getLatestDialog() != null
				&& activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
		assertEquals(activity.getString(R.string.connetFailed),
				shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString());
		assertFalse(activity.mApp.m_bConnected);
	}
}
