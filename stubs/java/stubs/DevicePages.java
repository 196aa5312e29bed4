package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in gateway's device page routes (part of HomeGateway): records and audit, state
 * history, connection diagnostics, renaming and moving a device, and removing a device from the
 * home and adding it back.
 */
final class DevicePages {
    final HomeGateway home;

    DevicePages(HomeGateway home) { this.home = home; }

    MockResponse route(String user, String method, String path, RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        synchronized (home) {
            if (method.equals("GET") && path.equals("/api/homehub/device")) return records(url.queryParameter("entity_id"), url.queryParameter("days"));
            if (method.equals("GET") && path.startsWith("/api/history/period/")) return history(path, url.queryParameter("filter_entity_id"));
            if (method.equals("GET") && path.equals("/api/homehub/device-diagnostics")) return diagnostics(url.queryParameter("entity_id"));
            boolean write = path.equals("/api/homehub/device") || path.equals("/api/homehub/removed-devices");
            if (write && !method.equals("GET") && !home.admin(user)) return HomeGateway.json(403, new JSONObject());
            if (method.equals("POST") && path.equals("/api/homehub/device")) return rename(HomeGateway.body(request));
            if (method.equals("DELETE") && path.equals("/api/homehub/device")) return remove(url.queryParameter("device_id"));
            if (method.equals("GET") && path.equals("/api/homehub/removed-devices")) return removedList();
            if (method.equals("POST") && path.equals("/api/homehub/removed-devices")) return restore(HomeGateway.body(request).optString("device_id"));
        }
        return null;
    }

    /** The device's entities, found through one of them. */
    List<JSONObject> members(String entityId) throws JSONException {
        JSONObject entity = home.entities.get(entityId);
        if (entity == null) return new ArrayList<>();
        // An entity without a device stands alone.
        return entity.isNull("device_id") ? new ArrayList<>(List.of(entity)) : home.device(entity.getString("device_id"));
    }

    MockResponse records(String entityId, String days) throws JSONException {
        if (!home.entities.containsKey(entityId)) return HomeGateway.json(404, HomeGateway.error("设备已不存在"));
        double since = HomeGateway.epoch(OffsetDateTime.now().minusDays(Long.parseLong(days == null ? "7" : days)));
        List<String> ids = new ArrayList<>();
        for (JSONObject member : members(entityId)) ids.add(member.getString("entity_id"));
        String device = home.entities.get(entityId).optString("device_id");
        JSONArray records = new JSONArray(), audit = new JSONArray();
        for (JSONObject record : home.records)
            if (record.getDouble("time") >= since && device.equals(record.optString("device_id"))) records.put(record);
        for (JSONObject row : home.audit) {
            if (row.getDouble("time") < since) continue;
            JSONArray mine = new JSONArray(), results = row.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) if (ids.contains(results.getJSONObject(i).optString("entity_id"))) mine.put(results.getJSONObject(i));
            if (mine.length() > 0) audit.put(new JSONObject().put("time", row.getDouble("time")).put("user", row.getString("user")).put("results", mine));
        }
        return HomeGateway.json(200, new JSONObject().put("records", records).put("audit", audit).put("record_error", ""));
    }

    MockResponse history(String path, String filter) throws JSONException {
        OffsetDateTime start = OffsetDateTime.parse(URLDecoder.decode(path.substring("/api/history/period/".length()), StandardCharsets.UTF_8));
        JSONArray out = new JSONArray();
        for (String id : (filter == null ? "" : filter).split(",")) {
            JSONArray series = new JSONArray();
            for (JSONObject point : home.history)
                if (point.getString("entity_id").equals(id) && !OffsetDateTime.parse(point.getString("last_changed")).isBefore(start)) series.put(point);
            if (series.length() > 0) out.put(series);
        }
        return HomeGateway.json(200, out);
    }

    MockResponse diagnostics(String entityId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject member : members(entityId)) {
            JSONObject reporting = member.optJSONObject("reporting");
            if (reporting != null && reporting.has("product_type")) reporting.put("checked_at", HomeGateway.iso(OffsetDateTime.now()));
            rows.put(new JSONObject().put("entity_id", member.getString("entity_id")).put("device_id", member.opt("device_id"))
                    .put("name", member.optString("name")).put("domain", member.getString("domain")).put("reporting", reporting == null ? new JSONObject() : reporting));
        }
        return HomeGateway.json(200, new JSONObject().put("entities", rows));
    }

    MockResponse rename(JSONObject body) throws JSONException {
        String device = body.optString("device_id"), name = body.optString("name").trim(), area = body.optString("area_id");
        if (name.isEmpty() || name.length() > 80) return HomeGateway.json(400, HomeGateway.error("名称需为 1 至 80 字"));
        boolean found = false;
        for (JSONObject entity : home.entities.values()) if (device.equals(entity.optString("device_id"))) {
            found = true;
            entity.put("device_name", name).put("area_id", area.isEmpty() ? JSONObject.NULL : area);
        }
        if (!found) return HomeGateway.json(404, HomeGateway.error("设备已不存在"));
        home.registry("device_registry_updated");
        return HomeGateway.json(200, new JSONObject());
    }

    /** A device leaves the home with its entities; a device-less entity goes alone. */
    MockResponse remove(String device) throws JSONException {
        JSONArray gone = new JSONArray(), kept = new JSONArray();
        String name = "", area = "";
        for (JSONObject entity : new ArrayList<>(home.entities.values())) {
            String id = entity.getString("entity_id");
            if (!device.equals(entity.optString("device_id")) && !device.equals(id)) continue;
            if (Arrays.asList("scene", "automation").contains(entity.getString("domain"))) continue;
            home.entities.remove(id);
            gone.put(id);
            kept.put(entity);
            if (name.isEmpty()) name = entity.isNull("device_name") ? entity.optString("name") : entity.optString("device_name");
            if (area.isEmpty() && !entity.isNull("area_id")) area = entity.optString("area_id");
        }
        if (gone.length() == 0) return HomeGateway.json(404, HomeGateway.error("设备已不存在"));
        home.removed.put(device, new JSONObject().put("device_id", device).put("name", name).put("area_id", area).put("entities", kept));
        home.push(new JSONObject().put("r", gone));
        home.registry("device_registry_updated");
        return HomeGateway.json(200, new JSONObject());
    }

    MockResponse removedList() throws JSONException {
        JSONArray devices = new JSONArray();
        for (JSONObject device : home.removed.values())
            devices.put(new JSONObject().put("device_id", device.getString("device_id")).put("name", device.getString("name")).put("area_id", device.getString("area_id")));
        return HomeGateway.json(200, new JSONObject().put("devices", devices));
    }

    MockResponse restore(String device) throws JSONException {
        JSONObject back = home.removed.remove(device);
        if (back == null) return HomeGateway.json(404, HomeGateway.error("设备已不在移除列表中"));
        JSONObject added = new JSONObject();
        JSONArray list = back.getJSONArray("entities");
        for (int i = 0; i < list.length(); i++) {
            home.add(list.getJSONObject(i));
            added.put(list.getJSONObject(i).getString("entity_id"), HomeGateway.record(list.getJSONObject(i)));
        }
        home.push(new JSONObject().put("a", added));
        home.registry("device_registry_updated");
        return HomeGateway.json(200, new JSONObject());
    }
}
