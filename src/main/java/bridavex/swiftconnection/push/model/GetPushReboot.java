/*
 * Payload that holds a single string value for a reboot query.
 */
package bridavex.swiftconnection.push.model;

public class GetPushReboot
{
    public String value;
}
