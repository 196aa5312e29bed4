/*
 * Bridges the hosted web page and the background alert service. handle() reads an action and a
 * request id from a URI, updates the "alerts" preferences, and starts or stops AlertService.
 * publish() answers by dispatching a JSON status event into the page. Starting may first need a
 * runtime notification permission prompt. In that case the code and request id wait in fields
 * until permissionResult() or the direct path reaches startPending(). Events are sent only while
 * the WebView shows the trusted local index page.
 */
package cn.garbedor.homehub;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;

final class AlertControls {
  private final Activity activity;
  private final WebView web;
  /**
   * Pending start arguments, set in handle() before a possible permission prompt. startPending()
   * clears them in its finally block, and a denied result clears them too.
   */
  private String pendingCode = null, pendingRequest = "";

  AlertControls(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
  }

  /**
   * Notifications count as allowed when the app-level switch is on and the "alerts" channel either
   * does not exist yet or is not set to none importance.
   */
  private boolean permission() {
    var manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    if (!manager.areNotificationsEnabled()) return false;
    var channel = manager.getNotificationChannel("alerts");
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  void publish(String requestId) {
    publish(requestId, "");
  }

  private void publish(String requestId, String error) {
    var current = web.getUrl() == null ? "" : web.getUrl();
    var uri = Uri.parse(current);
    // Checks the page currently loaded, not the requesting URI, so the reply is dropped if the
    // WebView has navigated elsewhere.
    if (!MainActivity.trusted(uri) || !"/local/homehub/index.html".equals(uri.getPath())) {
      return;
    }
    // Any failure while building or sending the JSON is swallowed, so the page just gets no event.
    // "paired" only reflects whether a sealed token is stored.
    try {
      var result = new JSONObject()
          .put("request_id", requestId)
          .put("error", error)
          .put("version", "0.3.2")
          .put("enabled", prefs().getBoolean("enabled", false))
          .put("running", prefs().getBoolean("running", false))
          .put("permission", permission())
          .put("paired", !prefs().getString("sealed_token", "").isEmpty())
          .put("device_id", prefs().getString("device_id", ""))
          .put("device_name", Build.MODEL)
          .put("status", prefs().getString("status", "尚未开启提醒"))
          .put("last_poll", prefs().getLong("last_poll", 0));
      var message = result.toString();
      web.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('homehub-native-alerts',{detail:" + message + "}))",
          null);
    } catch (Exception ignored) {}
  }

  void handle(Uri uri) {
    var action = uri.getQueryParameter("action");
    var requestId = uri.getQueryParameter("request_id");
    // Requests without a 16 to 64 character lowercase hex id are ignored with no reply, since
    // there is nothing to answer to.
    if (requestId == null || !requestId.matches("[a-f0-9]{16,64}")) return;
    if ("status".equals(action)) {
      publish(requestId);
      return;
    }
    if ("settings".equals(action)) {
      activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
      publish(requestId);
      return;
    }
    if ("stop".equals(action) || "clear".equals(action)) {
      prefs().edit().putBoolean("enabled", false)
          .putString("status", "已关闭后台提醒").apply();
      activity.stopService(new Intent(activity, AlertService.class));
      if ("clear".equals(action)) {
        // "clear" also drops the pairing data, so a later start needs a fresh code.
        prefs().edit().remove("sealed_token").remove("device_id")
            .remove("seen").remove("last_poll").apply();
      }
      publish(requestId);
      return;
    }
    if (!"start".equals(action)) return;
    var code = uri.getQueryParameter("code");
    // A start needs either a code or an earlier pairing; with a stored token the code may be
    // absent.
    if ((code == null || code.isEmpty()) && prefs().getString("sealed_token", "").isEmpty()) {
      publish(requestId, "请先完成提醒授权");
      return;
    }
    if (code != null && !code.isEmpty() && !code.matches("[A-Za-z0-9_-]{32,128}")) {
      publish(requestId, "提醒授权格式无效");
      return;
    }
    pendingCode = code;
    pendingRequest = requestId;
    try {
      // Only ask at runtime where the notification permission is a dangerous one.
      var permission = activity.getPackageManager()
          .getPermissionInfo(Manifest.permission.POST_NOTIFICATIONS, 0);
      if ((permission.protectionLevel & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE)
          == android.content.pm.PermissionInfo.PROTECTION_DANGEROUS
          && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        // Request code 501 is matched in permissionResult, which continues the start once the user
        // answers.
        activity.requestPermissions(
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 501);
        return;
      }
    } catch (PackageManager.NameNotFoundException ignored) {}
    startPending();
  }

  void permissionResult(int request, int[] grants) {
    if (request != 501) return;
    // An empty grants array, as delivered when the prompt is interrupted, is treated as a denial.
    if (grants.length == 0 || grants[0] != PackageManager.PERMISSION_GRANTED) {
      publish(pendingRequest, "通知未获允许，可在系统设置中开启");
      pendingCode = null;
      pendingRequest = "";
      return;
    }
    startPending();
  }

  private void startPending() {
    if (!permission()) {
      publish(pendingRequest, "请在系统设置中允许异常通知");
      pendingCode = null;
      return;
    }
    try {
      prefs().edit().putBoolean("enabled", true)
          .putString("status", "正在连接家庭网关").apply();
      var start = new Intent(activity, AlertService.class).setAction("START");
      if (pendingCode != null && !pendingCode.isEmpty()) {
        start.putExtra("pair_code", pendingCode);
      }
      activity.startForegroundService(start);
      publish(pendingRequest);
    } catch (Exception ignored) {
      prefs().edit().putBoolean("enabled", false).apply();
      publish(pendingRequest, "后台提醒未能启动，请重试");
    } finally {
      pendingCode = null;
      pendingRequest = "";
    }
  }
}
