/*
 * Confirms a pinned scene shortcut with a toast, but only for the pinned-shortcut action and only
 * when the stored record named by the extra has a non-empty owner.
 */
package cn.garbedor.homehub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class ShortcutPinnedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"cn.garbedor.homehub.SHORTCUT_PINNED".equals(intent.getAction())) {
            return;
        }
        String shortcutId = intent.getStringExtra(SceneShortcuts.ID);
        if (shortcutId != null && !new SceneShortcuts(context).read(shortcutId).optString("owner").isEmpty()) {
            Toast.makeText(context, "场景已添加到桌面", Toast.LENGTH_SHORT).show();
        }
    }
}
