/*
 * Request message built on PushRequest that carries the Reboot setting as a string.
 */
package bridavex.swiftconnection.push.model;

import bridavex.swiftconnection.push.model.base.PushRequest;

public class SetPushRebootDVRRequest extends PushRequest
{
    public String Reboot;
}
