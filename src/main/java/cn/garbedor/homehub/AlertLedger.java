/*
 * Tracks, for one owner and device, which item ids were already handled and when each delivery key
 * last produced a notification, stored as one JSON entry in the "alert_delivery" preferences.
 * Callers ask allow whether an item should notify and then pass it to consume, which records the
 * id and optionally the time and writes the entry back synchronously.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per owner and device record of processed item ids and of the last notification time for each
 * delivery key.
 */
final class AlertLedger {
    final SharedPreferences storage;

    /**
     * Preference key of this ledger, formed as owner + "." + deviceId.
     */
    final String key;

    /**
     * Delivery key to last notification time; consume updates and prunes this same object and
     * stores it.
     */
    final JSONObject last;

    /**
     * Insertion order is kept so that the oldest ids are evicted first once the set passes 512.
     */
    final LinkedHashSet<String> seen = new LinkedHashSet<>();

    AlertLedger(Context c, String owner, String deviceId) {
        storage = c.getSharedPreferences("alert_delivery", Context.MODE_PRIVATE);
        key = owner + "." + deviceId;

        JSONObject state;
        try {
            // Unparseable or non-object stored JSON falls back to an empty state.
            state = new JSONObject(storage.getString(key, "{}"));
        } catch (Exception ignored) {
            state = new JSONObject();
        }

        // Fall back to the older shared list of seen ids.
        JSONArray delivered = state.optJSONArray("seen");
        // The shared "alerts" list is read only when this entry has no "seen" array.
        if (delivered == null)
            try {
                delivered = new JSONArray(c.getSharedPreferences("alerts", Context.MODE_PRIVATE).getString("seen", "[]"));
            } catch (Exception ignored) {
                // A malformed legacy list means starting with no seen ids.
                delivered = null;
            }
        if (delivered != null)
            for (int i = 0; i < delivered.length(); i++) seen.add(delivered.optString(i));

        JSONObject storedLast = state.optJSONObject("last");
        last = storedLast == null ? new JSONObject() : storedLast;
    }

    boolean seen(String id) {
        return seen.contains(id);
    }

    boolean allow(JSONObject item, HomePreferences policy, long now) {
        if (seen(item.optString("id")) || !policy.accepts(item, now)) return false;
        // A key with no recorded time reads as 0, meaning it never notified.
        long previous = last.optLong(policy.deliveryKey(item), 0);
        // now < previous lets a backward clock step through; e.g. previous 1000, interval 500: now
        // 1400 is refused (400 < 500), now 1500 is allowed.
        return previous == 0 || now < previous || now - previous >= policy.interval(item);
    }

    void consume(JSONObject item, boolean notify, HomePreferences policy, long now) {
        String id = item.optString("id");
        // Items without an id are neither recorded nor persisted, even when notify is true.
        if (id.isEmpty()) return;
        seen.add(id);
        while (seen.size() > 512) seen.remove(seen.iterator().next());
        try {
            if (notify) last.put(policy.deliveryKey(item), now);
            // Drop delivery times older than eight days.
            Iterator<String> keys = last.keys();
            while (keys.hasNext()) {
                String entry = keys.next();
                // 8 days is 691200000 ms, so now is taken as milliseconds; entries whose value is
                // not a number read as 0 and are removed.
                if (now - last.optLong(entry) > 8L * 24 * 60 * 60 * 1000) keys.remove();
            }
            // commit writes synchronously; if JSON building throws, nothing is saved and the
            // in-memory state stays updated.
            storage.edit().putString(key,
                    new JSONObject().put("seen", new JSONArray(seen)).put("last", last).toString()).commit();
        } catch (JSONException ignored) {
        }
    }
}
