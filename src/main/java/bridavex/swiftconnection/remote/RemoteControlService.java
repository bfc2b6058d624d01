package bridavex.swiftconnection.remote;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The DVR's remote-control calls, beside "/dvr/cmd". No converter: each value goes as its name in
 * the query, and the answer is read as a plain body.
 */
public interface RemoteControlService
{
    @POST("/dvr/remote/ir")
    Call<ResponseBody> sendIR(@Query("key") IRCommand key);

    @POST("/dvr/remote/mouse")
    Call<ResponseBody> click(@Query("click") MouseClick click);

    // move is "start" or "end"
    @POST("/dvr/remote/mouse")
    Call<ResponseBody> move(@Query("move") String move, @Query("direction") Direction direction);
}
