/*
 * Maintains a user-chosen ordering of device group ids. read cleans a stored JSON array, merge
 * reconciles it with the ids currently known, replaceSubset reorders only the visible ids in place
 * inside the full order, and sort applies an order to a group list.
 */
package cn.garbedor.homehub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

final class DeviceOrder {
    static List<String> read(JSONArray saved) {
        List<String> output = new ArrayList<>(); Set<String> seen = new HashSet<>(); if (saved == null) return output;
        // Reads at most 2000 entries; non-strings, empty strings and repeats are dropped, keeping
        // the first occurrence.
        for (int i = 0; i < Math.min(saved.length(), 2000); i++) { Object value = saved.opt(i); if (value instanceof String && !((String)value).isEmpty() && seen.add((String)value)) output.add((String)value); }
        return output;
    }
    /**
     * Saved ids no longer known are dropped and known ids missing from saved are appended in
     * knownOrder order; e.g. saved [b, x, a] with known [a, b, c] gives [b, a, c].
     */
    static List<String> merge(List<String> saved, List<String> knownOrder) {
        Set<String> known = new HashSet<>(knownOrder); List<String> output = new ArrayList<>();
        for (String id : saved) if (known.contains(id) && !output.contains(id)) output.add(id);
        for (String id : knownOrder) if (!output.contains(id)) output.add(id);
        return output;
    }
    static List<String> replaceSubset(List<String> visible, List<String> newVisible) {
        // newVisible must hold no duplicates and only ids already in visible, otherwise the call
        // throws.
        Set<String> newVisibleSet = new HashSet<>(newVisible); if (newVisibleSet.size() != newVisible.size() || !visible.containsAll(newVisible)) throw new IllegalArgumentException("设备列表已变化，请重新检查排列");
        List<String> output = new ArrayList<>(visible); int index = 0;
        // The slots holding moved ids are refilled in newVisible order; e.g. visible [a, b, c, d]
        // with newVisible [d, b] gives [a, d, c, b].
        for (int i = 0; i < output.size(); i++) if (newVisibleSet.contains(output.get(i))) output.set(i, newVisible.get(index++));
        return output;
    }
    static List<String> ids(List<DeviceModel.Group> groups) { List<String> output = new ArrayList<>(); for (DeviceModel.Group group : groups) output.add(group.id); return output; }
    static void sort(List<DeviceModel.Group> groups, List<String> order) {
        Map<String, Integer> index = new HashMap<>(); for (int i = 0; i < order.size(); i++) index.put(order.get(i), i);
        // Ids absent from the order get Integer.MAX_VALUE and go last, keeping their previous
        // relative order because List.sort is stable.
        groups.sort(Comparator.comparingInt(group -> index.getOrDefault(group.id, Integer.MAX_VALUE)));
    }
}
