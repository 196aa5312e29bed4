package stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in gateway's phone alerts (part of HomeGateway): the alert page on home.example that
 * hands out single-use pairing codes through links into the app, and on gateway.example the
 * enrolment, a queue of alerts per paired phone raised by the home's devices, and their
 * acknowledgement. A revoked phone is refused with X-HomeHub-Alert-Auth: invalid.
 */
final class PhoneAlerts {
    final HomeGateway home;
    final Set<String> codes = new HashSet<>();
    /** Paired phones by token: their device id and queue of alerts. */
    final Map<String, JSONObject> phones = new LinkedHashMap<>();
    int raised;

    PhoneAlerts(HomeGateway home) { this.home = home; }

    void reset() {
        codes.clear();
        phones.clear();
    }

    /** The alert page: its links hand the app a fresh pairing code and its other actions. */
    MockResponse page() {
        String code = home.hex(24), request = home.hex(8), base = "homehub://alerts?request_id=" + request + "&action=";
        codes.add(code);
        StringBuilder html = new StringBuilder("<!doctype html><html lang=\"zh\"><head><meta charset=\"utf-8\"><title>手机提醒</title></head><body>")
                .append("<h1>手机异常提醒</h1><p>配对码（一次有效）：<code>").append(code).append("</code></p><ul>");
        String[][] links = {{"start&code=" + code, "开启提醒"}, {"status", "查看状态"}, {"settings", "通知设置"}, {"stop", "暂停提醒"}, {"clear", "清除配对"}};
        for (String[] link : links) html.append("<li><a href=\"").append(base).append(link[0]).append("\">").append(link[1]).append("</a></li>");
        html.append("</ul></body></html>");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html.toString());
    }

    MockResponse route(String method, String path, RecordedRequest request) throws JSONException {
        String action = path.substring(path.lastIndexOf('/') + 1);
        if (method.equals("POST") && action.equals("enroll")) {
            if (!codes.remove(HomeGateway.body(request).optString("code"))) return HomeGateway.json(400, HomeGateway.error("配对码无效或已使用"));
            String token = home.hex(32);
            JSONObject phone = new JSONObject().put("device_id", "phone_" + home.hex(4)).put("alerts", new JSONArray());
            phones.put(token, phone);
            return HomeGateway.json(200, new JSONObject().put("token", token).put("device_id", phone.getString("device_id")));
        }
        JSONObject phone = phones.get(String.valueOf(request.getHeader("X-HomeHub-Alert-Token")));
        if (phone == null) return HomeGateway.json(403, HomeGateway.error("提醒授权已撤销")).setHeader("X-HomeHub-Alert-Auth", "invalid");
        if (method.equals("GET") && action.equals("poll")) return HomeGateway.json(200, new JSONObject().put("alerts", phone.getJSONArray("alerts")));
        if (method.equals("POST") && action.equals("ack")) {
            List<String> ids = new ArrayList<>();
            JSONArray acked = HomeGateway.body(request).optJSONArray("ids");
            for (int i = 0; acked != null && i < acked.length(); i++) ids.add(acked.getString(i));
            JSONArray kept = new JSONArray(), queue = phone.getJSONArray("alerts");
            for (int i = 0; i < queue.length(); i++) if (!ids.contains(queue.getJSONObject(i).getString("id"))) kept.put(queue.getJSONObject(i));
            phone.put("alerts", kept);
            return HomeGateway.json(200, new JSONObject());
        }
        return null;
    }

    /** Queues an alert for every paired phone. */
    void raise(String entity, String title, String message) throws JSONException {
        String id = entity + ":" + (++raised);
        for (JSONObject phone : phones.values())
            phone.getJSONArray("alerts").put(new JSONObject().put("id", id).put("entity_id", entity).put("title", title).put("message", message));
    }
}
