/*
 * Working replacement for the two servers the app talks to and that can't be had here: the
 * content API (Configuration.API_HOST) and Brightcove's Playback API. It runs on this machine,
 * started by the tests and the start command, and computes every answer from the data in
 * stubs/content-data.json: its users, the content by type, the popular lists, the comments by
 * block and the Playback API's sources by video id. "${host}" in that data stands for this
 * server's own address.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers HTTP on a loopback port that the OS picks, with one handler for every path: handle
 * decodes the query and any POST form into one parameter map, routes by path prefix to api,
 * playback or sendImage, and writes each Reply as JSON with the server's base address put in place
 * of ${host}. Bearer tokens that issueToken hands out are kept in mSessions, and api looks them
 * up, so a client logs in through oauth/token before it can read protected items or post comments.
 * The parsed data in mData is live state: comments writes to it, so later reads see posted
 * comments until the process ends. Tests steer the server through setOutage, expireTokens and
 * getSubscribedTokens.
 */
public class ContentServer {
    /**
     * Relative, so the data file and images are looked up under the process's working directory.
     */
    private static final Path DATA_DIR = Paths.get("stubs");
    private static ContentServer sInstance;

    private final HttpServer mServer;
    private final String mBase;
    private final JsonObject mData;
    /**
     * Maps each issued access token to its user and expiry. Logging in again adds a new token and
     * leaves the older ones in place.
     */
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final List<String> mSubscribedTokens = new CopyOnWriteArrayList<>();
    /**
     * Volatile because a test thread sets it while the server's threads read it.
     */
    private volatile boolean mOutage;

    private static class Session {
        final JsonObject user;
        /**
         * Volatile so that a change made by expireTokens on a test thread is seen by the request
         * handler.
         */
        volatile long expiresAt;

        Session(JsonObject user, long expiresAt) {
            this.user = user;
            this.expiresAt = expiresAt;
        }
    }

    private static class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Starts the server once per process and points the app's settings at it; later calls return
     * the running one.
     */
    public static synchronized ContentServer start() throws IOException {
        // The properties are set only on the first call, so a later call cannot point the app at a
        // second server.
        if (sInstance == null) {
            sInstance = new ContentServer();
            System.setProperty("prinodex.api.url", sInstance.mBase + "/api/");
            System.setProperty("prinodex.playback.url", sInstance.mBase + "/playback/v1/");
        }
        return sInstance;
    }

