package stubs;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in gateway's scene and automation routes (part of HomeGateway): the config store and
 * its reload, scene runs that apply a stored scene serially or in parallel, the settings, and the
 * assistant's plans, worked out from the message and the home's devices.
 */
final class Smart {
    final HomeGateway home;
    final ScheduledExecutorService steps = Executors.newSingleThreadScheduledExecutor();
    final Map<String, JSONObject> runs = new LinkedHashMap<>(), plans = new HashMap<>();

    Smart(HomeGateway home) { this.home = home; }

    void reset() {
        runs.clear();
        plans.clear();
    }

    MockResponse route(String user, String method, String path, RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        synchronized (home) {
            if (method.equals("GET") && path.equals("/api/homehub/settings")) return HomeGateway.json(200, new JSONObject().put("settings", home.seed.getJSONObject("settings")));
            if (method.equals("GET") && path.equals("/api/homehub/scene-runs")) {
                for (JSONObject run : runs.values())
                    if (run.getString("id").equals(url.queryParameter("run_id")) || run.getString("request_id").equals(url.queryParameter("request_id")))
                        return HomeGateway.json(200, new JSONObject().put("run", HomeGateway.copy(run).put("request_id", JSONObject.NULL)));
                return HomeGateway.json(404, HomeGateway.error("执行记录不存在"));
            }
            String[] parts = path.split("/");
            if (path.startsWith("/api/config/") && parts.length == 6 && parts[4].equals("config") && home.configs.containsKey(parts[3])) {
                Map<String, JSONObject> stored = home.configs.get(parts[3]);
                String id = parts[5];
                if (method.equals("GET")) return stored.containsKey(id) ? HomeGateway.json(200, stored.get(id)) : HomeGateway.json(404, HomeGateway.error("配置不存在"));
                if (!home.admin(user)) return HomeGateway.json(403, new JSONObject());
                if (method.equals("POST")) {
                    stored.put(id, HomeGateway.body(request).put("id", id));
                    return HomeGateway.json(200, new JSONObject().put("result", "ok"));
                }
                if (method.equals("DELETE")) {
                    if (stored.remove(id) == null) return HomeGateway.json(404, HomeGateway.error("配置不存在"));
                    return HomeGateway.json(200, new JSONObject().put("result", "ok"));
                }
            }
            if (method.equals("POST") && parts.length == 5 && path.startsWith("/api/services/") && parts[4].equals("reload") && home.configs.containsKey(parts[3])) {
                if (!home.admin(user)) return HomeGateway.json(403, new JSONObject());
                home.reload(parts[3]);
                return HomeGateway.json(200, new JSONArray());
            }
            if (method.equals("POST") && path.equals("/api/homehub/plan")) return HomeGateway.json(200, plan(HomeGateway.body(request).optString("message")));
            if (method.equals("POST") && path.equals("/api/homehub/execute")) {
                JSONObject plan = plans.remove(HomeGateway.body(request).optString("plan_id"));
                if (plan == null) return HomeGateway.json(404, HomeGateway.error("方案已过期，请重新发送"));
                return home.actions(user, new JSONObject().put("actions", plan.getJSONArray("actions")));
            }
        }
        return null;
    }

