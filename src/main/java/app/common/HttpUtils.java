/*
 * Blocking HTTP helpers: open sets timeouts on a new connection, copy streams bytes, and read
 * turns a response into a UTF-8 string. get and upload build on these and turn every failure into
 * "". Call them off the main thread.
 */
package app.common;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpUtils {
    /**
     * This only configures the connection; nothing is sent until a stream or the response is
     * requested.
     */
    static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        return conn;
    }

    static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        // The input is closed when done, but the output stays open for the caller, which upload
        // needs so it can keep writing parts.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
    }

    // The response body as UTF-8; an error status throws from getInputStream.
    private static String read(HttpURLConnection conn) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(conn.getInputStream(), out);
        conn.disconnect();
        return out.toString("UTF-8");
    }

    // GET: the body, "" on failure.
    public static String get(String url) {
        try {
            return read(open(url));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * multipart/form-data POST of the params (may be null) and files: the body, "" on failure.
     */
    public static String upload(String url, Map<String, String> params, List<FormFile> files) {
        // The time makes the boundary differ on each call, and the boundary must not appear inside
        // any part's content.
        String boundary = "----LdBoundary" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = open(url);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Each text field is written as "--boundary", a Content-Disposition line, a
                    // blank line, the value, then CRLF.
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            // A null files list throws here, and the call returns "".
            for (FormFile f : files) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getFieldName()
                        + "\"; filename=\"" + f.getFile().getName() + "\"\r\nContent-Type: "
                        + f.getContentType() + "\r\n\r\n").getBytes("UTF-8"));
                copy(new FileInputStream(f.getFile()), out);
                out.write("\r\n".getBytes());
            }
            // The closing "--boundary--" ends the body, and the response is read only after the
            // output is closed.
            out.write(("--" + boundary + "--\r\n").getBytes());
            out.close();
            return read(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
