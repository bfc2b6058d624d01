/*
 * Holds two string keys naming app foreground and background events.
 */
package bridavex.swiftconnection;

class Meta {
    public static final String HANDLE_APP_ON_FOREGROUND = "HANDLE_APP_ON_FOREGROUND";
    public static final String HANDLE_APP_ON_BACKGROUND = "HANDLE_APP_ON_BACKGROUND";
}
