/*
 * Keeps a signed-in connection to one home gateway and reports its live device state. Stored
 * tokens come from a login flow, with an optional code step, and are refreshed by access() on a
 * four-thread worker pool. One-off REST calls and single WebSocket commands also run on that pool,
 * and their results are posted back through the main-looper handler. A long-lived subscription
 * socket feeds StateSync, and snapshots and per-id changes go to a Listener. credentialEpoch is
 * bumped by login, logout, reset and destroy, so work started under older credentials is dropped;
 * generation and refreshSequence do the same for older sockets and refreshes. start() begins the
 * connection, stop() pauses it, and destroy() ends the instance.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most connection flags are changed in runnables and callbacks posted to the main handler. Worker
 * threads coordinate through credentialsLock and the volatile credentialEpoch.
 */
final class Gateway {
    /**
     * CLIENT doubles as the OAuth client_id, and REDIRECT is sent with each new login flow.
     * WebSocket URLs are ROOT with "https:" swapped for "wss:".
     */
    static final String ROOT = "https://home.example", CLIENT = ROOT + "/local/homehub/native/", REDIRECT = CLIENT + "callback";
    /**
     * Redirects are not followed, so a 3xx reply is not successful and raw() throws its generic
     * message containing the status code. Failed connections are not retried. The 25 s ping
     * interval is the library's own WebSocket ping, separate from the app-level ping sent in
     * checkHeartbeat.
     */
    final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).pingInterval(25, TimeUnit.SECONDS).retryOnConnectionFailure(false).followRedirects(false).build();
    final NativeSession session;
    private final NetworkWatch network;
    /**
     * Every blocking network call runs here, and results come back through main.post.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cleared by clearSocket() on every teardown. Its ready() gates publish() and live().
     */
    private final StateSync sync = new StateSync();
    private WebSocket socket;
    /**
     * When non-null, it opens the subscription socket in place of http.
     */
    private WebSocket.Factory socketFactory;
    private Listener listener;
    /**
     * active runs from start() to stop(). subscribed is set once result id 1 succeeds, and
     * published after the first snapshot. authExpired blocks reconnects until start() clears it.
     */
    private boolean active, subscribed, published, refreshing, refreshQueued, authExpired, destroyed, networkAvailable = true, loginBusy, logoutBusy;
    /**
     * pingSequence starts at 100, so ping ids begin at 101, away from the subscription ids 1 to 4.
     * refreshEpoch is the credentialEpoch when the running refresh began.
     */
    private int generation, retries, pingSequence = 100, pendingPing, refreshFailures, loginSequence, refreshSequence, refreshEpoch;
    /**
     * Guards session load and save, flow, loginBusy and loginSequence changes that happen on
     * worker threads.
     */
    private final Object credentialsLock = new Object();
    // Bumped whenever stored credentials change; stale results are dropped
    private volatile int credentialEpoch;
    /**
     * The ping times use elapsedRealtime, while lastEventAt uses wall-clock milliseconds.
     */
    private long lastPingAt, pingSentAt, eventCount, lastEventAt;
    private final Runnable reconnect = this::connect;
    /**
     * Posted 20 s after a socket opens and removed by publish(). If no snapshot has gone out by
     * then, the socket is treated as dropped and backoff begins.
     */
    private final Runnable handshakeTimeout = () -> {
        if (active && !published && !authExpired) disconnected(generation);
    };
    private final Runnable refreshRetry = this::refresh;
    /**
     * Posted 300 ms after the network comes back, so the pool eviction queued in networkChanged
     * has a moment to run first.
     */
    private final Runnable networkReconnect = () -> {
        if (active && networkAvailable && !authExpired) connect();
    };
    /**
     * Reposts itself every 5 s while active, and stops rescheduling once stop() or destroy()
     * clears the conditions.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (!active || destroyed) return;
            checkHeartbeat(SystemClock.elapsedRealtime());
            main.postDelayed(this, 5000);
        }
    };
    private final Runnable inventoryRefresh = this::refresh;
    /**
     * Re-fetches metadata every 60 s. refresh() itself returns early while expired or offline, but
     * the loop keeps running.
     */
    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            if (!active || destroyed) return;
            refresh();
            main.postDelayed(this, 60000);
        }
    };
    /**
     * Login flow id shared between the password step and the later code step. Empty means the next
     * login() opens a new flow.
     */
    private String flow = "";

    interface Listener {
        void snapshot(JSONObject data);

        void connection(boolean live, String message);

        void change(String id, JSONObject state);
    }

    /**
     * On failure, error is set. login() can also pass a hint object, {"restart": true}, together
     * with the error.
     */
    interface Callback {
        void done(JSONObject data, String error);
    }

    /**
     * The application context is used for storage and network watching. NetworkWatch reports
     * availability into networkChanged through main.
     */
    Gateway(Context context) {
        session = new NativeSession(context.getApplicationContext());
        network = new NetworkWatch(context.getApplicationContext(), main, this::networkChanged);
    }

    /**
     * Its message passes through message() unchanged, because it is short and matches none of the
     * network patterns. refresh() detects expiry by finding that text in the error string.
     */
    private static final class AuthFailure extends IOException {
        AuthFailure() {
            super("登录已过期，请重新登录");
        }
    }

    /**
     * Returns the stored token while it has more than 60 s left; with 30 s left it refreshes
     * instead. Being synchronized, a second worker waits here and then reads the token the first
     * one saved. The epoch is taken before the network call. If a login, logout or reset bumped it
     * meanwhile, the new token is thrown away rather than written over newer credentials.
     */
    synchronized String access() throws Exception {
        int epoch;
        JSONObject session;
        synchronized (credentialsLock) {
            epoch = credentialEpoch;
            session = this.session.load();
            if (session.optLong("expires") > System.currentTimeMillis() + 60000)
                return session.getString("access_token");
        }
        // No refresh token means signed out, and callers map this to expiry.
        if (session.optString("refresh_token").isEmpty()) throw new AuthFailure();
        JSONObject tokens = raw("/auth/token", new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", session.getString("refresh_token")).add("client_id", CLIENT).build(), "POST", null);
        synchronized (credentialsLock) {
            if (epoch != credentialEpoch) throw new AuthFailure();
            // expires_in is in seconds: 1800 becomes now plus 1,800,000 ms.
            session.put("access_token", tokens.getString("access_token")).put("expires", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L);
            this.session.save(session);
            return session.getString("access_token");
        }
    }

    /**
     * Forces the next access() to refresh by zeroing expires. It is skipped when there is no
     * refresh token, so a cleared session is not written back with only an expires field.
     */
    private void invalidateAccess() {
        synchronized (credentialsLock) {
            try {
                JSONObject session = this.session.load();
                if (!session.optString("refresh_token").isEmpty()) {
                    session.put("expires", 0);
                    this.session.save(session);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends one request to ROOT and returns JSON. An empty body gives {}, and a top-level array is
     * wrapped as {"items": [...]}.
     */
    private JSONObject raw(String path, RequestBody body, String method, String token) throws Exception {
        if (!path.startsWith("/") || path.startsWith("//"))
            throw new IOException("无效请求地址");
        Request.Builder request = new Request.Builder().url(ROOT + path).header("User-Agent", "HomeHubNative/0.6.0").header("Accept", "application/json").header("Cache-Control", "no-store");
        if (token != null) request.header("Authorization", "Bearer " + token);
        request.method(method, body);
        try (Response response = http.newCall(request.build()).execute()) {
            // Any 401, or a 400 from the token endpoint (a rejected refresh token or code), is
            // raised as AuthFailure before the body is read.
            if (response.code() == 401 || path.equals("/auth/token") && response.code() == 400)
                throw new AuthFailure();
            // The declared length is checked first, and the byte count is checked again while
            // reading, since the length may be unknown (-1).
            if (response.body() != null && response.body().contentLength() > 2_000_000)
                throw new IOException("网关响应过大");
            String text = "{}";
            if (response.body() != null) {
                try (InputStream input = response.body().byteStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (output.size() + count > 2_000_000)
                            throw new IOException("网关响应过大");
                        output.write(buffer, 0, count);
                    }
                    text = output.toString("UTF-8");
                }
            }
            if (text.length() > 2_000_000)
                throw new IOException("网关响应过大");
            if (!response.isSuccessful()) {
                // Status-based fallback text. A JSON body's "error", then "message", field
                // replaces it, and anything over 400 chars is replaced with a generic message.
                String message = response.code() == 403 ? "当前账号没有此操作权限"
                        : response.code() == 404 ? "内容已不存在，请刷新后重试"
                        : response.code() == 429 ? "操作太频繁，请稍后再试"
                        : response.code() >= 500 ? "家庭服务暂时不可用，请稍后重试"
                        : "请求未完成（" + response.code() + "）";
                try {
                    JSONObject error = new JSONObject(text);
                    message = error.optString("error", error.optString("message", message));
                } catch (Exception ignored) {
                }
                if (message.length() > 400)
                    message = "请求未完成，请稍后重试";
                throw new IOException(message);
            }
            if (text.trim().isEmpty()) return new JSONObject();
            return text.trim().startsWith("[") ? new JSONObject().put("items", new JSONArray(text)) : new JSONObject(text);
        }
    }

    /**
     * The epoch is captured on the calling thread. The result is posted to main and dropped if
     * credentials changed or the instance was destroyed meanwhile.
     */
    void request(String path, JSONObject payload, String method, Callback callback) {
        if (destroyed) return;
        int epoch = credentialEpoch;
        workers.execute(() -> {
            JSONObject value = null;
            String error = null;
            try {
                RequestBody body = payload == null ? null
                        : RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
                try {
                    String token = access();
                    if (epoch != credentialEpoch) throw new AuthFailure();
                    value = raw(path, body, method, token);
                } catch (AuthFailure expired) {
                    // A different epoch means the expiry concerns old credentials, so it is
                    // reported without a retry.
                    if (epoch != credentialEpoch) throw expired;
                    invalidateAccess();
                    // Only idempotent requests are retried with a fresh token
                    if (!"GET".equals(method)) throw expired;
                    value = raw(path, null, method, access());
                }
            } catch (Exception exception) {
                error = message(exception);
            }
            JSONObject result = value;
            String problem = error;
            main.post(() -> {
                if (!destroyed && epoch == credentialEpoch) callback.done(result, problem);
            });
        });
    }

    void get(String path, Callback callback) {
        request(path, null, "GET", callback);
    }

    void post(String path, JSONObject payload, Callback callback) {
        request(path, payload, "POST", callback);
    }

    /**
     * Opens a separate, short-lived socket for one command: authenticate, send the command as id
     * 1, and wait up to 25 s for result id 1. The socket is cancelled in finally on every path.
     * The one-element arrays carry values out of the listener thread, and the latch's countDown
     * and await publish them to this worker.
     */
    void ws(JSONObject command, Callback callback) {
        if (destroyed) return;
        int epoch = credentialEpoch;
        workers.execute(() -> {
            JSONObject value = null;
            String error = null;
            WebSocket current = null;
            try {
                String token = access();
                if (epoch != credentialEpoch) throw new AuthFailure();
                CountDownLatch done = new CountDownLatch(1);
                JSONObject[] reply = new JSONObject[1];
                Exception[] failure = new Exception[1];
                // Copied through its string form, so adding "id" does not change the caller's
                // object.
                JSONObject requestMessage = new JSONObject(command.toString()).put("id", 1);
                current = http.newWebSocket(new Request.Builder().url(ROOT.replace("https:", "wss:") + "/api/websocket").build(), new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        try {
                            if (text.length() > 1_000_000)
                                throw new IOException("返回内容过大");
                            JSONObject message = new JSONObject(text);
                            String type = message.optString("type");
                            if (type.equals("auth_required"))
                                socket.send(new JSONObject().put("type", "auth").put("access_token", token).toString());
                            else if (type.equals("auth_ok")) {
                                // Credentials changed during the handshake, so the command is not
                                // sent under the old token.
                                if (epoch != credentialEpoch)
                                    throw new AuthFailure();
                                socket.send(requestMessage.toString());
                            } else if (type.equals("auth_invalid")) {
                                invalidateAccess();
                                throw new AuthFailure();
                            }
                            else if (type.equals("result") && message.optInt("id") == 1) {
                                if (!message.optBoolean("success")) {
                                    JSONObject problem = message.optJSONObject("error");
                                    // The error code picks the message: permission, wrong current
                                    // password, name already taken, or a generic text that
                                    // includes the code.
                                    String code = problem == null ? "" : problem.optString("code");
                                    throw new IOException(code.contains("unauthorized") ? "当前账号没有此操作权限"
                                            : code.equals("invalid_current_password") ? "当前密码不正确"
                                            : code.contains("already_exists") ? "此登录名已被使用"
                                            : "操作未完成，请刷新核对（" + code + "）");
                                }
                                reply[0] = new JSONObject().put("result", message.opt("result"));
                                done.countDown();
                            }
                        } catch (Exception exception) {
                            failure[0] = exception;
                            done.countDown();
                        }
                    }
                    @Override
                    public void onFailure(WebSocket socket, Throwable throwable, Response response) {
                        failure[0] = new IOException("家庭连接中断，请核对操作结果");
                        done.countDown();
                    }
                    @Override
                    public void onClosed(WebSocket socket, int code, String reason) {
                        // A close after a reply has arrived does not overwrite that reply or count
                        // down again.
                        if (reply[0] == null) {
                            failure[0] = new IOException("连接已关闭，请刷新核对");
                            done.countDown();
                        }
                    }
                });
                // A timeout becomes SocketTimeoutException, which message() turns into the
                // connection-timeout text.
                if (!done.await(25, TimeUnit.SECONDS))
                    throw new SocketTimeoutException();
                if (failure[0] != null)
                    throw failure[0];
                value = reply[0];
            } catch (Exception exception) {
                error = message(exception);
            } finally {
                if (current != null) current.cancel();
            }
            JSONObject result = value;
            String problem = error;
            main.post(() -> {
                if (!destroyed && epoch == credentialEpoch) callback.done(result, problem);
            });
        });
    }

    /**
     * Turns exceptions into user text. Typed network and JSON failures get fixed messages. Other
     * messages pass through unless null, over 400 chars, or matching low-level socket wording.
     * Server messages from raw() and ws() therefore reach the user as-is.
     */
    static String message(Exception exception) {
        if (exception instanceof SocketTimeoutException || exception instanceof InterruptedIOException)
            return "连接超时，请检查网络后重试";
        if (exception instanceof UnknownHostException)
            return "家庭域名暂时无法连接，请检查网络";
        if (exception instanceof ConnectException)
            return "暂时连不上家庭网关，请稍后重试";
        if (exception instanceof SSLException)
            return "安全连接暂未建立，请稍后重试";
        if (exception instanceof JSONException)
            return "返回信息暂时无法读取，请重试";
        String raw = exception.getMessage();
        if (raw == null || raw.length() > 400)
            return "连接未完成，请检查网络";
        if (raw.matches("(?s).*(Socket|stream was reset|Failed to connect|unexpected end of stream|Canceled|Network is unreachable).*"))
            return "连接暂未完成，请检查网络后重试";
        return raw;
    }

    /**
     * Calls are ignored while a login is in flight. loginBusy is cleared only by the result of the
     * latest sequence, by resetSession(), or by a logout that supersedes it.
     */
    void login(String username, String password, String code, Callback callback) {
        if (destroyed || loginBusy) return;
        loginBusy = true;
        // sequence marks this attempt as the latest. flow is read here on the caller's thread, so
        // a code step continues the flow left by the password step.
        int epoch = credentialEpoch, sequence = ++loginSequence;
        String activeFlow = flow;
        workers.execute(() -> {
            JSONObject outcome = null;
            String error = null;
            try {
                // With no stored flow, a new one is opened and its flow_id taken from the reply.
                String current = activeFlow.isEmpty() ? raw("/auth/login_flow", RequestBody.create(new JSONObject().put("client_id", CLIENT).put("handler", new JSONArray().put("homeassistant").put(JSONObject.NULL)).put("redirect_uri", REDIRECT).toString(), MediaType.get("application/json")), "POST", null).getString("flow_id") : activeFlow;
                synchronized (credentialsLock) {
                    // A reset, logout or newer login moved on, so this attempt stops before
                    // storing its flow.
                    if (epoch != credentialEpoch || sequence != loginSequence)
                        throw new AuthFailure();
                    flow = current;
                }
                JSONObject step = new JSONObject().put("client_id", CLIENT);
                if (code.isEmpty()) step.put("username", username).put("password", password);
                else step.put("code", code);
                JSONObject result = raw("/auth/login_flow/" + current, RequestBody.create(step.toString(), MediaType.get("application/json")), "POST", null);
                // create_entry carries an authorization code in "result". It is exchanged for
                // tokens, which are saved with an absolute expires, and the epoch is bumped.
                if ("create_entry".equals(result.optString("type"))) {
                    JSONObject tokens = raw("/auth/token", new FormBody.Builder().add("grant_type", "authorization_code").add("code", result.getString("result")).add("client_id", CLIENT).build(), "POST", null);
                    synchronized (credentialsLock) {
                        if (epoch != credentialEpoch)
                            throw new AuthFailure();
                        tokens.put("expires", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L);
                        session.save(tokens);
                        credentialEpoch++;
                        flow = "";
                    }
                    outcome = new JSONObject().put("logged_in", true);
                } else {
                    JSONObject errors = result.optJSONObject("errors");
                    if (errors != null && errors.length() > 0)
                        throw new IOException("账号、密码或验证码不正确，请重试");
                    // An mfa step keeps flow, so the next login() call with a code continues it.
                    if ("mfa".equals(result.optString("step_id"))) outcome = new JSONObject().put("mfa", true);
                    else {
                        // Any other step id ends the flow, and the next attempt starts over.
                        flow = "";
                        throw new IOException("账号、密码或验证码不正确，请重试");
                    }
                }
            } catch (Exception exception) {
                error = message(exception);
                synchronized (credentialsLock) {
                    // Only the latest attempt clears flow. A failed code submission also returns
                    // {"restart": true} with the error.
                    if (sequence == loginSequence) {
                        flow = "";
                        if (!code.isEmpty()) try {
                            outcome = new JSONObject().put("restart", true);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
            JSONObject result = outcome;
            String problem = error;
            main.post(() -> {
                // Superseded attempts are dropped without touching loginBusy, which the newer
                // attempt owns.
                if (sequence != loginSequence) return;
                loginBusy = false;
                // A successful login has already bumped the epoch by one
                if (!destroyed && (epoch == credentialEpoch || result != null && result.optBoolean("logged_in") && epoch + 1 == credentialEpoch))
                    callback.done(result, problem);
            });
        });
    }

    boolean hasSession() {
        try {
            return !session.load().optString("refresh_token").isEmpty();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * If already active, it only replays the current status to the new listener. Otherwise
     * network.start() reports current availability, and the refresh and heartbeat loops begin.
     */
    void start(Listener listener) {
        this.listener = listener;
        if (active) {
            notifyConnection(live(), authExpired ? "登录已过期，请在“我的”重新登录" : live() ? "实时连接 · 状态已同步" : "正在重新连接家庭…");
            return;
        }
        active = true;
        authExpired = false;
        retries = 0;
        networkAvailable = network.start();
        if (networkAvailable) connect();
        else notifyConnection(false, "手机暂无网络 · 联网后自动恢复");
        main.postDelayed(periodicRefresh, 60000);
        main.postDelayed(heartbeat, 5000);
    }

    /**
     * Cancels the connection-path runnables. The heartbeat and periodic loops are left running,
     * and inventoryRefresh is removed separately by callers.
     */
    private void cancelConnectionTasks() {
        main.removeCallbacks(reconnect);
        main.removeCallbacks(handshakeTimeout);
        main.removeCallbacks(refreshRetry);
        main.removeCallbacks(networkReconnect);
    }

    /**
     * Every caller bumps generation first. So the onFailure or onClosed that cancel() triggers
     * posts disconnected() with a stale epoch and is ignored.
     */
    private void clearSocket() {
        subscribed = published = refreshing = refreshQueued = false;
        pendingPing = 0;
        lastPingAt = 0;
        sync.reset();
        if (socket != null) {
            WebSocket old = socket;
            socket = null;
            old.cancel();
        }
    }

    /**
     * generation and refreshSequence are bumped, so pending socket and refresh callbacks return
     * early. Clearing listener means a later start() must supply one again.
     */
    void stop() {
        active = false;
        generation++;
        refreshSequence++;
        network.stop();
        cancelConnectionTasks();
        main.removeCallbacks(inventoryRefresh);
        main.removeCallbacks(periodicRefresh);
        main.removeCallbacks(heartbeat);
        clearSocket();
        listener = null;
    }

    /**
     * Any change, up or down, tears the socket down. A return of the network schedules a fresh
     * connect with retries reset to zero, unless the login has expired.
     */
    private void networkChanged(boolean available) {
        if (!active || destroyed) return;
        networkAvailable = available;
        generation++;
        refreshSequence++;
        cancelConnectionTasks();
        main.removeCallbacks(inventoryRefresh);
        clearSocket();
        if (authExpired) {
            notifyConnection(false, "登录已过期，请在“我的”重新登录");
            return;
        }
        notifyConnection(false, available ? "网络已恢复 · 正在同步家庭…" : "手机暂无网络 · 联网后自动恢复");
        if (available) {
            retries = 0;
            // Pooled connections may belong to the previous network
            workers.execute(() -> http.connectionPool().evictAll());
            main.postDelayed(networkReconnect, 300);
        }
    }

    /**
     * Stops without scheduling a reconnect. authExpired is cleared only by start(), which retry()
     * reaches through stop().
     */
    private void expired() {
        generation++;
        refreshSequence++;
        authExpired = true;
        cancelConnectionTasks();
        main.removeCallbacks(inventoryRefresh);
        clearSocket();
        notifyConnection(false, "登录已过期，请在“我的”重新登录");
    }

    /**
     * Debounces: several calls within 1 s leave one pending refresh.
     */
    void inventoryChanged() {
        if (!active || destroyed || authExpired || !networkAvailable) return;
        main.removeCallbacks(inventoryRefresh);
        main.postDelayed(inventoryRefresh, 1000);
    }

    void refresh() {
        if (!active || destroyed || authExpired || !networkAvailable) return;
        // Only one refresh runs at a time. A request made meanwhile is replayed through
        // inventoryChanged() once this one succeeds. One started under older credentials no longer
        // counts, since request() drops its result.
        if (refreshing && refreshEpoch == credentialEpoch) {
            refreshQueued = true;
            return;
        }
        main.removeCallbacks(refreshRetry);
        refreshing = true;
        refreshEpoch = credentialEpoch;
        notifyConnection(live(), "正在同步设备…");
        // The callback checks both values, so a reconnect or teardown after this point discards
        // its result.
        int epoch = generation, sequence = ++refreshSequence;
        get("/api/homehub/state", (data, error) -> {
            if (!active || epoch != generation || sequence != refreshSequence) return;
            refreshing = false;
            if (error != null) {
                if (error.contains("登录已过期")) {
                    expired();
                    return;
                }
                notifyConnection(live(), live() ? "实时连接正常，刷新暂未完成" : "同步未完成，正在重试…");
                // Backoff grows by 3 s per failure, capped at 15 s: 3 s, 6 s, 9 s, 12 s, then 15 s
                // from the fifth failure on.
                int delay = Math.min(15000, 3000 * ++refreshFailures);
                main.postDelayed(refreshRetry, delay);
                return;
            }
            refreshFailures = 0;
            sync.metadata(data);
            // Forced, so the listener gets a full snapshot that includes the new metadata.
            publish(true);
            if (refreshQueued) {
                refreshQueued = false;
                inventoryChanged();
            }
        });
    }

    /**
     * Needs a subscription, ready sync data and a listener. Unforced calls publish only the first
     * snapshot of a connection; success resets backoff and cancels the handshake timeout.
     */
    private void publish(boolean force) {
        if (!subscribed || !sync.ready() || listener == null) return;
        try {
            if (force || !published) {
                listener.snapshot(sync.snapshot());
                published = true;
                retries = 0;
                main.removeCallbacks(handshakeTimeout);
                notifyConnection(true, "实时连接 · 状态已同步");
            }
        } catch (JSONException exception) {
            notifyConnection(false, "状态同步未完成");
        }
    }

    private void notifyConnection(boolean ok, String text) {
        if (listener != null) listener.connection(ok, text);
    }

    /**
     * Claims a new generation, fetches a token on a worker, then opens the socket on main only if
     * that generation is still current. Each listener callback posts back to main and checks its
     * captured epoch first.
     */
    private void connect() {
        if (!active || destroyed || authExpired || !networkAvailable) return;
        cancelConnectionTasks();
        main.removeCallbacks(inventoryRefresh);
        int epoch = ++generation;
        refreshSequence++;
        clearSocket();
        notifyConnection(false, retries == 0 ? "正在同步家庭…" : "连接中断，正在重连…");
        workers.execute(() -> {
            try {
                String token = access();
                main.post(() -> {
                    if (!active || epoch != generation) return;
                    WebSocketListener socketListener = new WebSocketListener() {
                        @Override
                        public void onMessage(WebSocket current, String text) {
                            try {
                                JSONObject message = new JSONObject(text);
                                String type = message.optString("type");
                                // Clears the pending ping only for the latest ping's id, so a late
                                // pong from an earlier ping does not count.
                                if ("pong".equals(type)) {
                                    main.post(() -> {
                                        if (active && epoch == generation
                                                && message.optInt("id") == pendingPing)
                                            pendingPing = 0;
                                    });
                                    return;
                                }
                                if ("auth_required".equals(type))
                                    current.send(new JSONObject().put("type", "auth").put("access_token", token).toString());
                                else if ("auth_ok".equals(type)) {
                                    // id 1 carries entity state, ids 2-4 the registry events
                                    current.send(new JSONObject().put("id", 1).put("type", "subscribe_entities").toString());
                                    // Sent with ids 2, 3 and 4 in this order, which the event
                                    // branch below relies on.
                                    String[] events = {"device_registry_updated", "entity_registry_updated", "area_registry_updated"};
                                    for (int index = 0; index < events.length; index++)
                                        current.send(new JSONObject().put("id", index + 2).put("type", "subscribe_events").put("event_type", events[index]).toString());
                                } else if ("auth_invalid".equals(type)) {
                                    // The token was rejected. The next access() is forced to
                                    // refresh, and disconnected() schedules a backoff reconnect.
                                    // The onClosed that follows finds generation already bumped
                                    // and does nothing.
                                    current.close(1008, "Auth expired");
                                    main.post(() -> {
                                        if (epoch == generation) {
                                            invalidateAccess();
                                            disconnected(epoch);
                                        }
                                    });
                                }
                                else if ("result".equals(type) && message.optInt("id") == 1) {
                                    if (!message.optBoolean("success")) {
                                        current.close(1008, "Subscription failed");
                                        main.post(() -> disconnected(epoch));
                                        return;
                                    }
                                    // lastPingAt starts here, so the first app ping goes out 15 s
                                    // after subscribing. refresh() loads metadata, and
                                    // publish(false) sends the snapshot once sync is ready.
                                    main.post(() -> {
                                        if (epoch != generation || !active) return;
                                        subscribed = true;
                                        lastPingAt = SystemClock.elapsedRealtime();
                                        refresh();
                                        publish(false);
                                    });
                                } else if ("event".equals(type) && message.optInt("id") >= 2 && message.optInt("id") <= 4) {
                                    main.post(() -> {
                                        if (active && epoch == generation) inventoryChanged();
                                    });
                                } else if ("event".equals(type) && message.optInt("id") == 1) {
                                    JSONObject event = message.optJSONObject("event");
                                    if (event == null) return;
                                    main.post(() -> {
                                        if (epoch != generation || !active || listener == null)
                                            return;
                                        eventCount++;
                                        lastEventAt = System.currentTimeMillis();
                                        try {
                                            Set<String> changed = sync.event(event);
                                            // Until the first snapshot is published, events only
                                            // feed sync, then publishing is retried.
                                            if (!published) {
                                                publish(false);
                                                return;
                                            }
                                            // An event with an "a" object or "r" array also
                                            // schedules a refresh, besides the per-id changes sent
                                            // below.
                                            if (event.optJSONObject("a") != null || event.optJSONArray("r") != null)
                                                inventoryChanged();
                                            for (String id : changed) {
                                                JSONObject item = sync.fields(id);
                                                if (item != null) listener.change(id, item);
                                            }
                                        } catch (JSONException exception) {
                                            disconnected(epoch);
                                        }
                                    });
                                }
                            } catch (Exception exception) {
                                // A message that fails to parse or handle drops this connection,
                                // and the cancel makes the teardown immediate.
                                main.post(() -> disconnected(epoch));
                                current.cancel();
                            }
                        }
                        @Override
                        public void onFailure(WebSocket current, Throwable error, Response response) {
                            main.post(() -> disconnected(epoch));
                        }
                        @Override
                        public void onClosed(WebSocket current, int code, String reason) {
                            main.post(() -> disconnected(epoch));
                        }
                    };
                    Request request = new Request.Builder().url(ROOT.replace("https:", "wss:") + "/api/websocket").header("User-Agent", "HomeHubNative/0.6.0").build();
                    socket = socketFactory == null ? http.newWebSocket(request, socketListener) : socketFactory.newWebSocket(request, socketListener);
                    main.postDelayed(handshakeTimeout, 20000);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    // Token failure before the socket opens means expiry, with no retries. Any
                    // other failure goes to backoff.
                    if (exception instanceof AuthFailure && epoch == generation && active) expired();
                    else disconnected(epoch);
                });
            }
        });
    }

    /**
     * Stale epochs are ignored, so one drop reported by several callbacks reconnects once. retries
     * goes back to zero in publish() and when the network returns.
     */
    private void disconnected(int epoch) {
        if (epoch != generation || !active || authExpired) return;
        generation++;
        refreshSequence++;
        cancelConnectionTasks();
        main.removeCallbacks(inventoryRefresh);
        clearSocket();
        if (!networkAvailable) {
            notifyConnection(false, "手机暂无网络 · 联网后自动恢复");
            return;
        }
        notifyConnection(false, "连接中断，正在重连…");
        // Exponential backoff: 1s, 2s, 4s, 8s, then capped at 15s
        int delay = Math.min(15000, 1000 * (1 << Math.min(retries++, 4)));
        main.postDelayed(reconnect, delay);
    }

    /**
     * Sends an app ping when 15 s have passed since the last one. If its pong has not arrived 10 s
     * after sending, the connection is dropped; for example, a ping sent at 100000 ms with no pong
     * by 110000 ms. A send() that returns false is also treated as a drop.
     */
    private void checkHeartbeat(long now) {
        if (!active || authExpired || !networkAvailable || !subscribed || socket == null) return;
        if (pendingPing != 0) {
            if (now - pingSentAt >= 10000) disconnected(generation);
            return;
        }
        if (now - lastPingAt < 15000) return;
        try {
            pendingPing = ++pingSequence;
            lastPingAt = now;
            pingSentAt = now;
            if (!socket.send(new JSONObject().put("id", pendingPing).put("type", "ping").toString()))
                disconnected(generation);
        } catch (JSONException exception) {
            disconnected(generation);
        }
    }

    boolean live() {
        return active && networkAvailable && !authExpired && subscribed && sync.ready();
    }

    boolean isRefreshing() {
        return refreshing;
    }

    /**
     * When live, only a refresh runs. Otherwise the whole connection restarts, with the listener
     * saved first because stop() clears it.
     */
    void retry() {
        if (destroyed) return;
        if (live()) refresh();
        else {
            Listener saved = listener;
            stop();
            if (saved != null) start(saved);
        }
    }

    long eventCount() {
        return eventCount;
    }

    long lastEventAt() {
        return lastEventAt;
    }

    /**
     * Bumping both counters makes every in-flight request, command, login and logout result be
     * dropped, and loginBusy is released at once. cancelAll stops calls already on the wire.
     */
    void resetSession() {
        stop();
        synchronized (credentialsLock) {
            credentialEpoch++;
            loginSequence++;
            flow = "";
            loginBusy = false;
            session.clear();
        }
        http.dispatcher().cancelAll();
    }

    /**
     * Revokes the refresh token, when one exists, before clearing it locally. If revocation fails,
     * the stored session is kept and an error is reported.
     */
    void logout(Callback callback) {
        if (destroyed || logoutBusy) return;
        logoutBusy = true;
        // sequence is the login count when logout began, used below to decide whether a pending
        // login is superseded.
        int epoch = credentialEpoch, sequence = loginSequence;
        workers.execute(() -> {
            try {
                JSONObject old;
                synchronized (credentialsLock) {
                    if (epoch != credentialEpoch)
                        throw new AuthFailure();
                    old = session.load();
                }
                String token = old.optString("refresh_token");
                if (!token.isEmpty()) raw("/auth/revoke", new FormBody.Builder().add("token", token).build(), "POST", null);
                synchronized (credentialsLock) {
                    if (epoch != credentialEpoch)
                        throw new AuthFailure();
                    session.clear();
                    credentialEpoch++;
                }
                main.post(() -> {
                    logoutBusy = false;
                    // A login in flight since before this logout is superseded, on main, and released,
                    // as its result is dropped. A login started since then is left to finish.
                    synchronized (credentialsLock) {
                        if (sequence == loginSequence) {
                            loginSequence++;
                            loginBusy = false;
                        }
                    }
                    // This logout bumped the epoch by exactly one, so its own success still passes
                    // the epoch check.
                    if (!destroyed && epoch + 1 == credentialEpoch)
                        callback.done(new JSONObject(), null);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    logoutBusy = false;
                    if (!destroyed && epoch == credentialEpoch)
                        callback.done(null, "退出未完成，请检查网络后重试");
                });
            }
        });
    }

    /**
     * stop() runs before destroyed is set, so its teardown is not cut short. Queued tasks still
     * run after shutdown(), including the eviction, but their results are dropped by destroyed and
     * the epoch bump.
     */
    void destroy() {
        if (destroyed) return;
        stop();
        destroyed = true;
        credentialEpoch++;
        http.dispatcher().cancelAll();
        workers.execute(() -> http.connectionPool().evictAll());
        workers.shutdown();
    }
}
