/*
 * Builds a sheet that lists the user's scenes, with a switch to include each scene in the launcher
 * long-press menu and a button to pin it as its own home-screen shortcut. Storage, limits and
 * pinning all come from the runtime's SceneShortcuts instance, and this class only renders rows
 * and forwards taps to it. The owner id is captured once at construction. Every callback first
 * checks current(dialog), so taps on a sheet that has since been replaced or closed do nothing.
 */
package cn.garbedor.homehub;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

final class SceneShortcutsUi {
    final NativeActivity activity;
    final SceneShortcuts shortcuts;
    final String owner;

    SceneShortcutsUi(NativeActivity activity) {
        this.activity = activity;
        shortcuts = this.activity.runtime.shortcuts;
        owner = this.activity.model.userId();
    }

    /**
     * Asks the activity whether this dialog is still the open sheet for the captured owner; every
     * tap handler returns early when it is not.
     */
    boolean current(Dialog dialog) {
        return activity.sheetCurrent(dialog, owner);
    }

    void show() {
        LinearLayout content = activity.column();
        Dialog dialog = activity.openSheet("桌面快捷操作", content, null, null);
        // openSheet may decline to show a sheet, and then nothing is built and no listeners are
        // attached.
        if (dialog == null) {
            return;
        }
        content.addView(activity.title("把常用场景放到桌面", 20));
        activity.space(content, 8);
        content.addView(activity.text("长按喵居图标可直接选择场景，也可以把单个场景添加成独立桌面图标。点击快捷图标后会执行该场景。", 13,
                NativeActivity.MUTED));
        activity.space(content, 16);
        List<JSONObject> scenes = shortcuts.scenes(activity.model);
        int limit = shortcuts.limit();
        // A limit of zero or less hides this note and also disables every menu switch further
        // down.
        if (limit > 0) {
            content.addView(activity.text("长按菜单最多显示 " + limit + " 个场景，设置只影响这台手机。", 12, NativeActivity.MUTED));
        }
        if (!shortcuts.status.isEmpty()) {
            activity.space(content, 8);
            content.addView(activity.text(shortcuts.status, 12, NativeActivity.MUTED));
        }
        activity.space(content, 12);
        // With no scenes, the sheet offers only a way to create one, closing itself before
        // switching to manual scene mode, and skips the row loop.
        if (scenes.isEmpty()) {
            content.addView(activity.emptyPanel("先创建一个场景", "到智能 → 手动场景，将离家、回家等操作组合起来。", null));
            content.addView(activity.button("前往智能", true, () -> {
                if (current(dialog)) {
                    activity.closeSheet();
                    activity.sceneModeManual();
                }
            }));
            return;
        }
        for (JSONObject scene : scenes) {
            String entityId = scene.optString("entity_id");
            LinearLayout row = activity.panel();
            LinearLayout header = activity.row();
            FrameLayout icon = new FrameLayout(activity);
            icon.setBackground(activity.shape(NativeActivity.TINT, 12));
            icon.addView(new NativeActivity.Mark(activity, SceneGlyph.symbol(scene.optString("name")), NativeActivity.ACCENT),
                    new FrameLayout.LayoutParams(activity.dp(24), activity.dp(24), Gravity.CENTER));
            header.addView(icon, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
            TextView name = activity.title(scene.optString("name"), 16);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            nameParams.leftMargin = activity.dp(12);
            header.addView(name, nameParams);
            row.addView(header);
            activity.space(row, 6);
            Switch toggle = new Switch(activity);
            toggle.setText("显示在长按菜单");
            toggle.setTextSize(14);
            toggle.setTextColor(NativeActivity.INK);
            toggle.setMinHeight(activity.dp(48));
            toggle.setChecked(shortcuts.selected(activity.model).contains(entityId));
            toggle.setEnabled(limit > 0 && SceneShortcuts.runnable(scene));
            row.addView(toggle);
            // Suppresses the listener while the switch is reverted programmatically
            final boolean[] syncing = {false};
            toggle.setOnCheckedChangeListener((buttonView, checked) -> {
                if (syncing[0]) {
                    return;
                }
                if (!current(dialog)) {
                    return;
                }
                // select returns false when it refuses the choice, which the toast blames on the
                // menu limit; the switch is flipped back so it matches what was stored.
                if (!shortcuts.select(activity.model, entityId, checked)) {
                    syncing[0] = true;
                    toggle.setChecked(!checked);
                    syncing[0] = false;
                    activity.toast("长按菜单最多保留 " + limit + " 个场景，请先关闭其他场景");
                }
            });
            // The pinned check uses the captured owner when the row is built. On tap, pinning is
            // tried only while the activity reports a live connection, and the toast shows
            // whatever message pin returns.
            Button add = activity.button(
                    shortcuts.pinned(owner, entityId) ? "已在桌面" : "添加到桌面", false,
                    () -> {
                        if (!current(dialog)) {
                            return;
                        }
                        activity.toast(activity.live() ? shortcuts.pin(activity.model, scene) : "请等待家庭连接恢复后再添加");
                    });
            add.setContentDescription("添加场景到桌面 " + scene.optString("name"));
            add.setEnabled(SceneShortcuts.runnable(scene));
            row.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(48)));
            activity.addPanel(content, row);
        }
    }
}
