/*
 * Plain holder for a Reboot string, with no PushRequest base class.
 */
package bridavex.swiftconnection.push.model;

public class SetPushRebootRequest
{
    public String Reboot;
}
