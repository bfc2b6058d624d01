/*
 * Adapts the TUTK tunnel library to IP2PApi. Each operation logs its arguments, forwards them
 * unchanged to one P2PTunnelAPIs instance and returns that result. The instance is created with
 * this object as its callback, so library events are relayed to the TunnelStateChangeCallback from
 * the base class. It also builds the fixed login block that P2PRobot passes to Connect.
 */
package bridavex.swiftconnection.p2p;

import android.util.Log;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

public class TutkP2PApi extends IP2PApi implements P2PTunnelAPIs.IP2PTunnelCallback {
	
	final static String TAG = "__TutkP2PApi__";
	private P2PTunnelAPIs m_api = null;	

	TutkP2PApi(IP2PApi.TunnelStateChangeCallback callback) {
		super(callback);
		Log.d(TAG, "[TutkP2PApi] x__x");	
		// Passing this routes the library's tunnel events to the two overrides below.
		m_api = new P2PTunnelAPIs(this);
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

	void StopPortMapping(int nPortMapMngIndex){
		Log.d(TAG, "[StopPortMapping] " + nPortMapMngIndex);
		m_api.P2PTunnelAgent_StopPortMapping(nPortMapMngIndex);
	}

	int StopPortMapping_byIndexArray(int[] nPortMapMngIndexArray, int nArrlength){
		Log.d(TAG, "[StopPortMapping_byIndexArray] indexNum" + nArrlength);		
		return m_api.P2PTunnelAgent_StopPortMapping_byIndexArray(nPortMapMngIndexArray, nArrlength);
	}

	int SetBufSize(int nTunnelSessionID, int nSizeinKB){
		Log.d(TAG, "[SetBufSize] " + nTunnelSessionID + ", size= " + nSizeinKB);		
		return m_api.P2PTunnel_SetBufSize(nTunnelSessionID, nSizeinKB);
	}
	
	// username and password, each padded with NUL to 64 characters
	byte[] getUserAuthorizedData() {
		String sUsername = "Tutk.com";
		String sPassword = "P2P Platform";
	 	// Each loop pass appends one NUL until the length reaches 64, so an 8-character name gains
	 	// 56. A string already 64 or longer is left as it is.
	 	if (sUsername.length() < 64){
	 		for (int i = 0;  sUsername.length() < 64; i++)
	    		sUsername += "\0";
	    }       
	        
	    if (sPassword.length() < 64){
	    	for (int i = 0; sPassword.length() < 64; i++)
	    		sPassword += "\0";
		}  
		
		// The two padded fields sit back to back, name first, giving 128 characters. P2PRobot
		// passes this array with its length as nAuthData.
		return (sUsername+sPassword).getBytes();
	}
	
	public P2PApi api() { return P2PApi.TUTK; };	
	
	@Override
	public void onTunnelStatusChanged(int nErrCode, int nSID) 
	{
		if (m_callback != null)
			m_callback.onTunnelStatusChanged(nErrCode, nSID);
	}
	
	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object) 
	{
		// Unlike the PPPP callback, this one returns nothing, so the library gets no sign of
		// whether the info was taken.
		if (m_callback != null)
			m_callback.onTunnelSessionInfoChanged(object);		
	}
	
	@Override
	public int getHTTPPort(int sid) {		
		// This backend has no profile lookup, so P2PRobot.getHttpPort fails with this exception
		// when TUTK is chosen.
		throw new UnsupportedOperationException("TUTK: not support operation");
	}
}
