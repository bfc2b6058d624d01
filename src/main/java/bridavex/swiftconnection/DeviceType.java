package bridavex.swiftconnection;

/**
 * What attributes should the <code>enum DeviceType</code> contain? It's id,
 * display string and libmedia module.
 */
public enum DeviceType {

	// "Maya_Mobile" represents the Maya-Mobile module
	DVR(0, "DVR", "Maya_Mobile"),

	// "ONVIF" represents the ONVIF module
	ONVIF(1, "ONVIF", "ONVIF"),

	UNKNOWN(2, "UNKNOWN", "UNKNOWN");

	// --- Members
	private int m_id;// unique constant id for a type of device
	private String m_string;// device type display string
	private String m_module;// this device would use which module

	// ---Methods
	// ---Constructor is private...
	private DeviceType(int id, String string, String module) {
		this.m_id = id;
		this.m_string = string;
		this.m_module = module;
	}

	// get the number of known device types, UNKNOWN not counted
	public static int getTotal() {
		// Subtracts one for UNKNOWN, so UNKNOWN must stay the last constant; with the three
		// constants here this returns 2.
		return values().length - 1;
	}

	public int getId() {
		return m_id;
	}

	@Override
	public String toString() {
		return m_string;
	}

	public String getModule() {
		return m_module;
	}

	/**
	 * Returns null, not UNKNOWN, for an id that no constant has.
	 */
	public static DeviceType fromId(int id) {
		for (DeviceType at : values()) {
			if (at.getId() == id) {
				return at;
			}
		}
		return null;
	}

	/**
	 * Matches the display string ignoring case, so "onvif" gives ONVIF; returns null when nothing
	 * matches.
	 */
	public static DeviceType fromString(String text) {
		for (DeviceType at : values()) {
			if (at.toString().equalsIgnoreCase(text)) {
				return at;
			}
		}
		return null;
	}

}
