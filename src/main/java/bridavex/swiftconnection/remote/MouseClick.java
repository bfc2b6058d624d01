/*
 * Mouse buttons for RemoteMouse.click, each sent as its name in the click query parameter.
 */
package bridavex.swiftconnection.remote;

public enum MouseClick
{
    LeftClick, RightClick
}
