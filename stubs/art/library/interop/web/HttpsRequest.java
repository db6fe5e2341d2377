/* Stand-in for the maker's separate library (art.library): an HTTPS request with Basic authentication to a camera. */
package art.library.interop.web;

import art.library.interop.serialization.SerializationException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class HttpsRequest {

    // GET when the body is empty, else POST of the body. The camera's self-signed certificate
    // is accepted on this connection only. A non-2xx answer throws with the answer's text.
    public static byte[] requestBytes(String url, String user, String password, byte[] body, int connectTimeoutMs, int readTimeoutMs) throws SerializationException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setSSLSocketFactory(trustAll().getSocketFactory());
                https.setHostnameVerifier((hostname, session) -> true);
            }
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));

            if (body != null && body.length > 0) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String text = null;
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null) text = new String(error.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (text == null || text.isEmpty()) text = code + " " + connection.getResponseMessage();
                throw new SerializationException(text);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (SerializationException e) {
            throw e;
        } catch (Exception e) {
            throw new SerializationException(e.toString(), e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static SSLContext trustAll() throws Exception {
        TrustManager[] managers = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        } };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers, null);
        return context;
    }
}
