package bridavex.swiftconnection;

/*
 * Temporary build scaffolding, not app code. BridaVexActivity and BaseNotificationActivity name
 * these classes, whose own files do not compile yet (they are in <excludes> of pom.xml), and
 * nearly every screen needs BridaVexApplication, which needs the live view. These empty
 * package-private stand-ins let that compile meanwhile. When one of the real files joins the
 * build, delete its line here (javac reports it as a duplicate class otherwise); delete this file
 * when none is left.
 */
class RelayActivity extends DisplayActivity {}
class PopupWindowRelayStatus {}
