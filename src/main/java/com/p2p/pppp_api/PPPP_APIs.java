package com.p2p.pppp_api;

import com.tutk.IOTC.sP2PTunnelSessionInfo;

public class PPPP_APIs {
	/*
	 * --------------------------------------------------------------------------------
	 * --- | TUNNEL_ER_NoERROR | The function is successfully executed |
	 * TUNNEL_ER_NOT_INITIALIZED | P2PTunnelAgentInitialize() / Server has not
	 * yet been called | TUNNEL_ER_EXCEED_MAX_SERVICE (server) | Already started
	 * a server, or exceed max service | TUNNEL_ER_BIND_LOCAL_SERVICE (server)
	 * | Failed to setup UDP socket protocol | TUNNEL_ER_LISTEN_LOCAL_SERVICE
	 * (server) | Failed to listen from UDP protocol |
	 * TUNNEL_ER_FAIL_CREATE_THREAD | Failed to create service thread |
	 * TUNNEL_ER_ALREADY_CONNECTED (agent) | The session is already connected by
	 * the same or different agents | TUNNEL_ER_DISCONNECTED | The session has
	 * been disconnected by the server or the client |
	 * TUNNEL_ER_ALREADY_INITIALIZED (may be
	 * on server/agent) | Already initialize a server/agent | TUNNEL_ER_AUTH_FAILED
	 * (agent) | Endpoint authorization failure, please check authentication code
	 * | TUNNEL_ER_EXCEED_MAX_LEN | Exceed max length of data transmit | TUNNEL_ER_INVALID_SID |
	 * Invalid session handle | TUNNEL_ER_UID_UNLICENSE | The UID is not
	 * available in the PPPP system | TUNNEL_ER_UID_NO_PERMISSION (agent) | The
	 * UID is not allowed to use the relay service | TUNNEL_ER_UID_NOT_SUPPORT_RELAY |
	 * The UID does not support relay service |
	 * TUNNEL_ER_DEVICE_NOT_ONLINE (server) | The device is not on line |
	 * TUNNEL_ER_DEVICE_NOT_LISTENING (server) | The device does not listen to
	 * any connection at this moment |
	 * TUNNEL_ER_NETWORK_UNREACHABLE (server) | Could not reach device by its
	 * local network | TUNNEL_ER_FAILED_SETUP_CONNECTION (agent) | The path
	 * could be reached by LAN. Try RPPPP. | TUNNEL_ER_LOGIN_FAILED (agent) |
	 * Device login fail | TUNNEL_ER_EXCEED_MAX_SESSION | Exceed max session,
	 * failed to setup connection | TUNNEL_ER_AGENT_NOT_SUPPORT (agent) | The
	 * agent does not support P2P over LAN, please update to latest library. | TUNNEL_ER_INVALID_ARG | Missing or invalid argument |
	 * TUNNEL_ER_OS_RESOURCE_LACK | OS resource lack, such as file handle,
	 * memory or threads | TUNNEL_ER_AGENT_NOT_CONNECTING (agent) | Start
	 * creating UDP for connecting server, but no feedback for a while.
	 * --------------------------------------------------------------------------------
	 * ---
	 */
	public final static int TUNNEL_ER_NoERROR = 0;
	/**
	 * Error codes are negative ints written in hex. 0xffff8ad0 is -30000, and each following code
	 * is one lower, down to -30023 at TUNNEL_ER_AGENT_NOT_CONNECTING.
	 */
	public final static int TUNNEL_ER_NOT_INITIALIZED = 0xffff8ad0;
	public final static int TUNNEL_ER_EXCEED_MAX_SERVICE = 0xffff8acf;
	public final static int TUNNEL_ER_BIND_LOCAL_SERVICE = 0xffff8ace;
	public final static int TUNNEL_ER_LISTEN_LOCAL_SERVICE = 0xffff8acd;
	public final static int TUNNEL_ER_FAIL_CREATE_THREAD = 0xffff8acc;
	public final static int TUNNEL_ER_ALREADY_CONNECTED = 0xffff8acb;
	public final static int TUNNEL_ER_DISCONNECTED = 0xffff8aca;
	public final static int TUNNEL_ER_ALREADY_INITIALIZED = 0xffff8ac9;
	public final static int TUNNEL_ER_AUTH_FAILED = 0xffff8ac8;
	public final static int TUNNEL_ER_EXCEED_MAX_LEN = 0xffff8ac7;
	public final static int TUNNEL_ER_INVALID_SID = 0xffff8ac6;
	public final static int TUNNEL_ER_UID_UNLICENSE = 0xffff8ac5;
	public final static int TUNNEL_ER_UID_NO_PERMISSION = 0xffff8ac4;
	public final static int TUNNEL_ER_UID_NOT_SUPPORT_RELAY = 0xffff8ac3;
	public final static int TUNNEL_ER_DEVICE_NOT_ONLINE = 0xffff8ac2;
	public final static int TUNNEL_ER_DEVICE_NOT_LISTENING = 0xffff8ac1;
	public final static int TUNNEL_ER_NETWORK_UNREACHABLE = 0xffff8ac0;
	public final static int TUNNEL_ER_FAILED_SETUP_CONNECTION = 0xffff8abf;
	public final static int TUNNEL_ER_LOGIN_FAILED = 0xffff8abe;
	public final static int TUNNEL_ER_EXCEED_MAX_SESSION = 0xffff8abd;
	public final static int TUNNEL_ER_AGENT_NOT_SUPPORT = 0xffff8abc;
	public final static int TUNNEL_ER_INVALID_ARG = 0xffff8abb;
	public final static int TUNNEL_ER_OS_RESOURCE_LACK = 0xffff8aba;
	public final static int TUNNEL_ER_AGENT_NOT_CONNECTING = 0xffff8ab9;
	// Android error message, calling JNI parameter failed.
	public final static int API_ER_ANDROID_NULL = -10000;

