/*
 * Drives one tunnel session on a chosen backend and keeps the ids that backend returns so later
 * calls can reuse and release them. A caller builds it with NewInstance, then calls tunnelInit,
 * tunnelConnect and tunnelPortMapping in that order. tunnelDisconnenct and tunnelDestroy undo
 * them. Negative ids mean none, so -1 in m_init, m_sid or m_portMappingIndex marks an
 * uninitialized agent, no session or no mapping.
 */
package bridavex.swiftconnection.p2p;

import android.content.Context;
import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;

import bridavex.swiftconnection.R;

public class P2PRobot {	
	
	private static final String TAG = "__P2PRobot__";

	public static final int DEFAULT_BUFFER_SIZE = 512 * 1000;
	
	private IP2PApi m_api 		= null;
	private int m_maxConnection = 1;
	private P2PApi m_type 		= P2PApi.TUTK;
	
	/**
	 * Holds the last Initialize result; any value of 0 or more counts as initialized.
	 */
	private int m_init = -1;
	private int m_sid = -1;
	private int m_portMappingIndex = -1;
	/**
	 * Local port for the one-argument tunnelPortMapping. Each tunnelDestroy raises it by one, so
	 * 10000 becomes 10001 for the next mapping.
	 */
	private int m_localPort = 10000;
	private String m_uid = null;
	private static final int MAX_CONNECTION = 128;
	
	private P2PRobot(IP2PApi api, int maxConnection, P2PApi type) {
		this.m_api = api;
		this.m_maxConnection = maxConnection;
		this.m_type = type;			
	}		
	
	/**
	 * Returns null for ALL, which has no backend.
	 */
	static public P2PRobot NewInstance(P2PApi type, int maxConnection, IP2PApi.TunnelStateChangeCallback callback){
		P2PRobot robot = null;
		
		switch(type) {
		case TUTK:
			robot = new P2PRobot(new TutkP2PApi(callback), maxConnection, type);
			break;
		case O2M:	
			robot = new P2PRobot(new O2mP2PApi(callback), maxConnection, type);
			break;	
		case ALL:
			break;
		}
		
		return robot;
	}
	
	/**
	 * Works like the other factory but with MAX_CONNECTION (128) slots. For O2M it also applies
	 * the debug log flag read from the app's integer resource.
	 */
	static public P2PRobot NewInstance(Context context, P2PApi type, IP2PApi.TunnelStateChangeCallback callback){
		P2PRobot robot = null;
		
		switch(type) {
		case TUTK:
			robot = new P2PRobot(new TutkP2PApi(callback), MAX_CONNECTION, type);
			break;
		case O2M:
		{
			robot = new P2PRobot(new O2mP2PApi(callback), MAX_CONNECTION, type);
			int enable = context.getResources().getInteger(R.integer.enableP2pDebugLog);
			robot.enableDebugLog(enable);
		}	
			break;	
		case ALL:
			break;
		}
		
		return robot;
	}
	
	public boolean tunnelInit() {		
		m_init = m_api.Initialize(m_maxConnection);
		Log.i(TAG, "tunnelInit: " + m_init);
		return m_init > -1;
	}
	
	public boolean tunnelReinit() {
		// Rebuilds only after an Initialize result of TUNNEL_ER_ALREADY_INITIALIZED. Otherwise it just reports the
		// current state. Disconnecting first stops the mapping and session while their ids are
		// still held.
		if (m_init == PPPP_APIs.TUNNEL_ER_ALREADY_INITIALIZED) {
			Log.i(TAG, "[tunnelReinit] =_=");		
				
			tunnelDisconnenct();
			tunnelDestroy();			
			tunnelInit();
		
			Log.i(TAG, "P2PTunnelAgent re-init= " + m_init);			
		}
		
		return m_init > -1;	
	}
	
	public void tunnelDestroy() {
		Log.d(TAG, "[tunnelDestroy]");
		if(m_init > -1) {
			m_api.DeInitialize();
		}	
		
		//reset 
		m_init = -1;
		m_portMappingIndex = -1;
		m_uid = null;
		m_localPort++;
	}
	
	public void tunnelDeinit() {
	}
	
	/**
	 * Keeps uid for tunnelReconnect. The one-element array is an out parameter for the device's
	 * error code, which is only logged.
	 */
	public int tunnelConnect(String uid) {
		m_uid = uid;
		
		byte[] baAuthData = m_api.getUserAuthorizedData();
		int[] pnErrFromDeviceCB = new int[1];
		m_sid = m_api.Connect(uid, baAuthData, baAuthData.length, pnErrFromDeviceCB);
		

		Log.i(TAG, "[tunnelConnect] sid= " + m_sid + ", err= " + pnErrFromDeviceCB[0]);
		return m_sid;
	}	
	
	public int tunnelReconnect() {

		// With no live session, the agent is deinitialized and initialized again before
		// connecting. It connects with the uid from the last tunnelConnect, which is null after
		// tunnelDestroy.
		if(m_sid < 0) 
		{
			Log.w(TAG, "[tunnelReconnect] re-init....");
			m_api.DeInitialize();
			m_init = m_api.Initialize(m_maxConnection);					
		}
		
		Log.i(TAG, "[tunnelReconnect] " + m_init);
		m_sid = tunnelConnect(m_uid);
		return m_sid;		
	}
	
	public void tunnelDisconnenct() {
		
		Log.d(TAG, "[tunnelDisconnenct]");
		
		if(m_sid > -1) {

			// The mapping is stopped before the session ends, since it was created on that session
			// id.
			if(m_portMappingIndex > -1) {				
				//if port mapping is applied, stop mapping
				m_api.StopPortMapping(m_portMappingIndex);
				m_portMappingIndex = -1;
			}
			
			// The ConnectStop and Disconnect results are only logged, and m_sid is cleared either
			// way.
			int connectStop = m_api.ConnectStop(m_uid);
			Log.i(TAG, "[tunnelDisconnenct] ConnectStop= " + connectStop);
			
			int disconnect = m_api.Disconnect(m_sid);
			Log.i(TAG, "[tunnelDisconnenct] Disconnect= " + disconnect);
			
			m_sid = -1;
		}	
	}
	
	public void tunnelSetBufSize(int size) {
		m_api.SetBufSize(m_sid, size);
	}
	
	public int tunnelPortMapping(int localPort, int remotePort) {
		m_portMappingIndex = m_api.PortMapping(m_sid, localPort, remotePort);
		return m_portMappingIndex;
	}
	
	public int tunnelPortMapping(int remotePort) {
		m_portMappingIndex = m_api.PortMapping(m_sid, m_localPort, remotePort);
		return m_portMappingIndex;
	}
	
	public void tunnelStopPortMapping() {
		m_api.StopPortMapping(m_portMappingIndex);
		// Clearing the index keeps tunnelDisconnenct from stopping this mapping a second time.
		m_portMappingIndex = -1;
	}
	
	public boolean isInitialized() {
		return m_init > -1;
	}
	
	public boolean isConnected() {
		return m_sid > -1;
	}
	
	public int getLocalPort() {
		return m_localPort;
	}
	
	public int getSid() {
		return m_sid;
	}
	
	public void enableDebugLog(int enable) {
		m_api.enableDebugLog(enable);
	}
	
	public P2PApi getType() {
		return m_type;
	}
	
	/**
	 * The TUTK backend throws UnsupportedOperationException here.
	 */
	public int getHttpPort() {
		return m_api.getHTTPPort(m_sid);
	}
}
