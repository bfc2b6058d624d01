/*
 * Reply payload that holds a single string value for the reboot query.
 */
package bridavex.swiftconnection.push.model;

public class GetPushRebootResponse
{
    public String value;
}
