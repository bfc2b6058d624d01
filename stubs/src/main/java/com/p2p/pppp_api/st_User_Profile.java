/*
 * Stand-in for the PPPP P2P SDK's user profile (a vendor library that can't be had here): filled
 * by PPPP_APIs.P2PTunnelAgent_GetProfile with the device's HTTP port.
 */
package com.p2p.pppp_api;

public class st_User_Profile {
	public int HttpPort;
}
