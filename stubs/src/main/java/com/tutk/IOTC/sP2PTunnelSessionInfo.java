/*
 * Stand-in for the TUTK P2P SDK's session info (a vendor library that can't be had here): what a
 * tunnel agent reports about a session it has just opened. Both tunnel stand-ins fill it in.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
	private final int m_sid;
	private final int m_remotePort;

	public sP2PTunnelSessionInfo(int sid, int remotePort) {
		m_sid = sid;
		m_remotePort = remotePort;
	}

	public int getSID() {
		return m_sid;
	}

	/** The service port of the device at the far end of the session. */
	public int getRemotePort() {
		return m_remotePort;
	}
}
