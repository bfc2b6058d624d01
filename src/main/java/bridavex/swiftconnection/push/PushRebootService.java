/*
 * Retrofit endpoint that POSTs a SetPushRebootDVRRequest as XML to /dvr/cmd and parses a
 * SetPushRebootDVRResponse.
 */
package bridavex.swiftconnection.push;

import bridavex.swiftconnection.push.model.SetPushRebootDVRRequest;
import bridavex.swiftconnection.push.model.SetPushRebootDVRResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PushRebootService
{
	/**
	 * The leading slash makes the path absolute, replacing any path in the base URL.
	 */
	@Headers({
        "Content-Disposition:form-data;",
        "Content-Type:text/xml"
	})
    @POST("/dvr/cmd")
    Call<SetPushRebootDVRResponse> setPushReboot(@Body SetPushRebootDVRRequest request);
}
