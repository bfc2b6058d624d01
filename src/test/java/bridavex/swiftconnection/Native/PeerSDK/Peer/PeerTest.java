package bridavex.swiftconnection.Native.PeerSDK.Peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import bridavex.swiftconnection.BridaVexApplication;
import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import standin.dvr.StandInDvr;

/** The app's peer, made as the app makes it, logging in to the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class PeerTest {
    @Rule public final StandInDvr dvr = StandInDvr.running();
    private Peer peer;

    @Before
    public void createPeer() {
        BridaVexApplication app = (BridaVexApplication) RuntimeEnvironment.getApplication();
        app.createPeer();
        peer = app.getPeer();
    }

    @After
    public void releasePeer() {
        peer.release();
    }

    private boolean connect(int port, String password) {
        return peer.connect("127.0.0.1", port, dvr.model().user, password, DeviceType.DVR.getModule(), true);
    }

    @Test
    public void logsInAndReadsTheChannelNames() {
        if (!connect(dvr.port(), dvr.model().password)) throw new AssertionError("connect failed");
        PeerChannel[] channels = peer.getChannels();
        String[] names = new String[channels.length];
        for (int i = 0; i < names.length; i++) names[i] = channels[i].getName();
        assertArrayEquals(new String[] {"Front Door", "Garage", "Backyard", "Lobby"}, names);
    }

    @Test
    public void aWrongPasswordOrAClosedPortFails() throws Exception {
        assertFalse(connect(dvr.port(), "wrong"));
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertFalse(connect(closed, dvr.model().password));
    }
}
