/*
 * Stand-in for the platform's servers (configuration server and API gate): one small HTTP server
 * on loopback with its state in memory, first read from platform-data.json beside this file
 * ("${server}" there stands for this server's own URL). Request parameters are read from the
 * "params" claim of the JWT in the Authorization header, as the SDK sends them; the signature is
 * not checked. Start: PlatformServer <port>.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
    /** A server error code: the key asked for does not exist. */
    static final int KEY_NOT_FOUND = 3010;

    private static final Pattern OBJECT = Pattern.compile("/storage/v1\\.0/buckets/([^/;]+)/objects/([^/;]+)");

    private final HttpServer mServer;
    private final String mUrl;
    /** bucket name → object name → value (JSON text). */
    private final Map<String, Map<String, String>> mBuckets = new LinkedHashMap<>();
    /** "app id + ' ' + check value" of each whitelisted device. */
    private final List<String> mWhitelist = new ArrayList<>();
    private volatile Headers mLastHeaders;

    public PlatformServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        load();
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Platform stand-in server at " + server.getUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The headers of the last request received. */
    public Headers getLastHeaders() {
        return mLastHeaders;
    }

    /** The base URL, e.g. http://127.0.0.1:8080. */
    public String getUrl() {
        return mUrl;
    }

    private void load() throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream("platform-data.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${server}", mUrl);
            JSONObject data = new JSONObject(text);
            JSONObject buckets = data.getJSONObject("buckets");
            for (Iterator<String> b = buckets.keys(); b.hasNext(); ) {
                String bucket = b.next();
                JSONObject objects = buckets.getJSONObject(bucket);
                Map<String, String> stored = new LinkedHashMap<>();
                for (Iterator<String> o = objects.keys(); o.hasNext(); ) {
                    String name = o.next();
                    stored.put(name, objects.get(name).toString());
                }
                mBuckets.put(bucket, stored);
            }
            JSONObject whitelist = data.getJSONObject("whitelist");
            for (Iterator<String> a = whitelist.keys(); a.hasNext(); ) {
                String appId = a.next();
                JSONArray values = whitelist.getJSONArray(appId);
                for (int i = 0; i < values.length(); i++) {
                    mWhitelist.add(appId + " " + values.getString(i));
                }
            }
        } catch (JSONException e) {
            throw new IOException("platform-data.json : " + e.getMessage(), e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        mLastHeaders = exchange.getRequestHeaders();
        try {
            JSONObject params = params(exchange);
            Matcher object = OBJECT.matcher(path);
            Object reply;
            if (method.equals("GET") && path.equals("/storage/v1.0/buckets/objects;multi")) {
                reply = getMultipleObjects(exchange.getRequestURI().getRawQuery());
            } else if (method.equals("GET") && object.matches()) {
                reply = getObject(decode(object.group(1)), decode(object.group(2)));
            } else if (method.equals("POST") && path.equals("/mobile_config/v1.0/whitelist/check")) {
                reply = new JSONObject().put("whitelist_flag", mWhitelist.contains(params.optString("app_id") + " " + params.optString("check_value")) ? "1" : "0");
            } else {
                throw new ServerError(404, 404, "No route for " + method + " " + path);
            }
            send(exchange, 200, reply.toString());
        } catch (ServerError e) {
            send(exchange, e.mStatus, e.toJson());
        } catch (JSONException e) {
            send(exchange, 400, new ServerError(400, 400, e.getMessage()).toJson());
        }
    }

    private synchronized String value(String bucket, String name) throws ServerError {
        Map<String, String> objects = mBuckets.get(bucket);
        String value = objects == null ? null : objects.get(name);
        if (value == null) {
            throw new ServerError(404, KEY_NOT_FOUND, "Key not found : " + bucket + "/" + name);
        }
        return value;
    }

    private JSONObject getObject(String bucket, String name) throws ServerError, JSONException {
        return new JSONObject().put("bucket_name", bucket).put("name", name).put("value", value(bucket, name));
    }

    /** The values of the bucket_name/object_name pairs of the query, in their order. */
    private JSONArray getMultipleObjects(String query) throws ServerError, JSONException {
        List<String> buckets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? decode(keyValue[1]) : "";
            if (keyValue[0].equals("bucket_name")) {
                buckets.add(value);
            } else if (keyValue[0].equals("object_name")) {
                names.add(value);
            }
        }
        JSONArray values = new JSONArray();
        for (int i = 0; i < Math.min(buckets.size(), names.size()); i++) {
            values.put(new JSONObject(value(buckets.get(i), names.get(i))));
        }
        return values;
    }

    /** The "params" claim of the JWT in the Authorization header; empty without one. */
    static JSONObject params(HttpExchange exchange) throws JSONException {
        JSONObject payload = jwtPayload(exchange.getRequestHeaders().getFirst("Authorization"));
        JSONObject params = payload.optJSONObject("params");
        return params == null ? new JSONObject() : params;
    }

    static JSONObject jwtPayload(String authorization) throws JSONException {
        if (authorization == null || authorization.split("\\.").length < 2) {
            return new JSONObject();
        }
        byte[] payload = Base64.getUrlDecoder().decode(authorization.split("\\.")[1]);
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", date.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** An error answer: the HTTP status and the body {"error":code,"text":message}. */
    static class ServerError extends Exception {
        final int mStatus;
        final int mCode;

        ServerError(int status, int code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }

        String toJson() {
            try {
                return new JSONObject().put("error", mCode).put("text", getMessage()).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
