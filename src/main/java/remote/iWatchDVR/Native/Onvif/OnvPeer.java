/*
 * ONVIF peer handle kept in native memory. The constructor allocates it with nativeInit and
 * release frees it, while connecting and stream creation run natively. Live streams take an
 * OnvPeerStream, but recorded streams take the PeerSDK PeerStream and DateTime types.
 */
package remote.iWatchDVR.Native.Onvif;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class OnvPeer extends NativeBaseObject {

	public static final String TAG = "__OnvPeer__";
	
	public OnvPeer() { nativeInit(); }
	
	public void release() { nativeRelease(); }

	public native boolean connect(String host, int port, String user,
			String password, String option, boolean auto);
	public native boolean createLiveStream(OnvPeerStream stream);
    public native boolean createRecordedStream(DateTime start,
			PeerStream stream);
	public native boolean createRecordedStream(DateTime start, DateTime end,
			PeerStream stream);
	protected native void nativeInit();
	@Override
	protected native void nativeRelease();
	
}
