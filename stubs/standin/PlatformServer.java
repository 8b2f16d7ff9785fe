/*
 * Stand-in for the platform's servers (configuration server, API gate and their web pages): one
 * small HTTP server on loopback with its state in memory, first read from platform-data.json
 * beside this file ("${server}" there stands for this server's own URL). Request parameters are
 * read from the "params" claim of the JWT in the Authorization header, as the SDK sends them; the
 * signature is not checked. Each area of the platform registers its routes here.
 * Start: PlatformServer <port>.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
    private final HttpServer mServer;
    private final String mUrl;
    private final List<Route> mRoutes = new ArrayList<>();
    private volatile Headers mLastHeaders;

    /** Answers one request: a JSON object or array, an {@link Html} page or a {@link Redirect}. */
    interface Handler {
        Object handle(Call call) throws ServerError, JSONException, IOException;
    }

    private static class Route {
        final String mMethod;
        final Pattern mPath;
        final Handler mHandler;

        Route(String method, Pattern path, Handler handler) {
            mMethod = method;
            mPath = path;
            mHandler = handler;
        }
    }

    public PlatformServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        JSONObject data;
        try (InputStream in = PlatformServer.class.getResourceAsStream("platform-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${server}", mUrl));
            Accounts accounts = new Accounts(this, data);
            new Storage(this, accounts, data);
            new LoginPages(this, accounts);
            new Payments(this, accounts, data);
            new MapLogs(this);
            new ItemTrade(this, accounts, data);
            new Campaigns(this, accounts, data);
        } catch (JSONException e) {
            throw new IOException("platform-data.json : " + e.getMessage(), e);
        }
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

    /** The base URL, e.g. http://127.0.0.1:8080. */
    public String getUrl() {
        return mUrl;
    }

    /** The headers of the last request received. */
    public Headers getLastHeaders() {
        return mLastHeaders;
    }

    /** Registers a route: the method and a pattern of the whole path, whose groups the call reads. */
    void route(String method, String pathPattern, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        mLastHeaders = exchange.getRequestHeaders();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        try {
            for (Route route : mRoutes) {
                Matcher matcher = route.mPath.matcher(path);
                if (route.mMethod.equals(method) && matcher.matches()) {
                    Object reply;
                    synchronized (this) {
                        reply = route.mHandler.handle(new Call(exchange, matcher));
                    }
                    if (reply instanceof Redirect) {
                        exchange.getResponseHeaders().set("Location", reply.toString());
                        send(exchange, 302, "text/html", "");
                    } else if (reply instanceof Html) {
                        send(exchange, 200, "text/html", reply.toString());
                    } else {
                        send(exchange, 200, "application/json", reply.toString());
                    }
                    return;
                }
            }
            throw new ServerError(404, 404, "No route for " + method + " " + path);
        } catch (ServerError e) {
            send(exchange, e.mStatus, "application/json", e.toJson());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "application/json", new ServerError(400, 400, String.valueOf(e.getMessage())).toJson());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", date.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** One request: its path groups, query, and the JWT's token and parameters. */
    static class Call {
        final HttpExchange mExchange;
        final Matcher mPath;
        final JSONObject mJwt;
        final JSONObject mParams;
        private Map<String, String> mForm;

        Call(HttpExchange exchange, Matcher path) throws JSONException {
            mExchange = exchange;
            mPath = path;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String[] parts = authorization == null ? new String[0] : authorization.split("\\.");
            mJwt = parts.length < 2 ? new JSONObject()
                    : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            JSONObject params = mJwt.optJSONObject("params");
            mParams = params == null ? new JSONObject() : params;
        }

        /** A group of the path, decoded as a path: a plus stays a plus. */
        String path(int group) {
            return decode(mPath.group(group).replace("+", "%2B"));
        }

        /** The values of a query parameter, in their order. */
        List<String> query(String name) {
            List<String> values = new ArrayList<>();
            String query = mExchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue[0].equals(name)) {
                    values.add(keyValue.length > 1 ? decode(keyValue[1]) : "");
                }
            }
            return values;
        }

        JSONObject params() {
            return mParams;
        }

        /** A field of the posted form, "" without it. */
        String form(String name) throws IOException {
            if (mForm == null) {
                mForm = new HashMap<>();
                String body = new String(mExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    mForm.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
                }
            }
            return mForm.getOrDefault(name, "");
        }

        /** The value of the request's token, "" for the app's own. */
        String token() {
            return mJwt.optString("token");
        }
    }

    /** A page to answer as HTML. */
    static class Html {
        final String mPage;

        Html(String page) {
            mPage = page;
        }

        @Override
        public String toString() {
            return mPage;
        }
    }

    /** A redirection to another URL. */
    static class Redirect {
        final String mLocation;

        Redirect(String location) {
            mLocation = location;
        }

        @Override
        public String toString() {
            return mLocation;
        }
    }

    /** An error answer: the HTTP status and the body {"error":code,"text":message, extra fields}. */
    static class ServerError extends Exception {
        final int mStatus;
        final JSONObject mBody = new JSONObject();

        ServerError(int status, int code, String message) {
            super(message);
            mStatus = status;
            try {
                mBody.put("error", code).put("text", message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        ServerError with(String key, Object value) {
            try {
                mBody.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        String toJson() {
            return mBody.toString();
        }
    }
}
