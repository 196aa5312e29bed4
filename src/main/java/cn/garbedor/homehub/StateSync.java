/*
 * Keeps an in-memory copy of entity state, built from a subscription's add, change and remove
 * events, and merges it with a separately supplied metadata document. event folds each message
 * into the map and reports which ids it touched. snapshot overlays the latest state and attributes
 * onto a copy of the metadata's entity list. Both metadata and at least one event are needed
 * before snapshot succeeds, and reset clears both so a new subscription starts from nothing.
 */
package cn.garbedor.homehub;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StateSync {
    /**
     * Insertion-ordered map from entity id to a compact record, with "s" for state and "a" for
     * attributes.
     */
    private final Map<String, JSONObject> current = new LinkedHashMap<>();
    private JSONObject metadata;
    private boolean receivedInitial;

    void reset() {
        current.clear();
        metadata = null;
        receivedInitial = false;
    }

    boolean ready() {
        return receivedInitial && metadata != null;
    }

    void metadata(JSONObject value) {
        metadata = value;
    }

    // Applies a subscription event ("a" added, "c" changed, "r" removed) and returns the touched ids
    Set<String> event(JSONObject event) throws JSONException {
        // Any event, even an empty one, counts as the initial baseline.
        receivedInitial = true;
        Set<String> changed = new LinkedHashSet<>();
        JSONObject add = event.optJSONObject("a");
        JSONObject updates = event.optJSONObject("c");
        if (add != null) for (Iterator<String> ids = add.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject value = add.optJSONObject(id);
            if (value != null) {
                // Each added entry is stored as a string round-trip copy, so later in-place merges
                // never touch the event object.
                current.put(id, new JSONObject(value.toString()));
                changed.add(id);
            }
        }
        if (updates != null) for (Iterator<String> ids = updates.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject update = updates.optJSONObject(id);
            JSONObject value = current.get(id);
            if (update == null) continue;
            // A change for an id never seen before starts from an empty record rather than being
            // dropped.
            if (value == null) {
                value = new JSONObject();
                current.put(id, value);
            }
            JSONObject plus = update.optJSONObject("+");
            JSONObject minus = update.optJSONObject("-");
            if (plus != null) for (Iterator<String> ks = plus.keys(); ks.hasNext(); ) {
                String key = ks.next();
                // Attributes merge key by key: an existing {brightness:10, mode:x} plus an
                // incoming {brightness:20} gives {brightness:20, mode:x}. Any other key, such as
                // "s", is replaced whole.
                if ("a".equals(key)) {
                    JSONObject attributes = value.optJSONObject("a");
                    if (attributes == null) attributes = new JSONObject();
                    JSONObject incoming = plus.optJSONObject("a");
                    if (incoming != null) for (Iterator<String> attrs = incoming.keys(); attrs.hasNext(); ) {
                        String name = attrs.next();
                        attributes.put(name, incoming.get(name));
                    }
                    value.put("a", attributes);
                } else {
                    value.put(key, plus.get(key));
                }
            }
            // Under "-", only the "a" list of attribute names is read.
            JSONArray removed = minus == null ? null : minus.optJSONArray("a");
            JSONObject attributes = value.optJSONObject("a");
            if (removed != null && attributes != null) for (int index = 0; index < removed.length(); index += 1) {
                attributes.remove(removed.optString(index));
            }
            changed.add(id);
        }
        JSONArray removed = event.optJSONArray("r");
        if (removed != null) for (int index = 0; index < removed.length(); index += 1) {
            String id = removed.getString(index);
            // A removed entity stays in the map as unavailable with no attributes, so snapshot
            // overlays that state instead of stale metadata. Removals run last, so an id that also
            // appears under "a" or "c" ends up unavailable.
            current.put(id, new JSONObject().put("s", "unavailable").put("a", new JSONObject()));
            changed.add(id);
        }
        return changed;
    }

    JSONObject fields(String entityId) {
        JSONObject value = current.get(entityId);
        if (value == null) return null;
        try {
            // Returns a copy flagged with _full_attributes, or null for an unknown id or a failed
            // copy.
            return new JSONObject(value.toString()).put("_full_attributes", true);
        } catch (JSONException error) {
            return null;
        }
    }

    JSONObject snapshot() throws JSONException {
        if (!ready()) throw new IllegalStateException("Subscription baseline missing");
        JSONObject snapshot = new JSONObject(metadata.toString());
        JSONArray entities = snapshot.optJSONArray("entities");
        if (entities != null) for (int index = 0; index < entities.length(); index += 1) {
            JSONObject descriptor = entities.optJSONObject(index);
            if (descriptor == null) continue;
            JSONObject changes = current.get(descriptor.optString("entity_id"));
            if (changes == null) continue;
            // Only descriptors whose entity_id has a record change, and the others keep their
            // metadata values. Attributes are copied, so editing the snapshot leaves the stored
            // state alone.
            if (changes.has("s")) descriptor.put("state", changes.get("s"));
            if (changes.has("a")) descriptor.put("attributes", new JSONObject(changes.getJSONObject("a").toString()));
        }
        return snapshot;
    }
}
