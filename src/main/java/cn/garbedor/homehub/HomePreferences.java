/*
 * Keeps one user's notification and layout settings, and decides whether and how often an alert is
 * delivered. Every reader parses the stored JSON again through read(). Every synchronized writer
 * takes a fresh copy, changes one branch (a top-level value, "hidden", "devices" or an ordering
 * list) and commits the whole string back. The alert helpers derive an entity id and a category
 * from the alert JSON. accepts(), interval() and deliveryKey() then combine those with the global
 * and per-device settings.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All preferences for one user live in a single JSON string under "owner.<user id>". Every write
 * reads, changes and rewrites that whole object.
 */
final class HomePreferences {
  final SharedPreferences prefs;
  final String key;

  HomePreferences(Context context, String userId) {
    prefs = context.getSharedPreferences("home_preferences", Context.MODE_PRIVATE);
    key = "owner." + userId;
  }

  JSONObject read() {
    try {
      // A missing key yields "{}", and unparsable stored text falls back to an empty object, so
      // callers see defaults instead of an exception.
      return new JSONObject(prefs.getString(key, "{}"));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * Synchronizing on this instance keeps two read-modify-write cycles from overwriting each
   * other's change, and commit() writes before returning.
   */
  synchronized void put(String name, Object value) {
    JSONObject next = read();
    try {
      next.put(name, value);
      prefs.edit().putString(key, next.toString()).commit();
    } catch (JSONException ignored) {
    }
  }

  boolean flag(String name, boolean fallback) {
    return read().optBoolean(name, fallback);
  }

  long number(String name, long fallback) {
    return read().optLong(name, fallback);
  }

  boolean hidden(String entityId) {
    return read().optJSONObject("hidden") != null
        && read().optJSONObject("hidden").optBoolean(entityId);
  }

  synchronized void hide(String entityId, boolean value) {
    JSONObject next = read();
    JSONObject hidden = next.optJSONObject("hidden");
    if (hidden == null) {
      hidden = new JSONObject();
    }
    try {
      if (value) {
        hidden.put(entityId, true);
      } else {
        // Unhiding removes the key instead of storing false, so the map holds only hidden
        // entities.
        hidden.remove(entityId);
      }
      next.put("hidden", hidden);
      prefs.edit().putString(key, next.toString()).commit();
    } catch (JSONException ignored) {
    }
  }

  JSONObject device(String entityId) {
    JSONObject all = read().optJSONObject("devices");
    JSONObject device = all == null ? null : all.optJSONObject(entityId);
    // An absent device gives a new empty object, so opt lookups fall back to their defaults;
    // changes made to the returned object are not saved.
    return device == null ? new JSONObject() : device;
  }

  synchronized void device(String entityId, String name, Object value) {
    JSONObject next = read();
    JSONObject all = next.optJSONObject("devices");
    if (all == null) {
      all = new JSONObject();
    }
    JSONObject device = all.optJSONObject(entityId);
    if (device == null) {
      device = new JSONObject();
    }
    try {
      device.put(name, value);
      all.put(entityId, device);
      next.put("devices", all);
      prefs.edit().putString(key, next.toString()).commit();
    } catch (JSONException ignored) {
    }
  }

  static String entity(JSONObject alert) {
    String direct = alert.optString("entity_id");
    if (!direct.isEmpty()) return direct;
    String id = alert.optString("id");
    int separator = id.indexOf(':');
    // Example: an id of "light.kitchen:42" gives "light.kitchen"; "abc:1" (no dot) or ":x"
    // (separator at index 0) gives "".
    return separator > 0 && id.substring(0, separator).contains(".")
        ? id.substring(0, separator) : "";
  }

  static String type(JSONObject alert) {
    String title = alert.optString("title");
    String body = alert.optString("message");
    // The title check runs first, so it wins over any message keyword, and anything unmatched
    // counts as "safety".
    if (title.contains("状态提醒")) return "event";
    if (body.contains("离线") || body.contains("未连接")) return "connection";
    if (body.contains("电量")) return "battery";
    return "safety";
  }

  static boolean test(JSONObject alert) {
    return alert.optString("id").startsWith("test-");
  }

  boolean accepts(JSONObject alert, long now) {
    if (test(alert)) return true;
    // A pause that ends in the future, or a switched-off category flag such as notify_battery,
    // rejects the alert before per-device settings are read; test alerts skip every check.
    if (number("pause_until", 0) > now || !flag("notify_" + type(alert), true)) return false;
    JSONObject device = device(entity(alert));
    // Devices default to enabled, and a mute_until equal to now already counts as expired.
    return device.optBoolean("enabled", true)
        && device.optLong("mute_until", 0) <= now;
  }

  long interval(JSONObject alert) {
    if (type(alert).equals("event") || test(alert)) return 0;
    long deviceInterval = device(entity(alert)).optLong("interval_ms", -1);
    // A missing or negative device interval falls back to the global interval_ms, whose default is
    // 21,600,000 ms (6 hours); Math.max clamps a negative global value to 0.
    return Math.max(0, deviceInterval < 0
        ? number("interval_ms", 21_600_000) : deviceInterval);
  }

  boolean emphasize() {
    return flag("emphasize", false);
  }
  List<String> order() {
    return DeviceOrder.read(read().optJSONArray("device_order"));
  }

  synchronized boolean order(List<String> order) {
    try {
      JSONObject next = read();
      next.put("device_order", new JSONArray(order));
      return prefs.edit().putString(key, next.toString()).commit();
    } catch (JSONException ignored) {
      return false;
    }
  }

  List<String> homeScenes() {
    return DeviceOrder.read(read().optJSONArray("home_scenes"));
  }

  synchronized boolean homeScenes(List<String> scenes) {
    try {
      JSONObject next = read();
      next.put("home_scenes", new JSONArray(scenes));
      return prefs.edit().putString(key, next.toString()).commit();
    } catch (JSONException ignored) {
      return false;
    }
  }

  String deliveryKey(JSONObject alert) {
    String entity = entity(alert);
    // Alerts for the same entity and category share a key, for example "light.kitchen|battery";
    // without an entity, the alert id takes its place.
    return (entity.isEmpty() ? alert.optString("id") : entity) + "|" + type(alert);
  }
}
