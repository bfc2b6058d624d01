package bridavex.swiftconnection.Native.PeerSDK.Peer.IO;

/**
 * Java handle to a native relay output of a peer.
 */
public class PeerRelay {
    public native int getPole();
    // closes the relay for the given seconds
    public native boolean activate(int seconds);
    // 1 auto, 2 normally open, 3 normally closed
    public native boolean doSwitch(int mode);
}
