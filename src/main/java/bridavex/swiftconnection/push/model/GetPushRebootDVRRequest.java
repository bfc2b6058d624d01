/*
 * Request message built on PushRequest that carries a GetPushReboot payload in value.
 */
package bridavex.swiftconnection.push.model;

import bridavex.swiftconnection.push.model.base.PushRequest;

public class GetPushRebootDVRRequest extends PushRequest
{
    public GetPushReboot value;
}
