/*
 * Tracks device commands per login session from sending until the device state or a scene run
 * confirms them. `perform` groups actions by entity into `Pending` items, writes them to a
 * SharedPreferences journal keyed by session, and queues `Job`s that `pump` sends through the
 * gateway. Each reply then hands scene items to scene-run polling, finishes the item with a
 * message, or waits for model updates through `check` and a timeout. The `pending` and `outcomes`
 * maps are shared with the UI through `Listener`. Every async callback compares `owner` and the
 * `Pending` instance, so replies left over from another session or a replaced item change nothing.
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommandCenter {
    interface Listener { void changed(); void notice(String message); }

    /**
     * Keyed by entity id, with at most one item per entity. An entity present here blocks new
     * actions for it in `perform`.
     */
    final LinkedHashMap<String, Pending> pending = new LinkedHashMap<>();
    /**
     * Last status text per entity id, kept in insertion order so `finish` can drop the oldest
     * entries past 40.
     */
    final LinkedHashMap<String, String> outcomes = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gateway gateway;
    private final DeviceModel model;
    private final SharedPreferences journal;
    private Listener listener;
    /**
     * Empty means no session; `save` then writes nothing.
     */
    private String owner = "";
    /**
     * FIFO of jobs not yet sent. `running` holds in-flight jobs by device key, so at most one runs
     * per device.
     */
    private final ArrayDeque<Job> waiting = new ArrayDeque<>();
    private final Map<String, Job> running = new HashMap<>();
    CommandCenter(Context context, Gateway gateway, DeviceModel model) {
        this.gateway = gateway;
        this.model = model;
        this.journal = context.getSharedPreferences("commands", Context.MODE_PRIVATE);
    }
    /**
     * Entities of one physical device share a key. For example, "light.a" with device_id "d1"
     * gives "device:d1", while an entity without a device_id gives "entity:light.a".
     */
    static String deviceKey(DeviceModel model, String id) {
        String deviceId = DeviceModel.string(model.entities.get(id), "device_id");
        return deviceId.isEmpty() ? "entity:" + id : "device:" + deviceId;
    }
    /**
     * Restarts polling for submitted scene items, because `pollScene` stops whenever no listener
     * is attached.
     */
    void attach(Listener listener) {
        this.listener = listener;
        for (String id : new ArrayList<>(pending.keySet())) {
            Pending item = pending.get(id);
            if (item != null && item.submitted && (!item.runId.isEmpty() || !item.sceneRequestId.isEmpty())) watchScene(id, item);
        }
    }
    void detach() { listener = null; }
    void changed() { if (listener != null) listener.changed(); }
    void notice(String text) { if (listener != null) listener.notice(text); }
    // Switches to another session and restores its unfinished commands from the journal.
    void owner(String session) {
        // Returns early for the same session so its in-memory state is not wiped. Callbacks still
        // in flight see the new owner and do nothing.
        if (session.equals(owner)) return;
        pending.clear(); outcomes.clear(); waiting.clear(); running.clear(); owner = session;
        try {
            JSONObject root = new JSONObject(journal.getString(session, "{}"));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject value = root.getJSONObject(id);
                Pending item = new Pending(value.getJSONArray("actions"));
                // Restored items count as submitted, so they are never sent again and are only
                // watched or timed out.
                item.since = value.getLong("since"); item.submitted = true;
                item.runId = value.optString("run_id"); item.sceneRequestId = value.optString("scene_request_id");
                // Scene items are polled again. Others still within two minutes of `since` get a
                // 16 s confirmation window, and older ones become an unconfirmed outcome.
                if (!item.runId.isEmpty() || !item.sceneRequestId.isEmpty()) {
                    pending.put(id, item); watchScene(id, item);
                } else if (System.currentTimeMillis() - item.since < 120_000) {
                    pending.put(id, item); timeout(id, item, 16_000);
                } else outcomes.put(id, "上次操作未确认，请核对实际状态");
            }
        } catch (Exception ignored) { }
    }
    /**
     * Rewrites the session's whole journal entry from `pending`; outcomes are not journaled.
     * `commit` writes synchronously.
     */
    private void save() {
        if (owner.isEmpty()) return;
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, Pending> e : pending.entrySet()) {
                root.put(e.getKey(), new JSONObject()
                        .put("actions", e.getValue().actions).put("since", e.getValue().since)
                        .put("run_id", e.getValue().runId).put("scene_request_id", e.getValue().sceneRequestId));
            }
        } catch (JSONException ignored) { }
        journal.edit().putString(owner, root.toString()).commit();
    }
    /**
     * `save` runs before `owner` is reset, so the current session's journal entry is emptied.
     */
    void clear() { waiting.clear(); running.clear(); pending.clear(); outcomes.clear(); save(); owner = ""; }
    /**
     * Validates every action before queuing anything, so one malformed or busy entity rejects the
     * whole batch. Two actions for "light.a" become one `Pending` holding both.
     */
    void perform(JSONArray actions) {
        if (!gateway.live()) { notice("家庭网关尚未连接，请等待重新同步"); return; }
        if (actions.length() == 0) { notice("设备已经处于目标状态"); return; }
        LinkedHashMap<String, JSONArray> grouped = new LinkedHashMap<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) { notice("动作格式无效"); return; }
            String id = action.optString("entity_id");
            if (pending.containsKey(id)) { notice("正在执行，请等待设备反馈"); return; }
            if (!grouped.containsKey(id)) grouped.put(id, new JSONArray());
            grouped.get(id).put(action);
        }
        for (Map.Entry<String, JSONArray> e : grouped.entrySet()) {
            pending.put(e.getKey(), new Pending(e.getValue())); outcomes.remove(e.getKey());
        }
        // Journaled before sending, so a restart after the post still finds the item.
        save(); changed();
        // Each job captures the current owner and the exact `Pending` instance for later identity
        // checks.
        for (String id : grouped.keySet()) waiting.add(new Job(owner, id, deviceKey(model, id), pending.get(id)));
        pump();
    }
    // Sends up to three jobs at once, never two for the same device.
    private void pump() {
        // When offline, every still-current waiting job is finished as not sent, and stale ones
        // are just dropped.
        if (!gateway.live()) {
            for (Job job : waiting)
                if (owner.equals(job.owner) && pending.get(job.id) == job.expected)
                    finish(job.id, "连接中断，这项操作尚未发送");
            waiting.clear(); return;
        }
        // Takes the first waiting job whose device is idle and removes stale jobs on the way. For
        // example, with device:d1 running and waiting [A(device:d1), B(entity:x)], A is skipped
        // and B is sent.
        while (running.size() < 3) {
            Job selected = null;
            for (Iterator<Job> it = waiting.iterator(); it.hasNext(); ) {
                Job job = it.next();
                if (!owner.equals(job.owner) || pending.get(job.id) != job.expected) {
                    it.remove(); continue;
                }
                if (!running.containsKey(job.key)) { selected = job; it.remove(); break; }
            }
            if (selected == null) return;
            running.put(selected.key, selected);
            submit(selected);
        }
    }
    private void submit(Job job) {
        String id = job.id; Pending expected = job.expected;
        // The scene request id lets later polling find the run by `request_id` before a run id is
        // known.
        JSONObject body = NativeActivity.json("actions", expected.actions);
        if (!expected.sceneRequestId.isEmpty())
            try { body.put("scene_request_id", expected.sceneRequestId); } catch (JSONException ignored) { }
        gateway.post("/api/homehub/actions", body, (response, error) -> {
            // Frees the device slot only if this job still holds it, since `clear` or a session
            // switch may have emptied `running`.
            if (running.get(job.key) == job) running.remove(job.key);
            // A stale reply only keeps the queue moving.
            if (!owner.equals(job.owner) || pending.get(id) != expected) { pump(); return; }
            JSONArray results = response == null ? null : response.optJSONArray("results");
            // The result is uncertain on error, on missing results, on a count mismatch, or when
            // any result is not "submitted" or names a different entity at the same index.
            boolean ownershipUncertain = error != null
                    || results == null || results.length() != expected.actions.length();
            if (results != null) for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i), action = expected.actions.optJSONObject(i);
                if (result == null || action == null || !"submitted".equals(result.optString("status"))
                        || !action.optString("entity_id").equals(result.optString("entity_id")))
                    ownershipUncertain = true;
            }
            // Uncertain scene items are never resent; polling by request id decides their outcome.
            if (ownershipUncertain && !expected.sceneRequestId.isEmpty()) {
                expected.submitted = true;
                outcomes.put(id, "正在核对场景是否已开始；不会重复发送");
                watchScene(id, expected);
            } else if (ownershipUncertain) {
                finish(id, error == null ? "部分动作未完成，请查看实际状态" : "操作结果未确认，请查看实际状态");
                notice(error == null ? "部分指令未完成，请查看设备实际状态" : error);
            } else {
                expected.submitted = true;
                // A run id is taken only from a single-result reply and only if it is 32 lowercase
                // hex characters.
                String runId = results.length() == 1 ? results.optJSONObject(0).optString("run_id") : "";
                if (runId.matches("[0-9a-f]{32}")) {
                    expected.runId = runId; outcomes.put(id, "场景正在网关执行…"); watchScene(id, expected);
                } else if (!verifiable(expected.actions)) {
                    finish(id, "指令已提交，结果以设备回传为准");
                    notice("指令已提交，结果以设备回传为准");
                } else {
                    check(id); if (pending.get(id) == expected) timeout(id, expected, 15_000);
                }
            }
            // Saved after each reply to persist the submitted flag and the run id.
            save(); changed();
            pump();
        });
    }
    boolean sceneRunning(String id) { Pending item = pending.get(id); return item != null && !item.runId.isEmpty(); }
    void watchScene(String id, Pending expected) {
        // `scenePolling` keeps each item to a single poll chain.
        if (expected.scenePolling || pending.get(id) != expected) return;
        expected.scenePolling = true; pollScene(owner, id, expected);
    }
    void pollScene(String session, String id, Pending expected) {
        // Polling stops while no listener is attached; `attach` restarts it for scene items already sent.
        if (!owner.equals(session) || pending.get(id) != expected || listener == null) {
            expected.scenePolling = false; return;
        }
        // While offline it retries every 3 s without sending a request.
        if (!gateway.live()) { main.postDelayed(() -> pollScene(session, id, expected), 3000); return; }
        // Uses the run id once known, otherwise the request id.
        String path = "/api/homehub/scene-runs?" + (expected.runId.isEmpty()
                ? "request_id=" + expected.sceneRequestId : "run_id=" + expected.runId);
        gateway.get(path, (result, error) -> {
            if (!owner.equals(session) || pending.get(id) != expected) { expected.scenePolling = false; return; }
            if (error != null) {
                outcomes.put(id, "执行进度暂未读取；恢复连接后继续核对，不重复发送");
                // Read errors keep the item pending and retry after 10 s.
                changed(); main.postDelayed(() -> pollScene(session, id, expected), 10_000); return;
            }
            JSONObject run = result == null ? null : result.optJSONObject("run");
            // The run must name this entity and carry a 32-hex id; otherwise the item ends
            // unconfirmed.
            if (run == null || !id.equals(run.optString("entity_id"))
                    || !run.optString("id").matches("[0-9a-f]{32}")) {
                expected.scenePolling = false;
                finish(id, "执行记录未确认，请查看实际状态；未重复发送");
                return;
            }
            // Storing the id switches later polls and the journal to `run_id`.
            expected.runId = run.optString("id"); String status = run.optString("status");
            if (status.equals("running")) {
                outcomes.put(id, "场景正在网关执行…"); save(); changed();
                main.postDelayed(() -> pollScene(session, id, expected), 3000); return;
            }
            expected.scenePolling = false;
            // "completed" and "interrupted" get their own messages and any other status counts as
            // partial. `refresh` then pulls fresh device states.
            finish(id, status.equals("completed") ? "场景已执行，最终状态以设备回传为准"
                    : status.equals("interrupted") ? "网关重启，场景已中断；未重新执行"
                    : "部分场景动作未完成，请查看设备状态");
            gateway.refresh();
        });
    }
    /**
     * After `delay` it refreshes, then finishes the item 2 s later if it is still unconfirmed.
     * With 15000 the item ends about 17 s after the reply.
     */
    private void timeout(String id, Pending expected, int delay) {
        main.postDelayed(() -> {
            // An identity check: `check`, `finish` or a later `perform` may already have replaced
            // or removed the item.
            if (pending.get(id) != expected) return;
            gateway.refresh();
            main.postDelayed(() -> {
                if (pending.get(id) == expected) {
                    finish(id, "设备暂未确认，请核对实际状态");
                    notice("指令已提交，设备暂未确认；未自动重发");
                }
            }, 2000);
        }, delay);
    }
    /**
     * Drops the oldest outcomes beyond 40. Re-putting an existing key keeps its old position, so
     * it may be dropped first.
     */
    private void finish(String id, String text) {
        pending.remove(id); outcomes.put(id, text);
        while (outcomes.size() > 40) outcomes.remove(outcomes.keySet().iterator().next());
        save(); changed();
    }
    /**
     * Restarts polling for items with a run id, compares each item with the model, and saves once
     * at the end.
     */
    void checkAll() { for (String id : new ArrayList<>(pending.keySet())) {
        Pending item = pending.get(id); if (item != null && !item.runId.isEmpty()) watchScene(id, item);
        check(id);
    } save(); }
    /**
     * A match removes the item and its outcome silently.
     */
    void check(String id) { Pending p = pending.get(id); JSONObject entity = model.entities.get(id);
        // `verifiable` runs first, so `confirmed` never sees a null action.
        if (p == null || !p.submitted || entity == null || !verifiable(p.actions)) return;
        if (confirmed(p.actions, entity)) { pending.remove(id); outcomes.remove(id); save(); changed(); }
    }
    /**
     * Returns true only if every action is a non-scene call to one of the listed services; an
     * empty array gives false.
     */
    static boolean verifiable(JSONArray actions) {
        if (actions.length() == 0) return false;
        for (int i = 0; i < actions.length(); i++) { JSONObject action = actions.optJSONObject(i); if (action == null
            || action.optString("entity_id").startsWith("scene.")
            || !Arrays.asList("turn_on","turn_off","set_hvac_mode","set_temperature","select_option",
            "set_value","set_percentage","set_fan_mode","set_swing_mode","set_cover_position","volume_set").contains(action.optString("service"))) return false; }
        return true;
    }
    /**
     * Every action must match the entity. Comparisons with NaN are false, so a missing attribute
     * fails each `!(… < tolerance)` test.
     */
    static boolean confirmed(JSONArray actions, JSONObject entity) {
        if (!DeviceModel.available(entity)) return false;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i), data = action.optJSONObject("data");
            String service = action.optString("service"), state = entity.optString("state");
            JSONObject attrs = DeviceModel.attrs(entity);
            if (data == null) data = new JSONObject();
            if (service.equals("turn_on") && !state.equals("on") || service.equals("turn_off") && !state.equals("off")
                || service.equals("set_hvac_mode") && !state.equals(data.optString("hvac_mode"))
                || service.equals("select_option") && !state.equals(data.optString("option"))) return false;
            if (service.equals("set_temperature") && !(Math.abs(attrs.optDouble("temperature", Double.NaN) - data.optDouble("temperature", Double.NaN)) < .1)) return false;
            // Brightness 0–255 is scaled to percent, so 128 gives 50.2, which is within 1 of a 50
            // target.
            if (data.has("brightness_pct") && Math.abs(attrs.optDouble("brightness", Double.NaN) * 100 / 255 - data.optDouble("brightness_pct")) > 1) return false;
            // Needed because a NaN difference is not greater than 1, so the line above lets a
            // missing brightness pass.
            if (data.has("brightness_pct") && Double.isNaN(attrs.optDouble("brightness", Double.NaN))) return false;
            if (service.equals("set_percentage") && !(Math.abs(attrs.optDouble("percentage", Double.NaN) - data.optDouble("percentage")) < 1)) return false;
            if (service.equals("volume_set") && !(Math.abs(attrs.optDouble("volume_level", Double.NaN) - data.optDouble("volume_level")) < .01)) return false;
            if (service.equals("set_cover_position") && !(Math.abs(attrs.optDouble("current_position", Double.NaN) - data.optDouble("position")) < 1)) return false;
            if (service.equals("set_fan_mode") && !attrs.optString("fan_mode").equals(data.optString("fan_mode"))
                || service.equals("set_swing_mode") && !attrs.optString("swing_mode").equals(data.optString("swing_mode"))) return false;
            // Compares the numeric state; a non-numeric state or a missing value counts as
            // unconfirmed.
            if (service.equals("set_value")) try { if (!(Math.abs(Double.parseDouble(state) - data.getDouble("value")) < .01)) return false; }
                catch (Exception ignored) { return false; }
        }
        return true;
    }
    /**
     * One entity's batch of actions. Callers compare instances by identity, so a new `Pending` for
     * the same id makes older jobs and timers stale.
     */
    static final class Pending {
        final JSONArray actions; boolean submitted, scenePolling; long since; String runId = ""; String sceneRequestId = "";
        Pending(JSONArray actions) { this.actions = actions; since = System.currentTimeMillis();
            // A single scene action gets a 32-hex request id made from a random UUID without
            // dashes.
            if (actions.length() == 1 && actions.optJSONObject(0) != null && actions.optJSONObject(0).optString("entity_id").startsWith("scene.")) sceneRequestId = UUID.randomUUID().toString().replace("-", ""); }
    }
    /**
     * A snapshot of the session and item at queue time, checked before sending and on reply.
     */
    private static final class Job {
        final String owner, id, key; final Pending expected;
        Job(String owner, String id, String key, Pending expected) { this.owner = owner; this.id = id; this.key = key; this.expected = expected; }
    }
}
