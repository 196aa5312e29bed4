/*
 * Builds the settings sheets for home-screen display and alerts, all stored per account in a
 * HomePreferences for the user id captured at construction. Each screen assembles a column of
 * intro text, switch rows and setting rows, then present() opens it as a sheet with an optional
 * back action. Writes from switches and choice dialogs go through current(), so they are dropped
 * once the activity is destroyed or the account changes. After a choice, the screen rebuilds
 * itself so its summaries show the new value. Per-device settings write the same key to every
 * entity of a group, and mute and frequency are read back from the group's primary entity.
 */
package cn.garbedor.homehub;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class PreferencesUi {
    /**
     * Intervals in milliseconds: 0, 1 hour, 6 hours and 24 hours. Their order matches the choice
     * labels, so a chosen index picks the stored value directly.
     */
    static final long[] INTERVALS = {0, 3_600_000L, 21_600_000L, 86_400_000L};
    final NativeActivity activity;
    final String owner;
    final HomePreferences prefs;

    PreferencesUi(NativeActivity activity) {
        this.activity = activity;
        owner = activity.model.userId();
        prefs = new HomePreferences(activity, owner);
    }

    /**
     * True only while the activity is alive and its model still reports the owner captured at
     * construction.
     */
    boolean current() { return !activity.isDestroyed() && owner.equals(activity.model.userId()); }
    void changed() { if (current()) activity.preferencesChanged(); }

    interface Toggle { void set(boolean on); }
    /**
     * Builds a tappable row with a title, an optional summary and a Switch. The Switch starts at
     * checked, and change runs only for real user changes that pass the guards below.
     */
    void toggle(LinearLayout parent, String title, String summary, boolean checked, Toggle change) {
        LinearLayout row = activity.row();
        row.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        row.setMinimumHeight(activity.dp(76));
        row.setBackground(activity.ripple(Color.WHITE, 18));
        LinearLayout text = activity.column();
        text.addView(activity.title(title, 15));
        if (!summary.isEmpty()) text.addView(activity.text(summary, 12, NativeActivity.MUTED));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(activity);
        toggle.setContentDescription(title);
        toggle.setMinHeight(activity.dp(48)); toggle.setMinWidth(activity.dp(48));
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener((b, on) -> {
            // Changes are ignored unless the row is attached and sits in the window of the
            // activity's current managed dialog. A switch left in a sheet that is no longer that
            // dialog therefore writes nothing.
            if (!current() || !row.isAttachedToWindow() || activity.managedDialog() == null
                    || row.getRootView() != activity.managedDialog().getWindow().getDecorView()) return;
            change.set(on); changed();
        });
        row.addView(toggle);
        // Tapping anywhere on the row flips the switch, which then passes through the same
        // listener and guards.
        MiaoMotion.action(row, () -> toggle.setChecked(!toggle.isChecked()));
        activity.addPanel(parent, row);
    }
    void intro(LinearLayout parent, String text) {
        activity.addPanel(parent, activity.text(text, 13, NativeActivity.MUTED));
    }
    void present(String title, LinearLayout content, Runnable back) {
        Dialog d = activity.openSheet(title, content, null, null); activity.pageBack(d, back);
    }

    void display() {
        LinearLayout root = activity.column();
        intro(root, "设置立即生效，仅影响此手机当前账号的首页。设备的真实连接状态仍会保留。");
        toggle(root, "突出异常状态", "开启后，连接异常卡片使用浅黄色背景", prefs.emphasize(),
                value -> prefs.put("emphasize", value));
        toggle(root, "显示未连接设备", "休眠门锁和仍有可用灯路的设备继续显示", prefs.flag("show_unavailable", true),
                value -> prefs.put("show_unavailable", value));
        toggle(root, "显示上次记录", "在设备卡片中显示有明确标记的历史状态", prefs.flag("show_history", true),
                value -> prefs.put("show_history", value));
        root.addView(activity.settingRow("拖动排列设备", "按习惯调整设备位置", () ->
                new HomeArrangeUi(activity).show(activity.displayHomeGroups())));
        // Passing display as the back action makes leaving device management reopen this screen.
        root.addView(activity.settingRow("首页设备管理", "逐台选择显示或隐藏，可随时恢复",
                () -> devices(this::display)));
        present("首页展示", root, null);
    }

    void devices() { devices(null); }
    void devices(Runnable back) {
        LinearLayout root = activity.column();
        intro(root, "隐藏只收起此手机首页的卡片。设备、已保存联动和提醒设置仍保留。");
        EditText search = activity.field("搜索首页设备");
        root.addView(search); activity.space(root, 14);
        LinearLayout list = activity.column();
        root.addView(list);
        // Rebuilds the list on every run. A group matches when its lowercased "name area" text
        // contains the trimmed, lowercased keyword, so an empty keyword matches every group.
        Runnable draw = () -> {
            list.removeAllViews();
            String keyword = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (DeviceModel.Group group : activity.model.groups(false)) {
                if ((group.name + " " + activity.model.area(group.area)).toLowerCase(Locale.ROOT).contains(keyword))
                    toggle(list, group.name, activity.model.area(group.area), !prefs.hidden(group.id),
                        value -> prefs.hide(group.id, !value));
            }
            // The placeholder is added only when no group matched.
            if (list.getChildCount() == 0) list.addView(activity.text("没有找到设备，试试名称或房间。", 14, NativeActivity.MUTED));
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            // The list is filtered on each keystroke.
            public void onTextChanged(CharSequence s, int i, int b, int c) { draw.run(); }
            public void afterTextChanged(Editable s) {} });
        draw.run();
        present("首页设备管理", root, back);
    }

    /**
     * Any value other than 0, 1 hour or 6 hours, including unknown ones, is shown as the daily
     * label.
     */
    static String frequency(long value) {
        return value == 0 ? "每次新异常" : value == 3_600_000L ? "最多每小时一次"
                : value == 21_600_000L ? "最多每 6 小时一次" : "最多每天一次";
    }
    void choose(String title, String[] labels, int selected, IntConsumer result) {
        activity.selectionDialog(title, labels, selected, value -> {
            // The dialog returns the chosen index as a string. It is parsed to an int and dropped
            // if the activity or account is no longer current.
            if (current()) result.accept(Integer.parseInt(value));
        });
    }

    void alerts() { alerts(null); }
    void alerts(Runnable back) {
        LinearLayout root = activity.column();
        intro(root, "按需选择提醒，设置保存在本手机。同一条异常只提醒一次，静音结束后不补发旧消息。");
        // Defaults to 6 hours when nothing is stored, which matches index()'s fallback of 2.
        long frequency = prefs.number("interval_ms", 21_600_000L);
        root.addView(activity.settingRow("异常提醒频率", frequency(frequency),
                () -> choose("异常提醒频率", new String[]{"每次新异常（同一条只提醒一次）", "最多每小时一次",
                        "最多每 6 小时一次", "最多每天一次"}, index(frequency), which -> {
            // The sheet is rebuilt so the row summary shows the new frequency, and the original
            // back action is kept.
            prefs.put("interval_ms", INTERVALS[which]); alerts(back);
        })));
        long until = prefs.number("pause_until", 0);
        root.addView(activity.settingRow("暂时静音", until > System.currentTimeMillis()
                        ? "静音至 " + time(until) : "正常接收",
                () -> choose("暂时静音", new String[]{"正常接收", "静音 1 小时", "静音 24 小时"},
                        until > System.currentTimeMillis() ? 1 : 0, which -> {
            // Choice 0 stores 0 to clear the mute; otherwise the end time is now plus 1 or 24
            // hours.
            prefs.put("pause_until", which == 0 ? 0 : System.currentTimeMillis()
                    + (which == 1 ? 3_600_000L : 86_400_000L));
            alerts(back);
        })));
        toggle(root, "连接异常", "持续未连接等状态变化", prefs.flag("notify_connection", true),
                value -> prefs.put("notify_connection", value));
        toggle(root, "低电量", "网关监测到的电量提醒", prefs.flag("notify_battery", true),
                value -> prefs.put("notify_battery", value));
        toggle(root, "安全与故障", "烟雾、漏水和设备故障等提醒", prefs.flag("notify_safety", true),
                value -> prefs.put("notify_safety", value));
        toggle(root, "设备事件消息", "网关发送的开锁等事件，每条一次", prefs.flag("notify_event", true),
                value -> prefs.put("notify_event", value));
        root.addView(activity.settingRow("单设备提醒", "单独静音或选择提醒频率", () -> alertDevices(() -> alerts(back))));
        present("提醒偏好", root, back);
    }

    /**
     * Returns the position of an exact match in INTERVALS, and 2 (6 hours) for any other value.
     */
    static int index(long frequency) {
        for (int i = 0; i < INTERVALS.length; i++) if (frequency == INTERVALS[i]) return i;
        return 2;
    }
    static String time(long millis) {
        // A new formatter is created on each call, using the default locale, and shows month-day
        // and 24-hour time.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    void alertDevices() { alertDevices(null); }
    void alertDevices(Runnable back) {
        LinearLayout root = activity.column();
        intro(root, "关闭单设备提醒不会删除记录或影响联动。家庭成员可各自选择。");
        for (DeviceModel.Group group : activity.model.groups(false))
            root.addView(activity.settingRow(group.name, deviceSummary(group),
                    () -> device(group, () -> alertDevices(back))));
        present("单设备提醒", root, back);
    }

    /**
     * Counts the entities with alerts enabled (default true) and those with a future mute_until. A
     * group with none enabled, including an empty group, reports closed before mutes are
     * considered. For example, 3 entities with 1 disabled and none muted give the partial label.
     */
    String deviceSummary(DeviceModel.Group group) {
        int enabled = 0, quiet = 0;
        for (JSONObject o : group.list) {
            JSONObject p = prefs.device(o.optString("entity_id"));
            if (p.optBoolean("enabled", true)) enabled++;
            if (p.optLong("mute_until", 0) > System.currentTimeMillis()) quiet++;
        }
        if (enabled == 0) return "已关闭提醒";
        if (quiet == group.list.size()) return "暂时静音";
        return enabled < group.list.size() || quiet > 0 ? "部分状态提醒已关闭或静音" : "按提醒偏好接收";
    }
    void all(DeviceModel.Group g, String key, Object value) {
        for (JSONObject item : g.list) prefs.device(item.optString("entity_id"), key, value);
    }
    void device(DeviceModel.Group group) {
        // When a device detail is open, back recreates it for the same group and carries over its
        // section, days and recordKind; otherwise back is null.
        DeviceDetail old = activity.activeDetail;
        Runnable back = old == null ? null : () -> {
            DeviceDetail replacement = new DeviceDetail(activity, group);
            replacement.section = old.section; replacement.days = old.days;
            replacement.recordKind = old.recordKind; replacement.show();
        };
        device(group, back);
    }
    void device(DeviceModel.Group group, Runnable back) {
        LinearLayout root = activity.column();
        intro(root, "「" + group.name + "」的本手机设置。真实状态、云端记录与家庭联动继续保留。");
        toggle(root, "在首页显示", "隐藏后可从首页设备管理中恢复", !prefs.hidden(group.id),
                value -> prefs.hide(group.id, !value));
        int enabledCount = 0;
        for (JSONObject o : group.list) if (prefs.device(o.optString("entity_id")).optBoolean("enabled", true)) enabledCount++;
        // The switch shows on if at least one entity is enabled, and toggling it writes the same
        // value to every entity.
        toggle(root, "接收设备提醒", deviceSummary(group), enabledCount > 0, value -> all(group, "enabled", value));
        // The row labels and preselections come from the primary entity only, while choices write
        // to all entities of the group.
        JSONObject first = prefs.device(group.primary.optString("entity_id"));
        long until = first.optLong("mute_until", 0);
        root.addView(activity.settingRow("设备静音", until > System.currentTimeMillis()
                        ? "静音至 " + time(until) : "正常接收", () -> choose("设备静音",
                        new String[]{"正常接收", "静音 1 小时", "静音 24 小时"}, until > System.currentTimeMillis()
                                ? 1 : 0, which -> { all(group, "mute_until", which == 0 ? 0 :
                                System.currentTimeMillis() + (which == 1 ? 3_600_000L : 86_400_000L));
                        device(group, back); })));
        // -1 means "follow the global setting". Choice 0 stores -1, and choice n stores
        // INTERVALS[n - 1]; for example, choice 2 stores 1 hour. Preselection shifts index() by
        // one the same way.
        long frequency = first.optLong("interval_ms", -1);
        root.addView(activity.settingRow("设备异常频率", frequency < 0 ? "跟随提醒偏好" : frequency(frequency),
                () -> choose("设备异常频率", new String[]{"跟随提醒偏好", "每次新异常", "最多每小时一次",
                        "最多每 6 小时一次", "最多每天一次"}, frequency < 0 ? 0 : index(frequency) + 1,
                        which -> { all(group, "interval_ms", which == 0 ? -1 : INTERVALS[which - 1]);
                        device(group, back); })));
        // Single-entity groups are already covered by the group switch. With more entities, each
        // switch writes only its own entity's enabled flag, which is why the group summary can
        // become partial.
        if (group.list.size() > 1) {
            activity.space(root, 12); root.addView(activity.title("各状态提醒", 16));
            for (JSONObject item : group.list) {
                String id = item.optString("entity_id");
                toggle(root, NativeActivity.shortName(item, group.name), "", prefs.device(id).optBoolean("enabled", true),
                        value -> prefs.device(id, "enabled", value));
            }
        }
        present("展示与提醒 · " + group.name, root, back);
    }
}
