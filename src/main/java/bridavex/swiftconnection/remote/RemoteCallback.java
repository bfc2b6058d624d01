/*
 * Completion handler for remote-control calls that nothing waits on. A non-2xx reply is logged
 * with its HTTP code. A transport failure is logged with the throwable. Both messages are prefixed
 * with the label that the caller built.
 */
package bridavex.swiftconnection.remote;

import android.util.Log;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Logs how a remote-control call ended; a refused or failed call changes nothing on screen
class RemoteCallback implements Callback<ResponseBody>
{
    private static final String TAG = "RemoteControl";
    private final String m_what;

    RemoteCallback(String what) {
        m_what = what;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful())
            Log.w(TAG, m_what + ": HTTP " + response.code());
        // The body is never read, only closed, so OkHttp can reuse the connection.
        if (response.body() != null)
            response.body().close();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.w(TAG, m_what + ": " + t);
    }
}
