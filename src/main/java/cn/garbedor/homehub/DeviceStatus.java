/*
 * Turns a device's JSON record (state, domain, attributes and an optional "reporting" block) into
 * one display status: a title, a badge, a secondary line, a kind tag and active/usable/attention
 * flags. entity() picks a case in a fixed order: cloud offline, smart screen, robot, sleeping
 * lock, unavailable, unknown, then a ready status. label() turns the raw state into display text
 * from the reporting field or the binary_sensor device class. history() and stamp() build
 * secondary lines from the cached state and the report time. group() reuses entity() for a litter
 * box or a single channel, and otherwise totals the on/off states of a multi-channel group.
 */
package cn.garbedor.homehub;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class DeviceStatus {
    /**
     * In the shown code, kind is one of "stale", "unavailable", "sleeping", "unknown", "ready" or
     * "partial"; usable is false for every kind except ready and partial.
     */
    final String title, badge, secondary, kind;
    final boolean active, usable, attention;

    DeviceStatus(String title, String badge, String secondary, String kind, boolean active, boolean usable, boolean attention) {
        this.title = title;
        this.badge = badge;
        this.secondary = secondary;
        this.kind = kind;
        this.active = active;
        this.usable = usable;
        this.attention = attention;
    }

    static DeviceStatus entity(JSONObject device, boolean cloudAvailable) {
        String state = DeviceModel.string(device, "state");
        // With the cloud offline every device is stale, not usable and flagged. The secondary line
        // shows the current label if the device still counts as available, and the cached history
        // otherwise.
        if (!cloudAvailable) {
            return new DeviceStatus("状态待更新", "连接中断", DeviceModel.available(device)
                    ? "上次记录 · " + label(device, state) : history(device), "stale", false, false, true);
        }
        // A missing device or reporting block leaves productType empty, so none of the
        // product-specific branches below match.
        JSONObject reporting = device == null ? null : device.optJSONObject("reporting");
        String productType = reporting == null ? "" : reporting.optString("product_type");
        if (productType.equals("smart_screen")) {
            // A screen counts as confirmed only when it is available and in one of the two screen
            // states; any other state shows as pending sync. In the ready case, only the first
            // listed state makes the status active.
            boolean confirmed = DeviceModel.available(device) && Arrays.asList("亮屏", "熄屏").contains(state);
            if (!confirmed) {
                return new DeviceStatus("屏幕状态待同步",
                        "华为上报待更新", history(device), "unavailable", false, false, true);
            }
            return new DeviceStatus(label(device, state), "华为已上报", stamp(reporting),
                    "ready", state.equals("亮屏"), true, false);
        }
        // An unavailable robot gets its own pending status before the generic unavailable check
        // below, whatever its state string is.
        if (productType.equals("robot") && !DeviceModel.available(device)) {
            return new DeviceStatus("清扫状态待同步",
                    "米家连接待核对", history(device), "unavailable", false, false, true);
        }
        // device is non-null here, since reporting can only be non-null when device is.
        if (reporting != null && reporting.optBoolean("sleeping") && "lock".equals(device.optString("domain"))
                && Arrays.asList("unknown", "unavailable").contains(state)) {
            // A sleeping lock whose state is unknown or unavailable is shown as sleeping without
            // attention, instead of falling into the unavailable or unknown cases that follow.
            return new DeviceStatus("休眠中", "省电休眠", history(device), "sleeping", false, false, false);
        }
        if ("unavailable".equals(state) || device == null) return new DeviceStatus("本平台未连接", "连接异常", history(device), "unavailable", false, false, true);
        if ("unknown".equals(state) || state.isEmpty()) return new DeviceStatus("等待状态上报", "尚未同步", history(device), "unknown", false, false, true);
        // The unit is appended unless it is empty or the label already ends with the count suffix;
        // e.g. state "23.5" with unit "°C" gives "23.5 °C", while a *_count field "3" gives "3 次"
        // with no unit.
        String unit = DeviceModel.attrs(device).optString("unit_of_measurement", "");
        String description = label(device, state);
        description += unit.isEmpty() || description.endsWith(" 次") ? "" : " " + unit;
        // Only a problem-class binary sensor that is "on" raises attention on a ready status.
        boolean attention = "binary_sensor".equals(DeviceModel.string(device, "domain"))
                && "problem".equals(DeviceModel.attrs(device).optString("device_class")) && "on".equals(state);
        // Litter-box channels keep the vendor-reported badge and the report stamp; every other
        // ready device shows the plain synced badge with an empty secondary line.
        return new DeviceStatus(description, productType.equals("litter_box") ? "华为已上报" : "已同步",
                productType.equals("litter_box") ? stamp(reporting) : "", "ready",
                DeviceModel.active(device), true, attention);
    }

    static String label(JSONObject device, String state) {
        // Unknown, unavailable or empty states skip every special case and go straight to
        // DeviceModel.label.
        if (!Arrays.asList("unknown", "unavailable", "").contains(state)) {
            JSONObject reporting = device == null ? null : device.optJSONObject("reporting");
            String field = reporting == null ? "" : reporting.optString("field");
            // A channel counts as a child lock either through its reporting field or because it is
            // auxiliary and its name contains the child-lock text; on/off then map to
            // locked/unlocked.
            if (field.equals("child_lock") || (device != null && DeviceModel.auxiliary(device)
                    && device.optString("name").contains("童锁")))
                return state.equals("on") ? "已锁定" : state.equals("off") ? "未锁定" : DeviceModel.label(state);
            if (field.endsWith("_count")) return state + " 次";
            if (field.equals("box_state") && state.equals("充足")) return "余量充足";
            // For binary sensors, on/off text depends on device_class; a class not listed here
            // falls through to DeviceModel.label.
            if ("binary_sensor".equals(DeviceModel.string(device, "domain")) && Arrays.asList("on", "off").contains(state)) {
                boolean on = state.equals("on");
                String type = DeviceModel.attrs(device).optString("device_class");
                if (type.equals("problem")) return on ? "需要处理" : "无需处理";
                if (Arrays.asList("smoke", "gas", "moisture", "safety").contains(type)) return on ? "检测到告警" : "未检测到告警";
                if (Arrays.asList("door", "window", "opening").contains(type)) return on ? "已打开" : "已关闭";
                if (type.equals("motion")) return on ? "检测到移动" : "未检测到移动";
                if (type.equals("occupancy")) return on ? "检测到占用" : "未检测到占用";
                if (type.equals("connectivity")) return on ? "已连接" : "未连接";
            }
        }
        return DeviceModel.label(state);
    }

    /**
     * Maps a known reporting field to a fixed display name and otherwise uses the activity's short
     * name. The device must be non-null because it is dereferenced directly.
     */
    static String fieldName(JSONObject device, String fallback) {
        JSONObject reporting = device.optJSONObject("reporting");
        switch (reporting == null ? "" : reporting.optString("field")) {
            case "cat_status": return "猫咪状态";
            case "box_state": return "集便箱余量";
            case "clean_mode": return "清理模式";
            case "clean_count": return "清理次数";
            case "excreted_count": return "如厕次数";
            case "intercept_count": return "安全拦截次数";
            case "screen_state": return "屏幕状态";
            case "robot_status": return "清扫状态";
            default: return NativeActivity.shortName(device, fallback);
        }
    }

    static String stamp(JSONObject reporting) {
        // Returns "" when there is no reporting block or reported_at is empty, so callers can use
        // it directly as an optional secondary line.
        return reporting == null || reporting.optString("reported_at").isEmpty() ? "" : "上报 · " + DeviceDetail.date(reporting.optString("reported_at"));
    }

    static String history(JSONObject device) {
        JSONObject reporting = device == null ? null : device.optJSONObject("reporting");
        // Needs a present, non-null cached_state; the report date is added on a second line only
        // when reported_at is set, and the result is "" otherwise.
        return reporting != null && reporting.has("cached_state") && !reporting.isNull("cached_state")
                ? "上次记录 · " + DeviceModel.label(reporting.optString("cached_state"))
                + (reporting.optString("reported_at").isEmpty() ? "" : "\n" + DeviceDetail.date(reporting.optString("reported_at")))
                : "";
    }

    static DeviceStatus group(DeviceModel model, DeviceModel.Group group, boolean cloudAvailable) {
        // The group is first swapped for the model's current version, so the channels and primary
        // come from fresh data.
        group = model.current(group);
        List<JSONObject> items = group.channels();
        JSONObject reporting = group.primary.optJSONObject("reporting");
        if (reporting != null && reporting.optString("product_type").equals("litter_box")) {
            JSONObject cat = null;
            JSONObject box = null;
            // This scans group.list rather than the channel list; if several items share a field,
            // the last one wins.
            for (JSONObject item : group.list) {
                JSONObject report = item.optJSONObject("reporting");
                if (report == null) continue;
                if (report.optString("field").equals("cat_status")) cat = item;
                if (report.optString("field").equals("box_state")) box = item;
            }
            // The cat channel drives the title, badge and kind, falling back to the primary
            // entity. The box channel can replace the secondary line and adds attention for any of
            // the listed problem states. A litter box is never active.
            DeviceStatus status = entity(cat == null ? group.primary : cat, cloudAvailable);
            String secondary = (box != null && cloudAvailable && DeviceModel.available(box))
                    ? "集便箱 · " + label(box, box.optString("state")) : status.secondary;
            boolean boxAttention = cloudAvailable && box != null && DeviceModel.available(box)
                    && Arrays.asList("将满", "已满", "未安装", "有异物", "未套袋")
                    .contains(box.optString("state"));
            return new DeviceStatus(status.title, boxAttention ? "集便箱需处理" : status.badge, secondary,
                    status.kind, false, status.usable, status.attention || boxAttention);
        }
        // Groups with fewer than two channels are shown exactly like their primary entity.
        if (items.size() < 2) return entity(group.primary, cloudAvailable);
        int open = 0, closed = 0, usable = 0, unknown = 0;
        // usable counts available channels, while unknown counts every state other than on/off.
        // For example, channels on, off and unavailable give "1 路开 · 1 路关" with unknown = 1.
        for (JSONObject item : items) {
            if (DeviceModel.available(item)) usable++;
            if ("on".equals(item.optString("state"))) open++;
            else if ("off".equals(item.optString("state"))) closed++;
            else unknown++;
        }
        String summary = open + " 路开 · " + closed + " 路关";
        if (!cloudAvailable) return new DeviceStatus("状态待更新", "连接中断", "上次记录 · " + summary, "stale", false, false, true);
        // With no usable channel, a single "unknown" state marks the whole group as pending;
        // otherwise it shows as unavailable.
        if (usable == 0) {
            boolean pending = items.stream().anyMatch(item -> "unknown".equals(item.optString("state")));
            return new DeviceStatus(pending ? "等待状态上报" : "本平台未连接", pending ? "尚未同步" : "连接异常",
                    items.size() + " 路灯路暂无可用状态", pending ? "unknown" : "unavailable", false, false, true);
        }
        // Some channels are unavailable: e.g. 2 of 3 usable gives the badge "2/3 路可用". The status
        // is still usable, active if any channel is on, and flagged.
        if (usable < items.size()) return new DeviceStatus("部分灯路未连接", usable + "/" + items.size() + " 路可用",
                summary + " · " + unknown + " 路未同步", "partial", open > 0, true, true);
        // A uniform group replaces the counts with an all-on or all-off title; a mixed one keeps
        // the "n 路开 · m 路关" counts.
        if (open == items.size()) summary = "全部已打开";
        else if (closed == items.size()) summary = "全部已关闭";
        return new DeviceStatus(summary, "已同步", "", "ready", open > 0, true, false);
    }
}
