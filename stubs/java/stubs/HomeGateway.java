/*
 * Answers each request from in-memory maps that reset() rebuilds from the seed file, with no
 * persistence between runs. Requests are routed by host and then by path, and the device, smart
 * and people route groups are tried in that order until one gives a non-null answer. The sign-in
 * and socket handshakes follow Home Assistant's message shapes, but they check less than Home
 * Assistant does: no client id or redirect URI, no expiry on authorization codes, and no
 * event-type filter on subscriptions.
 */
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the home gateway the app signs in to. It is not the real home server: one small
 * in-memory server that follows ../shared/gateway-protocol.md for https://home.example (and the
 * alert and update hosts), listening on 127.0.0.1:443 with the certificate in stubs/gateway.p12;
 * stubs/hosts points the host names here. Its home (users, rooms, devices, scenes, automations)
 * is seeded from stubs/demo-home.json and reset by start(). Every entity change is kept in
 * history and pushed to subscribed sockets as an event, as the real gateway does.
 */
public final class HomeGateway extends Dispatcher {
    static final String CLIENT = "https://home.example/local/homehub/native/";
    private static final Logger LOG = Logger.getLogger("HomeGateway");
    private static HomeGateway running;

    final MockWebServer server = new MockWebServer();
    final SecureRandom random = new SecureRandom();
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** Requests as received, "METHOD host/path?query", for tests that check what was sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    JSONObject seed;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final List<JSONObject> areas = new ArrayList<>();
    final Map<String, JSONObject> entities = new LinkedHashMap<>();
    final List<JSONObject> history = new ArrayList<>(), records = new ArrayList<>(), audit = new ArrayList<>();
    final Map<String, JSONObject> flows = new HashMap<>();
    final Map<String, String> codes = new HashMap<>(), refreshTokens = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    /** Scene and automation configs by type ("scene", "automation") and id, as the config store holds them. */
    final Map<String, Map<String, JSONObject>> configs = new HashMap<>();
    /** Devices removed from the home, with their entities, by device id. */
    final Map<String, JSONObject> removed = new LinkedHashMap<>();
    final DevicePages pages = new DevicePages(this);
    final Smart smart = new Smart(this);
    final People people = new People(this);
    final PhoneAlerts phones = new PhoneAlerts(this);
    public final UpdateHost updates = new UpdateHost();
    /** Entities whose device takes commands but never carries them out, for tests. */
    public final Set<String> unresponsive = new LinkedHashSet<>();
    /** Seconds a new access token lives; tests shorten it to make the client refresh. */
    public long tokenSeconds = 1800;

    static final class Token {
        final String user, refresh;
        final long expires;

        Token(String user, String refresh, long expires) {
            this.user = user;
            this.refresh = refresh;
            this.expires = expires;
        }
    }

    /** One socket: its user once authenticated, and the ids it subscribed with. */
    static final class Socket {
        final WebSocket socket;
        String user;
        int entities = -1;
        final Set<Integer> events = new LinkedHashSet<>();

        Socket(WebSocket socket) { this.socket = socket; }

        /** Drops the connection without a closing handshake, as a restarting gateway does. */
        void drop() {
            try {
                // The server side of a MockWebServer socket cannot be cancelled; closing its
                // stream closes the connection under it.
                java.lang.reflect.Field field = RealWebSocket.class.getDeclaredField("streams");
                field.setAccessible(true);
                RealWebSocket.Streams streams = (RealWebSocket.Streams) field.get(socket);
                if (streams != null) streams.getSink().close();
            } catch (Exception closed) {
                LOG.fine("socket already closed: " + closed);
            }
        }
    }

    /** Starts the server once per process, then puts the demo home back as it was. */
    public static synchronized HomeGateway start() throws Exception {
        if (running == null) {
            running = new HomeGateway();
            running.listen();
        }
        running.reset();
        return running;
    }

