/*
 * Builds and drives the detail page for one device group: a header with live status, a four-tab
 * segment bar, and a content area that is rebuilt for whichever tab is selected (controls,
 * records, links, details). Every view-refresh callback goes through bind, so it is tracked both
 * here and on the activity; render unbinds everything except the header callback before
 * rebuilding. A generation counter goes up on each rebuild, close or disappearance, and
 * asynchronous gateway replies check current() against the value they captured, dropping
 * themselves when their page is gone. The records tab merges cloud records, audit command results
 * and state history into one list, sorted newest first. show() must run first, because it creates
 * the page, segments, content and dialog that every other method writes into.
 */
package cn.garbedor.homehub;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance backs one opened page. Returning from a sub-screen creates a fresh instance and
 * copies section, days and recordKind across, rather than reusing this one.
 */
final class DeviceDetail {
    final NativeActivity activity;
    /**
     * Snapshot of the group as it was when opened. Its id is the key for finding the latest group
     * in group(), and its name and area still feed titles and the edit form.
     */
    final DeviceModel.Group original;
    /**
     * User id captured at construction. A later change of signed-in user makes current() false and
     * makes checkPresence dismiss the page.
     */
    final String owner;
    Dialog dialog;
    boolean closed;
    boolean missing;
    /**
     * Incremented by every render, by the close callback and by the switch to the missing state.
     * Async replies compare it with the value they captured, so a reply for an old tab or a closed
     * page is dropped.
     */
    int generation;
    /**
     * Selected tab index: 0 controls, 1 records, 2 links; any other value falls through to info()
     * in render.
     */
    int section;
    /**
     * Activity binding count taken in show() just before the header binding is registered.
     * bodyMark is the same count taken just after it.
     */
    int base;
    int bodyMark;
    /**
     * Record window in days. Only 1, 7 and 30 are set by the chips; 1 means since local midnight,
     * not the last 24 hours.
     */
    int days = 7;
    /**
     * Merged record rows for the current load. loadRecords replaces it, and both gateway callbacks
     * append to it.
     */
    JSONArray records = new JSONArray();
    String recordKind = "全部";
    /**
     * Warning text shown above the record list: the server's record_error, plus a line added when
     * state history fails to load.
     */
    String recordWarning = "";
    LinearLayout page;
    LinearLayout segments;
    LinearLayout content;
    /**
     * Callbacks this page registered, in registration order. After show() the header binding sits
     * at index 0, which is why render clears down to a floor of 1.
     */
    final List<Runnable> ownBindings = new ArrayList<>();

    DeviceDetail(NativeActivity activity, DeviceModel.Group original) {
        this.activity = activity;
        this.original = original;
        owner = activity.model.userId();
    }

    /**
     * Scans activity.model.groups(true) for the same id so every view reflects the latest data. If
     * the id is not listed, activity.model.current(original) supplies the group instead.
     */
    DeviceModel.Group group() {
        for (DeviceModel.Group item : activity.model.groups(true)) if (item.id.equals(original.id)) return item;
        return activity.model.current(original);
    }

    JSONObject primary() {
        return group().primary;
    }

    /**
     * Keeps a local record of each callback as well as registering it on the activity, so
     * clearBindings can remove exactly this page's callbacks and leave the activity's other
     * registrations alone.
     */
    void bind(Runnable action) {
        ownBindings.add(action);
        activity.bind(action);
    }

    /**
     * Unbinds from the end down to floor. Example: with five callbacks and floor 1, indexes 4, 3,
     * 2 and 1 are removed and the header at index 0 stays; floor 0 removes all of them.
     */
    void clearBindings(int floor) {
        while (ownBindings.size() > floor) activity.unbind(ownBindings.remove(ownBindings.size() - 1));
    }

    /**
     * Gate for async replies. Example: loadRecords captures generation 3; the user switches tabs,
     * render raises it to 4, and the late reply returns without touching views that are no longer
     * shown.
     */
    boolean current(int snapshotGeneration) {
        return !closed && !missing && !activity.isDestroyed()
                && owner.equals(activity.model.userId()) && generation == snapshotGeneration;
    }

    /**
     * Re-checks the page against the model. If the user changed it dismisses the dialog; if the
     * group id is gone from the list it swaps the page for a notice.
     */
    void checkPresence() {
        if (closed) return;
        if (!owner.equals(activity.model.userId())) {
            dialog.dismiss();
            return;
        }
        boolean present = false;
        for (DeviceModel.Group item : activity.model.groups(true)) {
            if (item.id.equals(original.id)) present = true;
        }
        // The missing flag makes the swap happen once. The generation bump invalidates pending
        // replies, and clearBindings(0) drops the header binding too, because the header views are
        // removed as well.
        if (!present && !missing) {
            missing = true;
            generation++;
            clearBindings(0);
            page.removeAllViews();
            content.removeAllViews();
            content.addView(activity.emptyPanel("这台设备已不在当前列表",
                    "可能已被移除，或当前账号的访问范围发生了变化。返回列表可查看最新设备。",
                    "miao_scene_warm_v1"));
            activity.space(content, 12);
            content.addView(activity.button("返回设备列表", true, () -> dialog.dismiss()));
        }
    }

    /**
     * Describes the page state (user, device, tab, window, filter) as JSON. If building it throws,
     * an empty object is returned.
     */
    JSONObject capture() {
        try {
            return new JSONObject().put("owner", owner).put("device", original.id)
                    .put("section", section).put("days", days).put("kind", recordKind);
        } catch (Exception ignore) {
            return new JSONObject();
        }
    }

