/*
 * Schedule read request: the platform from PushRequest, plus the query in value.
 */
package bridavex.swiftconnection.push.model;

import bridavex.swiftconnection.push.model.base.PushRequest;

public class GetPushSchedulingDVRRequest extends PushRequest
{
    public GetPushScheduling value;
}
