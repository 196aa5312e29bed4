/*
 * Shows how one device group is connected and reporting, first from the group's cached entities
 * and then from a gateway diagnostics request. show opens the sheet, draws the cached entities and
 * calls load. load bumps a request counter, redraws in a loading state, and on reply keeps only
 * rows for this device. It copies each row's reporting object into the matching model entity,
 * redraws, and asks the gateway to refresh. render clears and rebuilds the whole column on every
 * call, so repeated calls leave no stale views.
 */
package cn.garbedor.homehub;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceConnectionUi {
    final NativeActivity activity;
    /**
     * Group the sheet was opened for; its list is the fallback entity set when diagnostics fail or
     * return no rows for this device.
     */
    final DeviceModel.Group original;
    /**
     * User id captured at construction; current passes it to sheetCurrent along with the dialog
     * when checking whether a reply still applies.
     */
    final String owner;
    final Runnable parent;
    Dialog dialog;
    LinearLayout content;
    /**
     * Id of the newest load; a reply is drawn only if its id still matches, so after two quick
     * reloads the first reply is dropped.
     */
    int sequence;

    DeviceConnectionUi(NativeActivity activity,
                       DeviceModel.Group original,
                       Runnable parent) {
        this.activity = activity;
        this.original = original;
        owner = activity.model.userId();
        this.parent = parent;
    }

    void show() {
        content = activity.column();
        dialog = activity.openSheet("接入与上报", content, null, null);
        // When openSheet gives no dialog, back handling and loading are skipped entirely.
        if (dialog == null) {
            return;
        }
        activity.pageBack(dialog, parent);
        render(original.list, "", false);
        load();
    }

    boolean current(int requestId) {
        return requestId == sequence
                && activity.sheetCurrent(dialog, owner);
    }

    void load() {
        // Pre-increment, so the first request gets id 1 and each later reload supersedes every
        // earlier one.
        int requestId = ++sequence;
        render(original.list, "正在核对接入信息…", true);
        activity.gateway.get("/api/homehub/device-diagnostics?entity_id="
                        + Uri.encode(original.primary.optString("entity_id")),
                (response, error) -> {
                    // Drops replies that are no longer current, so they never overwrite the sheet
                    // or touch the model.
                    if (!current(requestId)) {
                        return;
                    }
                    // A failure or empty reply keeps the cached entities on screen and leaves the
                    // model untouched.
                    if (error != null || response == null) {
                        render(original.list, "核对暂未完成，可稍后重试。", false);
                        return;
                    }
                    List<JSONObject> current = new ArrayList<>();
                    JSONArray rows = response.optJSONArray("entities");
                    if (rows != null) {
                        for (int index = 0; index < rows.length(); index++) {
                            JSONObject row = rows.optJSONObject(index);
                            // Diagnostics can include entities of other devices; rows with another
                            // device_id are skipped and do not change the model.
                            if (row == null
                                    || !original.id.equals(row.optString("device_id"))) {
                                continue;
                            }
                            current.add(row);
                            JSONObject entity = activity.model.entities.get(
                                    row.optString("entity_id"));
                            if (entity != null) {
                                try {
                                    // When the row has no reporting, opt yields null and put
                                    // removes the key; if put throws, that entity keeps its old
                                    // value and the loop goes on.
                                    entity.put("reporting", row.opt("reporting"));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    // If no row matched, the cached list is shown, yet the note still reads as
                    // completed with the local time, e.g. 14:05.
                    render(current.isEmpty() ? original.list : current,
                            "核对完成 · "
                                    + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()),
                            false);
                    // Runs after the model entities were updated, so the refresh sees the new
                    // reporting values.
                    activity.gateway.refresh();
                });
    }

    void render(List<JSONObject> entities, String note, boolean loading) {
        content.removeAllViews();
        content.addView(activity.title(original.name, 22));
        activity.space(content, 8);
        content.addView(activity.text(
                "设备实际运行、厂商云端连接与本平台接入分别核对。",
                13, NativeActivity.MUTED));
        activity.space(content, 20);

        // First reporting block that names a product type describes the device.
        JSONObject reporting = null;
        // If no entity qualifies, reporting stays null: the source falls back to the default text
        // and the cloud and check lines are left out.
        for (JSONObject entity : entities) {
            JSONObject value = entity.optJSONObject("reporting");
            if (value != null && value.has("product_type")) {
                reporting = value;
                break;
            }
        }
        LinearLayout status = activity.panel();
        status.addView(activity.title("状态来源", 17));
        activity.space(status, 12);
        status.addView(activity.text(reporting == null
                        ? "家庭网关"
                        : reporting.optString("source", "家庭网关"),
                16, NativeActivity.INK));
        if (reporting != null) {
            String cloudState;
            // A missing key and an explicit JSON null both give the not-provided text; otherwise
            // optBoolean picks online or offline.
            if (!reporting.has("cloud_online") || reporting.isNull("cloud_online")) {
                cloudState = "未提供";
            } else {
                cloudState = reporting.optBoolean("cloud_online")
                        ? "已在线上报"
                        : "未在线上报";
            }
            status.addView(activity.text("厂商云端连接 · " + cloudState,
                    13, NativeActivity.MUTED));
            String checked = reporting.optString("checked_at");
            if (!checked.isEmpty()) {
                status.addView(activity.text("接口核对 · " + DeviceDetail.date(checked),
                        12, NativeActivity.MUTED));
            }
        }
        activity.addPanel(content, status);

        for (JSONObject entity : entities) {
            JSONObject value = entity.optJSONObject("reporting");
            // Only entities with a non-null cached_state get a panel, so none may appear between
            // the status and guide panels.
            if (value == null || !value.has("cached_state") || value.isNull("cached_state")) {
                continue;
            }
            LinearLayout panel = activity.panel();
            panel.addView(activity.text(
                    DeviceStatus.fieldName(entity, original.name),
                    13, NativeActivity.MUTED));
            panel.addView(activity.title(DeviceModel.label(value.optString("cached_state")), 19));
            activity.space(panel, 6);
            panel.addView(activity.text("厂商上次上报 · "
                            + DeviceDetail.date(value.optString("reported_at")),
                    12, NativeActivity.MUTED));
            // Marks the cached value as history that cannot confirm the present state.
            if (value.optBoolean("historical")) {
                panel.addView(activity.text("历史缓存，不能确认当前状态",
                        13, NativeActivity.WARNING));
            }
            activity.addPanel(content, panel);
        }

        LinearLayout guide = activity.panel();
        guide.addView(activity.title("如何核对", 17));
        activity.space(guide, 10);
        // Without reporting the type is empty, so the generic instruction is kept.
        String productType = reporting == null
                ? ""
                : reporting.optString("product_type");
        String instruction = "查看原厂 App 与网关中的账号、设备和最近上报。";
        if ("robot".equals(productType)) {
            instruction = "若原厂 App 正常而此处待同步，请核对扫地机是否仍绑定当前米家账号，以及是否已迁到追觅 App。当前接口返回的旧记录不能用于判断清扫、电量或在线状态。";
        } else if ("smart_screen".equals(productType)) {
            instruction = "屏幕亮灭由华为上报决定；云端未在线不能当成熄屏。若智慧生活里可正常查看，请核对所绑定家庭与账号，再同步网关接入。";
        } else if ("litter_box".equals(productType)) {
            instruction = "集便箱显示余量状态，猫咪显示进入或离开；两者都不代表电机正在清理。次数按设备上报显示，厂商未注明统计周期。";
        }
        guide.addView(activity.text(instruction, 14, NativeActivity.MUTED));
        activity.addPanel(content, guide);
        // The passed note is replaced only when not loading, reporting exists and reader_status is
        // read_failed; a finished load after a read failure then shows the retry text instead of
        // the timestamp.
        String displayNote = loading
                || reporting == null
                || !"read_failed".equals(reporting.optString("reader_status"))
                ? note
                : "厂商接口核对暂未完成，请稍后重试。";
        TextView noticeText = activity.text(displayNote, 13, NativeActivity.MUTED);
        // Polite live region, so accessibility services announce the note when it changes without
        // interrupting.
        noticeText.setAccessibilityLiveRegion(
                android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(noticeText);
        activity.space(content, 12);
        Button refresh = activity.button(loading ? "正在核对…" : "重新核对",
                true, this::load);
        // Disabled while loading or when live is false; tapping calls load again, which bumps
        // sequence.
        refresh.setEnabled(!loading && activity.live());
        activity.loading(refresh, loading);
        content.addView(refresh, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(52)));
    }
}