    /**
     * Builds the header and the tab and content containers, then opens the page. The close
     * callback marks the page closed, invalidates pending replies, unbinds everything and clears
     * activity.activeDetail only if it still points here.
     */
    void show() {
        page = activity.column();
        LinearLayout identity = activity.row();
        identity.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(12));
        ProductArt art = new ProductArt(activity, DeviceModel.icon(original));
        identity.addView(art, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));
        LinearLayout identityText = activity.column();
        TextView title = activity.title("", 23);
        TextView sub = activity.text("", 11, NativeActivity.MUTED);
        identityText.addView(title);
        identityText.addView(sub);
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textLayout.leftMargin = activity.dp(12);
        identity.addView(identityText, textLayout);
        page.addView(identity);
        segments = activity.row();
        segments.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        segments.setBackground(activity.shape(NativeActivity.TRACK, 14));
        page.addView(segments);
        content = activity.column();
        dialog = activity.openPage(original.name, page, content, () -> {
            closed = true; generation++; clearBindings(0);
            if (activity.activeDetail == this) activity.activeDetail = null;
        });
        // When openPage yields no dialog, the method stops before activeDetail is set or any
        // binding is registered.
        if (dialog == null) return;
        activity.activeDetail = this;
        base = activity.bindingCount();
        // Header binding; stays registered across tab changes.
        bind(() -> {
            // Runs on each activity refresh. Status is recomputed from the latest group, so the
            // title, artwork and subtitle follow live changes.
            DeviceModel.Group item = group();
            DeviceStatus status = DeviceStatus.group(activity.model, item, activity.live());
            title.setText(status.title);
            activity.stateAppearance(title, status, false);
            art.active = status.active;
            art.sleeping = status.kind.equals("sleeping");
            art.invalidate();
            JSONObject reporting = item.primary.optJSONObject("reporting");
            String line = activity.model.area(item.area);
            // Subtitle priority: the area name by default, replaced by sleeping text, or by
            // attention text picked by status kind (stale, unknown, anything else).
            if (status.kind.equals("sleeping")) {
                line = "省电待机 · 开锁后自动上报记录";
            } else if (status.attention) {
                if (status.kind.equals("stale")) line = "家庭连接中断，状态待更新";
                else if (status.kind.equals("unknown")) line = "设备已接入，等待状态上报";
                else line = "状态尚未同步，可查看已保存记录";
            }
            // A litter_box report replaces the whole line with the report source and time, even
            // over the sleeping or attention text. Any other report with a non-null cached_state
            // adds a second line instead.
            if (reporting != null && reporting.optString("product_type").equals("litter_box")) {
                line = "华为智慧生活 · " + date(reporting.optString("reported_at"));
            } else if (reporting != null && reporting.has("cached_state") && !reporting.isNull("cached_state")) {
                line += "\n上次记录：" + DeviceModel.label(reporting.optString("cached_state"))
                        + " · " + date(reporting.optString("reported_at"));
            }
            sub.setText(line);
        });
        bodyMark = activity.bindingCount();
        // The first render builds the tab that section already holds, so a copied-in section from
        // a returning page opens on that tab.
        render();
    }

    /**
     * Rebuilds the tab bar and body for the current section. It returns at once after close or
     * disappearance, because the containers are no longer in use.
     */
    void render() {
        if (closed || missing) return;
        // Keep only the header binding registered in show().
        clearBindings(1);
        // Raising the generation makes replies from the previous tab's loads, such as records or
        // automation configs, ignore themselves.
        generation++;
        content.removeAllViews();
        segments.removeAllViews();
        JSONObject reporting = primary().optJSONObject("reporting");
        String product = reporting == null ? "" : reporting.optString("product_type");
        // Only the first tab's label depends on the product type; the other three labels are
        // fixed.
        String[] names = {product.equals("litter_box") ? "概况" : product.equals("smart_screen") ? "状态" : "控制",
                "记录", "联动", "详情"};
        for (int index = 0; index < 4; index++) {
            // The selected tab gets the accent color, bold text and a white background; the others
            // are muted on a transparent background.
            TextView tab = activity.text(names[index], 14, section == index ? NativeActivity.ACCENT : NativeActivity.MUTED);
            tab.setGravity(Gravity.CENTER); tab.setTypeface(null, section == index ? Typeface.BOLD : Typeface.NORMAL);
            tab.setMinHeight(activity.dp(46)); tab.setBackground(activity.ripple(section == index ? Color.WHITE : Color.TRANSPARENT, 12));
            int target = index;
            MiaoMotion.action(tab, () -> {
                // Tapping the already selected tab does nothing. Any other tab updates section,
                // rebuilds and animates the new content in.
                if (section == target) return;
                section = target; render(); MiaoMotion.enter(content);
            });
            segments.addView(tab, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
        }
        if (section == 0) controls();
        else if (section == 1) loadRecords();
        else if (section == 2) links();
        else info();
    }

    /**
     * With an empty message the subtitle and its 5dp gap are skipped, leaving only the title and
     * the 14dp gap.
     */
    void heading(String title, String message) {
        content.addView(activity.title(title, 20));
        if (!message.isEmpty()) { activity.space(content, 5); content.addView(activity.text(message, 13, NativeActivity.MUTED)); }
        activity.space(content, 14);
    }

    /**
     * Chooses the layout by product type first, then by domain. Litter box and smart screen return
     * early. A robot gets the connection row and then the generic entity cards. A lock gets a
     * summary card and returns.
     */
    void controls() {
        DeviceModel.Group item = group();
        String domain = item.primary.optString("domain");
        JSONObject reporting = item.primary.optJSONObject("reporting");
        String product = reporting == null ? "" : reporting.optString("product_type");
        if (product.equals("litter_box")) {
            petOverview();
            connectionRow();
            return;
        }
        if (product.equals("smart_screen")) {
            heading("屏幕状态", "亮屏、熄屏与云端连接分别显示");
            reading(item.primary);
            connectionRow();
            return;
        }
        if (product.equals("robot")) connectionRow();
        if (domain.equals("lock")) {
            LinearLayout card = activity.panel();
            card.addView(activity.title("门锁概况", 18)); activity.space(card, 16);
            // Battery comes from the last report and gets a "%" suffix. Without a battery key the
            // placeholder text is shown instead.
            datum(card, "上次上报电量", reporting != null && reporting.has("battery") ? reporting.opt("battery") + "%" : "暂无记录");
            JSONObject last = reporting == null ? null : reporting.optJSONObject("last_event");
            datum(card, "最近开锁", last == null ? "暂无记录" : last.optString("title")
                    + " · " + date(last.optString("occurred_at")));
            activity.space(card, 12);
            card.addView(activity.text("休眠是此型号的省电状态。上次锁状态属于历史记录，不是当前实时状态。",
                    13, NativeActivity.MUTED));
            activity.space(card, 14);
            // Switches to the records tab in place, without opening a new page.
            card.addView(activity.button("查看开锁与告警记录", true, () -> { section = 1; render(); }),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(50)));
            activity.addPanel(content, card);
            if (activity.model.admin()) activity.addPanel(content,
                    activity.button("创建开锁开灯联动", false, () -> newRule(true)));
            return;
        }
        // Groups with more than one channel get whole-group on/off buttons. The action lists are
        // built at tap time from group(), so they match the current state.
        if (item.channels().size() > 1) {
            heading("灯路控制", "每路状态独立显示，也可整组操作");
            LinearLayout row = activity.row();
            Button on = activity.button("全部打开", true, () -> activity.perform(
                    DeviceModel.groupActions(group(), "on")));
            Button off = activity.button("全部关闭", false, () -> activity.perform(
                    DeviceModel.groupActions(group(), "off")));
            row.addView(on, new LinearLayout.LayoutParams(0, activity.dp(50), 1));
            LinearLayout.LayoutParams offLayout = new LinearLayout.LayoutParams(0, activity.dp(50), 1);
            offLayout.leftMargin = activity.dp(8); row.addView(off, offLayout); activity.addPanel(content, row);
            bind(() -> {
                // ready needs activity.live() and no pending command on any channel; each button
                // also needs a non-empty action list. Example: if the channels are already all on,
                // the "on" list is presumably empty and that button stays disabled.
                boolean ready = activity.live() && group().channels().stream().noneMatch(entity ->
                        activity.commands.pending.containsKey(entity.optString("entity_id")));
                on.setEnabled(ready && DeviceModel.groupActions(group(), "on").length() > 0);
                off.setEnabled(ready && DeviceModel.groupActions(group(), "off").length() > 0);
                boolean pending = group().channels().stream().anyMatch(entity ->
                        activity.commands.pending.containsKey(entity.optString("entity_id")));
                activity.loading(on, pending); activity.loading(off, pending);
                on.setText(pending ? "执行中…" : "全部打开"); off.setText(pending ? "执行中…" : "全部关闭");
            });
        } else {
            heading(domain.equals("climate") ? "温度与舒适" : "设备控制", "");
        }
        // One card per entity. Hidden entities and sensor or binary_sensor entities are skipped
        // here; sensors get their own read-only section below.
        for (JSONObject entity : item.list) {
            String id = entity.optString("entity_id");
            String entityDomain = entity.optString("domain");
            if (entity.optBoolean("hidden") || Arrays.asList("sensor", "binary_sensor").contains(entityDomain)) continue;
            LinearLayout card = activity.panel();
            card.addView(activity.title(NativeActivity.shortName(entity, item.name), 16));
            TextView state = activity.text("", 13, NativeActivity.MUTED); card.addView(state);
            bind(() -> {
                DeviceStatus status = DeviceStatus.entity(activity.model.entities.get(id), activity.live());
                state.setText(status.title + (activity.commands.pending.containsKey(id) ? " · 执行中…" : ""));
                activity.stateAppearance(state, status, false); state.setTextSize(17); state.setTypeface(null, Typeface.BOLD);
            });
            activity.space(card, 16);
            if (Arrays.asList("light", "switch", "fan").contains(entityDomain)) {
                Button button = activity.button("", true, () -> activity.toggle(id));
                card.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(54)));
                bind(() -> {
                    JSONObject current = activity.model.entities.get(id);
                    // Label priority: pending text first, then "turn off" when the entity is
                    // active, otherwise "turn on". The accessibility description names the live
                    // entity, or the cached one if it is absent.
                    button.setText(activity.commands.pending.containsKey(id) ? "执行中…" : DeviceModel.active(current) ? "关闭设备" : "打开设备");
                    activity.loading(button, activity.commands.pending.containsKey(id)); activity.powerAppearance(button, current);
                    button.setContentDescription((DeviceModel.active(current) ? "关闭 " : "开启 ")
                            + (current == null ? entity.optString("name") : current.optString("name")));
                    button.setEnabled(activity.canAct(current));
                });
                JSONArray modes = DeviceModel.attrs(entity).optJSONArray("supported_color_modes");
                // A brightness slider appears only when the light reports color modes other than
                // exactly onoff. A missing modes array also means no slider. Scale 255 maps the
                // raw 0–255 brightness attribute onto 0–100.
                if (entityDomain.equals("light") && modes != null && !modes.toString().equals("[\"onoff\"]"))
                    slider(card, id, "亮度", "brightness_pct", 100, "brightness", 255);
                // Bit 1 of the fan's supported_features gates the speed slider. The cover bit 4
                // gates the position slider below, and the media player bit 4 gates the volume
                // slider.
                if (entityDomain.equals("fan") && (DeviceModel.attrs(entity).optInt("supported_features") & 1) != 0)
                    slider(card, id, "风速", "percentage", 100, "percentage", 100);
            } else if (entityDomain.equals("climate")) {
                activity.climateControls(card, id);
                mode(card, id, "风速", "fan_mode", "fan_modes", "set_fan_mode");
                mode(card, id, "摆风", "swing_mode", "swing_modes", "set_swing_mode");
            } else if (entityDomain.equals("cover")) {
                activity.operationButtons(card, id, new String[]{"打开", "停止", "关闭"},
                        new String[]{"open_cover", "stop_cover", "close_cover"});
                if ((DeviceModel.attrs(entity).optInt("supported_features") & 4) != 0)
                    slider(card, id, "打开位置", "position", 100, "current_position", 100);
            } else if (entityDomain.equals("vacuum")) {
                activity.operationButtons(card, id, new String[]{"清扫", "暂停", "回充"},
                        new String[]{"start", "pause", "return_to_base"});
            } else if (entityDomain.equals("media_player")) {
                activity.operationButtons(card, id, new String[]{"播放", "暂停"},
                        new String[]{"media_play", "media_pause"});
                if ((DeviceModel.attrs(entity).optInt("supported_features") & 4) != 0)
                    slider(card, id, "音量", "volume_level", 100, "volume_level", 1);
            } else if (entityDomain.equals("button")) {
                activity.operationButtons(card, id, new String[]{"执行设备动作"}, new String[]{"press"});
            } else if (entityDomain.equals("number") || entityDomain.equals("water_heater")) {
                // The same button serves two domains: number sends set_value and water_heater
                // sends set_temperature.
                Button control = activity.button("设置" + (entityDomain.equals("water_heater") ? "温度" : "数值"),
                        false, () -> activity.numericSetting(id, entityDomain.equals("number")
                                ? "set_value" : "set_temperature"));
                card.addView(control); bind(() -> { control.setEnabled(activity.canAct(activity.model.entities.get(id))); activity.loading(control, activity.commands.pending.containsKey(id)); });
            } else if (entityDomain.equals("select")) {
                mode(card, id, "选项", "option", "options", "select_option");
            }
            // The outcome line is hidden while empty. The polite live region lets accessibility
            // services announce a new outcome without interrupting.
            TextView outcome = activity.text("", 12, NativeActivity.MUTED); outcome.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); card.addView(outcome);
            bind(() -> { String value = activity.commands.outcomes.get(id); outcome.setText(value == null ? "" : value); outcome.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE); });
            activity.addPanel(content, card);
        }
        // Second pass over the same list, collecting sensor and binary_sensor entities in list
        // order for read-only value cards.
        List<JSONObject> observed = new ArrayList<>();
        for (JSONObject entity : item.list) if (Arrays.asList("sensor", "binary_sensor").contains(entity.optString("domain"))) observed.add(entity);
        if (!observed.isEmpty()) {
            heading("设备状态", "");
            for (JSONObject entity : observed) {
                LinearLayout card = activity.panel();
                TextView value = activity.text("", 14, NativeActivity.INK);
                card.addView(activity.text(DeviceStatus.fieldName(entity, item.name), 12, NativeActivity.MUTED));
                card.addView(value);
                bind(() -> value.setText(DeviceStatus.entity(activity.model.entities.get(entity.optString("entity_id")), activity.live()).title));
                activity.addPanel(content, card);
            }
        }
        // A count under three means little beyond the heading's own views was added, so a hint
        // pointing to records and links is shown.
        if (content.getChildCount() < 3) content.addView(activity.text("此设备暂无可操作功能。可查看记录或创建联动。", 14, NativeActivity.MUTED));
    }

    /**
     * The tab, window and filter are read at tap time. After the connection screen finishes, a new
     * detail page for the same group reopens with them.
     */
    void connectionRow() {
        activity.addPanel(content, activity.settingRow("接入与上报", "查看来源、时间与连接核对", () -> {
            DeviceModel.Group item = group();
            int returnedSection = section;
            int returnedDays = days;
            String returnedKind = recordKind;
            new DeviceConnectionUi(activity, item, () -> {
                DeviceDetail returned = new DeviceDetail(activity, item);
                returned.section = returnedSection;
                returned.days = returnedDays;
                returned.recordKind = returnedKind;
                returned.show();
            }).show();
        }));
    }

    /**
     * Builds a live reading card. The 1px weighted spacer pushes the time line to the bottom when
     * the card is stretched taller, for example beside a neighbour in a grid row.
     */
    LinearLayout readingCard(JSONObject entity) {
        String id = entity.optString("entity_id");
        LinearLayout card = activity.panel();
        card.addView(activity.text(DeviceStatus.fieldName(entity, group().name), 13, NativeActivity.MUTED));
        TextView value = activity.title("", 20); TextView time = activity.text("", 12, NativeActivity.MUTED);
        activity.space(card, 6); card.addView(value); card.addView(new View(activity),
                new LinearLayout.LayoutParams(1, 0, 1)); card.addView(time);
        bind(() -> {
            JSONObject current = activity.model.entities.get(id);
            DeviceStatus status = DeviceStatus.entity(current, activity.live());
            value.setText(status.title); value.setTextColor(status.attention ? NativeActivity.WARNING : NativeActivity.INK);
            // status.secondary wins when it is non-empty. Otherwise the time comes from the
            // entity's reporting block, or from stamp(null) when the entity is absent.
            time.setText(status.secondary.isEmpty() ? DeviceStatus.stamp(current == null ? null : current.optJSONObject("reporting")) : status.secondary);
        });
        return card;
    }

    void reading(JSONObject entity) { activity.addPanel(content, readingCard(entity)); }

    void petOverview() {
        heading("猫咪与猫砂盆", "按设备上报分别展示，统计周期由原厂决定");
        DeviceModel.Group item = group();
        // Side-by-side cards only when the font scale leaves room for them.
        boolean wide = activity.getResources().getConfiguration().fontScale <= 1.3f;
        LinearLayout row = wide ? new DeviceGridRow(activity) : activity.column();
        // The outer loop fixes the card order: every cat_status card comes before any box_state
        // card, whatever their order in item.list.
        String[] priority = {"cat_status", "box_state"};
        for (String target : priority) for (JSONObject entity : item.list) {
            JSONObject reporting = entity.optJSONObject("reporting");
            if (reporting == null || !target.equals(reporting.optString("field"))) continue;
            View card = readingCard(entity);
            LinearLayout.LayoutParams layout = wide
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // In the wide layout only the first card gets a right margin, making the gap between
            // two side-by-side cards. The stacked layout spaces every card from below instead.
            if (wide && row.getChildCount() == 0) layout.rightMargin = activity.dp(10);
            if (!wide) layout.bottomMargin = activity.dp(12);
            row.addView(card, layout);
        }
        activity.addPanel(content, row);
        // Every select entity with options gets a picker card. An entity reported as clean_mode is
        // shown read-only only when the group has no select entity at all, so the mode never
        // appears twice.
        for (JSONObject entity : item.list) {
            if (entity.optString("domain").equals("select") && DeviceModel.attrs(entity).optJSONArray("options") != null) {
                LinearLayout card = activity.panel(); card.addView(activity.title("清理模式", 17));
                mode(card, entity.optString("entity_id"), "选择模式", "option", "options", "select_option");
                activity.addPanel(content, card); continue;
            }
            JSONObject reporting = entity.optJSONObject("reporting");
            if (reporting == null || !reporting.optString("field").equals("clean_mode")) continue;
            boolean hasSelect = false;
            for (JSONObject value : item.list) if (value.optString("domain").equals("select")) hasSelect = true;
            if (!hasSelect) reading(entity);
        }
        // Lists each entity whose reported field ends in _count, with a live value on the right
        // half of the row.
        LinearLayout usage = activity.panel();
        usage.addView(activity.title("使用记录", 17)); activity.space(usage, 8);
        for (JSONObject entity : item.list) {
            JSONObject reporting = entity.optJSONObject("reporting");
            if (reporting == null || !reporting.optString("field").endsWith("_count")) continue;
            String id = entity.optString("entity_id");
            LinearLayout line = activity.row(); line.setPadding(0, activity.dp(10), 0, activity.dp(10));
            line.addView(activity.text(DeviceStatus.fieldName(entity, item.name), 14, NativeActivity.MUTED), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView count = activity.title("", 18); count.setGravity(Gravity.RIGHT); line.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            usage.addView(line);
            bind(() -> count.setText(DeviceStatus.entity(activity.model.entities.get(id), activity.live()).title));
        }
        usage.addView(activity.text("次数为厂商上报值，未标明统计周期。", 12, NativeActivity.MUTED));
        activity.addPanel(content, usage);
        // A child-lock card is added for each auxiliary entity whose name contains the child-lock
        // term. The button label follows whether the state is "on".
        for (JSONObject entity : item.list) {
            if (!DeviceModel.auxiliary(entity) || !entity.optString("name").contains("童锁")) continue;
            String id = entity.optString("entity_id"); LinearLayout card = activity.panel(); card.addView(activity.title("童锁", 17));
            TextView state = activity.text("", 13, NativeActivity.MUTED); card.addView(state); activity.space(card, 12);
            Button toggle = activity.button("", false, () -> activity.toggle(id)); card.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
            bind(() -> { JSONObject current = activity.model.entities.get(id); state.setText(DeviceStatus.entity(current, activity.live()).title); toggle.setText(current != null && current.optString("state").equals("on") ? "解除童锁" : "锁定童锁"); toggle.setEnabled(activity.canAct(current)); activity.loading(toggle, activity.commands.pending.containsKey(id)); });
            activity.addPanel(content, card);
        }
    }

    /**
     * Adds a picker for a list-valued attribute and skips it entirely when the entity offers no
     * options when the tab is built. The dialog result is an index into the list captured at tap
     * time.
     */
    void mode(LinearLayout parent, String entityId, String title, String attribute, String source, String service) {
        JSONArray options = DeviceModel.attrs(activity.model.entities.get(entityId)).optJSONArray(source);
        if (options == null || options.length() == 0) return; activity.space(parent, 10);
        Button pick = activity.button(title, false, () -> {
            JSONArray currentOptions = DeviceModel.attrs(activity.model.entities.get(entityId)).optJSONArray(source);
            if (currentOptions == null) return; String[] labels = new String[currentOptions.length()];
            for (int index = 0; index < labels.length; index++) labels[index] = DeviceModel.label(currentOptions.optString(index));
            activity.selectionDialog(title, labels, -1, result -> {
                // The options may have changed while the dialog was open; only send a still-offered one.
                String option = currentOptions.optString(Integer.parseInt(result)); JSONArray now = DeviceModel.attrs(activity.model.entities.get(entityId)).optJSONArray(source);
                boolean valid = false; if (now != null) for (int index = 0; index < now.length(); index++) if (option.equals(now.optString(index))) valid = true;
                if (!activity.canAct(activity.model.entities.get(entityId)) || !valid) { activity.toast("设备状态或可用选项已变化，请同步后重试"); return; }
                activity.perform(new JSONArray().put(DeviceModel.action(entityId, service, NativeActivity.json(attribute, option))));
            });
        });
        parent.addView(pick, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
        bind(() -> {
            JSONObject current = activity.model.entities.get(entityId); pick.setEnabled(activity.canAct(current));
            activity.loading(pick, activity.commands.pending.containsKey(entityId));
            // For select entities the current choice is the entity state; for other domains it is
            // the named attribute. An empty value shows the "please choose" label.
            String value = attribute.equals("option") ? (current == null ? "" : current.optString("state")) : DeviceModel.attrs(current).optString(attribute, "");
            pick.setText(title + " · " + DeviceModel.label(value.isEmpty() ? "请选择" : value));
        });
    }

    /**
     * Adds a percentage slider for one attribute. The binding maps the value to progress as
     * round(value × maximum / scale): brightness 128 on scale 255 gives 50.2, so 50; volume 0.35
     * on scale 1 gives 35.
     */
    void slider(LinearLayout parent, String entityId, String title, String field, int maximum, String attribute, double scale) {
        activity.space(parent, 14); TextView summary = activity.text("", 13, NativeActivity.MUTED); parent.addView(summary);
        SeekBar bar = new SeekBar(activity); bar.setMax(maximum); bar.setMinimumHeight(activity.dp(48)); parent.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
        // Live updates must not move the thumb while the user is dragging it.
        boolean[] touching = {false}; bind(() -> { JSONObject current = activity.model.entities.get(entityId); bar.setEnabled(activity.canAct(current)); if (touching[0]) return; JSONObject values = DeviceModel.attrs(current); boolean noReading = values.isNull(attribute) || !values.has(attribute); bar.setProgress((int) Math.round(values.optDouble(attribute, 0) * maximum / scale)); summary.setText(noReading ? title + " · 暂无读数" : title + "  " + bar.getProgress() + "%"); });
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags rewrite the summary. Progress set by the binding leaves the text the
            // binding already wrote.
            public void onProgressChanged(SeekBar seek, int progress, boolean user) { if (user) summary.setText(title + "  " + progress + "%"); }
            public void onStartTrackingTouch(SeekBar seek) { touching[0] = true; }
            // The service is chosen by field. Volume goes back to 0–1 by dividing by 100 (35
            // becomes 0.35); the other fields send the integer percent. If the entity cannot act,
            // nothing is sent, bindings are refreshed and a toast explains why.
            public void onStopTrackingTouch(SeekBar seek) { touching[0] = false; if (!activity.canAct(activity.model.entities.get(entityId))) { activity.updateBindings(); activity.toast("当前连接待恢复，调整尚未发送"); return; } String service = field.equals("brightness_pct") ? "turn_on" : field.equals("percentage") ? "set_percentage" : field.equals("position") ? "set_cover_position" : "volume_set"; activity.perform(new JSONArray().put(DeviceModel.action(entityId, service, NativeActivity.json(field, field.equals("volume_level") ? seek.getProgress() / 100.0 : seek.getProgress())))); }
        });
    }
    /**
     * Picking a window chip calls render, which bumps the generation, so any load still running is
     * ignored. The device endpoint reply is merged first, and then state history is requested with
     * the same snapshot.
     */
    void loadRecords() {
        heading("设备记录", "按时间查看设备上报、状态变化和应用操作");
        content.addView(activity.chips(Arrays.asList("今天", "近 7 天", "近 30 天"), days == 1 ? "今天" : days == 7 ? "近 7 天" : "近 30 天",
                label -> { days = label.equals("今天") ? 1 : label.equals("近 7 天") ? 7 : 30; render(); }));
        activity.space(content, 10);
        LinearLayout results = activity.column(); content.addView(results);
        results.addView(activity.loadingPanel("正在读取设备记录…"));
        int snapshot = generation;
        String id = primary().optString("entity_id");
        // records is shared by both callbacks, so it is cleared before the new request rather than
        // in a callback.
        records = new JSONArray(); recordWarning = "";
        activity.gateway.get("/api/homehub/device?entity_id=" + Uri.encode(id) + "&days=" + days, (json, error) -> {
            if (!current(snapshot)) return;
            if (error != null || json == null) {
                // An error or an empty reply ends the load here. Only the retry message is shown,
                // and state history is not requested.
                results.removeAllViews(); retry(results, "记录读取未完成：" + (error == null ? "返回信息不完整" : error)); return;
            }
            JSONArray cloud = json.optJSONArray("records");
            if (cloud != null) for (int index = 0; index < cloud.length(); index++) records.put(cloud.optJSONObject(index));
            JSONArray audit = json.optJSONArray("audit");
            if (audit != null) for (int rowIndex = 0; rowIndex < audit.length(); rowIndex++) {
                JSONObject row = audit.optJSONObject(rowIndex); if (row == null) continue;
                JSONArray entries = row.optJSONArray("results"); if (entries == null) continue;
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject result = entries.optJSONObject(index); if (result == null) continue;
                    JSONObject entity = activity.model.entities.get(result.optString("entity_id"));
                    try {
                        // Each audit result becomes one command row that uses the audit row's
                        // time. The source pairs the audit user with submitted or failed,
                        // depending on the result status.
                        records.put(new JSONObject()
                                .put("time", row.optDouble("time"))
                                .put("title", (entity == null ? "设备" : NativeActivity.shortName(entity, original.name))
                                        + " · " + NativeActivity.actionSummary(result))
                                .put("kind", "command")
                                .put("source", row.optString("user") + " · "
                                        + (("failed".equals(result.optString("status")) ? "提交失败" : "指令已提交"))));
                    } catch (Exception ignore) {}
                }
            }
            // optString gives an empty string when record_error is absent, so no warning is shown
            // in that case.
            recordWarning = json.optString("record_error");
            loadHistory(results, snapshot);
        });
    }

    /**
     * Requests state history for at most 20 of the group's entities, starting at local midnight
     * for the one-day window or at now minus days otherwise. The flags in the path leave
     * attributes and initial states out of the reply.
     */
    void loadHistory(LinearLayout results, int snapshot) {
        DeviceModel.Group item = group(); List<String> targets = new ArrayList<>();
        for (JSONObject entity : item.list) if (targets.size() < 20) targets.add(entity.optString("entity_id"));
        OffsetDateTime start = days == 1 ? LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime()
                : OffsetDateTime.now().minusDays(days);
        String path = "/api/history/period/" + Uri.encode(start.toString()) + "?filter_entity_id="
                + Uri.encode(String.join(",", targets)) + "&no_attributes&skip_initial_state";
        activity.gateway.get(path, (json, error) -> {
            if (!current(snapshot)) return;
            if (error == null && json != null) {
                JSONArray groups = json.optJSONArray("items");
                if (groups != null) for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                    JSONArray group = groups.optJSONArray(groupIndex); if (group == null) continue;
                    // Only the first point of a series carries the entity id.
                    String entityId = "";
                    // Reads at most 200 points per series. Points whose entity is not in the model
                    // are skipped.
                    for (int pointIndex = 0; pointIndex < group.length() && pointIndex < 200; pointIndex++) {
                        JSONObject point = group.optJSONObject(pointIndex); if (point == null) continue;
                        if (point.has("entity_id")) entityId = point.optString("entity_id");
                        JSONObject entity = activity.model.entities.get(entityId); if (entity == null) continue;
                        try {
                            // last_changed is preferred over last_updated. The time is stored in
                            // fractional seconds, the same unit as the cloud and audit rows,
                            // because renderRecords multiplies every time by 1000.
                            double time = OffsetDateTime.parse(point.optString("last_changed", point.optString("last_updated")))
                                    .toInstant().toEpochMilli() / 1000.0;
                            records.put(new JSONObject().put("time", time)
                                    .put("title", NativeActivity.shortName(entity, original.name) + " · " + DeviceStatus.label(entity, point.optString("state")))
                                    .put("kind", "state").put("entity_id", entityId).put("value", point.optString("state"))
                                    .put("source", "设备状态上报"));
                        } catch (Exception ignore) {}
                    }
                }
            } else recordWarning += (recordWarning.isEmpty() ? "" : "\n") + "状态历史暂未读取，可重试。";
            renderRecords(results);
        });
    }

    /**
     * Rebuilds the record list from records. The filter chips re-run only this method, with no new
     * request, so changing the filter reuses the loaded rows.
     */
    void renderRecords(LinearLayout results) {
        results.removeAllViews();
        if (!recordWarning.isEmpty()) { results.addView(activity.text(recordWarning, 13, NativeActivity.WARNING)); activity.space(results, 12); }
        results.addView(activity.chips(Arrays.asList("全部", "开锁", "告警", "状态", "操作"), recordKind,
                kind -> { recordKind = kind; renderRecords(results); }));
        activity.space(results, 14); List<JSONObject> ordered = new ArrayList<>();
        for (int index = 0; index < records.length(); index++) { JSONObject row = records.optJSONObject(index); if (row != null) ordered.add(row); }
        // Comparing right against left sorts by time in descending order, newest first.
        ordered.sort((left, right) -> Double.compare(right.optDouble("time"), left.optDouble("time")));
        // Trend shows the numeric states of the first entity found.
        List<JSONObject> values = new ArrayList<>(); String series = ""; for (JSONObject row : ordered) if (row.optString("kind").equals("state")) {
            try { if (Double.isFinite(Double.parseDouble(row.optString("value")))) { if (series.isEmpty()) series = row.optString("entity_id"); if (series.equals(row.optString("entity_id"))) values.add(row); } } catch (Exception ignore) {} }
        // The trend chart appears only under the all-records filter and only with at least two
        // numeric points.
        if (recordKind.equals("全部") && values.size() > 1) {
            LinearLayout chart = activity.panel(); JSONObject entity = activity.model.entities.get(series);
            chart.addView(activity.title((entity == null ? "数值" : NativeActivity.shortName(entity, original.name)) + "趋势", 16));
            chart.addView(new Trend(activity, values), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(140))); activity.addPanel(results, chart);
        }
        String lastDay = ""; int shown = 0;
        for (JSONObject row : ordered) {
            // Maps the Chinese filter label to a row kind; the last label, and any label not
            // matched earlier, maps to command.
            String kind = row.optString("kind"); String expected = recordKind.equals("开锁") ? "unlock" : recordKind.equals("告警") ? "alarm" : recordKind.equals("状态") ? "state" : "command";
            if (!recordKind.equals("全部") && !kind.equals(expected)) continue;
            long time = (long) (row.optDouble("time") * 1000);
            // For the one-day window, merged rows older than local midnight are dropped even if a
            // source returned them.
            if (days == 1 && time < LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) continue;
            String day = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM月dd日 EEEE", Locale.CHINA));
            // Rows arrive newest first, so a day header is written each time the formatted date
            // changes. Example: rows from two days give two headers, the later day first.
            if (!lastDay.equals(day)) { activity.space(results, 8); results.addView(activity.title(day, 14)); activity.space(results, 10); lastDay = day; }
            LinearLayout card = activity.panel(); LinearLayout line = activity.row();
            line.addView(activity.text(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss")), 12, NativeActivity.MUTED), new LinearLayout.LayoutParams(activity.dp(78), ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout text = activity.column(); text.addView(activity.title(row.optString("title"), 15)); text.addView(activity.text(row.optString("source"), 11, kind.equals("alarm") ? NativeActivity.WARNING : NativeActivity.MUTED)); line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); card.addView(line); activity.addPanel(results, card);
            // The loop stops once 200 rows have been shown.
            shown++; if (shown == 200) break;
        }
        if (shown == 0) activity.addPanel(results, activity.emptyPanel("这个时段暂无记录",
                "设备产生新上报后会在这里显示，也可切换日期范围。", "miao_history_warm_v1"));
        results.addView(activity.text("状态记录与指令提交分开保存；提交记录不代表设备已经执行。最近显示最多 200 条。", 12, NativeActivity.MUTED));
        // Refresh re-renders the records tab, which starts a fresh load under a new generation.
        activity.space(results, 12); results.addView(activity.button("刷新记录", false, this::render), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
    }

    void retry(LinearLayout parent, String message) { parent.addView(activity.text(message, 14, NativeActivity.WARNING)); activity.space(parent, 12); parent.addView(activity.button("重试", false, this::render)); }

    /**
     * Lists scenes that touch any of the group's entities, and for admins also the automations
     * that reference them. Admins additionally get a button that drafts a new rule.
     */
    void links() {
        heading("与这台设备有关", "一键场景和自动联动集中管理");
        if (activity.model.admin()) activity.addPanel(content, activity.button(primary().optString("domain").equals("lock") ? "＋ 开锁后开灯" : "＋ 创建设备联动", true, () -> newRule(primary().optString("domain").equals("lock"))));
        LinearLayout scenes = activity.column(); content.addView(scenes); Set<String> members = new HashSet<>();
        for (JSONObject entity : group().list) members.add(entity.optString("entity_id")); boolean hasScene = false;
        for (JSONObject scene : activity.model.domain("scene")) {
            JSONArray related = DeviceModel.attrs(scene).optJSONArray("entity_id"); boolean touched = false;
            // A scene counts as related when its entity_id attribute lists any member of the
            // group.
            if (related != null) for (int index = 0; index < related.length(); index++) touched |= members.contains(related.optString(index));
            if (!touched) continue; hasScene = true; LinearLayout card = activity.panel(); card.addView(activity.title(scene.optString("name"), 17)); card.addView(activity.text("一键场景", 12, NativeActivity.MUTED)); activity.space(card, 12);
            Button run = activity.button("执行场景", false, () -> activity.runScene(scene)); card.addView(run); bind(() -> { boolean pending = activity.commands.pending.containsKey(scene.optString("entity_id")); run.setEnabled(activity.live() && !pending); activity.loading(run, pending); run.setText(pending ? "提交中…" : "执行场景"); }); activity.addPanel(scenes, card);
        }
        // Non-admins stop after the scenes; automations are neither fetched nor shown to them.
        if (!activity.model.admin()) { scenes.addView(activity.text(hasScene ? "自动联动由家庭管理员管理。" : "这台设备暂无可查看的场景。联动由家庭管理员管理。", 14, NativeActivity.MUTED)); return; }
        // Each automation config is fetched and checked for references to this device's entities.
        int[] remaining = new int[1]; List<JSONObject> automations = new ArrayList<>(activity.model.domain("automation")); automations.removeIf(entity -> DeviceModel.string(entity, "config_id").isEmpty());
        // Each reply decrements `remaining`, and `show` swaps
        // the status panel: loading while above 0, then retry if any fetch failed, else empty if
        // none matched. With no automations the empty panel shows at once.
        int snapshot = generation; remaining[0] = automations.size(); int[] shown = {0}; int[] errors = {0}; LinearLayout automationList = activity.column(); scenes.addView(automationList);
        // Rebuilds the status area from the three counters. It runs once up front and again after
        // every reply.
        Runnable show = () -> { automationList.removeAllViews(); if (remaining[0] > 0) automationList.addView(activity.loadingPanel("正在查找相关联动…")); else if (errors[0] > 0) automationList.addView(activity.retryPanel("还有联动未能读取", "已显示成功读取的条目，其他关系暂时无法确认。", this::render)); else if (shown[0] == 0) automationList.addView(activity.emptyPanel("暂无与此设备相关的自动联动", "创建后，即使关闭手机也能自动执行。", "miao_scene_warm_v1")); };
        show.run();
        for (JSONObject rule : automations) {
            // One request per automation. The order of replies decides the order of cards, and
            // each reply, whether it succeeded or failed, lowers remaining by one.
            String configId = DeviceModel.string(rule, "config_id"); activity.gateway.get("/api/config/automation/config/" + Uri.encode(configId), (config, error) -> {
                // A stale snapshot returns before the counters change, so a superseded page never
                // updates its status area. A matching config becomes a card with an enable/disable
                // toggle and an edit button.
                if (!current(snapshot)) return; if (error == null && config != null) { if (references(config, members)) { shown[0]++; LinearLayout card = activity.panel(); card.addView(activity.title(rule.optString("name"), 17)); card.addView(activity.text(ConfigSummary.describe(config, true, activity.model), 13, NativeActivity.MUTED)); activity.space(card, 12); LinearLayout actions = activity.row(); Button toggle = activity.button("", false, () -> activity.toggleRule(rule)); actions.addView(toggle, new LinearLayout.LayoutParams(0, activity.dp(48), 1)); Button edit = activity.button("编辑联动", false, () -> activity.loadEditor(rule, true)); LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, activity.dp(48), 1); gap.leftMargin = activity.dp(8); actions.addView(edit, gap); card.addView(actions); bind(() -> { JSONObject entity = activity.model.entities.get(rule.optString("entity_id")); toggle.setText(entity == null || !DeviceModel.available(entity) ? "状态待同步" : entity.optString("state").equals("on") ? "已启用 · 停用" : "未启用 · 启用"); toggle.setEnabled(activity.live() && entity != null && !activity.commands.pending.containsKey(rule.optString("entity_id"))); activity.loading(toggle, activity.commands.pending.containsKey(rule.optString("entity_id"))); }); activity.addPanel(scenes, card); } } else errors[0]++; remaining[0]--; show.run();
            });
        }
    }

    /**
     * Walks a config tree depth-first and is true when any string value exactly equals a member
     * id. Keys are not matched, and numbers and booleans never match. Example: trigger
     * [{"entity_id":"lock.front"}] with member lock.front gives true.
     */
    static boolean references(Object value, Set<String> members) {
        if (value instanceof String) {
            return members.contains(value);
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                if (references(json.opt(keys.next()), members)) {
                    return true;
                }
            }
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                if (references(array.opt(index), members)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prefills a rule draft from the primary entity and opens it in the editor as a new rule (null
     * id). The unlock-light variant uses a lock_event trigger; the other uses a state trigger to
     * "on" with no actions.
     */
    void newRule(boolean unlockLight) {
        activity.closeSheet();
        ConfigCodec.Draft draft = new ConfigCodec.Draft();
        draft.source = primary().optString("entity_id");
        draft.name = unlockLight ? "开锁后打开玄关灯" : original.name + "联动";
        draft.triggerKind = unlockLight ? "lock_event" : "state";
        draft.to = unlockLight ? "" : "on";
        if (unlockLight) {
            // Adds at most two available light or switch candidates whose names contain the
            // entryway term. Each is set to turn on; if none qualify, the draft has no actions.
            for (JSONObject entity : activity.model.candidates()) {
                if (entity.optString("name").contains("玄关") && DeviceModel.available(entity)
                        && Arrays.asList("light", "switch").contains(entity.optString("domain"))) {
                    ConfigCodec.Action action = new ConfigCodec.Action();
                    action.entity = entity.optString("entity_id");
                    action.state = "on";
                    draft.actions.add(action);
                    if (draft.actions.size() == 2) {
                        break;
                    }
                }
            }
        }
        new NativeEditor(activity).openRule(null, draft);
    }

    /**
     * Shows read-only identity fields, then preferences and actions. Empty fields fall back to a
     * placeholder in datum. Editing needs both admin rights and a non-empty device_id; removal
     * needs only admin rights.
     */
    void info() {
        heading("设备详情", "");
        JSONObject device = primary();
        LinearLayout detail = activity.panel();
        datum(detail, "名称", group().name);
        datum(detail, "房间", activity.model.area(group().area));
        datum(detail, "品牌", DeviceModel.string(device, "manufacturer"));
        datum(detail, "型号", DeviceModel.string(device, "model"));
        datum(detail, "软件版本", DeviceModel.string(device, "software_version"));
        datum(detail, "最近状态变化", date(device.optString("last_changed")));
        JSONObject reporting = device.optJSONObject("reporting");
        if (reporting != null && reporting.has("reported_at")) datum(detail, "最近云端记录", date(reporting.optString("reported_at")));
        activity.addPanel(content, detail);
        LinearLayout preference = activity.panel();
        Switch favorite = new Switch(activity); favorite.setText("加入收藏"); favorite.setMinHeight(activity.dp(54));
        favorite.setChecked(activity.favorite(original.id));
        // The favorite switch writes through on every change, with no save step.
        favorite.setOnCheckedChangeListener((button, checked) -> activity.favorite(original.id, checked));
        preference.addView(favorite);
        activity.addPanel(content, preference);
        activity.addPanel(content, activity.settingRow("展示与提醒", "首页显示、设备静音与提醒频率",
                () -> new PreferencesUi(activity).device(group())));
        if (activity.model.admin() && !DeviceModel.string(device, "device_id").isEmpty()) {
            activity.addPanel(content, activity.button("修改名称与房间", false, () -> editInfo(device)));
        }
        if (activity.model.admin()) {
            Button remove = activity.button("移除设备", false, () -> activity.removeDevice(group()));
            remove.setTextColor(NativeActivity.WARNING);
            activity.addPanel(content, remove);
        }
        // Starts a gateway refresh and confirms with a toast. The page itself updates through its
        // bindings when the data arrives.
        activity.addPanel(content, activity.button("同步设备状态", false, () -> {
            activity.gateway.refresh();
            activity.toast("正在同步设备与云端记录");
        }));
    }

    /**
     * Opens a sheet for renaming the device and moving it to another room. The room list starts
     * with an unassigned entry whose id is empty, followed by the snapshot's areas in order.
     */
    void editInfo(JSONObject device) {
        LinearLayout form = activity.column();
        EditText name = activity.field("设备名称"); name.setText(original.name); form.addView(name);
        activity.space(form, 12);
        List<String> areaIds = new ArrayList<>(Arrays.asList(""));
        List<String> areaNames = new ArrayList<>(Arrays.asList("未分房间"));
        JSONArray areas = activity.model.snapshot.optJSONArray("areas");
        if (areas != null) for (int index = 0; index < areas.length(); index++) { JSONObject area = areas.optJSONObject(index); areaIds.add(area.optString("id")); areaNames.add(area.optString("name")); }
        Spinner spinner = new Spinner(activity); spinner.setMinimumHeight(activity.dp(48));
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, areaNames));
        // An area id not found in the list gives indexOf −1, so Math.max selects the unassigned
        // entry at index 0.
        spinner.setSelection(Math.max(0, areaIds.indexOf(original.area))); form.addView(spinner);
        // The array holder lets the save callback read the dialog that openSheet itself returns.
        Dialog[] holder = {null};
        holder[0] = activity.openSheet("名称与房间", form, "保存", () -> {
            Dialog dialog = holder[0]; if (!activity.sheetCurrent(dialog, owner)) return; String value = name.getText().toString().trim();
            // The name is trimmed first, so input of spaces only counts as empty. Anything over 80
            // characters is rejected with a field error.
            if (value.isEmpty() || value.length() > 80) { name.setError("请输入 1 至 80 字的名称"); return; }
            activity.sheetState(dialog, "正在保存…", true, null, null);
            try { activity.gateway.post("/api/homehub/device", new JSONObject().put("device_id", device.optString("device_id"))
                    .put("name", value).put("area_id", areaIds.get(spinner.getSelectedItemPosition())), (ignore, writeError) -> {
                // A successful write refreshes the gateway even if the sheet has since been
                // closed. The sheet is updated only while it is still current for this user.
                if (activity.isDestroyed() || !owner.equals(activity.model.userId())) return; if (writeError == null) activity.gateway.refresh(); if (!activity.sheetCurrent(dialog, owner)) return;
                // An unconfirmed save offers a refresh-and-reopen action instead of claiming
                // failure. On success the page reopens on the details tab with a toast.
                if (writeError != null) activity.sheetState(dialog, "保存结果暂未确认，请先刷新设备信息核对。", false, "刷新核对", () -> { activity.gateway.refresh(); DeviceDetail returned = new DeviceDetail(activity, group()); returned.section = 3; returned.show(); });
                else { activity.gateway.refresh(); DeviceDetail returned = new DeviceDetail(activity, group()); returned.section = 3; returned.show(); activity.toast("设备信息已保存"); }
            }); } catch (JSONException ignored) { activity.sheetState(dialog, "输入暂未读取，请重试", false, null, null); }
        });
        // Going back from the sheet reopens the detail page on the details tab, using the latest
        // group.
        activity.pageBack(holder[0], () -> { DeviceDetail returned = new DeviceDetail(activity, group()); returned.section = 3; returned.show(); });
    }

    void datum(LinearLayout parent, String label, String value) {
        LinearLayout line = activity.row(); line.setPadding(0, activity.dp(10), 0, activity.dp(10));
        line.addView(activity.text(label, 13, NativeActivity.MUTED), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView output = activity.text(value.isEmpty() ? "暂无信息" : value, 14, NativeActivity.INK);
        output.setGravity(Gravity.RIGHT); line.addView(output, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(line);
    }

    /**
     * Converts an ISO offset timestamp to the system time zone and drops the year when it is the
     * current year. Any text that fails to parse, including an empty string, returns the
     * pending-sync placeholder.
     */
    static String date(String text) {
        try {
            ZonedDateTime time = OffsetDateTime.parse(text).atZoneSameInstant(ZoneId.systemDefault());
            return time.format(DateTimeFormatter.ofPattern(time.getYear() == Year.now().getValue()
                    ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm"));
        } catch (Exception ignore) {
            return "时间待同步";
        }
    }

    /**
     * Line chart of one entity's numeric states. It keeps the caller's list, which renderRecords
     * sorted newest first, and reads the time and value fields from each row.
     */
    static final class Trend extends View {
        final List<JSONObject> samples;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Trend(NativeActivity context, List<JSONObject> values) {
            super(context);
            samples = values;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn with fewer than two samples, or when the oldest and newest share a
            // time, since that would divide by zero on the x axis.
            if (samples.size() < 2) {
                return;
            }
            double max = Double.NEGATIVE_INFINITY;
            double min = Double.POSITIVE_INFINITY;
            // Samples are sorted newest first.
            double first = samples.get(samples.size() - 1).optDouble("time");
            double last = samples.get(0).optDouble("time");
            for (JSONObject sample : samples) {
                double value = sample.optDouble("value");
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            if (first == last) {
                return;
            }
            float scale = getResources().getDisplayMetrics().density;
            float left = 42 * scale;
            float right = getWidth() - 12 * scale;
            float top = 22 * scale;
            float bottom = getHeight() - 28 * scale;
            paint.setStrokeWidth(scale);
            paint.setColor(0xffe6eaf2);
            // Three grid lines at the top, middle and bottom of the plot area. The max label sits
            // at the top and the min label at the bottom, both at the left edge.
            for (int line = 0; line < 3; line++) {
                float y = top + (bottom - top) * line / 2f;
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setTextSize(11 * scale);
            paint.setColor(NativeActivity.MUTED);
            canvas.drawText(String.format(Locale.CHINA, "%.1f", max), 0, top + 4 * scale, paint);
            canvas.drawText(String.format(Locale.CHINA, "%.1f", min), 0, bottom, paint);
            Path path = new Path();
            boolean started = false;
            // Walks from oldest to newest. x is the time fraction across the plot; example: times
            // 100, 150, 200 give 0, 0.5 and 1. When all values are equal, the line is drawn at
            // mid-height.
            for (int index = samples.size() - 1; index >= 0; index--) {
                JSONObject sample = samples.get(index);
                float x = left + (float) ((sample.optDouble("time") - first) / (last - first)) * (right - left);
                float y = max == min ? (top + bottom) / 2f
                        : bottom - (float) ((sample.optDouble("value") - min) / (max - min)) * (bottom - top);
                if (!started) {
                    path.moveTo(x, y);
                    started = true;
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(NativeActivity.ACCENT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * scale);
            canvas.drawPath(path, paint);
            // Fill style is restored after the stroke so the caption is drawn as solid text in the
            // accent color.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText("设备实际上报", left, getHeight() - 6 * scale, paint);
        }
    }
}