    private ContentServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA_DIR.resolve("content-data.json"), StandardCharsets.UTF_8)) {
            mData = new Gson().fromJson(reader, JsonObject.class);
        }
        // Port 0 lets the OS choose a free port. Binding to loopback keeps the server reachable
        // from this machine only.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Read after binding, because the real port is known only then.
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The push tokens that notifications/subscribe/gcm has recorded, oldest first. */
    public List<String> getSubscribedTokens() {
        // Returns the live list, not a copy, so a caller sees tokens added later. Duplicates are
        // kept in arrival order.
        return mSubscribedTokens;
    }

    /** Lets every token issued so far run out, as time would. */
    public void expireTokens() {
        for (Session session : mSessions.values()) {
            // Zero lies before any current time, so the next bearer request with any of these
            // tokens gets 401 invalid_token.
            session.expiresAt = 0;
        }
    }

    /** While set, every request is answered 503, as by a server that is down. */
    public void setOutage(boolean outage) {
        mOutage = outage;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = decodeForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            // Body fields are added after the query ones, so a name that appears in both takes its
            // value from the body.
            params.putAll(decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        Reply reply;
        // The outage check comes before routing, so images and token requests also get the 503
        // JSON error.
        if (mOutage) {
            reply = error(503, "unavailable");
        } else if (path.startsWith("/api/")) {
            reply = api(exchange, path.substring("/api/".length()), params);
        } else if (path.startsWith("/playback/v1/")) {
            reply = playback(exchange, path.split("/"));
        } else if (path.startsWith("/images/")) {
            sendImage(exchange, path.substring("/images/".length()));
            return;
        } else {
            reply = error(404, "not_found");
        }
        // The substitution runs on every body, error bodies included, so stored URLs point at
        // whatever port this run was given.
        byte[] body = reply.body.replace("${host}", mBase).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply api(HttpExchange exchange, String path, Map<String, String> params) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("oauth/token")) {
            // Handled before the bearer check, because this request carries the app's Basic
            // credentials rather than a token.
            return issueToken(auth, params);
        }
        // A bearer token must be valid whatever is asked; the app's own Basic credentials read
        // public content only.
        JsonObject user = null;
        if (auth != null && auth.startsWith("Bearer ")) {
            Session session = mSessions.get(auth.substring("Bearer ".length()));
            // An unknown or expired bearer token fails on every path, even public lists, while a
            // request with no Authorization header goes on as anonymous.
            if (session == null || session.expiresAt < System.currentTimeMillis()) {
                return error(401, "invalid_token");
            }
            user = session.user;
        }
        if (path.equals("users/current")) {
            return user == null ? error(401, "unauthorized") : ok(publicUser(user));
        }
        if (path.equals("notifications/subscribe/gcm")) {
            String token = params.get("token");
            if (token == null || token.isEmpty()) {
                return error(400, "missing_token");
            }
            mSubscribedTokens.add(token);
            JsonObject result = new JsonObject();
            result.addProperty("subscribed", true);
            return ok(result);
        }

        // String.split drops trailing empty strings, so "articles/" splits to just "articles" and
        // is answered as the list.
        String[] parts = path.split("/");
        JsonArray items = mData.getAsJsonObject("content").getAsJsonArray(parts[0]);
        if (items == null) {
            return error(404, "not_found");
        }
        if (parts.length == 1) {
            return ok(page(summaries(items), params));
        }
        // These names are checked before item ids, so an item whose id is popular or safety can
        // never be fetched by id.
        if (parts[1].equals("popular")) {
            JsonArray popular = new JsonArray();
            for (JsonElement id : mData.getAsJsonObject("popular").getAsJsonArray(parts[0])) {
                popular.add(find(items, id.getAsString()));
            }
            return ok(summaries(popular));
        }
        if (parts[1].equals("safety")) {
            JsonArray safety = new JsonArray();
            for (JsonElement item : items) {
                if (item.getAsJsonObject().has("safety")) {
                    safety.add(item);
                }
            }
            return ok(page(summaries(safety), params));
        }

        JsonObject item = find(items, parts[1]);
        if (item == null) {
            return error(404, "not_found");
        }
        if (parts.length == 2) {
            // An item without securityLevel counts as 0 and is public. For example, an item at
            // level 2 gives 401 to an anonymous caller and 403 to a user at level 1.
            int level = item.has("securityLevel") ? item.get("securityLevel").getAsInt() : 0;
            if (level > 0 && user == null) {
                return error(401, "unauthorized");
            } else if (user != null && user.get("securityLevel").getAsInt() < level) {
                return error(403, "forbidden");
            }
            // Details are sent whole, with the body and related lists that summaries strip from
            // list rows.
            return ok(item);
        }
        if (parts.length == 3 && parts[2].equals("comments")) {
            return comments(parts[0] + "/" + parts[1], exchange.getRequestMethod(), user, params);
        }
        return error(404, "not_found");
    }

    /**
     * Synchronized on the server, so two concurrent posts cannot take the same nextCommentId or
     * overwrite each other's list.
     */
    private synchronized Reply comments(String key, String method, JsonObject user, Map<String, String> params) {
        JsonObject allComments = mData.getAsJsonObject("comments");
        if (!allComments.has(key)) {
            // Even a plain read creates an empty list for an unknown block, so the reply is []
            // rather than 404.
            allComments.add(key, new JsonArray());
        }
        JsonArray comments = allComments.getAsJsonArray(key);
        // Any method other than POST only reads the list, paged like the other lists.
        if (!"POST".equals(method)) {
            return ok(page(comments, params));
        }
        if (user == null) {
            return error(401, "unauthorized");
        }
        String text = params.get("text");
        if (text == null || text.isEmpty()) {
            return error(400, "missing_text");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", mData.get("nextCommentId").getAsLong());
        mData.addProperty("nextCommentId", mData.get("nextCommentId").getAsLong() + 1);
        comment.addProperty("username", user.get("username").getAsString());
        comment.addProperty("text", text);
        // Formatted in the JVM's default time zone and without an offset.
        comment.addProperty("postDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        // Newest first, as the lists are.
        JsonArray updated = new JsonArray();
        updated.add(comment);
        updated.addAll(comments);
        // The new array, with the comment first, replaces the old one under the same key.
        allComments.add(key, updated);
        return ok(comment);
    }

    /** The password grant, with the app's client secret in Basic auth. */
    private Reply issueToken(String auth, Map<String, String> params) {
        String secret = mData.get("clientSecret").getAsString();
        // The header must equal this exactly. For example, a secret of abc requires "Basic YWJj".
        String expected = "Basic " + Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            return error(401, "invalid_client");
        }
        if (!"password".equals(params.get("grant_type"))) {
            return error(400, "unsupported_grant_type");
        }
        for (JsonElement element : mData.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            // A missing username or password never equals the stored string, so the request falls
            // through to invalid_grant. The first user that matches both wins.
            if (user.get("username").getAsString().equals(params.get("username"))
                    && user.get("password").getAsString().equals(params.get("password"))) {
                long lifetime = mData.get("tokenLifetimeSeconds").getAsLong();
                String token = UUID.randomUUID().toString();
                // Lifetime is given in seconds and stored as an absolute time in milliseconds, so
                // 3600 gives an expiry one hour from now.
                mSessions.put(token, new Session(user, System.currentTimeMillis() + lifetime * 1000));
                JsonObject result = new JsonObject();
                result.addProperty("access_token", token);
                result.addProperty("token_type", "bearer");
                result.addProperty("expires_in", lifetime);
                return ok(result);
            }
        }
        return error(400, "invalid_grant");
    }

    /** accounts/{account}/videos/{id}, with the policy key as the pk parameter of Accept. */
    private Reply playback(HttpExchange exchange, String[] parts) {
        // "/playback/v1/accounts/A/videos/V" splits to "", playback, v1, accounts, A, videos, V,
        // which is seven parts. The account id in part 4 is not compared with anything.
        if (parts.length != 7 || !parts[3].equals("accounts") || !parts[5].equals("videos")) {
            return error(404, "RESOURCE_NOT_FOUND");
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        int keyStart = accept == null ? -1 : accept.indexOf("pk=");
        // Any non-blank text after pk= is accepted as the key. For example, an Accept of
        // "application/json;pk=K" passes.
        if (keyStart < 0 || accept.substring(keyStart + 3).trim().isEmpty()) {
            return error(401, "INVALID_POLICY_KEY");
        }
        JsonObject videos = mData.getAsJsonObject("playback");
        if (!videos.has(parts[6])) {
            return error(404, "VIDEO_NOT_FOUND");
        }
        JsonObject video = new JsonObject();
        video.addProperty("id", parts[6]);
        // The sources are sent exactly as stored for that video id.
        video.add("sources", videos.get(parts[6]));
        return ok(video);
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        // getFileName keeps only the last path element, so images/a/b.png is served from the
        // images folder as b.png.
        Path file = DATA_DIR.resolve("images").resolve(Paths.get(name).getFileName());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] image = Files.readAllBytes(file);
        // Every file is labelled PNG, whatever it holds.
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement item : items) {
            // Every item must have an id. The first match is returned, and null means no item has
            // that id.
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** List rows carry no body or related lists: those come with the details. */
    private static JsonArray summaries(JsonArray items) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            // A deep copy, so removing fields here leaves mData unchanged.
            JsonObject summary = item.getAsJsonObject().deepCopy();
            summary.remove("body");
            summary.remove("recommendedArticles");
            summary.remove("relatedVideo");
            result.add(summary);
        }
        return result;
    }

    /** page and pageSize select a slice, pages counting from 1; without them the whole list. */
    private static JsonArray page(JsonArray items, Map<String, String> params) {
        if (!params.containsKey("page") || !params.containsKey("pageSize")) {
            return items;
        }
        int page = Integer.parseInt(params.get("page"));
        int pageSize = Integer.parseInt(params.get("pageSize"));
        JsonArray result = new JsonArray();
        // For example, page 2 with pageSize 10 takes indices 10 to 19, or fewer at the end of the
        // list. Page 0 or a negative page starts below zero and gives an empty slice.
        for (int i = (page - 1) * pageSize; i >= 0 && i < items.size() && i < page * pageSize; i++) {
            result.add(items.get(i));
        }
        return result;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject result = user.deepCopy();
        // Works on a copy so the stored password stays available for the next login.
        result.remove("password");
        return result;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body.toString());
    }

    private static Reply error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(code, body.toString());
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return result;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                // A pair without = maps its name to an empty string. A repeated name keeps its
                // last value.
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
