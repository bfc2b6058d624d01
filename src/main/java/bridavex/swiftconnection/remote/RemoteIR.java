/*
 * Sends one IR key per call to "/dvr/remote/ir" and returns at once; any error reaches only the
 * log.
 */
package bridavex.swiftconnection.remote;

public class RemoteIR extends RemoteControl
{
    public RemoteIR(String baseUrl, String user, String password) {
        super(baseUrl, user, password);
    }

    public void send(IRCommand command) {
        m_service.sendIR(command).enqueue(new RemoteCallback("send " + command));
    }
}