    private void listen() throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/gateway.p12")) {
            keys.load(input, "homehub".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "homehub".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Drops every live connection, as a gateway restart does. */
    public synchronized void dropSockets() {
        for (Socket socket : sockets) socket.drop();
    }

    public synchronized void reset() throws Exception {
        dropSockets();
        sockets.clear();
        requests.clear();
        users.clear();
        areas.clear();
        entities.clear();
        history.clear();
        records.clear();
        audit.clear();
        flows.clear();
        codes.clear();
        refreshTokens.clear();
        accessTokens.clear();
        configs.clear();
        removed.clear();
        unresponsive.clear();
        smart.reset();
        phones.reset();
        updates.fault = "";
        tokenSeconds = 1800;
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/demo-home.json")), StandardCharsets.UTF_8));
        people.reset(seed);
        JSONArray people = seed.getJSONArray("users");
        for (int i = 0; i < people.length(); i++) {
            JSONObject user = copy(people.getJSONObject(i));
            user.put("is_active", user.optBoolean("is_active", true)).put("local_only", user.optBoolean("local_only", false))
                    .put("is_owner", user.optBoolean("is_owner", false)).put("system_generated", user.optBoolean("system_generated", false));
            users.put(user.getString("id"), user);
        }
        JSONArray rooms = seed.getJSONArray("areas");
        for (int i = 0; i < rooms.length(); i++) areas.add(rooms.getJSONObject(i));
        JSONArray devices = seed.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            JSONArray members = device.getJSONArray("entities");
            for (int j = 0; j < members.length(); j++) {
                JSONObject entity = copy(members.getJSONObject(j));
                entity.put("device_id", device.getString("id")).put("device_name", device.getString("name"))
                        .put("area_id", device.getString("area_id")).put("manufacturer", device.optString("manufacturer"))
                        .put("model", device.optString("model")).put("software_version", device.optString("software_version"));
                add(entity);
            }
            JSONArray past = device.optJSONArray("records");
            if (past != null) for (int j = 0; j < past.length(); j++) {
                JSONObject record = past.getJSONObject(j);
                records.add(new JSONObject().put("time", epoch(OffsetDateTime.now().minus(Duration.parse(record.getString("ago")))))
                        .put("title", record.getString("title")).put("kind", record.getString("kind"))
                        .put("source", record.getString("source")).put("device_id", device.getString("id")));
            }
            JSONArray series = device.optJSONArray("history");
            if (series != null) for (int j = 0; j < series.length(); j++) {
                JSONObject line = series.getJSONObject(j);
                JSONArray values = line.getJSONArray("values");
                Duration step = Duration.parse(line.getString("step"));
                for (int k = 0; k < values.length(); k++)
                    history.add(new JSONObject().put("entity_id", line.getString("entity_id")).put("state", values.getString(k))
                            .put("last_changed", iso(OffsetDateTime.now().minus(step.multipliedBy(values.length() - k)))));
            }
        }
        JSONArray loose = seed.getJSONArray("entities");
        for (int i = 0; i < loose.length(); i++) add(copy(loose.getJSONObject(i)).put("device_id", JSONObject.NULL).put("area_id", JSONObject.NULL));
        for (String type : new String[]{"scene", "automation"}) {
            Map<String, JSONObject> stored = new LinkedHashMap<>();
            JSONArray list = seed.getJSONArray(type + "s");
            for (int i = 0; i < list.length(); i++) stored.put(list.getJSONObject(i).getString("id"), copy(list.getJSONObject(i)));
            configs.put(type, stored);
            reload(type);
        }
        for (String id : entities.keySet()) history.add(point(entities.get(id)));
    }

