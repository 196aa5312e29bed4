/*
 * A bottom-sheet editor for reordering home device groups by dragging them in an ArrangeGrid.
 * show() builds the header with a reset-to-default action and the grid, and registers capture() as
 * the activity's editor state, so a draft (owner, order, reset flag) can be rebuilt later through
 * restore(). save() writes the arranged order into the owner's saved preference order. current()
 * guards each action against a destroyed activity, a changed account or a different managed
 * dialog.
 */
package cn.garbedor.homehub;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeArrangeUi {
    final NativeActivity activity;
    /**
     * The account id is fixed when the editor is created, and the preferences are bound to it, so
     * a later account switch makes current() false rather than saving under the wrong account.
     */
    final String owner;
    final HomePreferences prefs;
    Dialog dialog;
    ArrangeGrid grid;
    boolean reset;

    HomeArrangeUi(NativeActivity activity) {
        this.activity = activity;
        owner = this.activity.model.userId();
        prefs = new HomePreferences(this.activity, owner);
    }

    boolean current() {
        return !activity.isDestroyed() && owner.equals(activity.model.userId())
                && dialog != null && activity.managedDialog() == dialog;
    }

    void show(List<DeviceModel.Group> groups) {
        show(groups, null);
    }

    void show(List<DeviceModel.Group> groups, JSONObject captured) {
        // Ordering needs at least two groups; otherwise only a toast is shown and no sheet opens.
        if (groups.size() < 2) {
            activity.toast("至少两台设备才能调整排列");
            return;
        }
        if (captured != null) {
            // When rebuilding from a draft, the groups are sorted by the captured order merged
            // with the current ids, and the reset flag is restored.
            DeviceOrder.sort(groups, DeviceOrder.merge(
                    DeviceOrder.read(captured.optJSONArray("order")), DeviceOrder.ids(groups)));
            reset = captured.optBoolean("reset");
        }
        LinearLayout panel = activity.column();
        LinearLayout header = activity.row();
        header.addView(activity.text("按住设备拖动，松手调整位置", 13, NativeActivity.MUTED),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView defaultLayout = activity.text("恢复默认", 12, NativeActivity.ACCENT);
        defaultLayout.setGravity(Gravity.CENTER);
        defaultLayout.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
        defaultLayout.setMinimumHeight(activity.dp(48));
        MiaoMotion.action(defaultLayout, () -> {
            // Ignored while a drag is in progress or when the sheet is no longer current.
            if (!current() || grid.dragging != null) return;
            List<String> defaults = DeviceOrder.ids(activity.defaultHomeGroups());
            List<String> reordered = new ArrayList<>();
            // The default order is filtered down to ids already in the grid, so resetting reorders
            // items but never adds or drops any.
            for (String id : defaults) if (grid.order().contains(id)) reordered.add(id);
            grid.arrange(reordered);
            // The reset flag is only carried in the captured draft.
            reset = true;
        });
        header.addView(defaultLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(header);
        activity.space(panel, 12);
        grid = new ArrangeGrid(activity, groups, this::current, () -> {});
        panel.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.space(panel, 14);
        panel.addView(activity.text("排列保存在此手机的当前账号。其他房间的相对顺序保留，新增设备会接在已有设备后。", 12, NativeActivity.MUTED));
        // Registered before the sheet opens, so the state can be captured while the sheet is
        // showing.
        activity.editorState = this::capture;
        dialog = activity.openEditorSheet("排列设备", panel, "完成排列", this::save);
    }

    JSONObject capture() {
        // Returns null when no grid exists yet, or if building the JSON fails.
        if (grid == null) return null;
        try {
            return new JSONObject().put("kind", "device_order").put("owner", owner)
                    .put("order", new JSONArray(grid.order()))
                    .put("reset", reset);
        } catch (JSONException exception) {
            return null;
        }
    }

    void save() {
        if (!current()) return;
        if (grid.dragging != null) {
            activity.toast("请先松手完成拖动");
            return;
        }
        List<String> defaultOrder = DeviceOrder.ids(activity.defaultHomeGroups());
        List<String> arrangedVisibleOrder = new ArrayList<>();
        // Only ids still present in the current default groups are kept, so stale entries are
        // never written.
        for (String id : grid.order()) if (defaultOrder.contains(id)) arrangedVisibleOrder.add(id);
        if (arrangedVisibleOrder.isEmpty()) {
            activity.sheetState(dialog, "这些设备已不在当前列表，请返回首页刷新。",
                    false, null, null);
            return;
        }
        // The full previous order is the saved order merged with the defaults; replaceSubset then
        // swaps in the arranged ids. A false return from prefs.order leaves the sheet open with a
        // retry message.
        List<String> previousOrder = DeviceOrder.merge(prefs.order(), defaultOrder);
        if (!prefs.order(DeviceOrder.replaceSubset(previousOrder, arrangedVisibleOrder))) {
            activity.sheetState(dialog, "排列暂未保存，请稍后重试。", false, null, null);
            return;
        }
        dialog.dismiss();
        activity.toast("设备排列已保存");
    }

    void restore(JSONObject draft) {
        // A draft saved under a different account is ignored.
        if (!owner.equals(draft.optString("owner"))) return;
        List<String> savedOrder = DeviceOrder.read(draft.optJSONArray("order"));
        List<DeviceModel.Group> restored = activity.model.groups(false);
        // Only groups named in the draft and not hidden are offered again, before show() reapplies
        // the draft's order.
        restored.removeIf(group -> !savedOrder.contains(group.id) || prefs.hidden(group.id));
        show(restored, draft);
    }
}
