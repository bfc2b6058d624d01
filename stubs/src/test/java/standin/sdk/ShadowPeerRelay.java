package standin.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;

/**
 * Stand-in for the peer SDK's native relay (the vendor's native library can't be had here): a
 * Robolectric shadow that pulses and switches the DVR's relay (standin.dvr.SdkHandler, /sdk/relay).
 */
@Implements(PeerRelay.class)
public class ShadowPeerRelay {
    private SdkConnection conn;
    private int index;
    private int pole;

    static PeerRelay create(SdkConnection conn, int index, int pole) {
        PeerRelay relay = new PeerRelay();
        ShadowPeerRelay shadow = Shadow.extract(relay);
        shadow.conn = conn;
        shadow.index = index;
        shadow.pole = pole;
        return relay;
    }

    @Implementation
    protected int getPole() {
        return pole;
    }

    @Implementation
    protected boolean activate(int seconds) {
        return "true".equals(conn.post("relay", "index=" + index + "&activate=" + seconds));
    }

    @Implementation
    protected boolean doSwitch(int mode) {
        return "true".equals(conn.post("relay", "index=" + index + "&switch=" + mode));
    }
}
