/*
 * Reply to getPushScheduling; value holds the list of schedule entries.
 */
package bridavex.swiftconnection.push.model;

import bridavex.swiftconnection.push.model.base.PushResponse;

public class GetPushSchedulingDVRResponse extends PushResponse
{
    public GetPushSchedulingResponse value;
}
