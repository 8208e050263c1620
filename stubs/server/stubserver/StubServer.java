package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend, its helpdesk (Zendesk-style API) and the two Google Places paths it calls: one
 * in-memory server on the JDK's HttpServer, bound to 127.0.0.1, whose answers are computed from the requests and the
 * state it keeps (the app's calls: retrofit/UserAppDataAPI.java and retrofit/ZenDeskAPI.java). Backend routes are mounted at /, helpdesk routes at
 * /helpdesk/, Places at /maps/api/place/... Seed data (stores, boxes, plans, coupons, tariff, ...) comes from
 * stubs/server-seed.json; -Dstub.seed=FILE names a JSON file whose top-level keys replace the default seed's.
 * The app calls Google's web APIs (Places, Directions) at https://maps.googleapis.com: startGoogleHttps() serves the
 * same routes over HTTPS under that name, reached through a CONNECT proxy (see there).
 * OTPs are printed as an SMS gateway would deliver them and are readable through lastOtp(mobile).
 * Test hooks move what an outside party would: completeRental (the box on return), markPaid (Paytm/Mobikwik),
 * razorpaySignature (what Razorpay Checkout hands the app), lastOrderId, appMessage (the operator's banner).
 */
public final class StubServer {

    /** An error answer: HTTP status and the message the app shows. */
    static final class Err extends RuntimeException {
        final int status;

        Err(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-default answer: any status, content type and body, or a redirect. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res html(String html) {
            return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Res redirect(String url) {
            Res r = new Res(302, "text/html; charset=utf-8", ("<a href=\"" + url + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
            r.location = url;
            return r;
        }
    }

    /** One request: path params, query params (decoded), raw body, caller's user id if a valid Bearer came. */
    static final class Req {
        final String method, path, token;
        final Map<String, String> params = new HashMap<>(), query = new LinkedHashMap<>();
        final Headers headers;
        final byte[] body;
        String uid;
        private JsonObject json;

        Req(String method, String path, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            String auth = headers.getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (rawQuery != null) for (String kv : rawQuery.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                query.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
            }
        }

        String p(String k) {
            return params.getOrDefault(k, "");
        }

        String q(String k) {
            return query.getOrDefault(k, "").trim();
        }

        String type() {
            String t = headers.getFirst("Content-Type");
            return t == null ? "" : t;
        }

        /** The body as a JSON object; an empty body is {}, anything but an object is a 400. */
        JsonObject json() {
            if (json != null) return json;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return json = new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) return json = e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new Err(400, "Malformed request body");
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** NONE: caller resolved if a token came; USER: a valid Bearer token is required (403 otherwise); HD: helpdesk Basic auth. */
    enum Auth { NONE, USER, HD }

    private static final class Route {
        final String method;
        final String[] segs;
        final Auth auth;
        final Handler h;

        Route(String method, String pattern, Auth auth, Handler h) {
            this.method = method;
            this.segs = pattern.split("/");
            this.auth = auth;
            this.h = h;
        }

        /** Literal segments match exactly; "{name}" or "{name}.json" captures the segment (minus the suffix). */
        boolean match(String[] path, Map<String, String> out) {
            if (path.length != segs.length) return false;
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                if (s.startsWith("{")) {
                    int close = s.indexOf('}');
                    String suffix = s.substring(close + 1);
                    if (!path[i].endsWith(suffix) || path[i].length() == suffix.length()) return false;
                    out.put(s.substring(1, close), path[i].substring(0, path[i].length() - suffix.length()));
                } else if (!s.equals(path[i])) return false;
            }
            return true;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final String base;
    private final Backend backend;
    private final Helpdesk helpdesk;
    private final boolean log = Boolean.getBoolean("stub.log");
    private static final String GOOGLE_HOST = "maps.googleapis.com";
    private HttpsServer https;
    private ServerSocket proxy;
    private Path trustStore;

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        JsonObject seed = loadSeed();
        backend = new Backend(seed, base);
        helpdesk = new Helpdesk(seed, base + "helpdesk/");
        backend.routes(this);
        helpdesk.routes(this);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    void on(String method, String pattern, Auth auth, Handler h) {
        routes.add(new Route(method, pattern, auth, h));
    }

    public String baseUrl() {
        return base;
    }

    public String helpdeskUrl() {
        return base + "helpdesk/";
    }

    /** The last OTP sent to this mobile (as the app sent it, e.g. "+919876543210"), or null. */
    public String lastOtp(String mobile) {
        return backend.sentOtps.get(mobile);
    }

    /** Ends the user's running rental (rentalOrUserId = rental id or user id) as a box does when the power bank is returned to a box at the rental's store. */
    public void completeRental(String rentalOrUserId) {
        synchronized (backend) {
            backend.completeRental(rentalOrUserId);
        }
    }

    /** The outside party pays a Paytm or Mobikwik session (order id as the app received it). */
    public void markPaid(String orderId) {
        synchronized (backend) {
            backend.markPaid(orderId);
        }
    }

    /** The signature Razorpay Checkout gives for this order and payment id (HMAC-SHA256 with the order's secret). */
    public String razorpaySignature(String orderId, String paymentId) {
        return backend.signature(orderId, paymentId);
    }

    /** The operator publishes the app message (the home banner) the app shows, as their console would; null withdraws it. */
    public void appMessage(JsonObject message) {
        synchronized (backend) {
            JsonArray a = new JsonArray();
            if (message != null) a.add(message);
            backend.seed.add("appMessages", a);
        }
    }

    /** Id of the last payment order or session created (Razorpay, Paytm or Mobikwik), or null. */
    public String lastOrderId() {
        return backend.lastOrderId;
    }

    /**
     * Serves these routes over HTTPS as maps.googleapis.com, as the app's absolute Google URLs reach them: an HTTPS
     * listener on a free loopback port with a certificate for that name (made once with the JDK's keytool), behind a
     * CONNECT proxy on 127.0.0.1 (port -Dstub.proxyPort, 0 = free) that tunnels maps.googleapis.com:443 to it and
     * refuses other hosts (this machine has no network). A JVM reaches it with https.proxyHost=127.0.0.1,
     * https.proxyPort=proxyPort() and javax.net.ssl.trustStore=trustStore() (PKCS12, password "changeit").
     */
    public synchronized void startGoogleHttps() {
        if (https != null) return;
        try {
            Path dir = Files.createTempDirectory("stub-tls");
            Path keys = dir.resolve("server.p12");
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "google", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=" + GOOGLE_HOST, "-ext", "SAN=dns:" + GOOGLE_HOST, "-storetype", "PKCS12",
                    "-keystore", keys.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keys)) {
                ks.load(in, "changeit".toCharArray());
            }
            Certificate cert = ks.getCertificate("google");
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            ts.setCertificateEntry("google", cert);
            trustStore = dir.resolve("trust.p12");
            try (OutputStream o = Files.newOutputStream(trustStore)) {
                ts.store(o, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS sets itself up on its first engine; done here, before a test's provider (Robolectric puts
            // Conscrypt first while a test runs) would make that fail.
            ctx.createSSLEngine();
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.setExecutor(pool);
            https.createContext("/", this::serve);
            https.start();
            proxy = new ServerSocket(Integer.getInteger("stub.proxyPort", 0), 50, InetAddress.getByName("127.0.0.1"));
            daemon(() -> {
                while (!proxy.isClosed()) {
                    try {
                        Socket c = proxy.accept();
                        daemon(() -> tunnel(c));
                    } catch (IOException ignored) {
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("HTTPS for " + GOOGLE_HOST + " could not start", e);
        }
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public String trustStore() {
        return trustStore.toString();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-proxy");
        t.setDaemon(true);
        t.start();
    }

    /** One proxied connection: "CONNECT maps.googleapis.com:443" is joined to the HTTPS listener, anything else refused. */
    private void tunnel(Socket c) {
        try (Socket client = c) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
            OutputStream out = client.getOutputStream();
            if (line.length < 2 || !line[0].equals("CONNECT") || !line[1].equalsIgnoreCase(GOOGLE_HOST + ":443")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(InetAddress.getByName("127.0.0.1"), https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                daemon(() -> {
                    try {
                        server.getInputStream().transferTo(out);
                        client.close();
                    } catch (IOException ignored) {
                    }
                });
                in.transferTo(server.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
            try {
                proxy.close();
            } catch (IOException ignored) {
            }
        }
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange x) throws IOException {
        String path = "";
        Res res;
        try {
            String raw = x.getRequestURI().getRawPath();
            List<String> segs = new ArrayList<>();
            for (String s : raw.split("/")) if (!s.isEmpty()) segs.add(dec(s).trim());
            path = String.join("/", segs);
            byte[] body = x.getRequestBody().readAllBytes();
            Req r = new Req(x.getRequestMethod(), path, x.getRequestURI().getRawQuery(), x.getRequestHeaders(), body);
            res = dispatch(r, segs.toArray(new String[0]));
        } catch (Err e) {
            res = error(e.status, e.getMessage(), path);
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, "Something went wrong: " + e, path);
        }
        if (log) System.out.println("[stub] " + x.getRequestMethod() + " /" + path + " -> " + res.status);
        x.getResponseHeaders().set("Content-Type", res.type);
        if (res.location != null) x.getResponseHeaders().set("Location", res.location);
        x.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Res dispatch(Req r, String[] segs) throws Exception {
        boolean pathKnown = false;
        for (Route rt : routes) {
            Map<String, String> params = new HashMap<>();
            if (!rt.match(segs, params)) continue;
            pathKnown = true;
            if (!rt.method.equals(r.method)) continue;
            r.params.putAll(params);
            Object out;
            synchronized (backend) {
                backend.tick();
                if (rt.auth == Auth.HD) {
                    // The credentials the start gives the app (native.freshdeskCredentials), as the helpdesk checks its own
                    String a = r.headers.getFirst("Authorization"), login = System.getProperty("native.freshdeskCredentials", "");
                    if (login.isEmpty() || a == null || !a.trim().equals("Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8))))
                        throw new Err(401, "Couldn't authenticate you");
                } else {
                    r.uid = backend.tokens.get(r.token);
                    if (rt.auth == Auth.USER && r.uid == null) throw new Err(403, "Your session has expired, please login again");
                    if (params.containsKey("uid") && !params.get("uid").equals(r.uid)) throw new Err(403, "Access denied");
                }
                out = rt.h.handle(r);
            }
            if (out instanceof Res) return (Res) out;
            return new Res(200, "application/json; charset=utf-8", J.GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
        }
        throw new Err(pathKnown ? 405 : 404, (pathKnown ? "Method not allowed: " : "Not found: ") + r.method + " /" + r.path);
    }

    /** The error body ErrorUtils/ResponseError read: message and error.status both carry the text. */
    private static Res error(int status, String msg, String path) {
        JsonObject o = J.o("timestamp", J.iso(System.currentTimeMillis()), "status", String.valueOf(status),
                "error", J.o("status", msg), "message", msg, "path", "/" + path);
        return new Res(status, "application/json; charset=utf-8", J.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-decoding that keeps '+' literal (OkHttp sends spaces as %20 and encoded '+' as %2B). */
    static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static JsonObject loadSeed() throws IOException {
        Path file = null;
        List<Path> candidates = new ArrayList<>();
        candidates.add(Paths.get("stubs", "server-seed.json"));
        try {
            Path classes = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path p = classes; p != null; p = p.getParent()) candidates.add(p.resolve("stubs").resolve("server-seed.json"));
        } catch (URISyntaxException | RuntimeException ignored) {
        }
        for (Path p : candidates) if (Files.isRegularFile(p)) {
            file = p;
            break;
        }
        if (file == null) throw new IOException("stubs/server-seed.json not found (run from the project directory)");
        JsonObject seed = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        String extra = System.getProperty("stub.seed");
        if (extra != null && !extra.isEmpty()) {
            JsonObject over = JsonParser.parseString(Files.readString(Paths.get(extra))).getAsJsonObject();
            for (String k : over.keySet()) seed.add(k, over.get(k));
        }
        return seed;
    }
}
