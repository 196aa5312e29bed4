/*
 * Answers a gateway's per-user socket commands, returning {result} or {error}: saved frontend
 * data, the caller's own password change, and, for admins only, listing, creating, updating and
 * deleting users. It also answers HTTP requests for device onboarding and config-entry flows, only
 * for admins and while holding the shared HomeGateway lock; for any other path it returns null. A
 * sync request records a running job, and a task scheduled about 800 ms later finishes it, storing
 * the result on the job and as the provider's last_sync. Each setup flow stays in the flows map
 * from its start until it is deleted, aborted or turned into a new provider entry. reset clears
 * all four maps and reloads providers from the seed.
 */
package stubs;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in gateway's people and onboarding parts (part of HomeGateway): the one-off socket
 * commands for profiles, members and passwords; the brand accounts ("providers") with their sync
 * jobs and voice links; and the setup flows that link a brand account.
 */
final class People {
    /** The password the demo brand clouds accept for any account. */
    static final String BRAND_PASSWORD = "brand-demo-2024";
    final HomeGateway home;
    final Map<String, JSONObject> profiles = new HashMap<>(), providers = new LinkedHashMap<>(), jobs = new HashMap<>(), flows = new HashMap<>();

    People(HomeGateway home) { this.home = home; }

    void reset(JSONObject seed) throws JSONException {
        profiles.clear();
        providers.clear();
        jobs.clear();
        flows.clear();
        JSONArray list = seed.getJSONArray("providers");
        for (int i = 0; i < list.length(); i++) providers.put(list.getJSONObject(i).getString("id"), HomeGateway.copy(list.getJSONObject(i)));
    }

