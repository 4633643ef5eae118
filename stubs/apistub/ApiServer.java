// Stands in for the app's REST API server: a small working replacement on the JDK's HTTP server
// that serves the calls of network/*Client from state kept in memory, seeded from seed.json.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    /** The app's client credentials (util/Constants), sent as HTTP Basic auth on POST oauth. */
    private static final String CLIENT_ID = "dravetra-android";
    private static final String CLIENT_SECRET = "dravetra-android-secret";
    private static final int TOKEN_SECONDS = 3600;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] tone = tone();

    private JsonObject account;
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Msg> messages = new LinkedHashMap<>();
    private final List<Shift> schedules = new ArrayList<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> recordings = new HashSet<>();
    private final List<String> queuedCalls = new ArrayList<>();
    private int lastMessageId = 2000;
    private int lastChatId = 0;

    private static class Msg {
        String id;
        String priority;
        String origin;
        String userId;
        String senderName;
        String senderCallback;
        JsonObject senderRecording;
        JsonArray fields = new JsonArray();
        long created;
        long modified;
        boolean active = true;
        Map<String, Party> participants = new LinkedHashMap<>();
        List<Line> chats = new ArrayList<>();
    }

    private static class Party {
        boolean read;
        boolean archived;
        int last;
    }

    private static class Line {
        int id;
        String userId;
        String body;
        long sent;
    }

    private static class Shift {
        String id;
        String userId;
        String groupId;
        long start;
        long end;
    }

    private static class Token {
        String userId;
        long expires;
    }

    private static class Reply {
        int status;
        String type;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Request {
        String method;
        String[] path;
        String rawQuery;
        Map<String, String> query;
        Map<String, String> form;
        String authorization;
        String userId;
    }

    private ApiServer(int port) throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "apistub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static ApiServer start(int port) {
        try {
            ApiServer apiServer = new ApiServer(port);
            apiServer.server.start();
            return apiServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Lets a test make every access token issued so far expire; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        for (Token token : accessTokens.values()) {
            token.expires = 0;
        }
    }

    public static void main(String[] args) {
        ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(apiServer.getBaseUrl());
    }

    // ---- seed ----

    private void seed() throws IOException {
        JsonObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            // The parser is lenient, so the comment at the top of seed.json is allowed.
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        long now = System.currentTimeMillis() / 1000;
        account = seed.getAsJsonObject("account");
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            groups.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject s = e.getAsJsonObject();
            long created = now - s.get("hours_ago").getAsLong() * 3600;
            Msg m;
            if (s.has("ivr") && s.get("ivr").getAsBoolean()) {
                JsonObject caller = s.getAsJsonObject("caller");
                m = newMessage(str(s, "to"), str(s, "priority"), "ivr", str(caller, "name"), str(caller, "callback"), created);
                m.senderRecording = recording(m.id, 1, str(caller, "transcription"));
                JsonObject field = field("message", "message", "");
                field.addProperty("recorded", true);
                field.add("recording", recording(m.id, 2, str(s, "transcription")));
                m.fields.add(field);
            } else {
                JsonObject from = users.get(str(s, "from"));
                m = newMessage(str(s, "to"), str(s, "priority"), "app", fullName(from), str(from, "phone"), created);
                m.participants.put(str(s, "from"), new Party());
                m.fields.add(field("message", "message", str(s, "text")));
            }
            m.participants.put(m.userId, new Party());
            if (s.has("also")) {
                for (JsonElement id : s.getAsJsonArray("also")) {
                    m.participants.put(id.getAsString(), new Party());
                }
            }
            if (s.has("fields")) {
                for (JsonElement f : s.getAsJsonArray("fields")) {
                    JsonObject sf = f.getAsJsonObject();
                    if ("date".equals(str(sf, "type"))) {
                        LocalDate date = LocalDate.now().minusDays(sf.get("days_ago").getAsLong());
                        JsonObject field = field(str(sf, "name"), "date", null);
                        field.addProperty("value", date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
                        field.addProperty("formatted", date.format(DATE_FORMAT));
                        m.fields.add(field);
                    } else {
                        m.fields.add(field(str(sf, "name"), str(sf, "type"), str(sf, "value")));
                    }
                }
            }
            List<Integer> chatIds = new ArrayList<>();
            if (s.has("chats")) {
                for (JsonElement c : s.getAsJsonArray("chats")) {
                    JsonObject sc = c.getAsJsonObject();
                    Line line = addChat(m, str(sc, "from"), str(sc, "body"), created + sc.get("minutes_after").getAsLong() * 60);
                    chatIds.add(line.id);
                }
            }
            for (String id : list(s, "read")) {
                m.participants.get(id).read = true;
            }
            for (String id : list(s, "archived")) {
                m.participants.get(id).archived = true;
            }
            if (s.has("last")) {
                for (Map.Entry<String, JsonElement> last : s.getAsJsonObject("last").entrySet()) {
                    m.participants.get(last.getKey()).last = chatIds.get(last.getValue().getAsInt() - 1);
                }
            }
            if (s.has("closed") && s.get("closed").getAsBoolean()) {
                m.active = false;
            }
        }
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int scheduleId = 3000;
        for (JsonElement e : seed.getAsJsonArray("schedules")) {
            JsonObject s = e.getAsJsonObject();
            Shift shift = new Shift();
            shift.id = String.valueOf(++scheduleId);
            shift.userId = str(s, "user");
            shift.groupId = str(s, "group");
            shift.start = today + s.get("day").getAsLong() * 86400 + s.get("start_hour").getAsLong() * 3600;
            shift.end = shift.start + s.get("hours").getAsLong() * 3600;
            schedules.add(shift);
        }
    }

    private Msg newMessage(String userId, String priority, String origin, String senderName, String callback, long created) {
        Msg m = new Msg();
        m.id = String.valueOf(++lastMessageId);
        m.userId = userId;
        m.priority = priority;
        m.origin = origin;
        m.senderName = senderName;
        m.senderCallback = callback;
        m.created = created;
        m.modified = created;
        messages.put(m.id, m);
        return m;
    }

    private Line addChat(Msg m, String userId, String body, long sent) {
        Line line = new Line();
        line.id = ++lastChatId;
        line.userId = userId;
        line.body = body;
        line.sent = sent;
        m.chats.add(line);
        m.participants.get(userId).last = line.id;
        m.modified = Math.max(m.modified, sent);
        return line;
    }

    private JsonObject recording(String messageId, int n, String transcription) {
        String name = messageId + "-" + n + ".wav";
        recordings.add(name);
        JsonObject recording = new JsonObject();
        // Made absolute when written (absoluteUrl): the port isn't known while seeding.
        recording.addProperty("url", "recordings/" + name);
        recording.addProperty("text", transcription);
        recording.addProperty("transcribed", true);
        recording.addProperty("transcription", true);
        return recording;
    }

    private static JsonObject field(String name, String type, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("type", type);
        if (value != null) {
            field.addProperty("value", value);
        }
        field.addProperty("recorded", false);
        return field;
    }

    private static List<String> list(JsonObject o, String key) {
        List<String> values = new ArrayList<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                values.add(e.getAsString());
            }
        }
        return values;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String fullName(JsonObject user) {
        JsonObject name = user.getAsJsonObject("name");
        return str(name, "first") + " " + str(name, "last");
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = parse(exchange);
            synchronized (this) {
                reply = route(request);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, "Internal Server Error", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        // UserClient.getUser appends "/api/users/{id}" to the base URL, so a path can arrive as
        // "/api//api/users/{id}": collapse the slashes and drop every leading "api/".
        String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
        path = path.startsWith("/") ? path.substring(1) : path;
        while (path.equals("api") || path.startsWith("api/")) {
            path = path.length() > 3 ? path.substring(4) : "";
        }
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        request.path = path.isEmpty() ? new String[0] : path.split("/");
        for (int i = 0; i < request.path.length; i++) {
            request.path[i] = decode(request.path[i]);
        }
        request.rawQuery = exchange.getRequestURI().getRawQuery();
        request.query = form(request.rawQuery);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        request.form = form(body.toString(StandardCharsets.UTF_8));
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return request;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    values.put(decode(pair), "");
                } else {
                    values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return values;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Reply route(Request r) {
        String[] p = r.path;
        if (p.length == 1 && p[0].equals("oauth")) {
            return "POST".equals(r.method) ? oauth(r) : notAllowed();
        }
        // Recording urls are played without headers (VoiceMessageActivity), so they need no token.
        if (p.length == 2 && p[0].equals("recordings")) {
            if (!"GET".equals(r.method)) {
                return notAllowed();
            }
            return recordings.contains(p[1]) ? new Reply(200, "audio/wav", tone) : notFound();
        }
        r.userId = bearerUser(r.authorization);
        if (r.userId == null) {
            return error(401, "Unauthorized", "A valid access token is required.");
        }
        if (p.length == 0) {
            return notFound();
        }
        switch (p[0]) {
            case "users":
                if (p.length == 1) {
                    return "GET".equals(r.method) ? listUsers(r) : notAllowed();
                }
                if (p.length == 2 && p[1].equals("me")) {
                    return "GET".equals(r.method) ? me(r) : notAllowed();
                }
                if (p.length == 2) {
                    return "GET".equals(r.method) ? getUser(p[1]) : notAllowed();
                }
                if (p.length == 3 && p[1].equals("me") && p[2].equals("calls")) {
                    return "POST".equals(r.method) ? queueCall(r) : notAllowed();
                }
                return notFound();
            case "groups":
                if (p.length == 2) {
                    return "GET".equals(r.method) ? getGroup(r, p[1]) : notAllowed();
                }
                return notFound();
            case "messages":
                if (p.length == 1) {
                    if ("GET".equals(r.method)) {
                        return listMessages(r);
                    }
                    return "POST".equals(r.method) ? createMessage(r) : notAllowed();
                }
                Msg m = messages.get(p[1]);
                if (m == null || !m.participants.containsKey(r.userId)) {
                    return notFound();
                }
                if (p.length == 2) {
                    if ("GET".equals(r.method)) {
                        return json(200, messageJson(m, r.userId, includes(r, "user", "chats", "participants")));
                    }
                    return "PUT".equals(r.method) ? updateMessage(r, m) : notAllowed();
                }
                if (p.length == 3 && p[2].equals("chats")) {
                    return "POST".equals(r.method) ? postChat(r, m) : notAllowed();
                }
                if (p.length == 3 && p[2].equals("participants")) {
                    return "POST".equals(r.method) ? addParticipants(r, m) : notAllowed();
                }
                if (p.length == 3 && p[2].equals("audio")) {
                    if (!"GET".equals(r.method)) {
                        return notAllowed();
                    }
                    return "ivr".equals(m.origin) ? new Reply(200, "audio/wav", tone) : notFound();
                }
                return notFound();
            case "schedules":
                if (p.length == 1) {
                    return "GET".equals(r.method) ? listSchedules(r) : notAllowed();
                }
                return notFound();
            default:
                return notFound();
        }
    }

    // ---- auth ----

    private Reply oauth(Request r) {
        if (!("Basic " + base64(CLIENT_ID + ":" + CLIENT_SECRET)).equals(basic(r.authorization))) {
            return error(401, "Unauthorized", "Invalid client credentials.");
        }
        String grantType = r.form.get("grant_type");
        String userId = null;
        String refreshToken;
        if ("password".equals(grantType)) {
            for (JsonObject user : users.values()) {
                if (str(user, "email").equalsIgnoreCase(String.valueOf(r.form.get("username")))
                        && str(user, "password").equals(r.form.get("password"))) {
                    userId = str(user, "id");
                }
            }
            if (userId == null) {
                return error(401, "Unauthorized", "Invalid email or password.");
            }
            refreshToken = newToken();
            refreshTokens.put(refreshToken, userId);
        } else if ("refresh_token".equals(grantType)) {
            refreshToken = r.form.get("refresh_token");
            userId = refreshToken == null ? null : refreshTokens.get(refreshToken);
            if (userId == null) {
                return error(401, "Unauthorized", "Invalid refresh token.");
            }
        } else {
            return error(400, "Bad Request", "Unsupported grant_type.");
        }
        Token token = new Token();
        token.userId = userId;
        token.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        String accessToken = newToken();
        accessTokens.put(accessToken, token);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", accessToken);
        o.addProperty("refresh_token", refreshToken);
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("token_type", "Bearer");
        return json(200, o);
    }

    /** The header with its base64 part re-encoded, so padding or line breaks in it don't matter. */
    private static String basic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(authorization.substring(6).trim());
            return "Basic " + Base64.getEncoder().encodeToString(decoded);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String bearerUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = accessTokens.get(authorization.substring(7).trim());
        return token != null && token.expires > System.currentTimeMillis() ? token.userId : null;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- users and groups ----

    private Reply me(Request r) {
        JsonObject user = users.get(r.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.userId);
        o.addProperty("email", str(user, "email"));
        o.add("name", user.get("name").deepCopy());
        o.addProperty("phone", str(user, "phone"));
        o.addProperty("role", str(user, "role"));
        o.addProperty("channel", str(user, "channel"));
        if (includes(r, "group").contains("group")) {
            JsonObject embedded = new JsonObject();
            embedded.add("group", groupJson(str(user, "group")));
            o.add("_embedded", embedded);
        }
        JsonObject links = new JsonObject();
        links.add("self", link("users/" + r.userId));
        links.add("account", link("accounts/" + str(account, "id")));
        links.add("group", link("groups/" + str(user, "group")));
        links.add("messages", link("messages?participants=me"));
        links.add("schedules", link("schedules?user=" + r.userId));
        o.add("_links", links);
        return json(200, o);
    }

    private Reply listUsers(Request r) {
        String accountParam = r.query.get("account");
        int count = intParam(r, "count", Integer.MAX_VALUE);
        if (count < 1) {
            return error(400, "Bad Request", "count must be at least 1.");
        }
        JsonArray list = new JsonArray();
        if (accountParam == null || accountParam.equals("mine") || accountParam.equals(str(account, "id"))) {
            for (String id : users.keySet()) {
                if (list.size() < count) {
                    list.add(userJson(id));
                }
            }
        }
        JsonObject o = new JsonObject();
        JsonObject embedded = new JsonObject();
        embedded.add("users", list);
        o.add("_embedded", embedded);
        o.add("_links", selfLinks("users", r.rawQuery));
        o.addProperty("total_items", list.size());
        return json(200, o);
    }

    /** By id, or by the 11-digit phone that UserClient.getUser sends. */
    private Reply getUser(String key) {
        for (JsonObject user : users.values()) {
            if (key.equals(str(user, "id")) || key.equals(str(user, "phone"))) {
                JsonObject o = new JsonObject();
                o.add("user", userJson(str(user, "id")));
                return json(200, o);
            }
        }
        return error(404, "Not Found", "No user " + key + ".");
    }

    private Reply getGroup(Request r, String groupId) {
        if (!groups.containsKey(groupId)) {
            return notFound();
        }
        JsonObject o = groupJson(groupId);
        if (includes(r, "users").contains("users")) {
            JsonArray list = new JsonArray();
            for (JsonObject user : users.values()) {
                if (groupId.equals(str(user, "group"))) {
                    list.add(userJson(str(user, "id")));
                }
            }
            JsonObject embedded = new JsonObject();
            embedded.add("users", list);
            o.add("_embedded", embedded);
        }
        return json(200, o);
    }

    private Reply queueCall(Request r) {
        String number = r.form.get("number");
        if (number == null || number.trim().isEmpty()) {
            return error(400, "Bad Request", "A number to call is required.");
        }
        queuedCalls.add(r.userId + " " + number.trim());
        JsonObject o = new JsonObject();
        o.addProperty("status", "queued");
        return json(201, o);
    }

    private JsonObject userJson(String userId) {
        JsonObject user = users.get(userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", userId);
        o.addProperty("email", str(user, "email"));
        o.add("name", user.get("name").deepCopy());
        o.addProperty("phone", str(user, "phone"));
        o.addProperty("role", str(user, "role"));
        o.addProperty("channel", str(user, "channel"));
        o.add("group", groupJson(str(user, "group")));
        JsonObject links = new JsonObject();
        links.add("self", link("users/" + userId));
        o.add("_links", links);
        return o;
    }

    private JsonObject groupJson(String groupId) {
        JsonObject group = groups.get(groupId);
        JsonObject o = new JsonObject();
        o.addProperty("id", groupId);
        o.addProperty("name", str(group, "name"));
        o.addProperty("timezone", str(group, "timezone"));
        JsonObject links = new JsonObject();
        links.add("self", link("groups/" + groupId));
        o.add("_links", links);
        return o;
    }

    // ---- messages ----

    private Reply listMessages(Request r) {
        boolean archived = isTrue(r.query.get("archived"));
        Long after = r.query.containsKey("date>") ? Long.valueOf(r.query.get("date>")) : null;
        int count = intParam(r, "count", 20);
        int page = intParam(r, "page", 1);
        if (count < 1 || page < 1) {
            return error(400, "Bad Request", "page and count must be at least 1.");
        }
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages.values()) {
            Party me = m.participants.get(r.userId);
            if (me != null && me.archived == archived && (after == null || m.created > after)) {
                list.add(m);
            }
        }
        Comparator<Msg> order = "modified".equals(r.query.get("sort"))
                ? Comparator.comparingLong((Msg m) -> m.modified) : Comparator.comparingLong((Msg m) -> m.created);
        list.sort(order.thenComparing((Msg m) -> Integer.valueOf(m.id)).reversed());
        int total = list.size();
        int pageCount = (total + count - 1) / count;
        Set<String> include = includes(r, "user", "chats", "participants");
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(total, page * count); i++) {
            items.add(messageJson(list.get(i), r.userId, include));
        }
        JsonObject o = new JsonObject();
        JsonObject embedded = new JsonObject();
        embedded.add("messages", items);
        o.add("_embedded", embedded);
        JsonObject links = new JsonObject();
        links.add("self", link(pageUri(r.rawQuery, page)));
        links.add("first", link(pageUri(r.rawQuery, 1)));
        if (page < pageCount) {
            links.add("next", link(pageUri(r.rawQuery, page + 1)));
        }
        links.add("last", link(pageUri(r.rawQuery, Math.max(pageCount, 1))));
        o.add("_links", links);
        o.addProperty("page_count", pageCount);
        o.addProperty("page_size", count);
        o.addProperty("total_items", total);
        return json(200, o);
    }

    private static String pageUri(String rawQuery, int page) {
        StringBuilder uri = new StringBuilder("messages?");
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty() && !pair.startsWith("page=")) {
                    uri.append(pair).append('&');
                }
            }
        }
        return uri.append("page=").append(page).toString();
    }

    private Reply createMessage(Request r) {
        String userId = r.form.get("user");
        String type = r.form.get("fields[message][type]");
        String text = r.form.get("fields[message][value]");
        if (userId == null || !users.containsKey(userId)) {
            return error(400, "Bad Request", "Unknown user " + userId + ".");
        }
        if (text == null || text.trim().isEmpty()) {
            return error(400, "Bad Request", "The message text is empty.");
        }
        JsonObject sender = users.get(r.userId);
        String priority = r.form.get("priority");
        long now = System.currentTimeMillis() / 1000;
        Msg m = newMessage(userId, priority == null ? "normal" : priority, "app", fullName(sender), str(sender, "phone"), now);
        Party mine = new Party();
        mine.read = true;
        m.participants.put(r.userId, mine);
        m.participants.putIfAbsent(userId, new Party());
        m.fields.add(field("message", type == null ? "message" : type, text));
        return json(201, messageJson(m, r.userId, includes(r, "user", "chats", "participants")));
    }

    private Reply postChat(Request r, Msg m) {
        String body = r.form.get("body");
        if (body == null || body.trim().isEmpty()) {
            return error(400, "Bad Request", "The chat is empty.");
        }
        if (!m.active) {
            return error(400, "Bad Request", "The message is closed.");
        }
        Line line = addChat(m, r.userId, body, System.currentTimeMillis() / 1000);
        return json(201, chatJson(line, r.userId));
    }

    private Reply addParticipants(Request r, Msg m) {
        List<String> ids = new ArrayList<>();
        for (String id : String.valueOf(r.form.get("user")).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        if (ids.isEmpty()) {
            return error(400, "Bad Request", "No users to add.");
        }
        for (String id : ids) {
            if (!users.containsKey(id)) {
                return error(400, "Bad Request", "Unknown user " + id + ".");
            }
        }
        for (String id : ids) {
            m.participants.putIfAbsent(id, new Party());
        }
        m.modified = System.currentTimeMillis() / 1000;
        return json(200, messageJson(m, r.userId, includes(r, "user", "chats", "participants")));
    }

    private Reply updateMessage(Request r, Msg m) {
        Party me = m.participants.get(r.userId);
        if (r.form.containsKey("read")) {
            me.read = isTrue(r.form.get("read"));
            if (me.read && !m.chats.isEmpty()) {
                me.last = m.chats.get(m.chats.size() - 1).id;
            }
        }
        if (r.form.containsKey("archived")) {
            me.archived = isTrue(r.form.get("archived"));
        }
        if (r.form.containsKey("closed") && isTrue(r.form.get("closed")) && m.active) {
            m.active = false;
            m.modified = System.currentTimeMillis() / 1000;
        }
        return json(200, messageJson(m, r.userId, includes(r, "user", "chats", "participants")));
    }

    /** The message as the given user sees it: read and archived are that user's own flags. */
    private JsonObject messageJson(Msg m, String viewerId, Set<String> include) {
        Party viewer = m.participants.get(viewerId);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("priority", m.priority);
        o.addProperty("multi", m.participants.size() > 2);
        o.addProperty("read", viewer.read);
        o.addProperty("archived", viewer.archived);
        JsonArray fields = m.fields.deepCopy();
        for (JsonElement field : fields) {
            absoluteUrl(field.getAsJsonObject().getAsJsonObject("recording"));
        }
        o.add("fields", fields);
        JsonObject sender = new JsonObject();
        sender.addProperty("name", m.senderName);
        sender.addProperty("callback", m.senderCallback);
        sender.addProperty("recorded", m.senderRecording != null);
        if (m.senderRecording != null) {
            JsonObject recording = m.senderRecording.deepCopy();
            absoluteUrl(recording);
            sender.add("recording", recording);
        }
        o.add("sender", sender);
        JsonObject origin = new JsonObject();
        origin.addProperty("type", m.origin);
        o.add("origin", origin);
        o.addProperty("sent", m.created);
        o.addProperty("created", m.created);
        o.addProperty("active", m.active);
        o.addProperty("deleted", false);
        JsonObject embedded = new JsonObject();
        if (include.contains("user")) {
            embedded.add("user", userJson(m.userId));
        }
        if (include.contains("chats")) {
            JsonArray chats = new JsonArray();
            for (Line line : m.chats) {
                chats.add(chatJson(line, viewerId));
            }
            embedded.add("chats", chats);
        }
        if (include.contains("participants")) {
            JsonArray participants = new JsonArray();
            for (Map.Entry<String, Party> e : m.participants.entrySet()) {
                JsonObject participant = new JsonObject();
                participant.addProperty("id", e.getKey());
                participant.addProperty("read", e.getValue().read);
                participant.addProperty("archived", e.getValue().archived);
                participant.addProperty("last", e.getValue().last);
                participants.add(participant);
            }
            embedded.add("participants", participants);
        }
        o.add("_embedded", embedded);
        JsonObject links = new JsonObject();
        links.add("self", link("messages/" + m.id));
        links.add("chats", link("messages/" + m.id + "/chats"));
        o.add("_links", links);
        return o;
    }

    private void absoluteUrl(JsonObject recording) {
        if (recording != null) {
            recording.addProperty("url", getBaseUrl() + str(recording, "url"));
        }
    }

    private JsonObject chatJson(Line line, String viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", line.id);
        o.addProperty("name", fullName(users.get(line.userId)));
        o.addProperty("body", line.body);
        o.addProperty("sent", line.sent);
        o.addProperty("me", line.userId.equals(viewerId));
        return o;
    }

    // ---- schedules ----

    private Reply listSchedules(Request r) {
        String group = r.query.get("group");
        String user = r.query.get("user");
        String accountParam = r.query.get("account");
        Long after = r.query.containsKey("date>") ? Long.valueOf(r.query.get("date>")) : null;
        Long before = r.query.containsKey("date<") ? Long.valueOf(r.query.get("date<")) : null;
        int count = intParam(r, "count", 20);
        if (count < 1) {
            return error(400, "Bad Request", "count must be at least 1.");
        }
        if (group == null && user == null && accountParam == null) {
            return error(400, "Bad Request", "One of group, user or account is required.");
        }
        boolean mine = accountParam == null || accountParam.equals("mine") || accountParam.equals(str(account, "id"));
        List<Shift> list = new ArrayList<>();
        for (Shift shift : schedules) {
            if (mine && (group == null || group.equals(shift.groupId)) && (user == null || user.equals(shift.userId))
                    && (after == null || shift.start > after) && (before == null || shift.start < before)) {
                list.add(shift);
            }
        }
        list.sort(Comparator.comparingLong((Shift s) -> s.start).thenComparingLong(s -> s.end));
        Set<String> include = includes(r, "group", "user");
        JsonArray items = new JsonArray();
        for (Shift shift : list.subList(0, Math.min(count, list.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", shift.id);
            o.addProperty("start", shift.start);
            o.addProperty("end", shift.end);
            JsonObject embedded = new JsonObject();
            if (include.contains("user")) {
                embedded.add("user", userJson(shift.userId));
            }
            if (include.contains("group")) {
                embedded.add("group", groupJson(shift.groupId));
            }
            o.add("_embedded", embedded);
            items.add(o);
        }
        JsonObject o = new JsonObject();
        JsonObject embedded = new JsonObject();
        embedded.add("schedules", items);
        o.add("_embedded", embedded);
        o.add("_links", selfLinks("schedules", r.rawQuery));
        o.addProperty("page_count", list.isEmpty() ? 0 : (list.size() + count - 1) / count);
        o.addProperty("page_size", count);
        o.addProperty("total_items", list.size());
        return json(200, o);
    }

    // ---- helpers ----

    /** The names in the request's include parameter; without one, everything the call can embed. */
    private static Set<String> includes(Request r, String... all) {
        String include = r.query.get("include");
        return new HashSet<>(include == null ? Arrays.asList(all) : Arrays.asList(include.split(",")));
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static int intParam(Request r, String name, int fallback) {
        String value = r.query.get(name);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JsonObject link(String relative) {
        JsonObject o = new JsonObject();
        o.addProperty("href", getBaseUrl() + relative);
        return o;
    }

    private JsonObject selfLinks(String path, String rawQuery) {
        JsonObject links = new JsonObject();
        links.add("self", link(rawQuery == null ? path : path + "?" + rawQuery));
        return links;
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int status, String title, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("title", title);
        o.addProperty("detail", detail);
        return json(status, o);
    }

    private Reply notFound() {
        return error(404, "Not Found", "Nothing is here.");
    }

    private Reply notAllowed() {
        return error(405, "Method Not Allowed", "This method is not allowed here.");
    }

    /** A short tone: 400 ms of a 440 Hz sine, 8 kHz mono 16-bit PCM, as a WAV file. */
    private static byte[] tone() {
        int rate = 8000;
        int samples = rate * 400 / 1000;
        int dataSize = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 12000));
        }
        return b.array();
    }
}
