/*
 * Holds the latest entity JSON objects keyed by entity_id, refreshed wholesale by replace and
 * incrementally by delta, and turns them into device groups for display and control. groups
 * gathers entities by device_id, sorts each group by domain priority to pick a primary entity, and
 * derives the group's name, area and category from it. A Group keeps the entity objects it was
 * built from, so current re-resolves them against the live map after later replace calls. Static
 * helpers map raw states to labels, pick icons, list controllable candidates and target states,
 * and build service-call action objects.
 */
package cn.garbedor.homehub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceModel {
    /**
     * Fields are filled by groups; state dereferences primary, so a Group built elsewhere needs
     * primary set before state is called.
     */
    static final class Group {
        String id, name, area, category; final List<JSONObject> list = new ArrayList<>(); JSONObject primary;
        /**
         * Channels are switch and light entities that are not auxiliary switches, kept in list
         * order, which is priority order.
         */
        List<JSONObject> channels() { List<JSONObject> out = new ArrayList<>(); for (JSONObject e : list) if (Arrays.asList("switch", "light").contains(e.optString("domain")) && !auxiliary(e)) out.add(e); return out; }
        /**
         * Online when the primary or any channel has a state other than empty, unknown or
         * unavailable.
         */
        boolean online() {
            if (available(primary)) return true;
            List<JSONObject> children = channels(); for (JSONObject child : children) if (available(child)) return true;
            return false;
        }
        String state() {
            JSONObject r = primary.optJSONObject("reporting");
            // When the primary is not available but its reporting block carries a cached_state,
            // that cached value is shown with a prefix instead of the live state.
            if (!available(primary) && r != null && !r.isNull("cached_state")) return "上次上报 · " + label(r.optString("cached_state"));
            // A device with fewer than two channels shows only the primary's own label.
            List<JSONObject> c = channels(); if (c.size() < 2) return label(primary.optString("state")); int on = 0, off = 0;
            for (JSONObject ch : c) if ("on".equals(ch.optString("state"))) on++; else if ("off".equals(ch.optString("state"))) off++;
            // Example: three channels in states on, off and unknown give on=1 and off=1, so the
            // text is "1 开 · 1 关" plus the unknown suffix, because 2 < 3.
            return on == c.size() ? "全部已打开" : off == c.size() ? "全部已关闭" : on + " 开 · " + off + " 关" + (on + off < c.size() ? " · 状态未知" : "");
        }
    }
    /**
     * Keys are case sensitive, so lower-case and capitalised variants are listed separately; label
     * falls back to the raw string on a miss.
     */
    static final Map<String, String> LABELS = new HashMap<>(); static {
        for (String[] t : new String[][]{{"on", "已打开"}, {"off", "已关闭"}, {"unknown", "等待状态上报"}, {"unavailable", "本平台未连接"}, {"locked", "已上锁"}, {"unlocked", "已解锁"}, {"cool", "制冷"}, {"heat", "制热"}, {"auto", "自动"}, {"dry", "除湿"}, {"fan_only", "送风"}, {"open", "已打开"}, {"closed", "已关闭"}, {"idle", "待机"}, {"docked", "已回充"}, {"cleaning", "清扫中"}, {"end", "已完成"}, {"Complete", "已完成"}, {"fault", "程序故障"}, {"start", "运行中"}, {"pause", "已暂停"}, {"standby", "待机"}, {"Idle", "待机"}}) LABELS.put(t[0], t[1]);
    }
    static String label(String s) { return LABELS.containsKey(s) ? LABELS.get(s) : s; }
    /**
     * isNull covers both a missing key and a JSON null, so either gives an empty string, as does a
     * null object.
     */
    static String string(JSONObject o, String k) { return o == null || o.isNull(k) ? "" : o.optString(k, ""); }
    /**
     * Returns the entity's own attributes object when present, so writes to it change the entity;
     * otherwise a fresh empty object that is not attached to anything.
     */
    static JSONObject attrs(JSONObject o) { JSONObject a = o == null ? null : o.optJSONObject("attributes"); return a == null ? new JSONObject() : a; }
    /**
     * Empty, unknown and unavailable states all count as not available.
     */
    static boolean available(JSONObject e) { return e != null && !e.optString("state").isEmpty() && !Arrays.asList("unknown", "unavailable").contains(e.optString("state")); }
    /**
     * A switch whose name or entity_id matches the pattern, ignoring case and across line breaks;
     * such switches are left out of channels and candidates and ranked lower by priority.
     */
    static boolean auxiliary(JSONObject e) { return "switch".equals(e.optString("domain")) && (string(e, "name") + string(e, "entity_id")).matches("(?is).*?(童锁|物理控制锁|child.?lock|蜂鸣|提示音|指示灯).*?"); }
    static boolean active(JSONObject o) { return o != null && Arrays.asList("on", "cool", "heat", "dry", "auto", "fan_only", "heat_cool", "cleaning", "playing").contains(o.optString("state")); }
    /**
     * Lower values sort first. Domains take their index in the list, entities whose reporting
     * field is cat_status get 7, unknown domains 30, and auxiliary switches add 30, so an
     * auxiliary switch scores 33 and ranks behind any non-auxiliary entity.
     */
    private static int priority(JSONObject e) {
        JSONObject r = e.optJSONObject("reporting"); if (r != null && r.optString("field").equals("cat_status")) return 7;
        int i = Arrays.asList("climate", "light", "cover", "switch", "fan", "media_player", "vacuum", "water_heater", "humidifier", "lock", "sensor", "binary_sensor", "select", "number", "button").indexOf(e.optString("domain"));
        return (i < 0 ? 30 : i) + (auxiliary(e) ? 30 : 0);
    }
    /**
     * entities keeps snapshot order, which becomes group order and the tie order inside groups;
     * snapshot keeps the last full payload for the areas and user lookups.
     */
    final LinkedHashMap<String, JSONObject> entities = new LinkedHashMap<>(); JSONObject snapshot = new JSONObject();
    /**
     * Rebuilds the map from scratch; non-object array entries are skipped, and a repeated
     * entity_id keeps its first position but takes the later object.
     */
    void replace(JSONObject next) { snapshot = next; entities.clear(); JSONArray a = next.optJSONArray("entities"); if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject e = a.optJSONObject(i); if (e != null) entities.put(e.optString("entity_id"), e); } }
    /**
     * Applies an incremental update: s replaces the state, a merges attribute keys and
     * _remove_attributes deletes keys; ids not in the map are ignored.
     */
    void delta(String id, JSONObject d) {
        JSONObject current = entities.get(id); if (current == null) return; try {
            // With _full_attributes the merge starts from an empty object, so the result is
            // exactly a minus removals; otherwise the existing attributes are edited in place. A
            // JSONException stops the rest of the update, possibly after the state was already
            // written.
            if (d.has("s")) current.put("state", d.get("s")); JSONObject a = d.optBoolean("_full_attributes") ? new JSONObject() : attrs(current), more = d.optJSONObject("a");
            if (more != null) for (Iterator<String> i = more.keys(); i.hasNext(); ) { String k = i.next(); a.put(k, more.get(k)); } JSONArray rm = d.optJSONArray("_remove_attributes"); if (rm != null) for (int i = 0; i < rm.length(); i++) a.remove(rm.optString(i)); current.put("attributes", a);
        } catch (JSONException ignored) { }
    }
    /**
     * The first matching rule wins: reporting product_type, then domain, then name substrings and
     * category, so reordering the chain changes icons.
     */
    static String icon(Group g) { String d = g.primary.optString("domain"), n = g.name; JSONObject r = g.primary.optJSONObject("reporting"); return r != null && r.optString("product_type").equals("litter_box") ? "宠物" : r != null && r.optString("product_type").equals("smart_screen") ? "电视" : d.equals("lock") ? "门锁" : d.equals("climate") ? "空调" : n.contains("智慧屏") || d.equals("media_player") ? "电视" : n.contains("猫厕所") ? "宠物" : g.category.equals("灯光") ? "灯光" : n.contains("床") ? "床" : n.contains("净水") || n.contains("管线") || d.equals("water_heater") ? "饮水" : d.equals("vacuum") ? "扫地机" : g.category.equals("灯光") ? "灯光" : d.equals("switch") ? "插座" : g.category.equals("传感") ? "传感" : "家电"; }
    /**
     * Scene and automation entities and the local IP sensor are always dropped; hidden entities
     * are dropped unless includeHidden.
     */
    List<Group> groups(boolean includeHidden) {
        LinkedHashMap<String, Group> out = new LinkedHashMap<>(); for (JSONObject e : entities.values()) {
            String domain = e.optString("domain"); if (e.optString("entity_id").equals("sensor.local_ip") || Arrays.asList("scene", "automation").contains(domain) || !includeHidden && e.optBoolean("hidden")) continue;
            // An entity without a device_id forms its own group keyed by its entity_id.
            String id = string(e, "device_id"); if (id.isEmpty()) id = e.optString("entity_id"); Group g = out.get(id); if (g == null) { g = new Group(); g.id = id; out.put(id, g); } g.list.add(e);
        } for (Group g : out.values()) {
            // The stable sort keeps map order among equal priorities. The name is device_name or
            // else the entity name, with a trailing whitespace-separated switch or climate word
            // removed, e.g. "Hall AC climate" becomes "Hall AC"; area falls back to the first
            // entity that has an area_id.
            g.list.sort(Comparator.comparingInt(DeviceModel::priority)); g.primary = g.list.get(0); g.name = string(g.primary, "device_name"); if (g.name.isEmpty()) g.name = g.primary.optString("name"); g.name = g.name.replaceAll("\\s+(switch|climate)$", ""); g.area = string(g.primary, "area_id"); if (g.area.isEmpty()) for (JSONObject x : g.list) if (!string(x, "area_id").isEmpty()) { g.area = string(x, "area_id"); break; } String d = g.primary.optString("domain");
            // Switches count as lighting only when the name matches the lighting-word pattern;
            // sensors, binary sensors and locks are sensing unless the name contains the given
            // word; everything else is an appliance.
            g.category = "climate".equals(d) ? "空调" : "light".equals(d) || ("switch".equals(d) && g.name.matches(".*(灯|玄关|卫生间|照明).*")) ? "灯光" : Arrays.asList("sensor", "binary_sensor", "lock").contains(d) && !g.name.contains("猫厕所") ? "传感" : "家电";
        } return new ArrayList<>(out.values());
    }
    /**
     * When the entity is gone from the live map, returns a copy of the source marked unavailable
     * with empty attributes, leaving the source itself unchanged.
     */
    JSONObject currentEntity(JSONObject source) {
        JSONObject current = entities.get(source.optString("entity_id")); if (current != null) return current;
        try { return new JSONObject(source.toString()).put("state", "unavailable").put("attributes", new JSONObject()); } catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    }
    /**
     * Keeps the source's name, area and category without recomputing them; if the primary is
     * missing, it and its list entry become separate copies.
     */
    Group current(Group source) {
        Group result = new Group(); result.id = source.id; result.name = source.name; result.area = source.area; result.category = source.category; for (JSONObject child : source.list) result.list.add(currentEntity(child));
        result.primary = currentEntity(source.primary); return result;
    }
    List<JSONObject> domain(String name) { List<JSONObject> out = new ArrayList<>(); for (JSONObject e : entities.values()) if (name.equals(e.optString("domain"))) out.add(e); return out; }
    /**
     * Linear search of the snapshot's areas; unknown ids or a missing areas array give the
     * fallback name.
     */
    String area(String id) { JSONArray a = snapshot.optJSONArray("areas"); if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (x != null && id.equals(x.optString("id"))) return x.optString("name"); } return "未分房间"; }
    boolean admin() { JSONObject u = snapshot.optJSONObject("user"); return u != null && u.optBoolean("is_admin"); }
    String userId() { return string(snapshot.optJSONObject("user"), "id"); }
    List<JSONObject> candidates() { List<JSONObject> out = new ArrayList<>(); for (JSONObject e : entities.values()) if (Arrays.asList("light", "switch", "fan", "climate", "cover").contains(e.optString("domain")) && !auxiliary(e) && !e.optBoolean("hidden")) out.add(e); out.sort(Comparator.comparing(e -> e.optString("name"))); return out; }
    /**
     * Climate uses its hvac_modes attribute, covers and locks get fixed pairs, binary sensors and
     * on/off domains get on and off; other domains use an options attribute, else the current
     * state when available, else an empty list.
     */
    List<String> targetStates(JSONObject e) { String d = e.optString("domain"); List<String> out = new ArrayList<>(); if ("climate".equals(d)) { JSONArray modes = attrs(e).optJSONArray("hvac_modes"); if (modes != null) for (int i = 0; i < modes.length(); i++) out.add(modes.optString(i)); } else if ("cover".equals(d)) { out.add("open"); out.add("closed"); } else if ("lock".equals(d)) { out.add("unlocked"); out.add("locked"); } else if ("binary_sensor".equals(d) || Arrays.asList("light", "switch", "fan").contains(d)) { out.add("on"); out.add("off"); } else { JSONArray opts = attrs(e).optJSONArray("options"); if (opts != null) for (int i = 0; i < opts.length(); i++) out.add(opts.optString(i)); if (out.isEmpty() && available(e)) out.add(e.optString("state")); } return out; }
    /**
     * A null data argument becomes an empty object.
     */
    static JSONObject action(String id, String service, JSONObject data) { try { return new JSONObject().put("entity_id", id).put("service", service).put("data", data == null ? new JSONObject() : data); } catch (JSONException e) { throw new IllegalArgumentException(e); } }
    /**
     * Only available channels not already in the target state get an action, and any state other
     * than "on" maps to turn_off; the array is empty when nothing needs changing.
     */
    static JSONArray groupActions(Group group, String state) { JSONArray out = new JSONArray(); for (JSONObject channel : group.channels()) if (available(channel) && !state.equals(channel.optString("state"))) out.put(action(channel.optString("entity_id"), "on".equals(state) ? "turn_on" : "turn_off", null)); return out; }
}
