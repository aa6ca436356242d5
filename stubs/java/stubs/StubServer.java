/*
 * A stand-in for the app's remote hosts: one HTTPS server on port 443 of the address that
 * stubs/hosts points the names at (127.0.0.1), handing each request to the stand-in for its host
 * and path.
 * The certificate comes from the PKCS12 keystore named by System property stubs.keystore (password
 * "changeit"). start binds once per JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    static final String STARTED = "stubs.started", THREADS = "stubs-server-";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Map<String, HttpHandler> ROUTES = new HashMap<>();

    private StubServer() {}

    public static synchronized void start() {
        // System properties are shared by every class loader, so a second copy of this class sees
        // the mark and does not try to bind the port again.
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) { keys.load(in, PASSWORD); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD);
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                ROUTES.put("service.example/api.php", new LicenceStub());
                ROUTES.put("business.example/business_api.php", new BusinessStub());
                ROUTES.put("admin.example/admin_api.php", new AdminStub());
                CloudStub cloud = new CloudStub();
                ROUTES.put("cloud.example/cloud_api.php", cloud);
                ROUTES.put("cloud.example/cloud_view.php", cloud);
                ROUTES.put("www.googleapis.com", new DriveStub());
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), 443), 64);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", StubServer::dispatch);
                AtomicInteger count = new AtomicInteger();
                server.setExecutor(Executors.newFixedThreadPool(8, r -> {
                    Thread t = new Thread(r, THREADS + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                System.setProperty(STARTED, "true");
            } catch (Exception e) {
                throw new IllegalStateException("Stand-in servers did not start", e);
            }
        }
    }

    public static synchronized void reset() {
        LicenceStub.reset();
        BusinessStub.reset();
        AdminStub.reset();
        CloudStub.reset();
        DriveStub.reset();
    }

    static void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = ROUTES.get(host);
            if (handler == null) handler = ROUTES.get(host + ex.getRequestURI().getRawPath());
            if (handler == null) {
                send(ex, 404, new JSONObject().put("ok", false).put("message", "Không có dịch vụ " + host + ex.getRequestURI().getRawPath()));
                return;
            }
            handler.handle(ex);
        } catch (Exception e) {
            // A handler that failed before answering gets 400 for a body that is not JSON, else 500;
            // after answering nothing is left to do.
            try { send(ex, e instanceof IllegalArgumentException ? 400 : 500, new JSONObject().put("ok", false).put("message", String.valueOf(e))); }
            catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    /** The request body as raw bytes. */
    static byte[] bytes(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The body parsed as a JSON object, {} when empty; a body that is not JSON throws IllegalArgumentException. */
    static JSONObject read(HttpExchange ex) {
        String text = new String(bytes(ex), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("Body is not a JSON object", e);
        }
    }

    /** A JSON POST's answer, worked out under the stand-ins' shared lock. */
    interface Answer { JSONObject of(JSONObject in) throws Exception; }

    /**
     * Answers a JSON POST, or {ok false, message} with a Fail's status, 400 for bad input and 500
     * for anything else.
     */
    static void post(HttpExchange ex, Answer answer) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new AdminStub.Fail(405, "Chỉ nhận POST");
            JSONObject in = read(ex);
            synchronized (AdminStub.LOCK) { out = answer.of(in); }
        } catch (AdminStub.Fail f) { status = f.status; out = AdminStub.error(f.getMessage()); }
        catch (Exception e) { status = e instanceof IllegalArgumentException ? 400 : 500; out = AdminStub.error(String.valueOf(e)); }
        send(ex, status, out);
    }

    /** Sends status with body as JSON, or with no body at all when body is null. */
    static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    /** The decoded query string; the first value wins when a name repeats. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