    /** Starts a scene run; the scene's targets are applied on a worker, one step after another or all at once. */
    String run(String scene, String requestId) throws JSONException {
        JSONObject config = home.configs.get("scene").get(home.entities.get(scene).getString("config_id"));
        JSONObject run = new JSONObject().put("id", home.hex(16)).put("entity_id", scene).put("status", "running")
                .put("request_id", requestId == null ? "" : requestId);
        runs.put(run.getString("id"), run);
        home.set(scene, HomeGateway.iso(OffsetDateTime.now()), null);
        JSONObject targets = config.optJSONObject("entities") == null ? new JSONObject() : config.getJSONObject("entities");
        JSONObject homehubMetadata = config.optJSONObject("metadata") == null ? null : config.getJSONObject("metadata").optJSONObject("homehub");
        boolean serial = homehubMetadata != null && homehubMetadata.optString("execution_mode").equals("serial");
        long delay = serial ? homehubMetadata.optLong("step_delay_seconds") * 1000 : 0;
        List<String> order = new ArrayList<>();
        JSONArray listed = homehubMetadata == null ? null : homehubMetadata.optJSONArray("entity_order");
        if (listed != null) for (int i = 0; i < listed.length(); i++) order.add(listed.getString(i));
        for (Iterator<String> keys = targets.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!order.contains(key)) order.add(key);
        }
        for (int index = 0; index <= order.size(); index++) {
            String target = index < order.size() ? order.get(index) : null;
            steps.schedule(() -> step(run, target, targets), delay * index + 100, TimeUnit.MILLISECONDS);
        }
        return run.getString("id");
    }

    /** One target of a run, or the end of the run when target is null. */
    void step(JSONObject run, String target, JSONObject targets) {
        synchronized (home) {
            try {
                if (!run.getString("status").equals("running")) return;
                if (target == null) {
                    run.put("status", "completed");
                    return;
                }
                if (!home.entities.containsKey(target)) {
                    run.put("status", "failed");
                    return;
                }
                Object value = targets.get(target);
                JSONObject data = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("state", value);
                String state = data.getString("state"), domain = home.entities.get(target).getString("domain");
                JSONObject attributes = new JSONObject();
                if (data.has("brightness")) attributes.put("brightness", data.getInt("brightness"));
                if (data.has("temperature")) attributes.put("temperature", data.getDouble("temperature"));
                if (domain.equals("light") && state.equals("off")) attributes.put("brightness", JSONObject.NULL);
                if (domain.equals("cover")) attributes.put("current_position", state.equals("open") ? 100 : 0);
                home.set(target, state, attributes);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Marks every running scene run as interrupted, as a gateway restart would. */
    void interrupt() throws JSONException {
        for (JSONObject run : runs.values()) if (run.getString("status").equals("running")) run.put("status", "interrupted");
    }

    /**
     * A plan from a request such as "打开客厅灯" or "运行离家模式": the devices named by their name,
     * or by a room and a kind, with the verb's service; or a reply without actions.
     */
    JSONObject plan(String message) throws JSONException {
        JSONArray actions = new JSONArray();
        List<String> names = new ArrayList<>();
        boolean off = message.contains("关");
        for (JSONObject scene : home.entities.values())
            if (scene.getString("domain").equals("scene") && message.contains(scene.getString("name"))) {
                actions.put(new JSONObject().put("entity_id", scene.getString("entity_id")).put("service", "turn_on").put("data", new JSONObject()));
                names.add(scene.getString("name"));
            }
        if (actions.length() == 0) {
            String[][] kinds = {{"灯", "light"}, {"空调", "climate"}, {"窗帘", "cover"}, {"风扇", "fan"}, {"开关", "switch"}};
            List<JSONObject> named = new ArrayList<>(home.entities.values());
            named.sort(Comparator.comparingInt(entity -> -entity.optString("name").length()));
            List<JSONObject> chosen = new ArrayList<>();
            for (JSONObject entity : named)
                if (message.contains(entity.getString("name")) && chosen.isEmpty()) chosen.add(entity);
            if (chosen.isEmpty()) for (JSONObject area : home.areas)
                if (message.contains(area.getString("name"))) for (String[] kind : kinds)
                    if (message.contains(kind[0])) for (JSONObject entity : home.entities.values())
                        if (entity.getString("domain").equals(kind[1]) && area.getString("id").equals(entity.optString("area_id"))
                                && !entity.getString("name").contains("童锁")) chosen.add(entity);
            for (JSONObject entity : chosen) {
                String domain = entity.getString("domain");
                if (!List.of("light", "switch", "fan", "climate", "cover").contains(domain)) continue;
                String service = domain.equals("cover") ? off ? "close_cover" : "open_cover" : off ? "turn_off" : "turn_on";
                actions.put(new JSONObject().put("entity_id", entity.getString("entity_id")).put("service", service).put("data", new JSONObject()));
                names.add(entity.getString("name"));
            }
        }
        if (actions.length() == 0) return new JSONObject().put("reply", "没有找到能完成这件事的设备或场景，可以说“打开客厅灯”或“运行离家模式”。").put("actions", actions);
        String id = home.hex(16);
        plans.put(id, new JSONObject().put("actions", actions));
        boolean scene = actions.getJSONObject(0).getString("entity_id").startsWith("scene.");
        return new JSONObject().put("reply", "好的，确认后将" + (scene ? "运行" : off ? "关闭" : "打开") + String.join("、", names) + "。")
                .put("plan_id", id).put("actions", actions);
    }
}
