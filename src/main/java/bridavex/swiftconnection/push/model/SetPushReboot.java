/*
 * Payload that carries the Reboot setting as one string field.
 */
package bridavex.swiftconnection.push.model;

public class SetPushReboot
{
    public String Reboot;
}
