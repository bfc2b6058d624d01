package bridavex.swiftconnection.p2p;

/**
 * State of a P2P tunnel as IP2PApi keeps it. Only the starting state is named anywhere.
 */
public enum P2PConnectState {
	NONE
}
