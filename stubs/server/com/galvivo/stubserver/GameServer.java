/*
 * Stand-in for the game's servers (auth and provision, profile, social, IAP, promotion, push,
 * analytics, the membership login page). It is not the real service: one com.sun.net.httpserver
 * on 127.0.0.1, in-memory state, each answer computed from the request.
 *
 * Every UrlManager key is pointed at http://127.0.0.1:PORT/<key value> (see pointSdkAtMe), so a
 * request arrives as /<key value>/<path the SDK appends> and goes to the routes registered for
 * that key. Each module registers its own routes in its own class (XxxRoutes.register).
 */
package com.galvivo.stubserver;

import com.galvivo.base.UrlManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    /** One request as the routes see it. */
    public static class Request {
        public String key;        // the UrlManager key value, e.g. "authv4"
        public String path;       // the rest of the path, e.g. "/auth/signin"
        public String method;
        public String body;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, List<String>> headers;

        /** The body as JSON, or an empty object when it is not JSON. */
        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** A form or query parameter. */
        public String param(String name) {
            if (query.containsKey(name)) return query.get(name);
            return parseForm(body).get(name);
        }
    }

    /** An answer: status, content type, body and extra headers. */
    public static class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public String body = "";
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Response json(Object json) {
            Response r = new Response();
            r.body = String.valueOf(json);
            return r;
        }

        public static Response html(String html) {
            Response r = new Response();
            r.contentType = "text/html; charset=utf-8";
            r.body = html;
            return r;
        }

        public static Response status(int status) {
            Response r = new Response();
            r.status = status;
            return r;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer server;
    // key value -> (path -> route); "*" matches any path of that key
    private final Map<String, Map<String, Route>> routes = new ConcurrentHashMap<>();
    /** Every request received, in order. */
    public final List<Request> received = new CopyOnWriteArrayList<>();

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // Each module adds its routes here.
        PushRoutes.register(this);
        AuthV1Routes.register(this);
        SocialRoutes.register(this);
        PromotionRoutes.register(this);
        IapRoutes.register(this);
        AnalyticsRoutes.register(this);
        AuthRoutes.register(this);
        AuthPagesRoutes.register(this);
    }

    public GameServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL this server answers for a UrlManager key value. */
    public String url(String key) {
        return "http://127.0.0.1:" + port() + "/" + key;
    }

    /** Points every UrlManager key of the current zone at this server. */
    public void pointSdkAtMe() {
        for (UrlManager.UrlKeys key : UrlManager.UrlKeys.values()) {
            UrlManager.getInstance().setUrl(key.getValue(), url(key.getValue()));
        }
    }

    /** Registers a route for a key value and a path ("*" for any path of the key). */
    public void on(String key, String path, Route route) {
        routes.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(path, route);
    }

    /** The requests received for a key value and path. */
    public List<Request> received(String key, String path) {
        List<Request> list = new ArrayList<>();
        for (Request r : received) {
            if (r.key.equals(key) && r.path.equals(path)) list.add(r);
        }
        return list;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String full = exchange.getRequestURI().getPath();
        String rest = full.startsWith("/") ? full.substring(1) : full;
        int slash = rest.indexOf('/');
        request.key = slash < 0 ? rest : rest.substring(0, slash);
        request.path = slash < 0 ? "" : rest.substring(slash);
        request.method = exchange.getRequestMethod();
        request.headers = exchange.getRequestHeaders();
        request.query = parseForm(exchange.getRequestURI().getRawQuery());
        request.body = readAll(exchange.getRequestBody());
        received.add(request);

        Response response;
        Map<String, Route> byPath = routes.get(request.key);
        Route route = byPath == null ? null : byPath.get(request.path);
        if (route == null && byPath != null) route = byPath.get("*");
        try {
            response = route == null ? Response.status(404) : route.handle(request);
        } catch (Exception e) {
            response = Response.status(500);
            response.body = String.valueOf(e);
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty() || s.trim().startsWith("{")) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
