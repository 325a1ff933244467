// Stand-in for the app's server (not the real one, which can't be had): a JDK HttpServer on
// 127.0.0.1:18765 that computes each answer from the request and the data file
// stubs/server/data.properties (read from the project dir):
//   GET  iploc/checkMenus?channel=..  the channel's tabs, privacy flag, cache end time, welcome image
//   GET  iploc/location               province/city/cityCode of the caller's address
//   GET  device/report?androidID=..   devuid/chluid assigned per device (and channel), kept in memory
//   GET  version/check?channel=..     the channel's newest version, url = apk/<name>.apk here
//   POST upload (multipart/form-data) stores the file parts in target/stub-uploads, answers their urls
//   GET  uploads/<name>, img/<name>.png (a generated one-colour PNG), apk/<name>.apk (a small zip)
// Anything else: 404. Each request's path?query (decoded) is kept in requests(), oldest first.
package app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    public static final int PORT = Integer.getInteger("stub.port", 18765);
    // the running HttpServer and the request log, in the system properties: seen from every class loader
    private static final String RUNNING = "app.stub.StubServer.running", LOG = "app.stub.StubServer.log";
    private static final File UPLOADS = new File("target/stub-uploads");
    private static StubServer running;
    private final Properties data = new Properties();
    private final Map<String, Integer> ids = new HashMap<>();
    private final AtomicInteger uploads = new AtomicInteger();
    private HttpServer http;

    /**
     * Starts the server, or hands back the one already running in this JVM (one started from
     * another class loader answers for this handle too, and stop() stops it).
     */
    public static synchronized StubServer start() {
        if (running == null || System.getProperties().get(RUNNING) == null) {
            StubServer s = new StubServer();
            if (System.getProperties().get(RUNNING) == null) {
                try (Reader r = new InputStreamReader(new FileInputStream("stubs/server/data.properties"), UTF_8)) {
                    s.data.load(r);
                    s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                s.http.createContext("/", s::handle);
                s.http.setExecutor(Executors.newCachedThreadPool(task -> {
                    Thread t = new Thread(task, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.http.start();
                System.getProperties().put(RUNNING, s.http);
            }
            running = s;
        }
        return running;
    }

    public void stop() {
        synchronized (StubServer.class) {
            Object server = System.getProperties().remove(RUNNING);
            if (server != null) {
                ((HttpServer) server).stop(0);
            }
            running = null;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return (List<String>) System.getProperties().computeIfAbsent(LOG, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on http://127.0.0.1:" + PORT + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            requests().add(path + "?" + ex.getRequestURI().getQuery());
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            String caller = ex.getRemoteAddress().getAddress().getHostAddress();
            String json = null;
            if (path.equals("iploc/checkMenus")) {
                json = menus(params.get("channel"), base);
            } else if (path.equals("iploc/location")) {
                String[] loc = fields("loc." + caller);
                json = loc == null ? null : obj("province", loc[0], "city", loc[1], "cityCode", loc[2]);
            } else if (path.equals("device/report")) {
                json = report(params, caller);
            } else if (path.equals("version/check")) {
                json = version(params.get("channel"), base);
            } else if (path.equals("upload") && "POST".equals(ex.getRequestMethod())) {
                json = upload(ex, base);
            }
            File f = new File(UPLOADS, path.substring(path.indexOf('/') + 1));
            if (json != null) {
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
            } else if (path.matches("uploads/[^/]+") && f.isFile()) {
                String type = URLConnection.guessContentTypeFromName(f.getName());
                send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (path.matches("img/[^/]+\\.png")) {
                send(ex, 200, "image/png", png(path));
            } else if (path.matches("apk/[^/]+\\.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk(path));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    // The channel's tabs; a channel without tabs gets status false (the app then uses its own).
    private String menus(String channel, String base) {
        String codes = data.getProperty("menus." + channel);
        StringBuilder menus = new StringBuilder();
        if (codes != null) {
            for (String code : codes.split(",")) {
                String[] tab = fields("tab." + channel + "." + code);
                menus.append(menus.length() > 0 ? "," : "").append(obj("code", code, "name", tab[0], "url", tab[1],
                        "icon", base + "img/menu_" + code + "_sel.png", "iconUnsel", base + "img/menu_" + code + "_unsel.png",
                        "flag", Integer.parseInt(tab[2])));
            }
        }
        long endTime = codes == null ? 0 : System.currentTimeMillis() / 1000 + Long.parseLong(data.getProperty("menus.ttl"));
        return obj("status", codes != null, "showPrivacy", Boolean.parseBoolean(data.getProperty("privacy." + channel)),
                "menus", new StringBuilder("[" + menus + "]"), "endTime", endTime,
                "welImgUrl", codes == null ? "" : base + "img/welcome_" + channel + ".png");
    }

    // The device is known by its androidID (else utdid, imei, the caller's address).
    private synchronized String report(Map<String, String> params, String caller) {
        String dev = Stream.of(params.get("androidID"), params.get("utdid"), params.get("imei"))
                .filter(s -> s != null && !s.isEmpty()).findFirst().orElse(caller);
        return obj("devuid", id("dev:" + dev), "chluid", id("chl:" + dev + ":" + params.getOrDefault("channel", "")));
    }

    private int id(String key) {
        return ids.computeIfAbsent(key, k -> 100001 + ids.size());
    }

    private String version(String channel, String base) {
        String prefix = "version." + channel + ".";
        int newest = data.stringPropertyNames().stream().filter(k -> k.startsWith(prefix))
                .mapToInt(k -> Integer.parseInt(k.substring(prefix.length()))).max().orElse(-1);
        if (newest < 0) {
            return null;
        }
        String[] versionFields = fields(prefix + newest);
        return obj("versionCode", newest, "versionName", versionFields[0], "desc", versionFields[1], "url", base + "apk/" + versionFields[2] + ".apk");
    }

    // Each part with a filename is stored under a new name (time-count-original name).
    private String upload(HttpExchange ex, String base) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        StringBuilder urls = new StringBuilder();
        UPLOADS.mkdirs();
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find()) {
                String name = System.currentTimeMillis() + "-" + uploads.incrementAndGet() + "-"
                        + m.group(1).replaceAll("[^\\w.-]", "_");
                Files.write(new File(UPLOADS, name).toPath(), part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
                urls.append(urls.length() > 0 ? "," : "").append(quote(base + "uploads/" + name));
            }
        }
        return obj("code", 0, "urls", new StringBuilder("[" + urls + "]"));
    }

    // A 64x64 PNG in one colour taken from the name's hash.
    private static byte[] png(String name) throws IOException {
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 64, 64, pixels, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // A small zip (an APK is one) naming the file asked for.
    private static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stub.txt"));
            zip.write(("stand-in for " + name).getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    private String[] fields(String key) {
        String v = data.getProperty(key);
        return v == null ? null : v.split("\\|");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) {
                    params.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
    }

    // A JSON object of key/value pairs: String values are quoted, others (numbers, booleans,
    // JSON already built in a StringBuilder) go in as they are.
    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':')
                    .append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }
}
