/*
 * Small blocking HTTP helpers: fetchText sends a GET, and postForm sends URL-encoded form fields
 * as a POST. Both read the whole response body as UTF-8 text through readBody and disconnect in a
 * finally block. They run on the calling thread, and Android throws NetworkOnMainThreadException
 * for network calls made on the main thread.
 */
package unnamed;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

// plain HTTP on HttpURLConnection, so the system's (JVM's) HTTP proxy setting applies
public class HttpUtils {

    public static String fetchText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    public static String postForm(String url, List<NameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Fields are joined with '&' in list order. For example, ("q","a b") and ("n","1&2") give
        // "q=a+b&n=1%262", and an empty list gives an empty body; URLEncoder.encode throws
        // NullPointerException on a null name or value.
        for (NameValuePair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            // Closing the output finishes writing the request body before the response is read.
            out.close();
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        // For error statuses such as 404, HttpURLConnection throws here instead of returning the
        // body, so those responses reach the caller as an IOException.
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The bytes are decoded only once all of them have been read, so a multi-byte UTF-8
            // character split across two 8192-byte chunks still decodes correctly.
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
