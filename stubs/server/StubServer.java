// Stand-in for the app's backend: a small HTTP server (JDK HttpServer + Gson) serving the app's API from Backend's in-memory state.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves BASE_URL and BASE_URL_HTTPS alike. Envelope {code, msg, data}; GET params from the query, POST params from a
 * form-urlencoded body. Also serves placeholder images (img/NAME) and pages (page/NAME) that the seed's URLs point at.
 */
public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    private final String url;

    private StubServer(int port, String seedJson) throws IOException {
        backend = new Backend(seedJson);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free one), seeded from seed.json. */
    public static StubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer(port, readSeed());
        s.http.start();
        return s;
    }

    /** "http://127.0.0.1:PORT/" — the value for GlobalConstants.BASE_URL and BASE_URL_HTTPS. */
    public String url() { return url; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The last captcha sent to this phone (also printed on the console), or null. */
    public String captcha(String mobile) { synchronized (backend) { return backend.captchas.get(mobile); } }

    /** The store's and the payment gateway's part: moves an order one step (10 → paid, 20 → 25 → 30 → 40); returns the new state. */
    public int advance(String orderSn) { return backend.advance(orderSn); }

    /** The operator's part: gives the user with this phone one more voucher of a seed template (e.g. "t3"). */
    public void grant(String mobile, String template) {
        synchronized (backend) { for (Backend.VoucherT t : backend.seed.vouchers) if (t.id.equals(template)) backend.grant(backend.users.get(mobile), t); }
    }

    /** The feedback texts received so far, each with the sender's uid ("" when logged out). */
    public List<Map<String, String>> feedback() { synchronized (backend) { return new ArrayList<>(backend.feedback); } }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server listening on " + s.url());
        Thread.currentThread().join();
    }

    /** seed.json from -Dstub.seed, else stubs/server/seed.json under the working directory, else the class path. */
    private static String readSeed() throws IOException {
        Path file = Path.of(System.getProperty("stub.seed", "stubs/server/seed.json"));
        if (Files.exists(file)) return Files.readString(file, StandardCharsets.UTF_8);
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found (looked at " + file.toAbsolutePath() + " and the class path)");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            if (path.startsWith("img/")) { send(ex, 200, "image/png", png(path)); return; }
            if (path.startsWith("page/")) {
                String name = path.substring(5);
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h3>"
                        + name + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            Map<String, Object> out = new LinkedHashMap<>();
            int status = 200;
            try {
                Object data = backend.call(path, params);
                out.put("code", 0);
                out.put("msg", "");
                if ("location/area_change".equals(path)) out.putAll((Map<String, Object>) data);   // this one answers flat
                else out.put("data", data);
            } catch (Backend.ApiError e) {
                out.put("code", e.code);
                out.put("msg", e.getMessage());
                if (e.data != null) out.put("data", e.data);
                if (e.code == 404) status = 404;
            }
            send(ex, status, "application/json; charset=utf-8", GSON.toJson(out).replace("${base}", url).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", "{\"code\":500,\"msg\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** k=v&k=v, URL-decoded as UTF-8. A repeated key keeps its non-empty value (the app sends token twice on some calls). */
    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!v.isEmpty() || !into.containsKey(k)) into.put(k, v);
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** A plain placeholder: one solid colour per image name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