    /**
     * Makes the scene or automation entities match the stored configs, as the gateway's reload
     * service does: new and changed ones go out as "a" events, deleted ones as "r".
     */
    synchronized void reload(String type) throws JSONException {
        JSONObject added = new JSONObject();
        JSONArray gone = new JSONArray();
        Map<String, JSONObject> stored = configs.get(type);
        for (String id : new ArrayList<>(entities.keySet()))
            if (id.startsWith(type + ".") && !stored.containsKey(entities.get(id).optString("config_id"))) {
                entities.remove(id);
                gone.put(id);
            }
        for (JSONObject config : stored.values()) {
            String id = type + "." + config.getString("id");
            JSONObject old = entities.get(id), entity = new JSONObject().put("entity_id", id).put("config_id", config.getString("id"))
                    .put("device_id", JSONObject.NULL).put("area_id", JSONObject.NULL);
            if (type.equals("scene")) {
                JSONArray members = new JSONArray();
                JSONObject targets = config.optJSONObject("entities");
                if (targets != null) for (Iterator<String> keys = targets.keys(); keys.hasNext(); ) members.put(keys.next());
                entity.put("name", config.optString("name")).put("state", old == null ? "unknown" : old.getString("state"))
                        .put("attributes", new JSONObject().put("entity_id", members).put("friendly_name", config.optString("name")));
            } else {
                entity.put("name", config.optString("alias")).put("state", old == null ? config.optBoolean("initial_state", true) ? "on" : "off" : old.getString("state"))
                        .put("attributes", new JSONObject().put("id", config.getString("id")).put("friendly_name", config.optString("alias")));
            }
            add(entity);
            if (old == null || !record(old).toString().equals(record(entity).toString()) || !old.optString("name").equals(entity.optString("name")))
                added.put(id, record(entity));
        }
        if (added.length() > 0) push(new JSONObject().put("a", added));
        if (gone.length() > 0) push(new JSONObject().put("r", gone));
    }

    /** Fills the fields every entity carries, turning "-PT20M" style times into ISO times. */
    void add(JSONObject entity) throws JSONException {
        String id = entity.getString("entity_id");
        entity.put("domain", id.substring(0, id.indexOf('.')));
        if (!entity.has("attributes")) entity.put("attributes", new JSONObject());
        if (!entity.has("device_name")) entity.put("device_name", JSONObject.NULL);
        entity.put("hidden", entity.optBoolean("hidden", false));
        if (!entity.has("last_changed")) entity.put("last_changed", iso(OffsetDateTime.now().minusHours(3)));
        JSONObject reporting = entity.optJSONObject("reporting");
        if (reporting != null) {
            for (String key : new String[]{"reported_at", "checked_at"})
                if (reporting.optString(key).startsWith("-P")) reporting.put(key, iso(OffsetDateTime.now().minus(Duration.parse(reporting.getString(key).substring(1)))));
            JSONObject last = reporting.optJSONObject("last_event");
            if (last != null && last.optString("occurred_at").startsWith("-P"))
                last.put("occurred_at", iso(OffsetDateTime.now().minus(Duration.parse(last.getString("occurred_at").substring(1)))));
        }
        entities.put(id, entity);
    }

