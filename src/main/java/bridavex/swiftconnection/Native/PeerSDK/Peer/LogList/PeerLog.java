package bridavex.swiftconnection.Native.PeerSDK.Peer.LogList;

import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

/**
 * Java handle to a native entry of a peer's event log. The type is one of LogType's.
 */
public class PeerLog {
    public native int getType();
    public native boolean isPlayable();
    public native boolean hasChannel();
    // 0-based
    public native int getChannel();
    public native DateTime getTime();
}
