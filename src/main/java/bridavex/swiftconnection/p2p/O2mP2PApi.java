/*
 * Adapts the PPPP tunnel library to IP2PApi. Each operation logs its arguments, forwards them
 * unchanged to one PPPP_APIs instance and returns that call's result. The same object is
 * registered as the library's callback, so tunnel status and session-info events come back through
 * it. They are then relayed to the TunnelStateChangeCallback held by the base class.
 */
package bridavex.swiftconnection.p2p;

import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_User_Profile;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

public class O2mP2PApi extends IP2PApi implements PPPP_APIs.IP2PTunnelCallback {

	final static String TAG = "__O2mP2PApi__";
	private PPPP_APIs m_api = null;
	
	O2mP2PApi(IP2PApi.TunnelStateChangeCallback callback) {
		super(callback);
		Log.d(TAG, "[O2mP2PApi] @__@");
		// Passing this makes the library deliver its tunnel events to the two callback methods
		// below.
		m_api = new PPPP_APIs(this);
	}
	
	int Initialize(int maxConnectionAllowed) {
		Log.d(TAG, "[Initialize]");
		return m_api.P2PTunnelAgentInitialize(maxConnectionAllowed);
	}
	
	void DeInitialize() {
		Log.d(TAG, "[DeInitialize]");
		m_api.P2PTunnelAgentDeInitialize();
	}
	
	int Connect(final String UID, final byte[] baAuthData, int nAuthData, int[] pnErrFromDeviceCB) {
		Log.d(TAG, "[Connect] " +  UID);
		return m_api.P2PTunnelAgent_Connect(UID, baAuthData, nAuthData, pnErrFromDeviceCB);
	}
	
	int ConnectStop(String UID){
		Log.d(TAG, "[ConnectStop] " +  UID);
		return m_api.P2PTunnelAgent_Connect_Stop(UID);
	}
	
	int Disconnect(int nTunnelSessionID) { 
		Log.d(TAG, "[Disconnect] " +  nTunnelSessionID);
		return m_api.P2PTunnelAgent_Disconnect(nTunnelSessionID); 
	}
	
	int PortMapping(int TunSID, int nLocalPort, int nRemotePort) {
		Log.d(TAG, "[PortMapping] " +  TunSID + ", localPort: " + nLocalPort + ", remotePort: " + nRemotePort);
		return m_api.P2PTunnelAgent_PortMapping(TunSID, nLocalPort, nRemotePort); 
	}
	
	void StopPortMapping(int nPortMapMngIndex) {
		Log.d(TAG, "[StopPortMapping] " + nPortMapMngIndex);
		m_api.P2PTunnelAgent_StopPortMapping(nPortMapMngIndex);
	}
	
	int StopPortMapping_byIndexArray(int[] nPortMapMngIndexArray, int nArrlength) {
		Log.d(TAG, "[StopPortMapping_byIndexArray] indexNum" + nArrlength);
		return m_api.P2PTunnelAgent_StopPortMapping_byIndexArray(nPortMapMngIndexArray, nArrlength);
	}
	
	int SetBufSize(int nTunnelSessionID, int nSizeinKB) {
		Log.d(TAG, "[SetBufSize] " + nTunnelSessionID + ", size= " + nSizeinKB);
		return m_api.P2PTunnel_SetBufSize(nTunnelSessionID, nSizeinKB);
	}		
	
	byte[] getUserAuthorizedData() {
		return "".getBytes();
	}
	
	public P2PApi api() { return P2PApi.O2M; };	
	
	public void onTunnelStatusChanged(int nErrCode, int nSID)
	{
		// Events are dropped when no callback was supplied.
		if (m_callback != null)
			m_callback.onTunnelStatusChanged(nErrCode, nSID);
	}
	
	@Override
	public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object)
	{
		// The library gets -1 when there was no callback to take the info, and 0 once it was
		// forwarded.
		int err = -1;
		if (m_callback != null) {
			m_callback.onTunnelSessionInfoChanged(object);
			err = 0;
		}
		
		return err;
	}
	
	public void enableDebugLog(int enable) {
		m_api.P2PTunnel_ShowDebug(enable);
	}
	
	@Override
	public int getHTTPPort(int sid) {
		st_User_Profile stUserProfile = new st_User_Profile();
		// The library fills in the fresh profile, but its result r is only logged. On failure the
		// caller still gets whatever HttpPort the new profile holds.
		int r = m_api.P2PTunnelAgent_GetProfile(sid, stUserProfile);
		Log.d(TAG, "[getHttpPort] http[" + stUserProfile.HttpPort + "], result=>" + r);
		
		return stUserProfile.HttpPort;
	}

}
