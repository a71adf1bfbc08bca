// Replacement for the app's backend (not the real server): the HTTP server, its routing and the start API.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory stand-in for the server behind {@code http://<host>:<port>/api/v1}. Plain JSON bodies, real
 * status codes, the {@code auth_token} cookie header, form-encoded POST/PUT bodies, query params on GET,
 * trailing slashes accepted. Every request runs under one lock on the {@link Store}.
 */
public final class Backend {

    static final String BASE = "/api/v1";

    private final HttpServer server;
    private final ExecutorService pool;
    final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();

    private Backend(int port) throws IOException {
        Accounts.routes(this);
        MapData.routes(this);
        Journeys.routes(this);
        Rides.routes(this);
        Messaging.routes(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the replacement on {@code port} (0 = a free port). */
    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend replacement on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + BASE; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Build numbers answered by GET /versions: newer than {@code latest} is up to date, older than {@code minimum} must update. */
    public void setVersions(int latest, int minimum) {
        synchronized (store) { store.latestBuild = latest; store.minimumBuild = minimum; }
    }

    /** Turns on (or off) the constraint that a journey starts within RADIUS_START_POINT of the user (GET /constants). */
    public void setStartPointConstraint(boolean on) {
        synchronized (store) { store.startPointConstraint = on; }
    }

    /** The feedbacks received (POST /feedbacks), oldest first. */
    public List<JSONObject> feedbacks() {
        synchronized (store) { return new ArrayList<>(store.feedbacks); }
    }

    /** Blocks (or unblocks) an account: its logins answer 401 ACCOUNT_BLOCKED, its profile says blocked. */
    public void setBlocked(int userId, boolean blocked) {
        synchronized (store) { Store.User u = store.users.get(userId); if (u != null) u.blocked = blocked; }
    }

    /** The push registration id the user's app last sent (PUT /users/{id} android_registration_id), or null. */
    public String registrationId(int userId) {
        synchronized (store) { Store.User u = store.users.get(userId); return u == null ? null : u.regId; }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Backend b = start(port);
        System.out.println("Backend replacement listening on " + b.baseUrl());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ routing

    interface Handler { Object handle(Req r) throws JSONException; }

    private static final class Route {
        final String method; final String[] parts; final Handler h;
        Route(String method, String pattern, Handler h) { this.method = method; this.parts = pattern.split("/"); this.h = h; }
        boolean matches(String m, String[] segs) {
            if (!method.equals(m) || segs.length != parts.length) return false;
            for (int i = 0; i < parts.length; i++) if (!parts[i].equals("*") && !parts[i].equals(segs[i])) return false;
            return true;
        }
    }

    /** Registers a handler; {@code pattern} is the path after /api/v1 without slashes at the ends, {@code *} = one segment. */
    void on(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, h)); }

    /** An answer with a status other than the handler's default. */
    static final class Res {
        final int status; final Object body;
        Res(int status, Object body) { this.status = status; this.body = body; }
    }

    /** Thrown by handlers to answer with an error status and body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final Object body;
        ApiError(int status, Object body) { super(String.valueOf(body)); this.status = status; this.body = body; }
    }

    static ApiError err(int status, String message) { return new ApiError(status, J.o("errors", J.a(message))); }

    /** One request: path segments, params (query or form), and the user its cookie resolves to (null = anonymous). */
    static final class Req {
        String method; String[] segs; final Map<String, String> params = new HashMap<>(); Store.User user;

        String seg(int i) { return segs[i]; }

        int id(int i) {
            try { return Integer.parseInt(segs[i]); } catch (NumberFormatException e) { throw err(404, "Introuvable"); }
        }

        boolean has(String k) { String v = params.get(k); return v != null && !v.isEmpty(); }

        String str(String k) { return params.get(k); }

        String req(String k) {
            if (!has(k)) throw err(422, "Paramètre manquant : " + k);
            return params.get(k).trim();
        }

        double dbl(String k) {
            try { return Double.parseDouble(req(k)); } catch (NumberFormatException e) { throw err(422, "Nombre invalide : " + k); }
        }

        int integer(String k, int def) {
            if (!has(k)) return def;
            try { return (int) Math.round(Double.parseDouble(params.get(k).trim())); } catch (NumberFormatException e) { throw err(422, "Nombre invalide : " + k); }
        }

        Boolean bool(String k) { return has(k) ? Boolean.valueOf("true".equalsIgnoreCase(params.get(k).trim()) || "1".equals(params.get(k).trim())) : null; }

        Store.User me() {
            if (user == null) throw err(401, "Authentification requise");
            return user;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status; Object body;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(BASE + "/") && !path.equals(BASE)) throw err(404, "Introuvable");
            String rest = path.substring(BASE.length()).replaceAll("^/+|/+$", "");
            r.segs = rest.isEmpty() ? new String[0] : rest.split("/+");
            for (int i = 0; i < r.segs.length; i++) r.segs[i] = URLDecoder.decode(r.segs[i], "UTF-8");
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            if (r.method.equals("POST") || r.method.equals("PUT")) parseForm(readBody(ex.getRequestBody()), r.params);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Route route = null;
            for (Route rt : routes) if (rt.matches(r.method, r.segs)) { route = rt; break; }
            if (route == null) throw err(404, "Introuvable : " + r.method + " /" + rest);
            synchronized (store) {
                r.user = store.userForToken(cookieValue(cookie, "auth_token"));
                store.tick();
                Object out = route.h.handle(r);
                if (out instanceof Res) { status = ((Res) out).status; body = ((Res) out).body; }
                else { status = r.method.equals("POST") ? 201 : 200; body = out; }
            }
        } catch (ApiError e) {
            status = e.status; body = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500; body = J.o("errors", J.a(String.valueOf(e)));
        }
        byte[] bytes = String.valueOf(body == null ? new JSONObject() : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toString("UTF-8");
    }

    /** Parses {@code a=1&b=2}; a name without {@code =} (a Java-null value on the app's side) maps to null. */
    static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static String cookieValue(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    // ------------------------------------------------------------------ JSON helpers

    /** org.json with unchecked exceptions, and Java null written as JSON null. */
    static final class J {
        static JSONObject o(Object... kv) {
            JSONObject o = new JSONObject();
            try {
                for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            } catch (JSONException e) { throw new IllegalStateException(e); }
            return o;
        }

        static JSONObject put(JSONObject o, String k, Object v) {
            try { o.put(k, v == null ? JSONObject.NULL : v); } catch (JSONException e) { throw new IllegalStateException(e); }
            return o;
        }

        static JSONArray a(Object... items) {
            JSONArray a = new JSONArray();
            for (Object i : items) a.put(i == null ? JSONObject.NULL : i);
            return a;
        }

        static JSONArray list(Iterable<?> items) {
            JSONArray a = new JSONArray();
            for (Object i : items) a.put(i == null ? JSONObject.NULL : i);
            return a;
        }

        static JSONArray points(List<double[]> pts) {
            JSONArray a = new JSONArray();
            for (double[] p : pts) a.put(o("lat", p[0], "lng", p[1]));
            return a;
        }

        /** Reads {@code [{"lat":..,"lng":..}]} as sent in {@code deviations}; empty or missing = none. */
        static List<double[]> readPoints(String s) {
            List<double[]> out = new ArrayList<>();
            if (s == null || s.trim().isEmpty()) return out;
            try {
                JSONArray a = new JSONArray(s);
                for (int i = 0; i < a.length(); i++) out.add(new double[]{a.getJSONObject(i).getDouble("lat"), a.getJSONObject(i).getDouble("lng")});
            } catch (JSONException e) { throw err(422, "Déviations illisibles"); }
            return out;
        }
    }
}
