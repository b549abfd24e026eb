package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own server (the community host's "/api/mobile" API), which can't be had
 * here: an HTTPS server on 127.0.0.1 with the build's self-signed key. It keeps its data in memory
 * (Store) and computes each reply from the request and what it holds. Replies are the app's
 * {"httpCode", "message", "detail"}. Each area of the app registers its endpoints in register().
 *
 * Run: StubServer PORT [--user EMAIL:PASSWORD:DISPLAY NAME[:admin]]...
 */
public class StubServer {
    public static final String API = "/api/mobile";

    public interface Endpoint {
        Reply handle(Request request) throws IOException;
    }

    public final Store store = new Store();
    private final Map<String, Endpoint> routes = new LinkedHashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        register();
    }

    private void register() {
        AuthEndpoints.register(this);
        HomeEndpoints.register(this);
        ChatEndpoints.register(this);
        LocationEndpoints.register(this);
        ReportEndpoints.register(this);
        GoLiveEndpoints.register(this);
        FeedEndpoints.register(this);
    }

    /** Starts a server on the port (0: any free one). */
    public static StubServer start(int port) throws Exception {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host the app is given as its community: "127.0.0.1:PORT". */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        store.goLive.stop();
        store.location.stop();
    }

    /** Registers an endpoint; a path ending in "*" matches every path with that prefix. */
    public void route(String method, String path, Endpoint endpoint) {
        routes.put(method + " " + path, endpoint);
    }

    private Endpoint find(String method, String path) {
        Endpoint exact = routes.get(method + " " + path);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, Endpoint> e : routes.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("*") && (method + " " + path).startsWith(key.substring(0, key.length() - 1))) {
                return e.getValue();
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            // a route names the path below /api/mobile, or the whole path: the few of the community's web API
            // that the app reads, and the streaming server's (go live)
            String route = path.startsWith(API) ? path.substring(API.length())
                    : path.startsWith("/api/web/") || path.startsWith(GoLiveEndpoints.STREAMING) ? path : null;
            Endpoint endpoint = route != null ? find(exchange.getRequestMethod(), route) : null;
            if (endpoint == null) {
                reply = Reply.error(404, "Not found: " + exchange.getRequestMethod() + " " + path);
            } else {
                Request request = new Request(exchange, route, store);
                synchronized (store) {
                    reply = endpoint.handle(request);
                }
            }
        } catch (RuntimeException e) {
            reply = Reply.error(400, "Bad request: " + e.getMessage());
        }
        byte[] body = reply.body();
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The build's self-signed key, which the test and run JVMs trust (also the RTMP stand-in's, for rtmps). */
    public static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12"));
        char[] password = System.getProperty("stub.keystore.password",
                System.getProperty("javax.net.ssl.trustStorePassword", "stubserver")).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One request: its path below /api/mobile, query, form or JSON body, and the Basic-auth user. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        /** the user whose email and password came as Basic auth; null when they don't match */
        public final Store.User user;
        public final HttpExchange exchange;

        Request(HttpExchange exchange, String path, Store store) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(bytes);
            this.body = bytes.toString(StandardCharsets.UTF_8);
            this.user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"), store);
        }

        /** The body read as key=value&... (URL-decoded). */
        public Map<String, String> form() {
            return parseForm(body);
        }

        /** The body read as a JSON object. */
        public JsonObject json() {
            JsonElement element = JsonParser.parseString(body);
            return element.getAsJsonObject();
        }

        private static Store.User authenticate(String header, Store store) {
            if (header == null || !header.startsWith("Basic ")) {
                return null;
            }
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            Store.User user = store.user(decoded.substring(0, colon));
            return user != null && user.password.equals(decoded.substring(colon + 1)) ? user : null;
        }

        public static Map<String, String> parseForm(String text) {
            Map<String, String> map = new LinkedHashMap<>();
            if (text == null || text.isEmpty()) {
                return map;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return map;
        }
    }

    /** A reply: the app's JSON envelope, or raw bytes. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] raw;

        private Reply(int status, String contentType, byte[] raw) {
            this.status = status;
            this.contentType = contentType;
            this.raw = raw;
        }

        public static Reply of(int httpCode, String message, JsonElement detail) {
            JsonObject json = new JsonObject();
            json.addProperty("httpCode", httpCode);
            json.addProperty("message", message);
            if (detail != null) {
                json.add("detail", detail);
            }
            return new Reply(httpCode, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(String message, JsonElement detail) {
            return of(200, message, detail);
        }

        /** A JSON reply the app reads beside the envelope's keys (its httpCode is the status). */
        public static Reply json(JsonObject json) {
            return new Reply(json.get("httpCode").getAsInt(), "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int httpCode, String message) {
            return of(httpCode, message, null);
        }

        public static Reply unauthorized() {
            return error(401, "Invalid email or password");
        }

        public static Reply bytes(String contentType, byte[] data) {
            return new Reply(200, contentType, data);
        }

        byte[] body() {
            return raw;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        StubServer stub = start(port);
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--user")) {
                String[] parts = args[i + 1].split(":", 4);
                stub.store.addUser(parts[0], parts[1], parts.length > 2 ? parts[2] : parts[0],
                        parts.length > 3 && parts[3].equals("admin"));
            }
        }
        System.out.println("Server stand-in on https://" + stub.host() + API + " (Ctrl-C stops it)");
    }
}
