/*
 * Builds short Chinese display summaries of scene and automation configs held as JSON. For a
 * scene, describe names up to two entities and adds the execution mode and action count. For an
 * automation, it turns the first trigger into a "when" phrase and up to two actions into results,
 * then appends counts of extra triggers, conditions and actions, plus a note when the trigger
 * device is unavailable. Entity names are looked up in the DeviceModel's entity map through name.
 * Any exception while reading the JSON gives a fixed fallback text instead.
 */
package cn.garbedor.homehub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigSummary {
    /**
     * Unknown entity ids get a generic device label; known entities give their "name" field, which
     * is empty if that field is absent.
     */
    private static String name(DeviceModel model, String entity) {
        JSONObject item = model.entities.get(entity);
        return item == null ? "设备" : item.optString("name");
    }

    /**
     * Any unrecognised method code, including an empty string, gets a generic unlock label; a null
     * argument throws on the equals call.
     */
    static String lockMethod(String method) {
        return method.equals("fingerprint") ? "指纹开锁"
                : method.equals("password") ? "密码开锁"
                : method.equals("card") ? "卡片开锁"
                : method.equals("mechanical") ? "机械开锁"
                : method.equals("button") ? "按键开锁" : "新开锁";
    }

    static String describe(JSONObject config, boolean automation, DeviceModel model) {
        try {
            if (!automation) {
                JSONObject entities = config.optJSONObject("entities");
                // A scene without an entities object is summarised as a one-tap run.
                if (entities == null) return "一键执行";
                List<String> names = new ArrayList<>();
                Iterator<String> keys = entities.keys();
                while (keys.hasNext() && names.size() < 2) names.add(name(model, keys.next()));
                JSONObject metadata = config.optJSONObject("metadata");
                JSONObject hub = metadata == null ? null : metadata.optJSONObject("homehub");
                // Serial only when metadata.homehub.execution_mode is exactly "serial"; a missing
                // block or any other value is reported as parallel.
                boolean serial = hub != null && hub.optString("execution_mode").equals("serial");
                // With 3 entities this shows two names followed by "等 3 项动作"; with 2 entities it
                // shows both names and then " · 2 项动作".
                return (serial ? "按顺序执行 · " : "并行执行 · ") + String.join("、", names)
                        + (entities.length() > 2 ? " 等 " + entities.length() + " 项动作"
                        : " · " + entities.length() + " 项动作");
            }
            JSONArray triggers = ConfigCodec.array(config, "trigger", "triggers");
            JSONArray action = ConfigCodec.array(config, "action", "actions");
            // Without a trigger there is nothing to build the "when" phrase from.
            if (triggers == null || triggers.length() == 0) return "由家庭网关自动执行";
            JSONObject trigger = triggers.getJSONObject(0);
            // The "platform" key is read first, with "trigger" as the fallback spelling.
            String type = trigger.optString("platform", trigger.optString("trigger"));
            String entity = trigger.optString("entity_id");
            String when;
            if (type.equals("state")) when = name(model, entity) + "变为" + DeviceModel.label(trigger.optString("to"));
            else if (type.equals("event") && "homehub_lock_event".equals(trigger.optString("event_type"))) {
                // getJSONObject throws when event_data is missing, which sends describe to its
                // fallback text.
                JSONObject eventData = trigger.getJSONObject("event_data");
                String lockEntity = eventData.optString("entity_id");
                String suffix = lockMethod(eventData.optString("method"));
                JSONArray conditions = ConfigCodec.array(config, "condition", "conditions");
                // A template condition limiting the trigger to fingerprint or password unlocks
                if (conditions != null) for (int i = 0; i < conditions.length(); i++) {
                    JSONObject condition = conditions.optJSONObject(i);
                    // Any matching condition overrides the method label, whatever its position in
                    // the list.
                    if (condition != null && ConfigCodec.AUTHENTICATED_UNLOCK
                            .equals(condition.optString("value_template")))
                        suffix = "指纹或密码开锁";
                }
                when = name(model, lockEntity) + "收到" + suffix + "记录";
            } else if (type.equals("time")) when = "每天 " + trigger.optString("at");
            else if (type.equals("numeric_state")) when = name(model, entity) + (trigger.has("above") ? "高于 " + trigger.optString("above") : "低于 " + trigger.optString("below"));
            else when = "满足设定条件";
            // A single action that wraps a "parallel" array counts as parallel, and its children
            // are summarised; otherwise the top-level actions are shown as sequential.
            boolean parallel = action != null && action.length() == 1 && action.getJSONObject(0).optJSONArray("parallel") != null;
            JSONArray actions = parallel ? action.getJSONObject(0).getJSONArray("parallel") : action;
            List<String> results = new ArrayList<>();
            if (actions != null) for (int i = 0; i < actions.length() && results.size() < 2; i++) {
                JSONObject step = actions.getJSONObject(i);
                // A sequence step is represented only by its first entry.
                if (step.optJSONArray("sequence") != null) step = step.getJSONArray("sequence").getJSONObject(0);
                String service = step.optString("service", step.optString("action"));
                JSONObject target = step.optJSONObject("target"), data = step.optJSONObject("data");
                // target.entity_id is used first, then data.entity_id; an empty id makes name
                // return the generic label.
                String targetEntity = target == null ? data == null ? "" : data.optString("entity_id") : target.optString("entity_id");
                // A delay step is checked before the service, so a step with both is shown as a
                // wait.
                if (step.has("delay")) results.add("等待后继续");
                else if (service.equals("homehub.notify")) results.add("发送家居提醒");
                else if (service.equals("scene.turn_on") || service.equals("homehub.activate_scene")) results.add("运行" + name(model, targetEntity));
                else results.add(name(model, targetEntity) + " · " + NativeActivity.actionSummary(new JSONObject().put("service", service.substring(service.indexOf('.') + 1)).put("data", data == null ? new JSONObject() : data)));
            }
            String summary = (parallel ? "并行执行" : "按顺序执行") + "\n当 " + when + "\n就 "
                    + (results.isEmpty() ? "执行设定动作" : String.join("、", results));
            // With 3 triggers, "另有 2 项触发条件" is appended.
            if (triggers.length() > 1) summary += "\n另有 " + (triggers.length() - 1) + " 项触发条件";
            JSONArray conditions = ConfigCodec.array(config, "condition", "conditions");
            if (conditions != null && conditions.length() > 0) summary += " · 含 " + conditions.length() + " 项执行条件";
            // Counts the unwrapped list, so parallel children are included in the total.
            if (actions != null && actions.length() > 2) summary += " · 共 " + actions.length() + " 项动作";
            JSONObject triggerEntity = model.entities.get(entity);
            // Event triggers are excluded from the unavailable-device note.
            if (triggerEntity != null && !DeviceModel.available(triggerEntity) && !type.equals("event"))
                summary += "\n触发设备状态未同步，实际触发仍待验证";
            return summary;
        } catch (Exception ignored) { return "含高级配置 · 由家庭网关执行"; }
    }
}
