package standin.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Part of the peer SDK stand-in (the vendor's native SDK can't be had here): one DVR's address
 * and sign-in, and the plain HTTP calls of the stand-in protocol (see standin.dvr.SdkHandler).
 */
final class SdkConnection {
    final String host;
    final int port;
    private final String auth;

    SdkConnection(String host, int port, String user, String pass) {
        this.host = host;
        this.port = port;
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the body of a GET, or null when the DVR can't be reached or refuses. */
    String get(String command, String query) {
        return call("GET", command, query, null);
    }

    String post(String command, String query) {
        return call("POST", command, query, new byte[0]);
    }

    String post(String command, String query, byte[] body) {
        return call("POST", command, query, body);
    }

    /** Opens a GET whose body the caller reads. */
    HttpURLConnection open(String method, String command, String query) throws IOException {
        URL url = new URL("http://" + host + ":" + port + "/sdk/" + command + (query == null ? "" : "?" + query));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", auth);
        c.setConnectTimeout(3000);
        c.setReadTimeout(15000);
        return c;
    }

    private String call(String method, String command, String query, byte[] body) {
        try {
            HttpURLConnection c = open(method, command, query);
            if (body != null && body.length > 0) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            if (c.getResponseCode() != 200) {
                c.disconnect();
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
