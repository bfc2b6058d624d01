package bridavex.swiftconnection.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class P2PRobotTest {
	private StandInDvr dvr;

	@Before
	public void startDvr() throws Exception {
		dvr = StandInDvr.start(0);
		System.setProperty("standin.p2p.TESTTUTKUID00000001", "127.0.0.1:" + dvr.port());
		System.setProperty("standin.p2p.TESTO2M00001", "127.0.0.1:" + dvr.port());
	}

	@After
	public void stopDvr() {
		System.clearProperty("standin.p2p.TESTTUTKUID00000001");
		System.clearProperty("standin.p2p.TESTO2M00001");
		dvr.stop();
	}

	@Test
	public void tunnelsReachTheDvrOfARegisteredIdAndRefuseAnUnknownOne() throws Exception {
		for (P2PApi type : new P2PApi[] {P2PApi.TUTK, P2PApi.O2M}) {
			P2PRobot robot = P2PRobot.NewInstance(RuntimeEnvironment.getApplication(), type, null);
			assertTrue(robot.tunnelInit());
			assertTrue(robot.tunnelConnect("UNKNOWNID000") < 0);
			assertTrue(robot.tunnelConnect(type == P2PApi.O2M ? "TESTO2M00001" : "TESTTUTKUID00000001") > -1);
			int remotePort = type == P2PApi.O2M ? robot.getHttpPort() : dvr.port();
			assertEquals(dvr.port(), remotePort);
			assertTrue(robot.tunnelPortMapping(remotePort) > -1);
			// two connections at once through the one local port
			try (Socket a = new Socket("127.0.0.1", robot.getLocalPort()); Socket b = new Socket("127.0.0.1", robot.getLocalPort())) {
				assertTrue(get(b).startsWith("HTTP/1.1 "));
				assertTrue(get(a).startsWith("HTTP/1.1 "));
			}
			robot.tunnelDisconnenct();
			robot.tunnelDestroy();
		}
	}

	private static String get(Socket socket) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write("GET / HTTP/1.1\r\nHost: dvr\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		InputStream in = socket.getInputStream();
		return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
	}
}
