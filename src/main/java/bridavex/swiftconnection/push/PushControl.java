/*
 * Builds a Retrofit PushControlService that exchanges XML through Jackson with the given base URL.
 * An OkHttp interceptor adds HTTP Basic auth to every request, and connect, write and read
 * timeouts are 15 seconds. The constructor does all the setup, and getService then hands out the
 * result. Exceptions during setup are printed and swallowed, so getService returns null if
 * creation failed.
 */
package bridavex.swiftconnection.push;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class PushControl {
    private static final int TIME_OUT = 15;

    protected PushControlService m_service;
    private String m_baseUrl;
    /**
     * A field that createService extends. Only the constructor calls createService, so exactly one
     * auth interceptor is added.
     */
    private OkHttpClient.Builder m_httpClient = new OkHttpClient.Builder();

    public PushControl(String url, String user, String password) {
        createService(url, user, password);
    }

    private PushControlService createService(String baseUrl, String user, String password) {
        m_baseUrl = baseUrl;

        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(m_baseUrl);

        // Example: user "user" and password "pass" give "user:pass", which becomes the header
        // "Basic dXNlcjpwYXNz". NO_WRAP keeps the encoding free of line breaks, which a header
        // value cannot hold.
        String auth = user + ":" + password;
        String header = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        m_httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = null;
                try {
                    if (Objects.nonNull(chain)) {
                        Request original = chain.request();

                        if (Objects.nonNull(original)) {
                            // header() replaces any Authorization already present; the method and
                            // body are carried over unchanged.
                            Request.Builder requestBuilder = original.newBuilder()
                                    .header("Authorization", header)
                                    .method(original.method(), original.body());

                            if (Objects.nonNull(requestBuilder))
                                request = requestBuilder.build();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chain.proceed(request);
            }
        });

        try {
            m_httpClient.connectTimeout(TIME_OUT, TimeUnit.SECONDS);
            m_httpClient.writeTimeout(TIME_OUT, TimeUnit.SECONDS);
            m_httpClient.readTimeout(TIME_OUT, TimeUnit.SECONDS);

            XmlMapper xmlMapper = new XmlMapper();
            // Serialized requests start with an XML declaration, and null fields are left out of
            // them. Responses are read without failing on properties that are ignored.
            xmlMapper.enable( ToXmlGenerator.Feature.WRITE_XML_DECLARATION);
            xmlMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
            xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            OkHttpClient httpClient = m_httpClient.build();
            if (Objects.nonNull(httpClient)) {
                Retrofit retrofit = builder.client(httpClient)
                        .baseUrl(m_baseUrl)
                        .addConverterFactory(JacksonConverterFactory.create(xmlMapper))
                        .build();

                try {
                    if (Objects.nonNull(retrofit))
                        m_service = retrofit.create(PushControlService.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays null when any step above threw.
        return m_service;
    }

    public PushControlService getService() {
        return m_service;
    }
}
