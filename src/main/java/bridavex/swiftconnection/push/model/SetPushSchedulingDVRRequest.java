/*
 * Schedule change request: the platform from PushRequest, plus the entry to change in value.
 */
package bridavex.swiftconnection.push.model;

import bridavex.swiftconnection.push.model.base.PushRequest;

public class SetPushSchedulingDVRRequest extends PushRequest
{
    public SetPushScheduling value;
}
