/*
 * Mouse control of the DVR: a click, or a move sent as two calls, "start" and then "end", each
 * carrying a direction. Every call is queued and returns at once, and RemoteCallback logs the
 * outcome under a label naming the action.
 */
package bridavex.swiftconnection.remote;

public class RemoteMouse extends RemoteControl
{
    public RemoteMouse(String baseUrl, String user, String password) {
        super(baseUrl, user, password);
    }

    public void click(MouseClick click) {
        m_service.click(click).enqueue(new RemoteCallback("click " + click));
    }

    public void moveStart(Direction direction) {
        m_service.move("start", direction).enqueue(new RemoteCallback("moveStart " + direction));
    }

    public void moveEnd(Direction direction) {
        m_service.move("end", direction).enqueue(new RemoteCallback("moveEnd " + direction));
    }
}
