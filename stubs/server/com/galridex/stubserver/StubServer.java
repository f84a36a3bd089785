package com.galridex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on a free loopback
 * port. Its state comes from seed.json beside this file and is held in memory; each endpoint
 * computes its answer from that state and the request. Each area of the API is a class of its own
 * that registers its routes. start() points the app's API root setting at it.
 */
public class StubServer {

    public static final String AUTH_FAILED = "Auth token do not match";

    /** The whole state: the seed, then what the calls change. */
    public final JSONObject db;
    /** Mails, codes and messages the backend would send, newest last. */
    public final List<JSONObject> outbox = new ArrayList<>();

    private final Map<String, String> tokens = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean sessionRequired;
        final Handler handler;

        Route(String method, String pattern, boolean sessionRequired, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.sessionRequired = sessionRequired;
            this.handler = handler;
        }
    }

    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http.start();
        System.setProperty("galridex.api.root", server.getRoot());
        return server;
    }

    private StubServer() throws IOException {
        try {
            db = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        SessionApi.register(this);
        CourseApi.register(this);
        PlayerApi.register(this);
        VideoApi.register(this);
        AssessmentApi.register(this);
        DiscussionApi.register(this);
        StoreApi.register(this);
        ProfileApi.register(this);
    }

    public String getRoot() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/readerapi/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A call that needs a signed-in user; any other gets HTTP 200 with AUTH_FAILED. */
    public void get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, true, handler));
    }

    public void post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, true, handler));
    }

    /** A call open to guests too; request.user is set when the session is valid. */
    public void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    // ---- state helpers ----

    public JSONObject org() {
        return db.optJSONObject("organization");
    }

    /** A top-level list of the state, made when missing. */
    public JSONArray table(String name) {
        JSONArray table = db.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            put(db, name, table);
        }
        return table;
    }

    public JSONObject find(String table, String key, String value) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && value.equals(row.optString(key, null))) {
                return row;
            }
        }
        return null;
    }

    public List<JSONObject> rows(String table, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && (key == null || value != null && value.equals(row.optString(key, null)))) {
                found.add(row);
            }
        }
        return found;
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    public String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    public void revokeTokens(String userId) {
        tokens.values().removeIf(userId::equals);
    }

    /** Puts a value without the checked exception: keys here are never null. */
    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /** Dates as the backend writes them: {"$date": "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"} in UTC. */
    public static JSONObject date(long millis) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return json("$date", format.format(new java.util.Date(millis)));
    }

    // ---- HTTP ----

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** Uploaded files by part name, with their file names in fileNames. */
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public JSONObject user;
        Matcher match;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String group(int index) {
            return match.group(index);
        }

        public String param(String key) {
            return params.get(key);
        }

        public String param(String key, String defaultValue) {
            String value = params.get(key);
            return value == null ? defaultValue : value;
        }

        public int intParam(String key, int defaultValue) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (RuntimeException e) {
                return defaultValue;
            }
        }

        public String userId() {
            return user == null ? null : user.optString("_id");
        }
    }

    public static class Response {
        final int status;
        final String body;
        final String type;

        Response(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Response json(Object body) {
            return json(200, body);
        }

        public static Response json(int status, Object body) {
            return new Response(status, String.valueOf(body), "application/json");
        }

        public static Response text(int status, String body) {
            return new Response(status, body, "text/plain");
        }

        public static Response html(String body) {
            return new Response(200, body, "text/html");
        }

        /** A file's bytes as they are (pictures, fonts). */
        byte[] data;

        public static Response bytes(byte[] data, String type) {
            Response response = new Response(200, "", type);
            response.data = data;
            return response;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (Exception e) {
            response = Response.json(500, json("message", String.valueOf(e)));
        }
        byte[] body = response.data != null ? response.data : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.type + "; charset=utf-8");
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Response dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        int root = path.indexOf("/readerapi/");
        path = root >= 0 ? path.substring(root + "/readerapi/".length()) : path.substring(1);
        Request request = new Request(exchange.getRequestMethod(), URLDecoder.decode(path, "UTF-8"));
        readParams(exchange, request);
        String userId = tokens.get(request.param("authToken", ""));
        request.user = userId == null ? null : find("users", "_id", userId);
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(request.path);
            if (route.method.equals(request.method) && matcher.matches()) {
                if (route.sessionRequired && request.user == null) {
                    return Response.text(200, AUTH_FAILED);
                }
                request.match = matcher;
                return route.handler.handle(request);
            }
        }
        return Response.text(404, "No such call: " + request.method + " " + request.path);
    }

    /** Query first, then the body (form, JSON or multipart), then cookies and headers. */
    private static void readParams(HttpExchange exchange, Request request) throws IOException {
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (text.trim().startsWith("{")) {
                try {
                    JSONObject object = new JSONObject(text);
                    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        request.params.putIfAbsent(key, object.get(key).toString());
                    }
                } catch (JSONException e) {
                    parseForm(text, request.params);
                }
            } else {
                parseForm(text, request.params);
            }
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2) {
                    request.params.putIfAbsent(pair[0], pair[1]);
                }
            }
        }
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.params.putIfAbsent(header.getKey(), header.getValue().get(0));
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(parts[0], "UTF-8"),
                    parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (fileName.find()) {
                request.files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                request.fileNames.put(name.group(1), fileName.group(1));
            } else {
                request.params.putIfAbsent(name.group(1),
                        new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
