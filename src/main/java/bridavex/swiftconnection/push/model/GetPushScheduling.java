/*
 * Query for a schedule read: which device token and push type to list.
 */
package bridavex.swiftconnection.push.model;

public class GetPushScheduling
{
    public String deviceToken;
    public String pushType;
}
