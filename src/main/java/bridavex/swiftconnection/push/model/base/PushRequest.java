/*
 * Base class of both schedule requests; platform goes out with each one.
 */
package bridavex.swiftconnection.push.model.base;

public class PushRequest
{
    public String platform;
}
