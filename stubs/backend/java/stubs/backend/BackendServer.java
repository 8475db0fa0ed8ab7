// Stand-in for the launcher's backend service (the REST API behind R.string.appsly_api_endpoint),
// which is not available here. A small HTTP server on 127.0.0.1 that keeps real state in memory:
// users and sessions, installations, user stats, user configs, published themes, shared
// collections, subscriptions and uploaded files. The Google Play look-ups, the recommended
// collections and the palette feed read the catalogue data file stubs/backend/catalogue.json.
// Run alone: java stubs.backend.BackendServer [port] [catalogue file] (port also from BACKEND_PORT,
// default 8089). In-process: BackendServer.start(0) on a free port, getBaseUrl(), stop().
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String SESSION_HEADER = "X-Appsly-Session-Token";

    private final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;

    private final String baseUrl;

    private final List<ObjectNode> apps = new ArrayList<ObjectNode>();

    private final List<ObjectNode> recommendedCollections = new ArrayList<ObjectNode>();

    private final List<List<String>> palettes = new ArrayList<List<String>>();

    // users by objectId, sessions as token -> user objectId, user configs by user objectId (the
    // config's _id is the user's objectId)
    private final Map<String, ObjectNode> users = new LinkedHashMap<String, ObjectNode>();

    private final Map<String, String> sessions = new HashMap<String, String>();

    private final Map<String, ObjectNode> configs = new HashMap<String, ObjectNode>();

    private final Map<String, ObjectNode> installations = new HashMap<String, ObjectNode>();

    private final Map<String, Map<String, Long>> stats = new HashMap<String, Map<String, Long>>();

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    private final Map<String, String> fileTypes = new HashMap<String, String>();

    // published themes and shared collections, in publishing order
    private final Map<String, ObjectNode> themes = new LinkedHashMap<String, ObjectNode>();

    private final Map<String, ObjectNode> collections = new LinkedHashMap<String, ObjectNode>();

    private final Map<String, Integer> views = new HashMap<String, Integer>();

    private final Map<String, List<Integer>> rates = new HashMap<String, List<Integer>>();

    private final Map<String, ObjectNode> subscriptions = new LinkedHashMap<String, ObjectNode>();

    private final Set<String> testerEmails = new HashSet<String>();

    // test hook: request path -> error status the stand-in answers it with
    private final Map<String, Integer> failures = new HashMap<String, Integer>();

    private int sequence;

    public BackendServer(int port, File catalogue) throws IOException {
        JsonNode data = mapper.readTree(catalogue);
        for (JsonNode app : data.get("apps")) {
            apps.add((ObjectNode) app);
        }
        for (JsonNode collection : data.get("collections")) {
            recommendedCollections.add((ObjectNode) collection);
        }
        for (JsonNode palette : data.get("palettes")) {
            List<String> colors = new ArrayList<String>();
            for (JsonNode color : palette) {
                colors.add(color.getTextValue());
            }
            palettes.add(colors);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts a server on 127.0.0.1 with the catalogue at stubs/backend/catalogue.json (or the
     * "backend.catalogue" system property); port 0 takes a free port.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer backendServer = new BackendServer(port, new File(System.getProperty("backend.catalogue", "stubs/backend/catalogue.json")));
        backendServer.server.start();
        return backendServer;
    }

    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : System.getenv("BACKEND_PORT");
        if (args.length > 1) {
            System.setProperty("backend.catalogue", args[1]);
        }
        BackendServer backendServer = start(port != null ? Integer.parseInt(port) : 8089);
        System.out.println("Backend stand-in listening on " + backendServer.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes the user with this Google email a tester (now, or when its config is created).
     */
    public synchronized void setTester(String email) {
        testerEmails.add(email);
        for (ObjectNode config : configs.values()) {
            if (email.equals(config.path("email").getTextValue())) {
                ((ObjectNode) config.get("status")).put("tester", true);
            }
        }
    }

    /**
     * Forgets every session token, as a session expiry does: the next authenticated call gets 401.
     */
    public synchronized void invalidateSessions() {
        sessions.clear();
    }

    /**
     * Answers every later request for this path (e.g. "/ninecards/userconfig/theme") with this
     * error status, as a failing backend does.
     */
    public synchronized void fail(String path, int status) {
        failures.put(path, status);
    }

    /**
     * Makes Google Play list this version code for a catalogue package, as a newer release does.
     */
    public synchronized void setVersionCode(String packageName, String versionCode) {
        app(packageName).put("versionCode", versionCode);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            Object result;
            synchronized (this) {
                result = route(exchange);
            }
            if (result instanceof byte[]) {
                body = (byte[]) result;
                type = exchange.getResponseHeaders().getFirst("Content-Type");
            } else if (result instanceof String) {
                body = ((String) result).getBytes(UTF8);
                type = exchange.getResponseHeaders().getFirst("Content-Type");
            } else {
                body = result == null ? new byte[0] : mapper.writeValueAsBytes(result);
            }
        } catch (HttpError error) {
            status = error.status;
            type = "text/plain; charset=UTF-8";
            body = error.getMessage().getBytes(UTF8);
        } catch (Exception e) {
            status = 500;
            type = "text/plain; charset=UTF-8";
            body = String.valueOf(e).getBytes(UTF8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] raw = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
        String[] p = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            p[i] = decode(raw[i]);
        }
        String root = p[0];
        int n = p.length;
        if (failures.containsKey(exchange.getRequestURI().getPath())) {
            throw new HttpError(failures.get(exchange.getRequestURI().getPath()), "failing on purpose");
        }

        // public: no session needed
        if (root.equals("users") && n == 2 && method.equals("POST") && (p[1].equals("login") || p[1].equals("link"))) {
            ObjectNode request = (ObjectNode) readJson(exchange);
            if (p[1].equals("login")) {
                return login(request, null);
            }
            // link: the body is the auth data; without a known session it logs in with it
            ObjectNode userEntity = mapper.createObjectNode();
            userEntity.put("authData", request);
            return login(userEntity, sessions.get(exchange.getRequestHeaders().getFirst(SESSION_HEADER)));
        }
        if (root.equals("installations") && method.equals("POST") && n == 1) {
            ObjectNode installation = (ObjectNode) readJson(exchange);
            installation.put("objectId", nextId("i"));
            installations.put(installation.get("objectId").getTextValue(), installation);
            return installation;
        }
        if (root.equals("installations") && method.equals("PUT") && n == 2) {
            ObjectNode installation = (ObjectNode) readJson(exchange);
            if (!installations.containsKey(p[1])) {
                throw new HttpError(404, "no installation " + p[1]);
            }
            installation.put("objectId", p[1]);
            installations.put(p[1], installation);
            return mapper.createObjectNode();
        }
        if (root.equals("files") && method.equals("GET") && n == 2) {
            if (!files.containsKey(p[1])) {
                throw new HttpError(404, "no file " + p[1]);
            }
            exchange.getResponseHeaders().set("Content-Type", fileTypes.get(p[1]));
            return files.get(p[1]);
        }
        if (root.equals("images") && method.equals("GET") && n == 3) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            int width = p[1].equals("screenshot") ? 180 : 96;
            return Png.solid(width, p[1].equals("screenshot") ? 320 : 96, p[2].hashCode() & 0xFFFFFF);
        }
        if (root.equals("pages") && method.equals("GET") && n == 2) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            String icon = baseUrl + "/images/icon/" + p[1] + ".png";
            return "<html><head><title>" + p[1] + "</title><meta property=\"og:image\" content=\"" + icon
                    + "\"/><link rel=\"icon\" href=\"" + icon + "\"/></head><body>" + p[1] + "</body></html>";
        }
        if (root.equals("kuler") && method.equals("GET") && n == 2 && p[1].equals("popular")) {
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=UTF-8");
            return paletteFeed();
        }

        // the rest needs a known session
        String userId = sessions.get(exchange.getRequestHeaders().getFirst(SESSION_HEADER));
        if (userId == null) {
            throw new HttpError(401, "invalid session token");
        }
        if (root.equals("users") && n == 2 && p[1].equals("stats") && method.equals("POST")) {
            Map<String, Long> userStats = stats.get(userId);
            if (userStats == null) {
                userStats = new HashMap<String, Long>();
                stats.put(userId, userStats);
            }
            JsonNode events = readJson(exchange).path("events");
            for (String event : iterable(events.getFieldNames())) {
                Long count = userStats.get(event);
                userStats.put(event, (count == null ? 0 : count) + events.get(event).getLongValue());
            }
            return mapper.createObjectNode();
        }
        if (root.equals("files") && method.equals("POST") && n == 1) {
            String id = nextId("f");
            files.put(id, readBytes(exchange.getRequestBody()));
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            fileTypes.put(id, contentType != null ? contentType : "application/octet-stream");
            ObjectNode upload = mapper.createObjectNode();
            upload.put("url", baseUrl + "/files/" + id);
            return upload;
        }
        if (root.equals("ninecards") && n >= 2 && p[1].equals("userconfig")) {
            return userConfig(exchange, method, p, userId);
        }
        if (root.equals("ninecards") && n >= 2 && p[1].equals("themes")) {
            return themes(exchange, method, p, userId);
        }
        if (root.equals("ninecards") && n >= 2 && p[1].equals("collections")) {
            return sharedCollections(exchange, method, p, userId);
        }
        if (root.equals("ninecards") && n == 3 && p[1].equals("coupons") && method.equals("POST")) {
            // stands in for a purchase check: no coupon is ever accepted
            ObjectNode result = mapper.createObjectNode();
            result.put("couponApplied", false);
            return result;
        }
        if (root.equals("googleplay")) {
            return googlePlay(exchange, method, p);
        }
        if (root.equals("collections")) {
            return recommendations(exchange, method, p);
        }
        throw new HttpError(404, "no route for " + method + " " + exchange.getRequestURI());
    }

    /**
     * Users and sessions
     */

    /**
     * Finds the user by its auth data (Google email, anonymous id) or username, creating it when
     * new, or takes the linked user; adds the given providers to it and opens a new session.
     */
    private ObjectNode login(ObjectNode request, String linkedUserId) {
        JsonNode authData = request.path("authData");
        ObjectNode user = linkedUserId != null ? users.get(linkedUserId) : findUser(authData, request);
        if (user == null) {
            user = mapper.createObjectNode();
            user.put("objectId", nextId("u"));
            user.put("username", request.path("username").getTextValue());
            user.put("password", request.path("password").getTextValue());
            user.put("authData", mapper.createObjectNode());
            users.put(user.get("objectId").getTextValue(), user);
        } else if (request.path("password").isTextual() && !request.get("password").equals(user.get("password"))) {
            throw new HttpError(401, "wrong password");
        }
        ObjectNode userAuthData = (ObjectNode) user.get("authData");
        for (String provider : iterable(authData.getFieldNames())) {
            if (!authData.get(provider).isNull()) {
                userAuthData.put(provider, authData.get(provider));
            }
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.get("objectId").getTextValue());
        ObjectNode answer = mapper.createObjectNode();
        answer.putAll(user);
        answer.remove("password");
        answer.put("sessionToken", token);
        return answer;
    }

    private ObjectNode findUser(JsonNode authData, JsonNode request) {
        for (ObjectNode user : users.values()) {
            JsonNode known = user.get("authData");
            if (sameValue(authData, known, "google", "email") || sameValue(authData, known, "anonymous", "id")
                    || (request.path("username").isTextual() && request.get("username").equals(user.get("username")))) {
                return user;
            }
        }
        return null;
    }

    private boolean sameValue(JsonNode a, JsonNode b, String provider, String field) {
        JsonNode value = a.path(provider).path(field);
        return value.isTextual() && value.equals(b.path(provider).path(field));
    }

    /**
     * User config
     */

    private ObjectNode config(String userId) {
        ObjectNode config = configs.get(userId);
        if (config == null) {
            String email = users.get(userId).path("authData").path("google").path("email").getTextValue();
            String username = users.get(userId).path("username").getTextValue();
            config = mapper.createObjectNode();
            config.put("_id", userId);
            config.put("email", email);
            ObjectNode plusProfile = config.putObject("plusProfile");
            plusProfile.put("displayName", email != null ? email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'))
                    : username != null ? username : userId);
            plusProfile.putObject("profileImage").put("imageUrl", baseUrl + "/images/profile/" + userId + ".png");
            config.put("emailCampaigns", false);
            ObjectNode status = config.putObject("status");
            status.putArray("products");
            status.put("friendsReferred", 0);
            status.put("themesShared", 0);
            status.put("collectionsShared", 0);
            status.put("customCollections", 0);
            status.put("earlyAdopter", false);
            status.put("tester", email != null && testerEmails.contains(email));
            config.putArray("devices");
            config.putObject("geoInfo");
            config.putArray("themes");
            configs.put(userId, config);
        }
        return config;
    }

    private Object userConfig(HttpExchange exchange, String method, String[] p, String userId) throws IOException {
        ObjectNode config = config(userId);
        ObjectNode status = (ObjectNode) config.get("status");
        String what = p.length > 2 ? p[2] : "";
        if (method.equals("GET") && p.length == 2) {
            return config;
        }
        if (!method.equals("PUT")) {
            throw new HttpError(405, method + " not allowed");
        }
        if (what.equals("device")) {
            ObjectNode device = (ObjectNode) readJson(exchange);
            device.put("lastSynced", System.currentTimeMillis());
            replaceOrAdd((ArrayNode) config.get("devices"), "deviceId", device);
        } else if (what.equals("geoInfo")) {
            config.put("geoInfo", readJson(exchange));
        } else if (what.equals("theme")) {
            replaceOrAdd((ArrayNode) config.get("themes"), "themeId", (ObjectNode) readJson(exchange));
        } else if (what.equals("tester")) {
            if (!status.path("tester").getBooleanValue()) {
                throw new HttpError(403, "only testers may change their status");
            }
            JsonNode set = readJson(exchange).path("$set");
            for (String path : iterable(set.getFieldNames())) {
                String[] keys = path.split("\\.");
                ObjectNode target = config;
                for (int i = 0; i < keys.length - 1; i++) {
                    target = target.get(keys[i]) instanceof ObjectNode ? (ObjectNode) target.get(keys[i]) : target.putObject(keys[i]);
                }
                target.put(keys[keys.length - 1], set.get(path));
            }
        } else if (what.equals("checkpoint") && p.length == 4 && p[3].equals("collection")) {
            increment(status, "customCollections");
        } else if (what.equals("checkpoint") && p.length == 5 && p[3].equals("joined")) {
            if (!users.containsKey(p[4])) {
                throw new HttpError(404, "no user config " + p[4]);
            }
            if (!p[4].equals(userId)) {
                increment((ObjectNode) config(p[4]).get("status"), "friendsReferred");
            }
        } else if (what.equals("checkpoint") && p.length == 5 && p[3].equals("purchase")) {
            ArrayNode products = (ArrayNode) status.get("products");
            if (!contains(products, p[4])) {
                products.add(p[4]);
            }
        } else {
            throw new HttpError(404, "no route for PUT " + exchange.getRequestURI());
        }
        return config;
    }

    /**
     * Themes
     */

    private Object themes(HttpExchange exchange, String method, String[] p, String userId) throws IOException {
        int n = p.length;
        if (method.equals("POST") && n == 2) {
            ObjectNode theme = (ObjectNode) readJson(exchange);
            String id = theme.path("themeId").isTextual() ? theme.get("themeId").getTextValue() : nextId("t");
            ObjectNode config = config(userId);
            theme.put("themeId", id);
            theme.put("userConfigId", userId);
            if (!theme.path("author").isTextual()) {
                theme.put("author", config.get("plusProfile").get("displayName"));
            }
            theme.put("shared", true);
            theme.put("installs", themes.containsKey(id) ? themes.get(id).path("installs").getIntValue() : 0);
            theme.put("shareLink", baseUrl + "/themes/id/" + id);
            if (!themes.containsKey(id)) {
                increment((ObjectNode) config.get("status"), "themesShared");
            }
            themes.put(id, theme);
            // the publisher's own copy of the theme gets the share link too
            for (JsonNode own : config.get("themes")) {
                if (id.equals(own.path("themeId").getTextValue())) {
                    ((ObjectNode) own).put("shared", true);
                    ((ObjectNode) own).put("shareLink", theme.get("shareLink"));
                }
            }
            return theme;
        }
        if (method.equals("DELETE") && n == 3) {
            ObjectNode config = config(userId);
            ArrayNode own = (ArrayNode) config.get("themes");
            for (int i = own.size() - 1; i >= 0; i--) {
                if (p[2].equals(own.get(i).path("themeId").getTextValue())) {
                    own.remove(i);
                }
            }
            if (themes.containsKey(p[2]) && userId.equals(themes.get(p[2]).path("userConfigId").getTextValue())) {
                themes.remove(p[2]);
            }
            return config;
        }
        if (method.equals("GET") && n == 5) {
            List<ObjectNode> list = sorted(themes, p[2]);
            ObjectNode result = mapper.createObjectNode();
            result.putArray("items").addAll(page(list, p[3], p[4]));
            return result;
        }
        ObjectNode theme = n > 2 ? themes.get(p[2]) : null;
        if (theme == null) {
            throw new HttpError(404, "no theme " + (n > 2 ? p[2] : ""));
        }
        if (method.equals("GET") && n == 3) {
            return theme;
        }
        if (method.equals("POST") && n == 4 && p[3].equals("notifyInstall")) {
            increment(theme, "installs");
            return theme;
        }
        if (method.equals("POST") && n == 4 && p[3].equals("notifyViews")) {
            views.put(p[2], viewsOf(p[2]) + 1);
            return theme;
        }
        throw new HttpError(404, "no route for " + method + " " + exchange.getRequestURI());
    }

    /**
     * Shared collections
     */

    private Object sharedCollections(HttpExchange exchange, String method, String[] p, String userId) throws IOException {
        int n = p.length;
        if (method.equals("POST") && n == 2) {
            ObjectNode collection = (ObjectNode) readJson(exchange);
            ObjectNode config = config(userId);
            String id = nextId("c");
            collection.put("sharedCollectionId", id);
            collection.put("userConfigId", userId);
            if (!collection.path("author").isTextual()) {
                collection.put("author", config.get("plusProfile").get("displayName"));
            }
            collection.put("installs", 0);
            collection.put("shareLink", baseUrl + "/collections/id/" + id);
            collection.remove("resolvedPackages");
            collections.put(id, collection);
            increment((ObjectNode) config.get("status"), "collectionsShared");
            return resolved(collection);
        }
        if (method.equals("GET") && (n == 5 || n == 6)) {
            List<ObjectNode> list = new ArrayList<ObjectNode>();
            if (p[2].equals("search")) {
                for (ObjectNode collection : sorted(collections, "top")) {
                    String text = (collection.path("name").getTextValue() + " " + collection.path("description").getTextValue() + " "
                            + collection.path("category").getTextValue() + " " + collection.path("author").getTextValue()).toLowerCase(Locale.US);
                    for (String keyword : p[3].toLowerCase(Locale.US).split("\\s+")) {
                        if (keyword.length() > 0 && text.contains(keyword)) {
                            list.add(collection);
                            break;
                        }
                    }
                }
            } else {
                for (ObjectNode collection : sorted(collections, p[2])) {
                    if (n == 5 || p[3].equalsIgnoreCase(collection.path("category").getTextValue())) {
                        list.add(collection);
                    }
                }
            }
            ArrayNode items = mapper.createArrayNode();
            for (JsonNode collection : page(list, p[n - 2], p[n - 1])) {
                items.add(resolved((ObjectNode) collection));
            }
            ObjectNode result = mapper.createObjectNode();
            result.put("items", items);
            return result;
        }
        ObjectNode collection = n > 2 ? collections.get(p[2]) : null;
        if (collection == null) {
            throw new HttpError(404, "no shared collection " + (n > 2 ? p[2] : ""));
        }
        if (method.equals("GET") && n == 3) {
            return resolved(collection);
        }
        if (n == 4 && p[3].equals("subscribe") && method.equals("PUT")) {
            String key = userId + "/" + p[2];
            if (!subscriptions.containsKey(key)) {
                ObjectNode subscription = mapper.createObjectNode();
                subscription.put("_id", nextId("s"));
                subscription.put("sharedCollectionId", p[2]);
                subscription.put("userId", userId);
                subscriptions.put(key, subscription);
            }
            return subscriptions.get(key);
        }
        if (n == 4 && p[3].equals("subscribe") && method.equals("DELETE")) {
            subscriptions.remove(userId + "/" + p[2]);
            return null;
        }
        if (n == 4 && p[3].equals("notifyInstall") && method.equals("POST")) {
            increment(collection, "installs");
            return resolved(collection);
        }
        if (n == 4 && p[3].equals("notifyViews") && method.equals("POST")) {
            views.put(p[2], viewsOf(p[2]) + 1);
            return resolved(collection);
        }
        if (n == 5 && p[3].equals("rate") && method.equals("POST")) {
            if (!rates.containsKey(p[2])) {
                rates.put(p[2], new ArrayList<Integer>());
            }
            rates.get(p[2]).add(Integer.parseInt(p[4]));
            return resolved(collection);
        }
        throw new HttpError(404, "no route for " + method + " " + exchange.getRequestURI());
    }

    private ObjectNode resolved(ObjectNode collection) {
        ObjectNode copy = mapper.createObjectNode();
        copy.putAll(collection);
        ArrayNode resolvedPackages = copy.putArray("resolvedPackages");
        for (JsonNode packageName : collection.path("packages")) {
            ObjectNode app = app(packageName.getTextValue());
            if (app != null) {
                resolvedPackages.add(googlePlayApp(app));
            }
        }
        return copy;
    }

    /**
     * "top" orders by installs, then average rate, then views; "latest" puts the newest first.
     */
    private List<ObjectNode> sorted(Map<String, ObjectNode> items, String type) {
        final List<String> ids = new ArrayList<String>(items.keySet());
        List<ObjectNode> list = new ArrayList<ObjectNode>(items.values());
        if (type.equals("latest")) {
            Collections.reverse(list);
        } else if (type.equals("top")) {
            Collections.sort(list, new Comparator<ObjectNode>() {
                @Override
                public int compare(ObjectNode a, ObjectNode b) {
                    String idA = id(a);
                    String idB = id(b);
                    int c = b.path("installs").getIntValue() - a.path("installs").getIntValue();
                    if (c == 0) {
                        c = Double.compare(averageRate(idB), averageRate(idA));
                    }
                    return c != 0 ? c : viewsOf(idB) - viewsOf(idA);
                }
            });
        } else {
            throw new HttpError(404, "unknown list type " + type);
        }
        return list;
    }

    private String id(ObjectNode item) {
        return item.has("themeId") ? item.get("themeId").getTextValue() : item.get("sharedCollectionId").getTextValue();
    }

    private double averageRate(String id) {
        List<Integer> list = rates.get(id);
        if (list == null) {
            return 0;
        }
        double sum = 0;
        for (int rate : list) {
            sum += rate;
        }
        return sum / list.size();
    }

    private int viewsOf(String id) {
        Integer count = views.get(id);
        return count == null ? 0 : count;
    }

    /**
     * Google Play look-ups from the catalogue
     */

    private Object googlePlay(HttpExchange exchange, String method, String[] p) throws IOException {
        int n = p.length;
        if (method.equals("GET") && n == 5 && p[1].equals("search")) {
            String query = p[2].toLowerCase(Locale.US);
            List<ObjectNode> found = new ArrayList<ObjectNode>();
            for (ObjectNode app : apps) {
                String text = (app.get("title").getTextValue() + " " + app.get("packageName").getTextValue() + " " + app.get("category").getTextValue())
                        .toLowerCase(Locale.US);
                if (text.contains(query)) {
                    found.add(app);
                }
            }
            ArrayNode child = mapper.createArrayNode();
            for (JsonNode app : page(found, p[3], p[4])) {
                child.add(googlePlayApp((ObjectNode) app));
            }
            ObjectNode result = mapper.createObjectNode();
            result.put("originalQuery", p[2]);
            result.putArray("doc").addObject().put("child", child);
            return result;
        }
        if (method.equals("GET") && n == 3 && p[1].equals("package")) {
            ObjectNode app = app(p[2]);
            if (app == null) {
                throw new HttpError(404, "no package " + p[2]);
            }
            ObjectNode result = mapper.createObjectNode();
            result.put("docV2", googlePlayApp(app));
            return result;
        }
        if (method.equals("POST") && n == 3 && p[1].equals("packages")) {
            boolean detailed = p[2].equals("detailed");
            ObjectNode result = mapper.createObjectNode();
            ArrayNode items = result.putArray("items");
            ArrayNode errors = mapper.createArrayNode();
            for (JsonNode packageName : readJson(exchange).path("items")) {
                ObjectNode app = app(packageName.getTextValue());
                if (app == null) {
                    errors.add(packageName);
                } else if (detailed) {
                    items.addObject().put("docV2", googlePlayApp(app));
                } else {
                    ObjectNode simple = items.addObject();
                    simple.put("packageName", app.get("packageName"));
                    simple.put("appType", app.get("category").getTextValue().startsWith("GAME") ? "GAME" : "APP");
                    simple.put("appCategory", app.get("category"));
                    simple.put("numDownloads", app.get("downloads"));
                    simple.put("starRating", app.get("rating"));
                    simple.put("ratingsCount", app.path("ratingsCount").getIntValue());
                    simple.put("commentCount", app.path("ratingsCount").getIntValue() / 10);
                }
            }
            if (!detailed) {
                result.put("errors", errors);
            }
            return result;
        }
        throw new HttpError(404, "no route for " + method + " " + exchange.getRequestURI());
    }

    private ObjectNode app(String packageName) {
        for (ObjectNode app : apps) {
            if (app.get("packageName").getTextValue().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * A catalogue entry in the Google Play document form the app reads.
     */
    private ObjectNode googlePlayApp(ObjectNode app) {
        String packageName = app.get("packageName").getTextValue();
        ObjectNode doc = mapper.createObjectNode();
        doc.put("docid", packageName);
        doc.put("title", app.get("title"));
        doc.put("descriptionHtml", app.get("title").getTextValue() + " (" + app.get("category").getTextValue().toLowerCase(Locale.US) + ")");
        doc.put("icon", baseUrl + "/images/icon/" + packageName + ".png");
        ArrayNode screenShoots = doc.putArray("screenShoots");
        screenShoots.add(baseUrl + "/images/screenshot/" + packageName + "-1.png");
        screenShoots.add(baseUrl + "/images/screenshot/" + packageName + "-2.png");
        double price = app.path("price").getDoubleValue();
        ObjectNode offer = doc.putArray("offer").addObject();
        offer.put("formattedAmount", price == 0 ? "" : String.format(Locale.US, "$%.2f", price));
        offer.put("micros", Math.round(price * 1000000));
        ObjectNode appDetails = doc.putObject("details").putObject("appDetails");
        appDetails.putArray("appCategory").add(app.get("category"));
        appDetails.put("numDownloads", app.get("downloads"));
        appDetails.put("versionCode", app.has("versionCode") ? app.get("versionCode").getTextValue() : "1");
        ObjectNode rating = doc.putObject("aggregateRating");
        rating.put("starRating", app.get("rating"));
        rating.put("ratingsCount", app.path("ratingsCount").getIntValue());
        rating.put("commentCount", app.path("ratingsCount").getIntValue() / 10);
        doc.put("blackList", false);
        return doc;
    }

    /**
     * Recommended collections and recommended apps
     */

    private Object recommendations(HttpExchange exchange, String method, String[] p) throws IOException {
        int n = p.length;
        if (method.equals("GET") && n == 1) {
            ObjectNode result = mapper.createObjectNode();
            result.putArray("items").addAll(new ArrayList<JsonNode>(recommendedCollections));
            return result;
        }
        if (method.equals("POST") && n >= 2 && p[1].equals("recommendations") && (n == 2 || (n == 3 && p[2].equals("apps")))) {
            JsonNode request = readJson(exchange);
            List<String> wanted = new ArrayList<String>();
            if (request.path("collectionId").isTextual()) {
                for (ObjectNode collection : recommendedCollections) {
                    if (collection.get("_id").equals(request.get("collectionId"))) {
                        for (JsonNode packageName : collection.get("packages")) {
                            wanted.add(packageName.getTextValue());
                        }
                    }
                }
            }
            // The share of the answer that adPresenceRatio asks for is served as ads, which fill
            // the answer up to its limit with the best rated apps of the requested categories
            double adPresenceRatio = request.path("adPresenceRatio").getDoubleValue();
            if (!request.path("collectionId").isTextual() || adPresenceRatio > 0) {
                List<ObjectNode> byRating = new ArrayList<ObjectNode>(apps);
                Collections.sort(byRating, new Comparator<ObjectNode>() {
                    @Override
                    public int compare(ObjectNode a, ObjectNode b) {
                        return Double.compare(b.get("rating").getDoubleValue(), a.get("rating").getDoubleValue());
                    }
                });
                for (ObjectNode app : byRating) {
                    if ((request.path("categories").size() == 0 || contains(request.get("categories"), app.get("category").getTextValue()))
                            && !wanted.contains(app.get("packageName").getTextValue())) {
                        wanted.add(app.get("packageName").getTextValue());
                    }
                }
            }
            int limit = request.path("limit").getIntValue() > 0 ? request.get("limit").getIntValue() : 20;
            ObjectNode result = mapper.createObjectNode();
            ArrayNode items = result.putArray("items");
            for (String packageName : wanted) {
                ObjectNode app = app(packageName);
                if (items.size() < limit && app != null && !contains(request.path("excludePackages"), packageName)) {
                    items.addObject().put("app", googlePlayApp(app));
                }
            }
            int ads = (int) Math.round(items.size() * adPresenceRatio);
            for (int i = items.size() - ads; i < items.size(); i++) {
                ObjectNode item = (ObjectNode) items.get(i);
                item.putObject("ad").put("clickProxyURL", baseUrl + "/pages/" + item.get("app").get("docid").getTextValue());
            }
            return result;
        }
        throw new HttpError(404, "no route for " + method + " " + exchange.getRequestURI());
    }

    /**
     * The palette feed, in the RSS form with kuler: elements that the palette dialog parses.
     */
    private String paletteFeed() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:kuler=\"" + baseUrl
                + "/kuler/\"><channel><title>Popular palettes</title>");
        for (int i = 0; i < palettes.size(); i++) {
            xml.append("<item><title>Palette ").append(i + 1).append("</title><kuler:themeItem><kuler:themeSwatches>");
            for (String color : palettes.get(i)) {
                xml.append("<kuler:swatch><kuler:swatchHexColor>").append(color).append("</kuler:swatchHexColor></kuler:swatch>");
            }
            xml.append("</kuler:themeSwatches></kuler:themeItem></item>");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /**
     * Helpers
     */

    private JsonNode readJson(HttpExchange exchange) throws IOException {
        JsonNode node = mapper.readTree(exchange.getRequestBody());
        if (node == null || !node.isObject()) {
            throw new HttpError(400, "a JSON object body is expected");
        }
        return node;
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String decode(String segment) throws UnsupportedEncodingException {
        return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
    }

    private String nextId(String prefix) {
        return prefix + (++sequence) + UUID.randomUUID().toString().substring(0, 8);
    }

    private static void replaceOrAdd(ArrayNode array, String key, ObjectNode item) {
        for (int i = 0; i < array.size(); i++) {
            if (item.path(key).equals(array.get(i).path(key))) {
                array.set(i, item);
                return;
            }
        }
        array.add(item);
    }

    private static void increment(ObjectNode node, String field) {
        node.put(field, node.path(field).getIntValue() + 1);
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode item : array) {
            if (value.equals(item.getTextValue())) {
                return true;
            }
        }
        return false;
    }

    private List<JsonNode> page(List<ObjectNode> list, String offset, String limit) {
        int from = Math.min(Integer.parseInt(offset), list.size());
        int to = Math.min(from + Integer.parseInt(limit), list.size());
        return new ArrayList<JsonNode>(list.subList(from, to));
    }

    private static <T> Iterable<T> iterable(final java.util.Iterator<T> iterator) {
        return new Iterable<T>() {
            @Override
            public java.util.Iterator<T> iterator() {
                return iterator;
            }
        };
    }

    private static class HttpError extends RuntimeException {

        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
