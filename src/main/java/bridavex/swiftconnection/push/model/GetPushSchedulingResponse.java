/*
 * The schedule entries carried by a GetPushSchedulingDVRResponse.
 */
package bridavex.swiftconnection.push.model;

import java.util.List;

public class GetPushSchedulingResponse
{
    public List<GetPushSchedulingResponseItem> itemList;
}
