/*
 * Directions for RemoteMouse moves, each sent as its name in the direction query parameter.
 */
package bridavex.swiftconnection.remote;

public enum Direction
{
    None, Up, Down, Left, Right, LeftUp, RightUp, LeftDown, RightDown
}
