/*
 * Builds a Retrofit RemoteControlService for a base URL. When URL, user and password are all
 * non-null, it also adds HTTP Basic authentication, body logging and 15-second timeouts. The
 * constructor creates a fresh OkHttp builder and configures it at once, so getService returns a
 * ready service, and subclasses can reach it through the protected m_service field.
 */
package bridavex.swiftconnection.remote;

import android.util.Base64;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public class RemoteControl
{
    private static final int TIME_OUT = 15;
    /**
     * The builder is kept as a field so createService can add interceptors and timeouts to it
     * before build is called.
     */
    private OkHttpClient.Builder m_httpClient;
    private String m_baseUrl;
    protected RemoteControlService m_service;

    public RemoteControl(String baseUrl, String user, String password) {
        m_httpClient = new OkHttpClient.Builder();
        createService(baseUrl, user, password);
    }

    private RemoteControlService createService(String baseUrl, String user, String password)
    {
        m_baseUrl = baseUrl;
        if (baseUrl != null && user != null && password != null)
        {
            // NO_WRAP keeps the Base64 text free of line breaks, so the header value stays on a
            // single line.
            final String basic = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
            m_httpClient.addInterceptor(new Interceptor()
            {
                @Override
                public Response intercept(Chain chain) throws IOException
                {
                    Request original = chain.request();
                    // Every request gets the Authorization header and "Connection: close", so
                    // connections are not kept open between calls. The original method and body
                    // are passed through unchanged.
                    Request.Builder builder = original.newBuilder()
                            .header("Authorization", basic)
                            .header("Connection", "close")
                            .method(original.method(), original.body());
                    Request request = builder.build();
                    return chain.proceed(request);
                }
            });

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // This second setLevel overrides BASIC, so request and response bodies are logged. The
            // Authorization header is redacted in that output.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // Keep the credentials out of the log output
            logging.redactHeader("Authorization");
            m_httpClient.addInterceptor(logging);
            // Timeouts are only set inside the credentials branch. Without credentials, OkHttp's
            // default timeouts apply.
            m_httpClient.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
            m_httpClient.writeTimeout(TIME_OUT, TimeUnit.SECONDS);
            m_httpClient.readTimeout(TIME_OUT, TimeUnit.SECONDS);
        }

        OkHttpClient client = m_httpClient.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(m_baseUrl)
                .client(client)
                .build();

        // Assigns the service to m_service and also returns it. The constructor relies on the
        // assignment, not on the return value.
        return m_service = retrofit.create(RemoteControlService.class);
    }

    public RemoteControlService getService() {
        return m_service;
    }
}
