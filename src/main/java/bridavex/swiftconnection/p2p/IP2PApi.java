/*
 * Abstract base for one P2P tunnel backend. It keeps a connection state and the callback given at
 * construction, and declares the package-private tunnel operations that each subclass forwards to
 * its native SDK. Subclasses pass native tunnel events on to that callback. P2PRobot calls the
 * operations in order: initialize, connect, map ports, then tear down.
 */
package bridavex.swiftconnection.p2p;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

public abstract class IP2PApi {

	protected P2PConnectState m_state = P2PConnectState.NONE;
	protected TunnelStateChangeCallback m_callback = null;
	
	IP2PApi(TunnelStateChangeCallback callback)
	{
		m_callback = callback;
	}
	
	public P2PConnectState getConnectState() {
		return m_state;
	}
	
	synchronized public void setConnectState(P2PConnectState state) {
		m_state = state;
	}

	abstract int Initialize(int maxConnectionAllowed);
	abstract void DeInitialize();
	abstract int Connect(final String UID, final byte[] baAuthData, int nAuthData, int[] pnErrFromDeviceCB);
	abstract int ConnectStop(String UID);
	abstract int Disconnect(int nTunnelSessionID);
	abstract int PortMapping(int TunSID, int nLocalPort, int nRemotePort);
	abstract void StopPortMapping(int nPortMapMngIndex);
	abstract int StopPortMapping_byIndexArray(int[] nPortMapMngIndexArray, int nArrlength);
	abstract int SetBufSize(int nTunnelSessionID, int nSizeinKB);	
	abstract byte[] getUserAuthorizedData();
	abstract int getHTTPPort(int sid);
	abstract public P2PApi api();
	/**
	 * Does nothing by default; only a backend that overrides it acts on the flag.
	 */
	public void enableDebugLog(int enable) {};
	
	public static interface TunnelStateChangeCallback {
		public void onTunnelStatusChanged(int nErrCode, int nSID);
		public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);
	}
}
