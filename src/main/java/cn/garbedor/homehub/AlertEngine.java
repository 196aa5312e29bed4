/*
 * Runs one alert check against the home gateway. It pairs the device if needed, polls for alerts,
 * and shows new ones as notifications filtered by per-owner preferences and a ledger. It then
 * records status and acknowledges what it delivered. The session fields are a snapshot of the
 * "alerts" preferences taken by captureSession(). currentSession() is rechecked after each slow
 * step, so a stop, a settings change or a re-pairing abandons the run without writing stale state.
 * poll() returns false only when the run should be retried.
 */
package cn.garbedor.homehub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AlertEngine {
  /**
   * Serializes delivery across engines, so two concurrent polls cannot both pass the ledger check
   * for the same alert before either consumes it.
   */
  private static final Object DELIVERY_LOCK = new Object();
  /**
   * Makes checking the session and changing the pairing data a single step with respect to other
   * holders of the lock.
   */
  static final Object SESSION_LOCK = new Object();

  interface Transport { JSONObject call(String action, JSONObject body) throws Exception; }
  interface Delivery { void send(JSONObject alert, String key) throws Exception; }

  final Context context;
  final SharedPreferences settings;
  final NotificationManager manager;
  Transport transport;
  Delivery delivery;
  /**
   * Snapshot values that currentSession compares one by one against the live preferences.
   */
  long generation;
  String owner, deviceId, sealed, mode, token;
  /**
   * Volatile because stop() is called from the main thread while poll runs on a worker thread.
   */
  volatile boolean stopped;

  AlertEngine(Context context) {
    this.context = context.getApplicationContext();
    settings = this.context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    token = "";
    manager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    manager.createNotificationChannel(
        new NotificationChannel("alerts", "家居异常提醒", NotificationManager.IMPORTANCE_HIGH));
    captureSession();
    transport = this::request;
    delivery = this::notify;
  }

  void captureSession() {
    generation = settings.getLong("generation", 0);
    owner = settings.getString("policy_owner", "");
    deviceId = settings.getString("device_id", "");
    sealed = settings.getString("sealed_token", "");
    mode = settings.getString("mode", "light");
  }

  // True while the settings still match the session captured at start.
  boolean currentSession() {
    return !stopped && settings.getBoolean("enabled", false)
        && !settings.getBoolean("suspended", false)
        && generation == settings.getLong("generation", 0)
        && owner.equals(settings.getString("policy_owner", ""))
        && deviceId.equals(settings.getString("device_id", ""))
        && sealed.equals(settings.getString("sealed_token", ""))
        && mode.equals(settings.getString("mode", "light"));
  }

  void stop() { stopped = true; }

  void enroll(String code) throws Exception {
    if (!currentSession()) throw new CancellationException();
    token = Vault.load(context);
    // Enrolls only when no token is stored and the code is 32 to 128 characters long; otherwise
    // any stored token is used as it is.
    if (token.isEmpty() && code != null && code.length() >= 32 && code.length() <= 128) {
      var response = transport.call("enroll", new JSONObject().put("code", code));
      // The network call runs outside the lock, and the session is rechecked inside it. A stop or
      // clear that happened during the call therefore wins over the new pairing.
      synchronized (SESSION_LOCK) {
        if (!currentSession()) throw new CancellationException();
        var issued = response.getString("token");
        var id = response.getString("device_id");
        if (issued.isEmpty() || id.isEmpty()) throw new SecurityException("提醒配对信息不完整");
        Vault.save(context, issued);
        settings.edit().putString("device_id", id).commit();
        token = issued;
        // Takes a new snapshot because device_id just changed; without it currentSession would
        // fail at once against the new value.
        captureSession();
      }
    }
    if (token.isEmpty()) throw new SecurityException("提醒需要重新配对");
  }

  void status(String text) {
    // Status writes are dropped once the session is stale, so an old run cannot overwrite newer
    // text.
    if (currentSession()) settings.edit().putString("status", text).apply();
  }

  void notify(JSONObject alert, String key) {
    // Request code 1 with UPDATE_CURRENT means every alert notification shares one PendingIntent
    // that opens the main activity with the open_alerts extra.
    var openApp = PendingIntent.getActivity(context, 1,
        new Intent(context, MainActivity.class)
            .putExtra("open_alerts", true),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      var notification = new Notification.Builder(context, "alerts")
          .setSmallIcon(android.R.drawable.ic_dialog_alert)
          .setContentTitle(alert.optString("title", "家居提醒"))
          .setContentText(alert.optString("message"))
          .setStyle(new Notification.BigTextStyle().bigText(alert.optString("message")))
          .setContentIntent(openApp)
          .setAutoCancel(true)
          .setVisibility(Notification.VISIBILITY_PRIVATE)
          .build();
    // The tag is the delivery key and the id is fixed, so a later alert with the same key replaces
    // the earlier notification instead of stacking.
    manager.notify(key, 2, notification);
  }

  boolean poll() {
    // A stale session counts as complete (true), so no retry is requested.
    if (!currentSession()) return true;
    try {
      if (token.isEmpty()) enroll(null);
      if (!currentSession()) return true;
      var result = transport.call("poll", null);
      if (!currentSession()) return true;
      var alerts = result.getJSONArray("alerts");
      var seen = new JSONArray();
      var policy = new HomePreferences(context, owner);
      var channel = manager.getNotificationChannel("alerts");
      // Computed once before the loop. If notifications are off, alerts are still passed to the
      // ledger but none are delivered or acknowledged.
      var granted = manager.areNotificationsEnabled()
          && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
      synchronized (DELIVERY_LOCK) {
        var ledger = new AlertLedger(context, owner, deviceId);
        for (int i = 0; i < alerts.length(); i++) {
          if (!currentSession()) return true;
          var alert = alerts.optJSONObject(i);
          if (alert == null || alert.optString("id").isEmpty() || ledger.seen(alert.optString("id")))
            continue;
          var now = System.currentTimeMillis();
          var deliver = granted && ledger.allow(alert, policy, now);
          if (deliver) {
              delivery.send(alert, "homehub-device:" + policy.deliveryKey(alert));
          }
          // Consume runs whether or not the alert was delivered and is told the outcome. Only
          // delivered ids are collected for the acknowledgement.
          ledger.consume(alert, deliver, policy, now);
          if (deliver) seen.put(alert.getString("id"));
        }
      }
      if (!currentSession()) return true;
      status(granted
          ? (policy.number("pause_until", 0L) > System.currentTimeMillis()
              ? "已检查 · 提醒暂时静音" : "已检查 · 按提醒偏好接收消息")
          : "已检查 · 系统通知未开启");
      settings.edit().putLong("last_poll", System.currentTimeMillis()).apply();
      // A failed acknowledgement is ignored, and the run still counts as complete.
      try {
        if (seen.length() > 0 && currentSession()) {
          transport.call("ack", new JSONObject().put("ids", seen));
        }
      } catch (Exception ignored) {}
      return true;
    } catch (SecurityException error) {
      synchronized (SESSION_LOCK) {
        if (currentSession()) {
          status("提醒授权已失效，请重新开启提醒");
          settings.edit().putBoolean("enabled", false).remove("sealed_token").apply();
        }
      }
      return true;
    } catch (Exception error) {
      if (currentSession()) status("暂时未能检查 · 下次继续重试");
      return false;
    }
  }

  private JSONObject request(String action, JSONObject body) throws Exception {
    var route = new URL("https://gateway.example/api/homehub/phone-alerts/" + action);
    var connection = (HttpsURLConnection) route.openConnection();
    // Redirects are not followed, so a redirect becomes a non-200 status and ends as an
    // IOException.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("User-Agent",
        AppVersion.agent(context, "Alerts"));
    connection.setRequestProperty("Accept", "application/json");
    if (!"enroll".equals(action)) {
      // Enroll is the only call sent without the token header.
      connection.setRequestProperty("X-HomeHub-Alert-Token", token);
    }
    try {
      // A null body leaves the request as a GET, which is how poll calls it.
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try (var out = connection.getOutputStream()) { out.write(bytes); }
      }
      int status = connection.getResponseCode();
      // Only a 403 that carries the "invalid" marker header is treated as revoked authorization;
      // any other 403 is an ordinary failure.
      if (status == HttpsURLConnection.HTTP_FORBIDDEN && "invalid".equals(
          connection.getHeaderField("X-HomeHub-Alert-Auth"))) {
        throw new SecurityException("授权已撤销");
      }
      if (status != HttpsURLConnection.HTTP_OK) {
        throw new IOException("提醒检查未完成");
      }
      var response = new ByteArrayOutputStream();
      var chunk = new byte[4096];
      try (var in = connection.getInputStream()) {
        for (int read; (read = in.read(chunk)) != -1;) {
          response.write(chunk, 0, read);
          // The body is capped at 64 KiB. The check runs after each chunk, so at most one
          // 4096-byte chunk past the limit is buffered.
          if (response.size() > 65536) throw new IOException("提醒响应过大");
        }
      }
      return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
    }
  }
}
