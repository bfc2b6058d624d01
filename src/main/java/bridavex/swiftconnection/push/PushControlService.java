/*
 * Retrofit interface for the DVR's push schedule. Both calls POST to "/dvr/cmd" with the same
 * form-data and text/xml headers. They differ only in their request and response types: one reads
 * the schedule list and the other changes one entry. Each method returns a Call that is not yet
 * run; the caller executes or enqueues it.
 */
package bridavex.swiftconnection.push;

import bridavex.swiftconnection.push.model.GetPushSchedulingDVRRequest;
import bridavex.swiftconnection.push.model.GetPushSchedulingDVRResponse;
import bridavex.swiftconnection.push.model.SetPushSchedulingDVRRequest;
import bridavex.swiftconnection.push.model.SetPushSchedulingDVRResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PushControlService
{
	@Headers({
        "Content-Disposition:form-data;",
        "Content-Type:text/xml"
	})
    @POST("/dvr/cmd")
    Call<GetPushSchedulingDVRResponse> getPushScheduling(@Body GetPushSchedulingDVRRequest request);

	@Headers({
        "Content-Disposition:form-data;",
        "Content-Type:text/xml"
	})
    @POST("/dvr/cmd")
    Call<SetPushSchedulingDVRResponse> setPushScheduling(@Body SetPushSchedulingDVRRequest request);
}
