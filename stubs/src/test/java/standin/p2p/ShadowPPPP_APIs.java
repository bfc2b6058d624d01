package standin.p2p;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_User_Profile;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the PPPP P2P tunnel SDK (the native library behind PPPP_APIs, which can't be had
 * here): Robolectric shadows of the native agent calls the app makes, done by StandInTunnel, which
 * finds the device behind an id from the setting "standin.p2p.&lt;id&gt;" and maps local ports to
 * it over loopback. The profile gives the device's HTTP port. Tunnel events come back through
 * PPPP_APIs's own tunnelStatusCB and tunnelSessionInfoCB, as the library's would.
 */
@Implements(PPPP_APIs.class)
public class ShadowPPPP_APIs {
	private static final StandInTunnel AGENT = new StandInTunnel("PPPP");

	@RealObject
	private PPPP_APIs realApi;

	private final StandInTunnel.Events events = new StandInTunnel.Events() {
		public void onStatus(int error, int sid) {
			realApi.tunnelStatusCB(error, sid);
		}

		public void onSessionInfo(sP2PTunnelSessionInfo info) {
			realApi.tunnelSessionInfoCB(info);
		}
	};

	@Implementation
	protected static int P2PTunnel_Version() {
		return 1;
	}

	@Implementation
	protected int P2PTunnelAgentInitialize(int nMaxSession) {
		return AGENT.initialize(nMaxSession);
	}

	@Implementation
	protected int P2PTunnelAgentDeInitialize() {
		return AGENT.deinitialize();
	}

	/** Returns the session id, also written to psSID[0], or an error code. */
	@Implementation
	protected int P2PTunnelAgent_Connect(String strUID, byte[] authManageFmt, int nTimout, int[] psSID) {
		int sid = AGENT.connect(strUID, events);
		if (sid >= 0 && psSID != null && psSID.length > 0)
			psSID[0] = sid;
		return sid;
	}

	@Implementation
	protected int P2PTunnelAgent_Connect_Stop(String strUID) {
		return AGENT.connectStop(strUID);
	}

	@Implementation
	protected int P2PTunnelAgent_Disconnect(int nSID) {
		return AGENT.disconnect(nSID);
	}

	@Implementation
	protected int P2PTunnelAgent_GetProfile(int nSSID, st_User_Profile stUserProfile_C) {
		int port = AGENT.httpPort(nSSID);
		if (port < 0)
			return port;
		stUserProfile_C.HttpPort = port;
		return 0;
	}

	@Implementation
	protected int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort, int nRemotePort) {
		return AGENT.portMapping(nSID, nLocalPort, nRemotePort);
	}

	@Implementation
	protected void P2PTunnelAgent_StopPortMapping(int nListenPort) {
		AGENT.stopPortMapping(nListenPort);
	}

	@Implementation
	protected int P2PTunnelAgent_StopPortMapping_byIndexArray(int[] pnListenPort, int nPortNum) {
		for (int i = 0; i < nPortNum; i++)
			AGENT.stopPortMapping(pnListenPort[i]);
		return 0;
	}

	@Implementation
	protected int P2PTunnel_SetBufSize(int nSID, int nBufSize) {
		return AGENT.setBufSize(nSID, nBufSize);
	}

	@Implementation
	protected int P2PTunnel_ShowDebug(int nEnable) {
		AGENT.setDebug(nEnable != 0);
		return 0;
	}
}
