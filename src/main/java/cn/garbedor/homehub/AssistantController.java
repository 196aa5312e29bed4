/*
 * Runs a two-step exchange with the gateway: send() posts the trimmed draft to the plan endpoint
 * and keeps the reply as answer, then execute() posts that answer's plan id and turns the returned
 * results into feedback. A generation counter and the owning user id make replies that arrive
 * after clear() or after an account switch do nothing. The attached listener runs after each state
 * change.
 */
package cn.garbedor.homehub;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssistantController {
    final Gateway gateway; final DeviceModel model; String draft = "", error = "", feedback = ""; String owner = ""; int generation; JSONObject answer; Runnable listener; boolean busy, executing;
    AssistantController(Gateway gateway, DeviceModel model) { this.gateway=gateway; this.model=model; }
    void attach(Runnable notifier) { listener = notifier; } void changed() { if(listener != null) listener.run(); } void detach() { listener = null; }
    /**
     * Raising generation makes any reply still in flight be ignored.
     */
    void clear() { generation++; draft=error=feedback=owner=""; answer=null; busy=executing=false; }
    void send() {
        if(busy || executing) return;
        String text = draft.trim(); if(text.isEmpty()) return;
        if(!gateway.live()) { error = "家庭连接待恢复，重新连接后可再次发送。"; changed(); return; }
        owner = model.userId(); final String sessionOwner = owner; final int request = ++generation; busy=true; answer=null; error=feedback=""; changed();
        // A reply without a string reply field counts as an error, and the answer is dropped.
        gateway.post("/api/homehub/plan", NativeActivity.json("message", text), (data, failure) -> { if(request != generation || !sessionOwner.equals(owner) || !sessionOwner.equals(model.userId())) return; busy=false; answer=data; error=failure==null?"":failure; if(failure == null && (data == null || !data.has("reply") || !(data.opt("reply") instanceof String))) { answer=null; error="这次返回的回复不完整，可以重新发送。"; } changed(); });
    }
    void execute() {
        if(executing || answer == null || answer.optString("plan_id").isEmpty()) return;
        if(!gateway.live()) { feedback = "家庭连接待恢复，当前方案保留；重新连接后再确认。"; changed(); return; }
        // plan_id is removed from the answer before posting, so a second execute() call on the
        // same answer returns at the first check instead of submitting the plan again.
        final String planId = answer.optString("plan_id"); final String account = owner; final JSONArray planned = answer.optJSONArray("actions"); final int request = generation; answer.remove("plan_id"); executing = true; feedback = "正在提交…"; changed();
        // Feedback is partial when the result count differs from the planned action count, or when
        // any result at an index is not submitted or names another entity_id than the action at
        // that index. The gateway is refreshed afterwards.
        gateway.post("/api/homehub/execute", NativeActivity.json("plan_id", planId), (data, failure) -> { if(request != generation || !account.equals(owner) || !account.equals(model.userId())) return; executing=false; JSONArray results = data == null ? null : data.optJSONArray("results"); boolean partial = failure != null || results == null || planned == null || results.length() != planned.length(); if(results != null) for(int index = 0; index < results.length(); index++) { JSONObject result = results.optJSONObject(index), action = planned == null ? null : planned.optJSONObject(index); partial |= result == null || action == null || !"submitted".equals(result.optString("status")) || !action.optString("entity_id").equals(result.optString("entity_id")); } feedback = failure != null ? "操作结果暂未确认，请查看实际设备状态；未自动重发。\n" + failure : partial ? "部分结果暂未确认，请查看实际设备状态；未自动重发。" : "已提交，状态以设备回传为准"; gateway.refresh(); changed(); });
    }
}
