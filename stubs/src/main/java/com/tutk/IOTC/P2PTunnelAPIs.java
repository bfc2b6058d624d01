/*
 * Stand-in for the TUTK P2P tunnel SDK (a vendor library that can't be had here): the agent calls
 * the app makes, done by standin.p2p.StandInTunnel, which finds the device behind an id from the
 * setting "standin.p2p.<id>" and maps local ports to it over loopback. The agent is one per
 * process, as the library's is; each instance gets the events of the sessions it opened.
 */
package com.tutk.IOTC;

import standin.p2p.StandInTunnel;

public class P2PTunnelAPIs {
	private static final StandInTunnel AGENT = new StandInTunnel("TUTK");

	private final StandInTunnel.Events m_events;

	public P2PTunnelAPIs(final IP2PTunnelCallback callback) {
		m_events = new StandInTunnel.Events() {
			public void onStatus(int error, int sid) {
				if (callback != null)
					callback.onTunnelStatusChanged(error, sid);
			}

			public void onSessionInfo(sP2PTunnelSessionInfo info) {
				if (callback != null)
					callback.onTunnelSessionInfoChanged(info);
			}
		};
	}

	public int P2PTunnelAgentInitialize(int nMaxConnectionAllowed) {
		return AGENT.initialize(nMaxConnectionAllowed);
	}

	public int P2PTunnelAgentDeInitialize() {
		return AGENT.deinitialize();
	}

	/** Returns the session id or an error code; pnErrFromDeviceCB[0] gets the device's answer (0). */
	public int P2PTunnelAgent_Connect(String UID, byte[] baAuthData, int nAuthDataLength, int[] pnErrFromDeviceCB) {
		int sid = AGENT.connect(UID, m_events);
		if (pnErrFromDeviceCB != null && pnErrFromDeviceCB.length > 0)
			pnErrFromDeviceCB[0] = 0;
		return sid;
	}

	public int P2PTunnelAgent_Connect_Stop(String UID) {
		return AGENT.connectStop(UID);
	}

	public int P2PTunnelAgent_Disconnect(int nTunnelSessionID) {
		return AGENT.disconnect(nTunnelSessionID);
	}

	public int P2PTunnelAgent_PortMapping(int nTunnelSessionID, int nLocalPort, int nRemotePort) {
		return AGENT.portMapping(nTunnelSessionID, nLocalPort, nRemotePort);
	}

	public void P2PTunnelAgent_StopPortMapping(int nPortMapMngIndex) {
		AGENT.stopPortMapping(nPortMapMngIndex);
	}

	public int P2PTunnelAgent_StopPortMapping_byIndexArray(int[] nPortMapMngIndexArray, int nArrlength) {
		for (int i = 0; i < nArrlength; i++)
			AGENT.stopPortMapping(nPortMapMngIndexArray[i]);
		return 0;
	}

	public int P2PTunnel_SetBufSize(int nTunnelSessionID, int nSizeinKB) {
		return AGENT.setBufSize(nTunnelSessionID, nSizeinKB);
	}

	public interface IP2PTunnelCallback {
		void onTunnelStatusChanged(int nErrCode, int nSID);
		void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object);
	}
}
