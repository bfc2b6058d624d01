/*
 * Builds a Retrofit client for PushRebootService that sends XML bodies with HTTP Basic
 * credentials. The constructor calls createService once; it adds an OkHttp interceptor that
 * carries a precomputed Authorization header, sets the timeouts, configures a Jackson XmlMapper as
 * converter and stores the generated proxy in m_service. getService returns that proxy, and if
 * setup throws, the exception is printed and getService returns null.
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

public class PushReboot 
{
    /**
     * Seconds, applied alike to connect, write and read.
     */
    private static final int TIME_OUT = 15;
    private String m_baseUrl;
    protected PushRebootService m_service;
    private OkHttpClient.Builder m_httpClient = new OkHttpClient.Builder();
    
	public PushReboot(String url, String user, String password)
    {
        createService(url, user, password);
    }    
	
	private PushRebootService createService(String url, String user, String password)
    {
        m_baseUrl = url;
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(m_baseUrl);
        String strCredeatials = user + ":" + password;
        // Base64 of "user:password" without line breaks; getBytes uses the platform's default
        // charset.
        final String basic = "Basic " + Base64.encodeToString(strCredeatials.getBytes(), Base64.NO_WRAP);
        m_httpClient.addInterceptor(new Interceptor()
        {         	
            @Override
            public Response intercept(Chain chain) throws IOException
            {
            	Request request = null;
            	try {            	
	                if (Objects.nonNull(chain)) {
	                    Request original = chain.request();
	                    if (Objects.nonNull(original)) {
	                    	// header() replaces any Authorization header already on the request
	                    	// while keeping its method and body.
	                    	Request.Builder requestBuilder = original.newBuilder()
	                                .header("Authorization", basic)
	                                .method(original.method(), original.body());
	                        if (Objects.nonNull(requestBuilder)) {
	                            request = requestBuilder.build();
	                        }
	                    }
	                }
            	} catch(Exception e) {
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
            // Request bodies begin with an XML declaration.
            xmlMapper.enable(ToXmlGenerator.Feature.WRITE_XML_DECLARATION);
            // Unknown elements in responses are ignored rather than failing the call.
            xmlMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
            // Null fields are left out of the request XML.
            xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            
            Retrofit retrofit;
            OkHttpClient okHttpClient = m_httpClient.build();
            if (okHttpClient != null) {
            	// The client must be set before build so the interceptor and timeouts apply to
            	// every call.
            	builder = builder.client(okHttpClient);
	            retrofit = builder
	                    .baseUrl(m_baseUrl)
	                    .addConverterFactory(JacksonConverterFactory.create(xmlMapper)).build();
	            if (retrofit != null) {
	            	try {
	            		m_service = retrofit.create(PushRebootService.class);
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } 
        return m_service;
    }
    public PushRebootService getService()
    {
        return m_service;
    }
}
