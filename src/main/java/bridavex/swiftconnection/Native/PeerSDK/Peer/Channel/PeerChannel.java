package bridavex.swiftconnection.Native.PeerSDK.Peer.Channel;

/**
 * Java handle to a native channel of a peer, as Peer.getChannels() gives it.
 */
public class PeerChannel {
    public native String getName();
    public native PeerVideo getVideo();
}