    // ---------------------------------------------------------------- routing

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String host = String.valueOf(request.getHeader("Host")).replaceAll(":\\d+$", ""), path = request.getRequestUrl().encodedPath(), method = request.getMethod();
        String query = request.getRequestUrl().encodedQuery();
        requests.add(method + " " + host + path + (query == null ? "" : "?" + query));
        try {
            MockResponse response = route(host, method, path, request);
            if (response != null) return response;
        } catch (Exception error) {
            LOG.log(Level.WARNING, "stand-in gateway failed on " + method + " " + path, error);
            return json(500, error("stand-in failure: " + error));
        }
        LOG.warning("stand-in gateway: no route for " + method + " " + host + path);
        return json(404, error("not found: " + method + " " + path));
    }

    /** {"error": message}, the body the app reads a refusal from. */
    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private MockResponse route(String host, String method, String path, RecordedRequest request) throws Exception {
        if (host.equals("updates.example")) return updates.route(method, path);
        if (host.equals("gateway.example") && path.startsWith("/api/homehub/phone-alerts/")) synchronized (this) { return phones.route(method, path, request); }
        if (!host.equals("home.example")) return null;
        if (method.equals("GET") && path.equals("/local/homehub/index.html")) synchronized (this) { return phones.page(); }
        if (path.equals("/api/websocket")) return new MockResponse().withWebSocketUpgrade(new SocketListener());
        if (path.startsWith("/auth/")) return auth(method, path, request);
        String user = bearer(request);
        if (user == null) return json(401, new JSONObject().put("message", "Unauthorized"));
        if (method.equals("GET") && path.equals("/api/homehub/state")) return json(200, state(user));
        if (method.equals("POST") && path.equals("/api/homehub/actions")) return actions(user, body(request));
        MockResponse response = pages.route(user, method, path, request);
        if (response == null) response = smart.route(user, method, path, request);
        return response != null ? response : people.route(user, method, path, request);
    }

    // ---------------------------------------------------------------- sign-in

    private synchronized MockResponse auth(String method, String path, RecordedRequest request) throws Exception {
        // The request body is not read here; Home Assistant checks the client_id and redirect_uri
        // in it and refuses a mismatch with 400.
        if (path.equals("/auth/login_flow")) {
            String id = hex(16);
            flows.put(id, new JSONObject().put("step", "init"));
            return json(200, form(id, "init", new JSONObject()));
        }
        if (path.startsWith("/auth/login_flow/")) {
            String id = path.substring("/auth/login_flow/".length());
            JSONObject flow = flows.get(id), step = body(request);
            if (flow == null) return json(404, new JSONObject().put("message", "Invalid flow specified"));
            if (flow.getString("step").equals("mfa")) {
                JSONObject user = users.get(flow.getString("user"));
                if (!user.optString("mfa_code").equals(step.optString("code")))
                    return json(200, form(id, "mfa", new JSONObject().put("base", "invalid_code")));
                flows.remove(id);
                return json(200, entry(id, user));
            }
            JSONObject user = login(step.optString("username"), step.optString("password"));
            if (user == null) return json(200, form(id, "init", new JSONObject().put("base", "invalid_auth")));
            if (!user.optString("mfa_code").isEmpty()) {
                flow.put("step", "mfa").put("user", user.getString("id"));
                return json(200, form(id, "mfa", new JSONObject()));
            }
            flows.remove(id);
            return json(200, entry(id, user));
        }
        Map<String, String> form = form(request);
        if (path.equals("/auth/token")) {
            String grant = form.getOrDefault("grant_type", "");
            if (grant.equals("authorization_code")) {
                // An authorization code stays valid until it is used, and the client_id is not
                // compared; Home Assistant rejects a code older than ten minutes or one issued to
                // another client.
                String user = codes.remove(form.getOrDefault("code", ""));
                if (user == null || !users.containsKey(user) || !users.get(user).optBoolean("is_active"))
                    return json(400, error("invalid_request"));
                String refresh = hex(32);
                refreshTokens.put(refresh, user);
                return json(200, access(user, refresh).put("refresh_token", refresh));
            }
            // The refresh grant accepts any known refresh token without matching the client_id,
            // which Home Assistant requires.
            String user = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (!grant.equals("refresh_token") || user == null || !users.containsKey(user) || !users.get(user).optBoolean("is_active"))
                return json(400, error("invalid_grant"));
            return json(200, access(user, form.get("refresh_token")));
        }
        if (path.equals("/auth/revoke")) {
            revoke(form.getOrDefault("token", ""));
            return new MockResponse().setResponseCode(200);
        }
        return null;
    }

    JSONObject login(String username, String password) {
        for (JSONObject user : users.values())
            if (!user.isNull("username") && user.optString("username").equals(username) && !password.isEmpty()
                    && user.optString("password").equals(password) && user.optBoolean("is_active")) return user;
        return null;
    }

    private JSONObject form(String flow, String step, JSONObject errors) throws JSONException {
        return new JSONObject().put("type", "form").put("flow_id", flow).put("handler", new JSONArray().put("homeassistant").put(JSONObject.NULL))
                .put("step_id", step).put("errors", errors).put("data_schema", new JSONArray());
    }

    private JSONObject entry(String flow, JSONObject user) throws JSONException {
        String code = hex(16);
        codes.put(code, user.getString("id"));
        return new JSONObject().put("type", "create_entry").put("flow_id", flow).put("result", code);
    }

    private JSONObject access(String user, String refresh) throws JSONException {
        String token = hex(32);
        accessTokens.put(token, new Token(user, refresh, System.currentTimeMillis() + tokenSeconds * 1000));
        return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", tokenSeconds);
    }

    /** Ends a login: its refresh token, its access tokens and its sockets. */
    public synchronized void revoke(String refresh) {
        if (refreshTokens.remove(refresh) == null) return;
        accessTokens.values().removeIf(token -> token.refresh.equals(refresh));
    }

    /** Expires every login of the user, as when an administrator signs them out everywhere. */
    public synchronized void expireLogins(String user) {
        refreshTokens.values().removeIf(user::equals);
        accessTokens.values().removeIf(token -> token.user.equals(user));
        for (Socket socket : sockets) if (user.equals(socket.user)) socket.drop();
    }

    synchronized String user(String token) {
        Token found = accessTokens.get(token);
        if (found == null || found.expires < System.currentTimeMillis() || !refreshTokens.containsKey(found.refresh)) return null;
        JSONObject user = users.get(found.user);
        return user != null && user.optBoolean("is_active") ? found.user : null;
    }

    String bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header == null || !header.startsWith("Bearer ") ? null : user(header.substring(7));
    }

    boolean admin(String user) { return users.get(user).optJSONArray("group_ids").toString().contains("system-admin"); }

    boolean readOnly(String user) { return users.get(user).optJSONArray("group_ids").toString().contains("system-read-only"); }

    // ---------------------------------------------------------------- state and events

    synchronized JSONObject state(String user) throws JSONException {
        JSONObject person = users.get(user);
        JSONArray list = new JSONArray();
        for (JSONObject entity : entities.values()) list.put(copy(entity));
        return new JSONObject().put("user", new JSONObject().put("id", user).put("name", person.getString("name")).put("is_admin", admin(user)).put("read_only", readOnly(user)))
                .put("areas", new JSONArray(areas)).put("entities", list);
    }

    /**
     * Home Assistant's compressed state also carries "lc" or "lu" timestamps and a context "c";
     * these records have only the state and the attributes, so a client sees no change times on
     * the socket.
     */
    static JSONObject record(JSONObject entity) throws JSONException {
        return new JSONObject().put("s", entity.get("state")).put("a", copy(entity.getJSONObject("attributes")));
    }

    JSONObject point(JSONObject entity) throws JSONException {
        return new JSONObject().put("entity_id", entity.getString("entity_id")).put("state", entity.getString("state"))
                .put("last_changed", entity.getString("last_changed"));
    }

    /**
     * Changes one entity on the gateway, as a device report or a service would, keeps it in
     * history and sends it to every subscribed socket. A null state leaves the state as it is.
     */
    public synchronized void set(String entityId, String state, JSONObject attributes) throws JSONException {
        JSONObject entity = entities.get(entityId);
        JSONObject changed = new JSONObject();
        JSONArray removed = new JSONArray();
        if (attributes != null) for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = attributes.get(key);
            if (value == JSONObject.NULL) {
                if (entity.getJSONObject("attributes").remove(key) != null) removed.put(key);
            } else if (!value.equals(entity.getJSONObject("attributes").opt(key))) {
                entity.getJSONObject("attributes").put(key, value);
                changed.put(key, value);
            }
        }
        JSONObject plus = new JSONObject();
        if (state != null && !state.equals(entity.getString("state"))) {
            entity.put("state", state).put("last_changed", iso(OffsetDateTime.now()));
            // Only the new state goes into the "+" diff; Home Assistant's diff also carries the
            // change time and the context.
            plus.put("s", state);
            history.add(point(entity));
            String kind = entity.getJSONObject("attributes").optString("device_class");
            if (state.equals("on") && entity.getString("domain").equals("binary_sensor") && Arrays.asList("moisture", "smoke", "gas", "safety", "problem").contains(kind)) {
                note(entity.optString("device_id"), entity.getString("name") + " · 检测到告警", "alarm", "设备告警");
                phones.raise(entityId, entity.getString("name"), kind.equals("moisture") ? "检测到漏水，请尽快查看" : "检测到告警，请尽快查看");
            }
            if (state.equals("unavailable")) phones.raise(entityId, entity.getString("name"), "设备离线，请检查电源与网络");
        }
        if (changed.length() > 0) plus.put("a", changed);
        if (plus.length() == 0 && removed.length() == 0) return;
        JSONObject update = new JSONObject();
        if (plus.length() > 0) update.put("+", plus);
        if (removed.length() > 0) update.put("-", new JSONObject().put("a", removed));
        push(new JSONObject().put("c", new JSONObject().put(entityId, update)));
    }

    /** The entities of a device, by its id. */
    synchronized List<JSONObject> device(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject entity : entities.values()) if (id.equals(entity.optString("device_id"))) out.add(entity);
        return out;
    }

    /** Keeps a device record, as the device's cloud reports it. */
    synchronized void note(String device, String title, String kind, String source) throws JSONException {
        records.add(new JSONObject().put("time", epoch(OffsetDateTime.now())).put("title", title).put("kind", kind)
                .put("source", source).put("device_id", device));
    }

    /** An unlock reported by the lock: a record, its last event, and a registry update. */
    public synchronized void unlock(String lock, String method, String title) throws JSONException {
        JSONObject entity = entities.get(lock);
        note(entity.getString("device_id"), title, "unlock", "门锁上报");
        phones.raise(lock, "状态提醒 · " + entity.getString("name"), title);
        entity.getJSONObject("reporting").put("last_event", new JSONObject().put("title", title).put("method", method)
                .put("occurred_at", iso(OffsetDateTime.now())));
        registry("entity_registry_updated");
    }

    /** Sends an entity event to every socket subscribed to entities. */
    synchronized void push(JSONObject event) throws JSONException {
        for (Socket socket : sockets) if (socket.entities >= 0)
            socket.socket.send(new JSONObject().put("id", socket.entities).put("type", "event").put("event", event).toString());
    }

    /** A registry change, which makes the app read the state document again. */
    synchronized void registry(String type) throws JSONException {
        String[] types = {"device_registry_updated", "entity_registry_updated", "area_registry_updated"};
        // Each events subscription of each socket receives every registry event, whatever event
        // type the subscription asked for; Home Assistant sends a subscriber only the event type
        // it named.
        for (Socket socket : sockets) for (int id : socket.events)
            socket.socket.send(new JSONObject().put("id", id).put("type", "event")
                    .put("event", new JSONObject().put("event_type", type).put("data", new JSONObject())).toString());
    }

    final class SocketListener extends WebSocketListener {
        Socket own;

        @Override public void onOpen(WebSocket socket, Response response) {
            own = new Socket(socket);
            sockets.add(own);
            socket.send("{\"type\":\"auth_required\",\"ha_version\":\"stand-in\"}");
        }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                message(own, new JSONObject(text));
            } catch (Exception error) {
                LOG.log(Level.WARNING, "stand-in socket failed on " + text, error);
            }
        }

        @Override public void onClosed(WebSocket socket, int code, String reason) { sockets.remove(own); }

        @Override public void onFailure(WebSocket socket, Throwable error, Response response) { sockets.remove(own); }
    }

    private synchronized void message(Socket socket, JSONObject message) throws Exception {
        String type = message.optString("type");
        if (type.equals("auth")) {
            socket.user = user(message.optString("access_token"));
            // The auth_ok reply here has no "ha_version", and the auth_invalid reply has no
            // "message", whereas Home Assistant includes both.
            socket.socket.send(new JSONObject().put("type", socket.user == null ? "auth_invalid" : "auth_ok").toString());
            if (socket.user == null) socket.socket.close(1000, "auth invalid");
            return;
        }
        // A message other than auth that arrives before authentication is dropped in silence; Home
        // Assistant answers it with auth_invalid and closes the connection.
        if (socket.user == null) return;
        int id = message.optInt("id");
        if (type.equals("ping")) {
            socket.socket.send(new JSONObject().put("id", id).put("type", "pong").toString());
            return;
        }
        if (type.equals("subscribe_entities")) {
            socket.entities = id;
            socket.socket.send(result(id, JSONObject.NULL).toString());
            JSONObject baseline = new JSONObject();
            for (JSONObject entity : entities.values()) baseline.put(entity.getString("entity_id"), record(entity));
            socket.socket.send(new JSONObject().put("id", id).put("type", "event").put("event", new JSONObject().put("a", baseline)).toString());
            return;
        }
        if (type.equals("subscribe_events")) {
            // The requested event_type is not stored, so the filtering that Home Assistant applies
            // per subscription does not happen.
            socket.events.add(id);
            socket.socket.send(result(id, JSONObject.NULL).toString());
            return;
        }
        JSONObject outcome = people.command(socket.user, message);
        socket.socket.send(outcome.has("error") ? new JSONObject().put("id", id).put("type", "result").put("success", false)
                .put("error", outcome.getJSONObject("error")).toString() : result(id, outcome.get("result")).toString());
    }

    static JSONObject result(int id, Object value) throws JSONException {
        return new JSONObject().put("id", id).put("type", "result").put("success", true).put("result", value);
    }

    // ---------------------------------------------------------------- commands

    synchronized MockResponse actions(String user, JSONObject body) throws Exception {
        if (readOnly(user)) return json(403, new JSONObject());
        JSONArray actions = body.optJSONArray("actions"), results = new JSONArray(), rows = new JSONArray();
        if (actions == null) return json(400, error("actions missing"));
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String id = action.optString("entity_id"), service = action.optString("service");
            JSONObject data = action.optJSONObject("data") == null ? new JSONObject() : action.getJSONObject("data");
            if (!entities.containsKey(id)) return json(400, error("未知设备 " + id));
            JSONObject result = new JSONObject().put("entity_id", id).put("status", "submitted");
            if (id.startsWith("scene.") && service.equals("turn_on")) result.put("run_id", smart.run(id, body.optString("scene_request_id", null)));
            else if (!unresponsive.contains(id)) {
                String problem = apply(id, service, data);
                if (problem != null) return json(400, error(problem));
            }
            results.put(result);
            rows.put(new JSONObject().put("entity_id", id).put("service", service).put("data", data).put("status", "submitted"));
        }
        audit.add(new JSONObject().put("time", System.currentTimeMillis() / 1000.0).put("user", users.get(user).getString("name")).put("results", rows));
        return json(200, new JSONObject().put("results", results));
    }

    /** Applies one service to an entity the way its device would; returns a refusal or null. */
    synchronized String apply(String id, String service, JSONObject data) throws JSONException {
        JSONObject entity = entities.get(id), attributes = entity.getJSONObject("attributes");
        String domain = entity.getString("domain");
        switch (service) {
            case "turn_on":
                if (domain.equals("climate")) { set(id, "cool", null); return null; }
                JSONObject on = new JSONObject();
                if (domain.equals("light")) on.put("brightness", data.has("brightness_pct")
                        ? (int) Math.round(data.getDouble("brightness_pct") * 255 / 100) : attributes.optInt("brightness", 255));
                set(id, "on", on);
                return null;
            case "turn_off":
                set(id, "off", domain.equals("light") ? new JSONObject().put("brightness", JSONObject.NULL) : null);
                return null;
            case "set_percentage":
                set(id, data.getDouble("percentage") > 0 ? "on" : "off", new JSONObject().put("percentage", data.getDouble("percentage")));
                return null;
            case "set_cover_position":
                set(id, data.getDouble("position") > 0 ? "open" : "closed", new JSONObject().put("current_position", data.getDouble("position")));
                return null;
            case "open_cover":
                set(id, "open", new JSONObject().put("current_position", 100));
                return null;
            case "close_cover":
                set(id, "closed", new JSONObject().put("current_position", 0));
                return null;
            case "stop_cover":
                return null;
            case "volume_set":
                set(id, null, new JSONObject().put("volume_level", data.getDouble("volume_level")));
                return null;
            case "media_play":
                set(id, "playing", null);
                return null;
            case "media_pause":
                set(id, "paused", null);
                return null;
            case "select_option":
                if (!attributes.optJSONArray("options").toString().contains("\"" + data.optString("option") + "\"")) return "选项不可用";
                set(id, data.getString("option"), null);
                return null;
            case "set_hvac_mode":
                if (!attributes.optJSONArray("hvac_modes").toString().contains("\"" + data.optString("hvac_mode") + "\"")) return "模式不可用";
                set(id, data.getString("hvac_mode"), null);
                return null;
            case "set_temperature":
                set(id, null, new JSONObject().put("temperature", data.getDouble("temperature")));
                return null;
            case "set_fan_mode":
                set(id, null, new JSONObject().put("fan_mode", data.getString("fan_mode")));
                return null;
            case "set_swing_mode":
                set(id, null, new JSONObject().put("swing_mode", data.getString("swing_mode")));
                return null;
            case "set_value":
                set(id, String.valueOf(data.getDouble("value")), null);
                return null;
            case "start":
                set(id, "cleaning", null);
                return null;
            case "pause":
                set(id, "pause", null);
                return null;
            case "return_to_base":
                set(id, "docked", null);
                return null;
            case "press":
                set(id, iso(OffsetDateTime.now()), null);
                return null;
            default:
                return "不支持的操作 " + service;
        }
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }

    static String iso(OffsetDateTime time) { return time.withOffsetSameInstant(ZoneOffset.UTC).toString(); }

    static double epoch(OffsetDateTime time) { return time.toInstant().toEpochMilli() / 1000.0; }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static JSONObject body(RecordedRequest request) throws JSONException {
        String text = request.getBody().clone().readUtf8();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static Map<String, String> form(RecordedRequest request) {
        Map<String, String> out = new HashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) out.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** A low battery reported by a device. */
    public synchronized void battery(String entity, int level) throws JSONException {
        JSONObject reporting = entities.get(entity).optJSONObject("reporting");
        if (reporting != null) reporting.put("battery", level);
        phones.raise(entity, entities.get(entity).getString("name"), "电量低（" + level + "%），请及时更换电池");
    }

    /** Revokes every paired phone, as when the pairing is cleared on the gateway. */
    public synchronized void revokePhones() { phones.phones.clear(); }

    /** Alerts still queued for paired phones, for tests. */
    public synchronized int queuedAlerts() throws JSONException {
        int count = 0;
        for (JSONObject phone : phones.phones.values()) count += phone.getJSONArray("alerts").length();
        return count;
    }

    /** Removes a device from the home, as another administrator would. */
    public synchronized void removeDevice(String device) throws JSONException { pages.remove(device); }

    /** Stops every running scene run part way, as a gateway restart does. */
    public synchronized void interruptRuns() throws JSONException { smart.interrupt(); }

    /** The stored scene or automation configs, for tests. */
    public synchronized List<JSONObject> stored(String type) { return new ArrayList<>(configs.get(type).values()); }

    /** The entity as the gateway holds it now, for tests. */
    public synchronized JSONObject entity(String id) throws JSONException { return copy(entities.get(id)); }
}