    static JSONObject failure(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** Runs one socket command for the user: returns {result} or {error}. */
    JSONObject command(String user, JSONObject message) throws JSONException {
        String type = message.optString("type");
        JSONObject me = home.users.get(user);
        switch (type) {
            case "frontend/get_user_data":
                return new JSONObject().put("result", new JSONObject().put("value", profiles.containsKey(user + "/" + message.optString("key"))
                        ? profiles.get(user + "/" + message.optString("key")) : JSONObject.NULL));
            case "frontend/set_user_data":
                profiles.put(user + "/" + message.optString("key"), message.getJSONObject("value"));
                return new JSONObject().put("result", JSONObject.NULL);
            case "config/auth_provider/homeassistant/change_password":
                if (!me.optString("password").equals(message.optString("current_password")))
                    return new JSONObject().put("error", failure("invalid_current_password", "Invalid current password"));
                me.put("password", message.getString("new_password"));
                return new JSONObject().put("result", new JSONObject());
            default:
        }
        if (!Arrays.asList("config/auth/list", "config/auth/create", "config/auth/update", "config/auth/delete",
                "config/auth_provider/homeassistant/create", "config/auth_provider/homeassistant/admin_change_password").contains(type))
            return new JSONObject().put("error", failure("unknown_command", "Unknown command."));
        if (!home.admin(user)) return new JSONObject().put("error", failure("unauthorized", "Unauthorized"));
        JSONObject target = home.users.get(message.optString("user_id"));
        switch (type) {
            case "config/auth/list": {
                JSONArray out = new JSONArray();
                for (JSONObject person : home.users.values())
                    out.put(new JSONObject().put("id", person.getString("id")).put("name", person.getString("name"))
                            .put("username", person.isNull("username") ? JSONObject.NULL : person.opt("username"))
                            .put("is_owner", person.getBoolean("is_owner")).put("is_active", person.getBoolean("is_active"))
                            .put("local_only", person.getBoolean("local_only")).put("system_generated", person.getBoolean("system_generated"))
                            .put("group_ids", person.getJSONArray("group_ids")));
                return new JSONObject().put("result", out);
            }
            case "config/auth/create": {
                JSONObject person = new JSONObject().put("id", "u_" + home.hex(6)).put("name", message.getString("name")).put("username", JSONObject.NULL)
                        .put("group_ids", message.getJSONArray("group_ids")).put("is_owner", false).put("is_active", true)
                        .put("local_only", false).put("system_generated", false);
                home.users.put(person.getString("id"), person);
                return new JSONObject().put("result", new JSONObject().put("user", new JSONObject().put("id", person.getString("id")).put("name", person.getString("name"))));
            }
            default:
        }
        if (target == null) return new JSONObject().put("error", failure("not_found", "User not found"));
        switch (type) {
            case "config/auth_provider/homeassistant/create":
                for (JSONObject person : home.users.values())
                    if (message.optString("username").equals(person.optString("username")) && !person.isNull("username"))
                        return new JSONObject().put("error", failure("home_assistant_already_exists", "Username already exists"));
                target.put("username", message.getString("username")).put("password", message.getString("password"));
                return new JSONObject().put("result", new JSONObject());
            case "config/auth/update":
                target.put("name", message.optString("name", target.getString("name")));
                if (!target.getBoolean("is_owner")) for (String key : new String[]{"group_ids", "is_active", "local_only"})
                    if (message.has(key)) target.put(key, message.get(key));
                if (!target.getBoolean("is_active")) home.expireLogins(target.getString("id"));
                return new JSONObject().put("result", new JSONObject().put("user", target));
            case "config/auth/delete":
                if (target.getBoolean("is_owner") || target.getString("id").equals(user))
                    return new JSONObject().put("error", failure("invalid_user", "Cannot remove this user"));
                home.expireLogins(target.getString("id"));
                home.users.remove(target.getString("id"));
                return new JSONObject().put("result", JSONObject.NULL);
            default:
                target.put("password", message.getString("password"));
                return new JSONObject().put("result", JSONObject.NULL);
        }
    }

    MockResponse route(String user, String method, String path, RecordedRequest request) throws Exception {
        boolean onboarding = path.equals("/api/homehub/device-onboarding"), flow = path.startsWith("/api/config/config_entries/flow");
        if (!onboarding && !flow) return null;
        if (!home.admin(user)) return HomeGateway.json(403, new JSONObject());
        synchronized (home) {
            if (onboarding && method.equals("GET")) {
                String job = request.getRequestUrl().queryParameter("job_id");
                if (job == null) {
                    JSONArray list = new JSONArray();
                    for (JSONObject provider : providers.values())
                        list.put(new JSONObject().put("id", provider.getString("id")).put("domain", provider.getString("domain"))
                                .put("name", provider.getString("name")).put("state", provider.getString("state")).put("last_sync", provider.opt("last_sync")));
                    return HomeGateway.json(200, new JSONObject().put("providers", list));
                }
                return jobs.containsKey(job) ? HomeGateway.json(200, jobs.get(job)) : HomeGateway.json(404, HomeGateway.error("同步任务不存在"));
            }
            if (onboarding && method.equals("POST")) {
                JSONObject body = HomeGateway.body(request);
                JSONObject provider = providers.get(body.optString("entry_id"));
                if (provider == null) return HomeGateway.json(404, HomeGateway.error("品牌账号不存在"));
                if (body.optString("action").equals("sync")) {
                    String job = home.hex(8);
                    jobs.put(job, new JSONObject().put("status", "running"));
                    home.smart.steps.schedule(() -> finish(job, provider), 800, TimeUnit.MILLISECONDS);
                    return HomeGateway.json(200, new JSONObject().put("job_id", job));
                }
                if (body.optString("action").equals("voice-link")) {
                    String name = body.optString("name").trim();
                    if (name.isEmpty() || name.length() > 40 || !home.entities.containsKey(body.optString("entity_id")))
                        return HomeGateway.json(400, HomeGateway.error("语音名称或设备无效"));
                    provider.getJSONObject("voice").put(body.getString("entity_id"), name);
                    return HomeGateway.json(200, new JSONObject());
                }
                return HomeGateway.json(400, HomeGateway.error("未知操作"));
            }
            return flow(method, path, HomeGateway.body(request));
        }
    }

    /** A sync: new cloud devices join the home, and every device gets its status. */
    void finish(String job, JSONObject provider) {
        synchronized (home) {
            try {
                JSONArray devices = new JSONArray(), cloud = provider.optJSONArray("devices");
                JSONObject added = new JSONObject();
                int fresh = 0;
                if (provider.getString("domain").equals("bemfa")) {
                    for (JSONObject entity : home.entities.values()) {
                        if (!Arrays.asList("light", "switch", "fan").contains(entity.getString("domain")) || entity.optString("name").contains("童锁")) continue;
                        String voice = provider.getJSONObject("voice").optString(entity.getString("entity_id"));
                        devices.put(new JSONObject().put("name", entity.getString("name")).put("entity_id", entity.getString("entity_id"))
                                .put("device_id", entity.opt("device_id")).put("status", voice.isEmpty() ? "available" : "linked").put("voice_name", voice));
                    }
                } else if (cloud != null) for (int i = 0; i < cloud.length(); i++) {
                    JSONObject device = cloud.getJSONObject(i);
                    String id = device.optString("device_id");
                    JSONObject row = new JSONObject().put("device_id", id).put("model", device.optString("model")).put("cloud_online", device.optBoolean("cloud_online", true));
                    if (device.has("unsupported")) {
                        devices.put(row.put("name", device.getString("name")).put("status", "unsupported"));
                        continue;
                    }
                    if (home.removed.containsKey(id)) {
                        devices.put(row.put("name", home.removed.get(id).getString("name")).put("status", "removed"));
                        continue;
                    }
                    List<JSONObject> members = home.device(id);
                    if (members.isEmpty() && device.has("entities")) {
                        JSONArray list = device.getJSONArray("entities");
                        for (int j = 0; j < list.length(); j++) {
                            JSONObject entity = HomeGateway.copy(list.getJSONObject(j)).put("device_id", id).put("device_name", device.getString("name"))
                                    .put("area_id", JSONObject.NULL).put("manufacturer", device.optString("manufacturer")).put("model", device.optString("model"))
                                    .put("software_version", device.optString("software_version"));
                            home.add(entity);
                            home.history.add(home.point(entity));
                            added.put(entity.getString("entity_id"), HomeGateway.record(entity));
                        }
                        fresh++;
                        members = home.device(id);
                    }
                    JSONObject first = members.isEmpty() ? null : members.get(0);
                    devices.put(row.put("name", first == null ? device.optString("name") : first.optString("device_name"))
                            .put("status", first == null ? "available" : "linked").put("entity_count", members.size())
                            .put("entity_id", first == null ? "" : first.getString("entity_id")));
                }
                if (added.length() > 0) {
                    home.push(new JSONObject().put("a", added));
                    home.registry("device_registry_updated");
                }
                JSONObject result = new JSONObject().put("checked_at", HomeGateway.epoch(OffsetDateTime.now())).put("ok", true)
                        .put("devices", devices).put("new_device_count", fresh);
                provider.put("last_sync", result);
                jobs.put(job, new JSONObject().put("status", "finished").put("result", result));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * The brand setup flows: 米家 starts with a "user" form the app answers with {"action":
     * "account"}, 华为智慧生活 with a menu; both then ask for the account and password, and a wrong
     * password comes back as an error on the same form.
     */
    MockResponse flow(String method, String path, JSONObject body) throws JSONException {
        if (path.equals("/api/config/config_entries/flow") && method.equals("POST")) {
            String domain = body.optString("handler"), id = home.hex(8);
            JSONObject step;
            if (domain.equals("xiaomi_miot")) step = form(id, domain, "user", new JSONArray().put(field("action", "select").put("options", new JSONArray().put("account").put("token")).put("required", true)));
            else if (domain.equals("huawei_smarthome")) step = new JSONObject().put("type", "menu").put("flow_id", id).put("handler", domain).put("step_id", "user").put("menu_options", new JSONArray().put("cloud").put("token"));
            else if (domain.equals("bemfa")) step = form(id, domain, "user", new JSONArray().put(field("uid", "string").put("required", true)));
            else return HomeGateway.json(400, HomeGateway.error("不支持的品牌"));
            flows.put(id, step);
            return HomeGateway.json(200, step);
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        JSONObject step = flows.get(id);
        if (step == null) return HomeGateway.json(404, HomeGateway.error("授权流程已结束"));
        if (method.equals("GET")) return HomeGateway.json(200, step);
        if (method.equals("DELETE")) {
            flows.remove(id);
            return HomeGateway.json(200, new JSONObject());
        }
        String domain = step.getString("handler");
        boolean choosing = step.getString("type").equals("menu") || step.getString("step_id").equals("user") && !domain.equals("bemfa");
        if (choosing) {
            String choice = body.optString("next_step_id", body.optString("action"));
            step = Arrays.asList("cloud", "account").contains(choice) ? account(id, domain, new JSONObject()) : token(id, domain, new JSONObject());
        } else if (step.getString("step_id").equals("token")) {
            // A local device: its address, its token and a port that must arrive as a number.
            JSONObject errors = new JSONObject();
            if (!(body.opt("port") instanceof Integer)) errors.put("port", "invalid_port");
            if (body.optString("host").trim().isEmpty() || body.optString("token").length() < 16) errors.put("base", "cannot_connect");
            if (errors.length() > 0) step = token(id, domain, errors);
            else return created(id, domain, body.getString("host") + ":" + body.get("port"));
        } else {
            String account = body.optString(domain.equals("bemfa") ? "uid" : "username");
            JSONObject errors = new JSONObject();
            if (account.trim().isEmpty() || !domain.equals("bemfa") && !BRAND_PASSWORD.equals(body.optString("password"))) errors.put("base", "invalid_auth");
            for (JSONObject provider : providers.values())
                if (errors.length() == 0 && account.equals(provider.optString("account")) && domain.equals(provider.getString("domain"))) {
                    flows.remove(id);
                    return HomeGateway.json(200, new JSONObject().put("type", "abort").put("flow_id", id).put("handler", domain).put("reason", "already_configured"));
                }
            if (errors.length() > 0) step = domain.equals("bemfa") ? form(id, domain, "user", step.getJSONArray("data_schema")).put("errors", errors) : account(id, domain, errors);
            else return created(id, domain, account);
        }
        flows.put(id, step);
        return HomeGateway.json(200, step);
    }

    /** The flow's end: a new brand account among the providers. */
    MockResponse created(String id, String domain, String account) throws JSONException {
        flows.remove(id);
        String entry = "entry_" + home.hex(4), title = (domain.equals("bemfa") ? "小度语音 · " : domain.equals("xiaomi_miot") ? "米家 · " : "华为智慧生活 · ") + account;
        providers.put(entry, new JSONObject().put("id", entry).put("domain", domain).put("name", title).put("state", "loaded")
                .put("account", account).put("voice", new JSONObject()).put("devices", new JSONArray()));
        return HomeGateway.json(200, new JSONObject().put("type", "create_entry").put("flow_id", id).put("handler", domain).put("title", title)
                .put("result", new JSONObject().put("entry_id", entry)));
    }

    JSONObject token(String id, String domain, JSONObject errors) throws JSONException {
        return form(id, domain, "token", new JSONArray().put(field("host", "string").put("required", true))
                .put(field("token", "string").put("required", true)).put(field("port", "integer").put("default", 8123))).put("errors", errors);
    }

    static JSONObject field(String name, String type) throws JSONException { return new JSONObject().put("name", name).put("type", type); }

    static JSONObject form(String id, String domain, String step, JSONArray schema) throws JSONException {
        return new JSONObject().put("type", "form").put("flow_id", id).put("handler", domain).put("step_id", step).put("data_schema", schema).put("errors", new JSONObject());
    }

    JSONObject account(String id, String domain, JSONObject errors) throws JSONException {
        JSONArray schema = new JSONArray().put(field("username", "string").put("required", true))
                .put(field("password", "string").put("required", true).put("selector", new JSONObject().put("text", new JSONObject().put("type", "password"))));
        if (domain.equals("xiaomi_miot")) schema.put(field("server_country", "select").put("options", new JSONArray().put(new JSONArray().put("cn").put("中国大陆")).put(new JSONArray().put("sg").put("新加坡"))).put("default", "cn"));
        else schema.put(field("renew_devices", "boolean").put("default", true));
        return form(id, domain, "cloud", schema).put("errors", errors);
    }
}
