/*
 * Backend selector. fromInteger maps 0, 1 and 2 to it and any other value to null.
 */
package bridavex.swiftconnection.p2p;

public enum P2PApi { 
	TUTK,
	O2M,
	ALL;
	
	public static P2PApi fromInteger(int value) {
		switch(value) {
		case 0: return TUTK;
		case 1: return O2M;
		case 2: return ALL;		
		}
		return null;
	}
}
