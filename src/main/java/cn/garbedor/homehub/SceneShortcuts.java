/*
 * Turns the signed-in account's scenes into launcher shortcuts and checks each shortcut launch
 * before its scene is returned to run. sync reads the stored selection and the DeviceModel,
 * disables scene shortcuts with no runnable scene behind them, refreshes pinned ones and
 * republishes up to four dynamic ones. Each shortcut intent carries a random proof that is kept
 * per shortcut id in SharedPreferences. capture validates a launch intent and holds one pending
 * launch, and drain later returns that scene once the model is ready and the owner matches, or
 * drops it on mismatch or after WAIT_MS. The platform field can be reassigned to any Platform, and
 * status and notice hold messages for the caller to show.
 */
package cn.garbedor.homehub;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SceneShortcuts {
    static final String ACTION = "cn.garbedor.homehub.RUN_SCENE";
    static final String ID = "scene_shortcut_id";
    static final String PROOF = "scene_shortcut_proof";
    /**
     * How long a captured launch stays pending, measured with elapsedRealtime from launchAt.
     */
    static final long WAIT_MS = 30_000;
    final Context context;
    final SharedPreferences prefs;
    Platform platform;
    /**
     * Inputs of the last fully successful sync. Clearing it forces the next sync to do the full
     * work.
     */
    String fingerprint = "";
    /**
     * Message from the last sync. It is empty when both the pinned update and the dynamic publish
     * succeeded.
     */
    String status = "";
    /**
     * One-shot message that notice() returns and clears.
     */
    String notice = "";
    /**
     * A non-empty launchId means a launch is pending. cancelWaiting clears the id and proof but
     * not launchAt.
     */
    private String launchId = "";
    private String launchProof = "";
    private long launchAt;
    /**
     * The last accepted launch. These values survive cancelWaiting, so a repeat tap on the same id
     * within 1000 ms is still refused.
     */
    private String lastId = "";
    private long lastAt;

    interface Platform {
        int limit();
        List<ShortcutInfo> dynamic();
        List<ShortcutInfo> pinned();
        boolean publish(List<ShortcutInfo> values);
        boolean update(List<ShortcutInfo> values);
        void disable(List<String> ids, String message);
        void enable(List<String> ids);
        boolean supportsPin();
        boolean pin(ShortcutInfo value, IntentSender result);
        void used(String id);
    }

    static final class AndroidPlatform implements Platform {
        final ShortcutManager manager;
        AndroidPlatform(Context context) { manager = context.getSystemService(ShortcutManager.class); }
        /**
         * Capped at four. With no manager every query returns 0 or an empty list and every boolean
         * call returns false, so nothing is selected or published.
         */
        public int limit() { return manager == null ? 0 : Math.min(4, manager.getMaxShortcutCountPerActivity()); }
        public List<ShortcutInfo> dynamic() { return manager == null ? Collections.emptyList() : manager.getDynamicShortcuts(); }
        public List<ShortcutInfo> pinned() { return manager == null ? Collections.emptyList() : manager.getPinnedShortcuts(); }
        public boolean publish(List<ShortcutInfo> values) { return manager != null && manager.setDynamicShortcuts(values); }
        public boolean update(List<ShortcutInfo> values) { return manager != null && manager.updateShortcuts(values); }
        public void disable(List<String> ids, String message) { if (manager != null && !ids.isEmpty()) manager.disableShortcuts(ids, message); }
        public void enable(List<String> ids) { if (manager != null && !ids.isEmpty()) manager.enableShortcuts(ids); }
        public boolean supportsPin() { return manager != null && manager.isRequestPinShortcutSupported(); }
        public boolean pin(ShortcutInfo value, IntentSender result) { return manager != null && manager.requestPinShortcut(value, result); }
        public void used(String id) { if (manager != null) manager.reportShortcutUsed(id); }
    }

    /**
     * Keeps the application context, which outlives any activity that creates this object.
     */
    SceneShortcuts(Context value) {
        context = value.getApplicationContext();
        prefs = context.getSharedPreferences("scene_shortcuts", Context.MODE_PRIVATE);
        platform = new AndroidPlatform(context);
    }

    /**
     * A null scene gives false, so callers can pass the result of a map lookup straight in.
     */
    static boolean runnable(JSONObject scene) {
        return scene != null && "scene".equals(scene.optString("domain"))
            && !"unavailable".equals(scene.optString("state"));
    }

    // Stable shortcut id derived from the account and the scene entity.
    static String id(String userId, String entity) {
        // Hashes userId, a newline and the entity, then hex-encodes the first 12 bytes. That gives
        // "scene_" plus 24 hex characters. The same entity under another account gets a different
        // id.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((userId + "\n" + entity).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder("scene_");
            for (int i = 0; i < 12; i++) value.append(String.format(Locale.ROOT, "%02x", digest[i]));
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A missing or unparsable record becomes an empty object. Callers treat an empty owner or
     * proof as invalid.
     */
    JSONObject read(String id) {
        try { return new JSONObject(prefs.getString("record." + id, "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * The proof is created once and then reused, so shortcuts that are rebuilt keep matching
     * intents already pinned. When the proof is missing, the whole record is replaced. Owner,
     * entity and name are overwritten on every call.
     */
    JSONObject record(String userId, JSONObject scene) {
        String id = id(userId, scene.optString("entity_id"));
        JSONObject value = read(id);
        if (value.optString("proof").isEmpty()) {
            // 24 random bytes encode to 32 URL-safe Base64 characters without padding.
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            value = NativeActivity.json("proof", Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP));
        }
        try {
            value.put("owner", userId).put("entity", scene.optString("entity_id"))
                .put("name", scene.optString("name"));
        } catch (Exception error) { throw new IllegalStateException(error); }
        // commit writes synchronously, so the proof is stored before any intent that carries it is
        // built.
        prefs.edit().putString("record." + id, value.toString()).commit();
        return value;
    }

    /**
     * Clamps to the range 0 to 4, and turns any platform exception into 0.
     */
    int limit() {
        try { return Math.max(0, Math.min(4, platform.limit())); }
        catch (RuntimeException ignored) { return 0; }
    }

    /**
     * Keyword checks run in order, so a name with both the first and the second keyword gets 0. A
     * name with no keyword gets 3.
     */
    static int priority(JSONObject scene) {
        String name = scene.optString("name");
        return name.contains("离家") ? 0 : name.contains("回家") ? 1
            : name.contains("睡") || name.contains("晚安") ? 2 : 3;
    }

    List<JSONObject> scenes(DeviceModel model) {
        List<JSONObject> values = new ArrayList<>(model.domain("scene"));
        // Sorts by priority, then by name. This one order drives the default selection, the
        // fingerprint and the dynamic ranks.
        values.sort(Comparator.comparingInt(SceneShortcuts::priority).thenComparing(scene -> scene.optString("name")));
        return values;
    }

    /**
     * Once the per-user key exists, its stored list is used even when it is empty, so clearing
     * every choice is never refilled. Without the key, the first runnable scenes in sorted order
     * are chosen up to limit() and are not saved. A parse error returns whatever was read before
     * it.
     */
    LinkedHashSet<String> selected(DeviceModel model) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        String key = "selected." + model.userId();
        try {
            if (prefs.contains(key)) {
                JSONArray array = new JSONArray(prefs.getString(key, "[]"));
                for (int i = 0; i < array.length(); i++) values.add(array.optString(i));
            } else {
                for (JSONObject scene : scenes(model))
                    if (runnable(scene) && values.size() < limit()) values.add(scene.optString("entity_id"));
            }
        } catch (Exception ignored) {}
        return values;
    }

    /**
     * Drops selected entities that the model no longer has, then applies the change. Checking a
     * new entity when limit() ids are already selected returns false without saving. For example,
     * with four selected and a limit of 4, a fifth is refused. Unchecking always saves and
     * resyncs.
     */
    boolean select(DeviceModel model, String entity, boolean checked) {
        LinkedHashSet<String> values = selected(model);
        HashSet<String> available = new HashSet<>();
        for (JSONObject scene : scenes(model)) available.add(scene.optString("entity_id"));
        values.retainAll(available);
        if (checked && !values.contains(entity) && values.size() >= limit()) return false;
        if (checked) values.add(entity); else values.remove(entity);
        prefs.edit().putString("selected." + model.userId(), new JSONArray(values).toString()).commit();
        fingerprint = "";
        sync(model);
        return true;
    }

    /**
     * Counts code points, so surrogate pairs are never split. Example: with max 10 and a
     * 12-code-point name, the first 9 are kept and the ellipsis makes 10. A blank name gets a
     * fixed default label.
     */
    static String trim(String value, int max) {
        String output = value.trim();
        if (output.isEmpty()) output = "家庭场景";
        return output.codePointCount(0, output.length()) <= max ? output
            : output.substring(0, output.offsetByCodePoints(0, max - 1)) + "…";
    }

    Bitmap icon(String name) {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(NativeActivity.TINT);
        NativeActivity.Mark mark = new NativeActivity.Mark(
            context, SceneGlyph.symbol(name), NativeActivity.ACCENT);
        // A 100-pixel mark offset by 46 on each side gives 46 + 100 + 46 = 192, which centres it
        // in the bitmap.
        mark.layout(0, 0, 100, 100);
        canvas.save(); canvas.translate(46, 46); mark.draw(canvas); canvas.restore();
        return bitmap;
    }

    /**
     * Also writes the scene's record through record(), so calling it creates or reuses the proof.
     */
    ShortcutInfo info(String userId, JSONObject scene, int rank) {
        String id = id(userId, scene.optString("entity_id"));
        JSONObject value = record(userId, scene);
        // The data URI holds the shortcut id, so intents for different shortcuts stay distinct.
        // The id and proof extras are what capture checks.
        Intent intent = new Intent(context, MainActivity.class).setAction(ACTION)
            .setData(Uri.fromParts("miao-shortcut", id, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(ID, id).putExtra(PROOF, value.optString("proof"));
        String name = scene.optString("name");
        return new ShortcutInfo.Builder(context, id)
            .setActivity(new ComponentName(context, MainActivity.class))
            .setShortLabel(trim(name, 10)).setLongLabel(trim(name, 25))
            .setIcon(Icon.createWithAdaptiveBitmap(icon(name))).setRank(rank).setIntent(intent)
            .build();
    }

    void sync(DeviceModel model) {
        if (model.userId().isEmpty()) return;
        try {
            LinkedHashSet<String> selection = selected(model);
            List<ShortcutInfo> pinned = platform.pinned();
            List<ShortcutInfo> dynamic = platform.dynamic();
            // Skip the work when nothing relevant changed since the last successful sync.
            StringBuilder fingerprintText = new StringBuilder(model.userId() + selection);
            for (JSONObject scene : scenes(model))
                fingerprintText.append(scene.optString("entity_id")).append(scene.optString("name"))
                    .append(runnable(scene));
            for (ShortcutInfo shortcut : pinned) fingerprintText.append(shortcut.getId()).append(shortcut.isEnabled());
            if (fingerprintText.toString().equals(fingerprint)) return;
            // Keyed by shortcut id, so ids built under another account never match and get
            // disabled.
            Map<String, JSONObject> visible = new HashMap<>();
            for (JSONObject scene : scenes(model)) {
                if (runnable(scene))
                    visible.put(id(model.userId(), scene.optString("entity_id")), scene);
            }
            HashSet<String> obsolete = new HashSet<>();
            for (ShortcutInfo shortcut : dynamic) obsolete.add(shortcut.getId());
            for (ShortcutInfo shortcut : pinned) obsolete.add(shortcut.getId());
            List<String> disable = new ArrayList<>();
            // Only ids with the scene_ prefix are disabled, so other shortcuts are left alone.
            for (String id : obsolete) if (id.startsWith("scene_") && !visible.containsKey(id)) disable.add(id);
            platform.disable(disable, "场景已移除、不可用或家庭账号已改变，请在喵居中重新选择");
            // Re-enables every visible id, which restores shortcuts disabled earlier by signedOut
            // or by a scene that was unavailable.
            platform.enable(new ArrayList<>(visible.keySet()));
            List<ShortcutInfo> refreshed = new ArrayList<>();
            // Pinned shortcuts that are still visible get a fresh label, icon and intent.
            for (ShortcutInfo shortcut : pinned)
                if (visible.containsKey(shortcut.getId()))
                    refreshed.add(info(model.userId(), visible.get(shortcut.getId()), 0));
            boolean pinnedOk = refreshed.isEmpty() || platform.update(refreshed);
            List<ShortcutInfo> selected = new ArrayList<>();
            // Follows the sorted scene order rather than the selection order, and the rank is the
            // position in the list.
            for (JSONObject scene : scenes(model))
                if (selection.contains(scene.optString("entity_id")) && runnable(scene)
                    && selected.size() < limit())
                    selected.add(info(model.userId(), scene, selected.size()));
            boolean dynamicOk = platform.publish(selected);
            status = pinnedOk && dynamicOk ? "" : "桌面快捷菜单暂未更新，重新打开应用后会再同步";
            // The fingerprint is stored only on full success, so a partial failure is retried on
            // the next call.
            if (pinnedOk && dynamicOk) fingerprint = fingerprintText.toString();
        } catch (RuntimeException ignored) { status = "当前桌面暂未完成同步，可稍后重试"; }
    }

    /**
     * Disables the pinned scene shortcuts and clears the dynamic list. Records stay in
     * preferences, and a later sync with visible scenes re-enables matching ids.
     */
    void signedOut() {
        cancelWaiting(); fingerprint = "";
        try {
            List<String> disable = new ArrayList<>();
            for (ShortcutInfo shortcut : platform.pinned())
                if (shortcut.getId().startsWith("scene_")) disable.add(shortcut.getId());
            platform.disable(disable, "请登录原家庭账号后重新打开喵居");
            platform.publish(Collections.emptyList());
        } catch (RuntimeException ignored) {}
    }

    /**
     * True only for an enabled pinned shortcut with the exact id. Platform errors give false.
     */
    boolean pinned(String userId, String entity) {
        try {
            String id = id(userId, entity);
            for (ShortcutInfo shortcut : platform.pinned())
                if (shortcut.getId().equals(id) && shortcut.isEnabled()) return true;
        } catch (RuntimeException ignored) {}
        return false;
    }

    /**
     * Returns a user-facing message in every case. The result of the request arrives later through
     * the broadcast receiver.
     */
    String pin(DeviceModel model, JSONObject action) {
        JSONObject scene = model.entities.get(action.optString("entity_id"));
        if (model.userId().isEmpty() || !runnable(scene)) return "场景已变化，请重新同步后添加";
        try {
            if (!platform.supportsPin()) return "当前桌面不支持固定图标，可长按喵居图标使用场景";
            if (pinned(model.userId(), scene.optString("entity_id"))) return "这个场景已在桌面，可长按桌面图标移动位置";
            ShortcutInfo shortcut = info(model.userId(), scene, 0);
            Intent callback = new Intent(context, ShortcutPinnedReceiver.class)
                .setAction("cn.garbedor.homehub.SHORTCUT_PINNED")
                .setData(Uri.fromParts("miao-shortcut", shortcut.getId(), null))
                .putExtra(ID, shortcut.getId());
            // Request code 0 is shared, but the data URI differs per shortcut id, so each shortcut
            // gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras.
            PendingIntent result = PendingIntent.getBroadcast(context, 0, callback,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return platform.pin(shortcut, result.getIntentSender())
                ? "请在系统提示中确认添加到桌面" : "未能发起添加，请稍后重试";
        } catch (RuntimeException ignored) { return "暂时无法添加到桌面，请稍后重试"; }
    }

    /**
     * Turns the intent into a plain MAIN launch with no data, id or proof, so handling the same
     * Intent object again is not a second launch.
     */
    static void scrub(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        intent.setAction(Intent.ACTION_MAIN); intent.setData(null);
        intent.removeExtra(ID); intent.removeExtra(PROOF);
    }

    // Accepts a shortcut launch only if its proof matches the stored record; repeated taps within a second are ignored.
    boolean capture(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return false;
        String id = intent.getStringExtra(ID); String proof = intent.getStringExtra(PROOF);
        // The intent is scrubbed before validation, so even rejected intents lose their extras.
        scrub(intent); JSONObject record = read(id == null ? "" : id);
        if (proof == null || record.optString("owner").isEmpty() || record.optString("proof").isEmpty()
            || !MessageDigest.isEqual(proof.getBytes(StandardCharsets.UTF_8),
                record.optString("proof").getBytes(StandardCharsets.UTF_8))) {
            notice = "这个快捷操作已失效，请在喵居中重新添加"; return false;
        }
        long now = SystemClock.elapsedRealtime();
        // Only one launch can be pending. Example: one accepted at 5000 ms and drained at 5200 ms
        // refuses the same id at 5800 ms and accepts it at 6000 ms.
        if (!launchId.isEmpty() || (id.equals(lastId) && now - lastAt < 1000)) {
            notice = "快捷操作正在处理，请稍候"; return false;
        }
        launchId = id; launchProof = proof; launchAt = now; lastId = id; lastAt = now;
        notice = "正在准备「" + record.optString("name") + "」"; return true;
    }

    boolean waiting() { return !launchId.isEmpty(); }
    /**
     * Example: launchAt 10,000 and now 25,000 leaves 15,000 ms. At 40,000 or later it returns 0.
     */
    long remaining() { return Math.max(0, WAIT_MS - (SystemClock.elapsedRealtime() - launchAt)); }
    void cancelWaiting() { launchId = ""; launchProof = ""; }

    String notice() { String value = notice; notice = ""; return value; }

    /**
     * Checks run in order: proof and owner first, where the owner check is skipped while no user
     * id is known, then the timeout. If the connection or user is missing, it returns null and the
     * launch stays pending. A scene comes back at most once per capture.
     */
    JSONObject drain(DeviceModel model, boolean available) {
        if (!waiting()) return null;
        JSONObject record = read(launchId);
        if (!launchProof.equals(record.optString("proof")) || !model.userId().isEmpty()
            && !record.optString("owner").equals(model.userId())) {
            cancelWaiting(); notice = "这是另一个家庭账号的快捷操作，未执行"; return null;
        }
        if (remaining() == 0) { cancelWaiting(); notice = "家庭连接超时，快捷操作未执行，请重新点击"; return null; }
        if (!available || model.userId().isEmpty()) return null;
        JSONObject scene = model.entities.get(record.optString("entity")); String id = launchId;
        cancelWaiting(); if (!runnable(scene)) { notice = "场景已移除或不可用，快捷操作未执行"; return null; }
        // A failed usage report is ignored, so the scene is still returned.
        try { platform.used(id); } catch (RuntimeException ignored) {}
        return scene;
    }
}
