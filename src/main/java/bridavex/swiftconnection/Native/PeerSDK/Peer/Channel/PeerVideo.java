package bridavex.swiftconnection.Native.PeerSDK.Peer.Channel;

import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;

/**
 * Java handle to the native video input of a channel.
 */
public class PeerVideo {
    public native PeerPTZ getPTZ();
}
