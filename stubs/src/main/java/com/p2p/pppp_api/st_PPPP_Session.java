/*
 * Stand-in for the PPPP P2P SDK's session record (a vendor library that can't be had here). Only
 * PPPP_APIs's server-side and check calls name it, and the app makes none of them, so it holds
 * nothing.
 */
package com.p2p.pppp_api;

public class st_PPPP_Session {
}