	/**
	 * Receives tunnel events from the native layer. It may be null, in which case the callbacks
	 * below drop events.
	 */
	public IP2PTunnelCallback mSelf = null;
	public static int ms_verAPI;

	static {
		// If the native library cannot be loaded, the error is only printed and ms_verAPI stays 0.
		// Any later native call in this class then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("PPPP_API");
			// The version is only queried after loadLibrary succeeds, because the call needs the
			// library.
			ms_verAPI = P2PTunnel_Version();
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary PPPP_API lib," + ule.getMessage());
		}
	}

	public static native int P2PTunnel_Version();

	/**
	 * The callback may be null. Events are then ignored, and session info callbacks return 0.
	 */
	public PPPP_APIs(IP2PTunnelCallback obj) {
		mSelf = obj;
	}

	/*
	 * ----------------------------------------------------------------------------------
	 * Called By agent when connection changed @param1: Errorcode
	 * -----------------------------------------------------------------------------------
	 */
	public void tunnelStatusCB(int nErrorCode, int nSID) {
		// This is a bridge for native callbacks. Without a registered callback, status changes are
		// silently discarded.
		if (mSelf != null) {
			mSelf.onTunnelStatusChanged(nErrorCode, nSID);
		}
	}
	public int tunnelSessionInfoCB(sP2PTunnelSessionInfo sSessionInfo){
		if (mSelf != null) {
			return mSelf.onTunnelSessionInfoChanged(sSessionInfo);
		}
		// This is the result reported back when no callback is registered.
		return 0;
	}
	/*
	 * //readme: <Typical App Step> for agent // // 1. call tutkAPI:
	 * IOTC_Initialize() // 2. call P2PTunnelAgentInitialize(nMaxSession) //
	 * nMaxSession: max session should be supported by the agent // 3. call
	 * P2PTunnelAgent_GetFreeSession(), get a free session handle from tunnel //
	 * 4. call P2PTunnelAgent_Connect(..), specify UID, and user
	 * authorization,and SID // 5. call P2PTunnelAgent_PortMapping(...) to make
	 * port mapping for data communication // 6. enjoy the application :) // 7.
	 * call P2PTunnelAgent_Disconnect(nSID) on disconnect // 8. call
	 * P2PTunnelAgentDeInitialize() // 9. call tutkAPI: IOTC_DeInitialize()
	 */
	public native int P2PTunnelAgentInitialize(int nMaxSession);

	public native int P2PTunnelAgentDeInitialize();

	/**
	 * psSID is an array so the callee can write a value back into it.
	 */
	public native int P2PTunnelAgent_Connect(String strUID,
			byte[] authManageFmt, int nTimout, int[] psSID);

	/**
	 * Same arguments as P2PTunnelAgent_Connect, plus nMaxparallel.
	 */
	public native int P2PTunnelAgent_Connect_Parallel(String strUID,int nMaxparallel,
			byte[] authManageFmt, int nTimout, int[] psSID);

	public native int P2PTunnelAgent_Connect_Stop(String strUID);

	public native int P2PTunnelAgent_Disconnect(int nSID);

	public native int P2PTunnelAgent_GetFreeSession();

	public native int P2PTunnelAgent_GetProfile(int nSSID,
			st_User_Profile stUserProfile_C);

	public native int P2PTunnelAgent_PortMapping(int nSID, int nLocalPort,
			int nRemotePort);

	public native void P2PTunnelAgent_StopPortMapping(int nListenPort);

	public native int P2PTunnelAgent_StopPortMapping_byIndexArray(
			int[] pnListenPort, int nPortNum);

	public native int  P2PTunnelAgent_Abort(int nSID);
	/*
	 * //readme: <Typical App Step> for Server // // 1. call tutkAPI:
	 * IOTC_Initialize() // 2. call P2PTunnelServerInitialize(nMaxSession) //
	 * nMaxSession: max session should be supported by the server // 3. call
	 * P2PTunnelServer_Start(sUID) to start the service.
	 * // 4. call P2PTunnelServer_Check(nSID, info) to get
	 * the session info for checking authorization. // 5. confirm the auth code
	 * is matched. // 6. enjoy the application :) // 7. call
	 * P2PTunnelServer_Disconnect(nSID) on disconnect // 8. call
	 * P2PTunnelServer_Stop() when the service is not needed, need to reset
	 * service for next P2PTunnelServer_Start() // 9. call
	 * P2PTunnelServerDeInitialize() // 10. call tutkAPI: IOTC_DeInitialize()
	 */
	public native int P2PTunnelServerInitialize(int nMaxSession);

	public native int P2PTunnelServer_Start(String strRegisterServer);

	public native void P2PTunnelServer_Stop();

	public native int P2PTunnelServer_Check(int nSID, st_PPPP_Session pstSession);

	public native int P2PTunnelServer_Disconnect(int nSID);

	public native int P2PTunnelServerDeInitialize();

	/**
	 * This is static, unlike the other entry points, so it can be called without an instance or
	 * callback.
	 */
	public native static int P2PTunnelAgent_Check(int nSID,
			st_PPPP_Session pstSession);

	public native int P2PTunnel_SetBufSize(int nSID, int nBufSize);

	public native int P2PTunnel_LastIOTime(int nMax);

	public native int P2PTunnel_ShowDebug(int nEnable);

	/**
	 * Implement this to receive agent events. Both methods are reached only through tunnelStatusCB
	 * and tunnelSessionInfoCB.
	 */
	public interface IP2PTunnelCallback {
		public void onTunnelStatusChanged(int nErrorCode, int nSID);
		public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sSessionInfo);
	}
}
