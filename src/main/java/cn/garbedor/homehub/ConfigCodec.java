/*
 * Translates between the visual rule editor's Draft and Action model and Home Assistant automation
 * JSON, and also saves and restores drafts as flat JSON. readRule accepts only automations whose
 * shape the editor can represent and returns null for anything else. compileRule validates a Draft
 * against a DeviceModel and emits the automation. appendAction and readActionSequence keep the
 * parallel and sequence layout written by one side readable by the other. draftJson and
 * draftFromJson copy fields by reflection, so a String, boolean or int field added to Draft or
 * Action is persisted with no further change.
 */
package cn.garbedor.homehub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigCodec {
/**
 * Template condition that passes only when the lock event's data.method is fingerprint or
 * password. compileRule emits it for the authenticated unlock choice, and readRule recognises it
 * only by exact string equality, so editing this text stops rules saved with the old text from
 * being read.
 */
@NonNull static final String AUTHENTICATED_UNLOCK = "{{ trigger is defined and trigger.event is defined and trigger.event.data.method | default('') in ['fingerprint', 'password'] }}";

@NonNull static JSONObject draftJson(@NonNull Draft d) throws Exception {
JSONObject j = new JSONObject();
// Only String, boolean and int fields are copied, which leaves out the actions list; it is
// serialised separately below. Fields are read without setAccessible, so this relies on the nested
// classes' fields not being private.
for (Field f : Draft.class.getDeclaredFields()) if (f.getType() == String.class || f.getType() == boolean.class || f.getType() == int.class) j.put(f.getName(), f.get(d));
JSONArray a = new JSONArray();
for (Action action : d.actions) a.put(actionJson(action));
return j.put("actions", a);
}
@NonNull static JSONObject actionJson(@NonNull Action action) throws Exception {
JSONObject j = new JSONObject();
// Unlike draftJson there is no type filter, so this relies on Action holding only String, boolean
// and int fields.
for (Field f : Action.class.getDeclaredFields()) j.put(f.getName(), f.get(action));
return j;
}
@NonNull static Action actionFromJson(@NonNull JSONObject j) throws Exception {
Action a = new Action();
// Keys absent from the JSON leave the field at its declared default. An int value that cannot be
// read as a number becomes -1, which for exactBrightness means no exact value.
for (Field f : Action.class.getDeclaredFields()) if (j.has(f.getName())) {
if (f.getType() == String.class) f.set(a, j.optString(f.getName()));
else if (f.getType() == int.class) f.setInt(a, j.optInt(f.getName(), -1));
else if (f.getType() == boolean.class) f.setBoolean(a, j.optBoolean(f.getName()));
}
return a;
}
@NonNull static Draft draftFromJson(@NonNull JSONObject j) throws Exception {
Draft d = new Draft();
for (Field f : Draft.class.getDeclaredFields()) if (j.has(f.getName())) {
// Same rules as actionFromJson, except that an unreadable int falls back to 0, which for
// traceLimit means no trace block.
if (f.getType() == String.class) f.set(d, j.optString(f.getName()));
else if (f.getType() == boolean.class) f.setBoolean(d, j.optBoolean(f.getName()));
else if (f.getType() == int.class) f.setInt(d, j.optInt(f.getName()));
}
JSONArray a = j.optJSONArray("actions");
// A saved list longer than 20 is dropped whole, leaving the draft with no actions rather than a
// truncated list. The limit matches the one compileRule enforces.
if (a != null && a.length() <= 20) for (int i = 0;i < a.length();i++) d.actions.add(actionFromJson(a.getJSONObject(i)));
return d;
}
/**
 * Returns true when every key of o is in allowed. It does not require any allowed key to be
 * present, so an empty object passes.
 */
static boolean keys(@NonNull JSONObject o, @NonNull String... allowed) {
java.util.Set<String> set = new java.util.HashSet<>(java.util.Arrays.asList(allowed));
for (Iterator<String> keys = o.keys();keys.hasNext();) if (!set.contains(keys.next())) return false;
return true;
}
/**
 * The singular key wins. If it holds something other than an array, the plural key is tried
 * instead.
 */
@Nullable static JSONArray array(@NonNull JSONObject o, @NonNull String singular, @NonNull String plural) {
JSONArray value = o.optJSONArray(singular);
return value == null ? o.optJSONArray(plural) : value;
}
/**
 * Strict 24-hour HH:MM: 09:05 passes, while 9:05 and 24:00 fail.
 */
static boolean clock(@NonNull String value) { return value.matches("([01]\\d|2[0-3]):[0-5]\\d"); }
/**
 * Accepts HH:MM or HH:MM:00 and returns HH:MM, so 07:30:00 gives 07:30. Times with nonzero seconds
 * throw, which makes the whole rule fail to open in the visual editor.
 */
@NonNull static String clockValue(@NonNull String value) throws Exception {
if (!value.matches("([01]\\d|2[0-3]):[0-5]\\d(:00)?")) throw new Exception("高级时间配置须在原生 HA 编辑器修改");
return value.substring(0, 5);
}
/**
 * Checks run in order: trigger, then conditions, then actions. The first mismatch ends the parse
 * with null. clockValue failures propagate as exceptions instead of null, while a bad numeric
 * threshold yields null.
 */
@Nullable static Draft readRule(@NonNull JSONObject o) throws Exception {
// Any top-level key the editor does not model rejects the rule. So does any mode other than
// single; an absent mode counts as single.
if (!keys(o, "id", "alias", "description", "mode", "initial_state", "trigger", "triggers", "condition", "conditions", "action", "actions", "trace") || !"single".equals(o.optString("mode", "single"))) return null;
JSONArray triggers = array(o, "trigger", "triggers");
JSONArray conditions = array(o, "condition", "conditions");
JSONArray actions = array(o, "action", "actions");
// Exactly one trigger is required; conditions may be absent.
if (triggers == null || triggers.length() != 1 || actions == null) return null;
Draft d = new Draft();
d.name = o.optString("alias");
d.description = o.optString("description");
// An absent initial_state counts as enabled.
d.enabled = o.optBoolean("initial_state", true);
if (o.has("trace")) {
JSONObject trace = o.optJSONObject("trace");
// stored_traces must be the only key and lie between 1 and 100. The -1 default makes a missing
// value fail the lower bound.
if (trace == null || !keys(trace, "stored_traces") || trace.optInt("stored_traces", -1) < 1 || trace.optInt("stored_traces") > 100) return null;
d.traceLimit = trace.getInt("stored_traces");
}
JSONObject t = triggers.getJSONObject(0);
// The trigger type is read from platform first, then from the trigger key.
String platform = t.optString("platform", t.optString("trigger"));
if (platform.equals("state")) {
if (!keys(t, "platform", "trigger", "entity_id", "from", "to", "not_from") ||
!(t.opt("entity_id") instanceof String) || !(t.opt("to") instanceof String) || t.optString("to").isEmpty()) return null;
d.source = t.getString("entity_id");
// from may be one state or a list. A list is kept in d.from as its JSON text, for example
// ["on","off"], which compileRule parses back because it starts with a bracket.
if (t.has("from") && !(t.opt("from") instanceof String) && !(t.opt("from") instanceof JSONArray)) return null;
d.from = t.optString("from");
d.to = t.optString("to");
// not_from is accepted only as the exact pair, in the same order, that compileRule writes when
// from is empty.
if (t.has("not_from") && !t.getJSONArray("not_from").toString().equals("[\"unknown\",\"unavailable\"]")) return null;
} else if (platform.equals("event")) {
JSONObject eventData = t.optJSONObject("event_data");
// Only HomeHub lock events keyed to a lock entity are understood. A method, if present, becomes
// d.to; an absent method leaves d.to empty, meaning any unlock.
if (!keys(t, "platform", "trigger", "event_type", "event_data") || !"homehub_lock_event".equals(t.optString("event_type")) || eventData == null || !keys(eventData, "entity_id", "method") || !eventData.optString("entity_id").startsWith("lock.")) return null;
d.triggerKind = "lock_event";
d.source = eventData.getString("entity_id");
d.to = eventData.optString("method", "");
} else if (platform.equals("time")) {
if (!keys(t, "platform", "trigger", "at") || !(t.opt("at") instanceof String)) return null;
d.triggerKind = "time";
d.time = clockValue(t.getString("at"));
} else if (platform.equals("numeric_state")) {
if (!keys(t, "platform", "trigger", "entity_id", "above", "below", "attribute") ||
!(t.opt("entity_id") instanceof String) || t.has("above") == t.has("below")) return null;
d.triggerKind = "numeric";
d.source = t.getString("entity_id");
d.operator = t.has("above") ? "above" : "below";
// The threshold is kept as text and only checked to parse as a finite number.
d.threshold = t.optString(d.operator);
try { number(d.threshold, "阈值"); } catch (Exception e) { return null; }
// An attribute is allowed only as current_temperature, the one compileRule writes for climate
// sources.
if (t.has("attribute") && !"current_temperature".equals(t.optString("attribute"))) return null;
} else return null;
if (conditions != null) for (int i = 0;i < conditions.length();i++) {
JSONObject c = conditions.optJSONObject(i);
if (c == null) return null;
// Each condition kind may appear once; a second time window or state condition falls through to
// the final else and rejects the rule. The template branch maps the exact authenticated-unlock
// template back to d.to = authenticated, and only for lock events that have no method filter.
if ("time".equals(c.optString("condition")) && !d.window && keys(c, "condition", "after", "before")) { d.window = true; d.after = clockValue(c.optString("after")); d.before = clockValue(c.optString("before")); }
else if ("state".equals(c.optString("condition")) && !d.condition && keys(c, "condition", "entity_id", "state") && c.opt("entity_id") instanceof String && c.opt("state") instanceof String) { d.condition = true; d.conditionEntity = c.getString("entity_id"); d.conditionState = c.getString("state"); }
else if ("template".equals(c.optString("condition")) && d.triggerKind.equals("lock_event") && keys(c, "condition", "value_template") && AUTHENTICATED_UNLOCK.equals(c.optString("value_template")) && d.to.isEmpty()) d.to = "authenticated";
else return null;
}
// A rule whose only action is a parallel block switches the draft to parallel mode, and the
// block's children are then read as the action list.
if (actions.length() == 1 && actions.getJSONObject(0).has("parallel")) {
JSONObject group = actions.getJSONObject(0);
if (!keys(group, "parallel", "alias") || group.optJSONArray("parallel") == null) return null;
d.executionMode = "parallel";
actions = group.getJSONArray("parallel");
}
for (int i = 0;i < actions.length();i++) {
JSONObject a = actions.getJSONObject(i);
if (a.has("sequence")) {
// A nested sequence is valid only inside a parallel block and must collapse into exactly one
// editor action. An example is set_hvac_mode followed by set_temperature, the pair appendAction
// wraps together in parallel mode.
if (!d.executionMode.equals("parallel") || !keys(a, "sequence", "alias") || a.optJSONArray("sequence") == null) return null;
Draft inner = readActionSequence(a.getJSONArray("sequence"));
if (inner == null || inner.actions.size() != 1) return null;
d.actions.addAll(inner.actions);
continue;
}
Action action = new Action();
// A delay step must carry nothing but seconds. The value is kept as text and validated only at
// compile time.
if (a.has("delay")) { JSONObject delay = a.optJSONObject("delay"); if (!keys(a, "delay") || delay == null || !keys(delay, "seconds")) return null; action.kind = "delay"; action.seconds = delay.optString("seconds"); d.actions.add(action); continue; }
if (!keys(a, "service", "action", "target", "data", "continue_on_error") || (a.has("continue_on_error") && !(a.opt("continue_on_error") instanceof Boolean))) return null;
action.continueOnError = a.optBoolean("continue_on_error");
// The service name may sit under service or under action.
String service = a.optString("service", a.optString("action"));
JSONObject target = a.optJSONObject("target");
JSONObject data = a.optJSONObject("data");
if (data == null) data = new JSONObject();
if (service.equals("homehub.activate_scene")) {
if (target != null || !keys(data, "entity_id") || !(data.opt("entity_id") instanceof String) || !data.getString("entity_id").startsWith("scene.")) return null;
action.kind = "scene"; action.entity = data.getString("entity_id");
} else if (service.equals("homehub.notify")) {
if (target != null || !keys(data, "entity_id", "message") || !(data.opt("entity_id") instanceof String)) return null;
action.kind = "notify"; action.entity = data.getString("entity_id"); action.message = data.optString("message");
} else {
// Generic device calls need a single string target whose domain matches the service's.
if (target == null || !keys(target, "entity_id") || !(target.opt("entity_id") instanceof String)) return null;
action.entity = target.getString("entity_id");
// Takes the text before the first dot as the domain, or the whole name if there is no dot. For
// example, light.turn_on aimed at a switch entity is rejected.
String domain = service.substring(0, service.indexOf('.') < 0 ? service.length() : service.indexOf('.'));
if (!domain.equals(action.entity.split("\\.", 2)[0])) return null;
// These branches map back the exact calls compileRule emits. set_temperature creates no action of
// its own: it fills the temperature of the preceding action, which must be for the same entity,
// not off, have no temperature yet and share its continue_on_error flag. Brightness 0–255 becomes
// a percentage, so 128 gives round(50.2) = 50, while exactBrightness keeps 128.
if (service.equals("scene.turn_on") && data.length() == 0) action.kind = "scene";
else if (service.equals("climate.set_hvac_mode") && keys(data, "hvac_mode")) action.state = data.getString("hvac_mode");
else if (service.equals("climate.set_temperature") && keys(data, "temperature") && !d.actions.isEmpty()) { Action last = d.actions.get(d.actions.size()-1); if (!last.entity.equals(action.entity) || last.state.equals("off") || !last.temperature.isEmpty() || last.continueOnError != action.continueOnError) return null; last.temperature = data.optString("temperature"); continue; }
else if (service.matches("(light|switch|fan)\\.turn_(on|off)") && keys(data, "brightness")) { action.state = service.endsWith("on") ? "on" : "off"; if (data.has("brightness")) { action.exactBrightness = data.getInt("brightness"); action.brightness = String.valueOf(Math.round(data.getDouble("brightness") * 100 / 255)); } }
else if (service.matches("cover\\.(open|close)_cover") && data.length() == 0) action.state = service.equals("cover.open_cover") ? "open" : "closed";
else return null;
}
d.actions.add(action);
}
// A rule that yielded no actions is not editable.
return d.actions.isEmpty() ? null : d;
}
// Parses a bare action list by wrapping it in a minimal time-triggered rule.
@Nullable static Draft readActionSequence(@NonNull JSONArray actions) throws Exception {
// The time trigger only satisfies readRule's one-trigger requirement; only the resulting actions
// are used. The draft stays serial, so a sequence nested inside it is rejected.
return readRule(new JSONObject().put("trigger", new JSONArray().put(new JSONObject().put("platform", "time").put("at", "18:00:00"))).put("action", actions));
}
/**
 * Adds the steps of one action to the serial or the parallel list, according to mode. Serial steps
 * are appended flat. In parallel mode a single step goes in directly, and several are wrapped in
 * one sequence object, which readRule maps back to one action. continue_on_error is written onto
 * each non-delay step in place, since readRule refuses that key beside delay.
 */
static void appendAction(@NonNull JSONArray serial, @NonNull JSONArray parallel, @NonNull JSONArray steps, @NonNull Action action, @NonNull String mode) throws Exception {
for (int i = 0;i < steps.length();i++) { JSONObject step = steps.getJSONObject(i); if (action.continueOnError && !step.has("delay")) step.put("continue_on_error", true); if (mode.equals("serial")) serial.put(step); }
if (mode.equals("parallel")) parallel.put(steps.length() == 1 ? steps.getJSONObject(0) : new JSONObject().put("sequence", steps));
}
/**
 * Parses a finite double. Any failure, including empty text, NaN or infinity, is rethrown with a
 * message naming the field through label.
 */
static double number(@NonNull String value, @NonNull String label) throws Exception {
try { double n = Double.parseDouble(value); if (!Double.isFinite(n)) throw new Exception(); return n; } catch (Exception ignored) { throw new Exception(label + "请输入有效数值"); }
}
/**
 * Checks a device action against the model and builds its target state. Temperature is skipped for
 * off and must lie within min_temp and max_temp, which default to 5 and 35. Brightness is used
 * only for on, from 1 to 100 percent, converted to 0–255. The exact value is reused when it rounds
 * to the same percent: exact 127 gives 49.8, which rounds to 50, so 50% compiles to 127 rather
 * than round(127.5) = 128.
 */
@NonNull static JSONObject sceneTarget(@NonNull Action action, @NonNull DeviceModel model) throws Exception {
JSONObject entity = model.entities.get(action.entity); if (entity == null || !model.candidates().contains(entity) || !model.targetStates(entity).contains(action.state)) throw new Exception("请选择设备支持的目标状态");
JSONObject out = new JSONObject().put("state", action.state); JSONObject attrs = DeviceModel.attrs(entity);
if (!action.temperature.isEmpty() && !action.state.equals("off")) { double v = number(action.temperature, "温度"); if (v < attrs.optDouble("min_temp", 5) || v > attrs.optDouble("max_temp", 35)) throw new Exception("温度超出设备支持范围"); out.put("temperature", v); }
if (!action.brightness.isEmpty() && action.state.equals("on")) { double v = number(action.brightness, "亮度"); if (v < 1 || v > 100) throw new Exception("亮度须为 1% 至 100%"); out.put("brightness", action.exactBrightness >= 0 && Math.round(action.exactBrightness * 100.0 / 255) == Math.round(v) ? action.exactBrightness : Math.round(v * 255 / 100)); }
return out;
}
/**
 * Validates a Draft against the device model and builds the automation object, throwing a
 * user-facing message at the first invalid field. The trigger is built first, then the conditions,
 * then each action's service steps, which appendAction lays out as serial or parallel.
 */
@NonNull static JSONObject compileRule(@NonNull Draft d, @NonNull DeviceModel model) throws Exception {
if (d.name.trim().isEmpty() || d.name.length() > 80) throw new Exception("请输入 1 至 80 字的联动名称");
JSONObject trigger = new JSONObject(); JSONObject src = model.entities.get(d.source);
// Time triggers gain :00 seconds, which clockValue strips when reading. Lock triggers need a lock
// entity whose reporting block marks events as supported; a method goes into event_data only when
// it names one specific method. Authenticated is enforced instead by the template condition added
// below. Numeric triggers on climate sources compare current_temperature.
if (d.triggerKind.equals("time")) { if (!clock(d.time)) throw new Exception("请选择有效时间"); trigger.put("platform", "time").put("at", d.time + ":00"); }
else if (d.triggerKind.equals("lock_event")) { JSONObject reporting = src == null ? null : src.optJSONObject("reporting"); if (src == null || !"lock".equals(src.optString("domain")) || reporting == null || !reporting.optBoolean("event_supported")) throw new Exception("请选择支持开锁事件的门锁"); if (!java.util.Arrays.asList("", "authenticated", "fingerprint", "password", "card", "mechanical", "button").contains(d.to)) throw new Exception("请选择支持的开锁方式"); JSONObject eventData = new JSONObject().put("entity_id", d.source); if (!d.to.isEmpty() && !d.to.equals("authenticated")) eventData.put("method", d.to); trigger.put("platform", "event").put("event_type", "homehub_lock_event").put("event_data", eventData); }
else if (d.triggerKind.equals("numeric")) { if (src == null || !java.util.Arrays.asList("sensor", "climate").contains(src.optString("domain"))) throw new Exception("请选择数值传感器或空调"); trigger.put("platform", "numeric_state").put("entity_id", d.source).put(d.operator, number(d.threshold, "阈值")); if (src.optString("domain").equals("climate")) trigger.put("attribute", "current_temperature"); }
else { if (src == null || d.to.isEmpty() || java.util.Arrays.asList("unavailable", "unknown").contains(d.to) || d.from.equals(d.to)) throw new Exception("请选择有效的触发状态"); if (!src.optString("domain").equals("sensor") && !model.targetStates(src).contains(d.to)) throw new Exception("设备不支持该触发状态");
// State triggers reject an empty, unknown or unavailable target and a from equal to to. Sensors
// may use any state; other devices only states listed by targetStates.
trigger.put("platform", "state").put("entity_id", d.source).put("to", d.to);
// An empty from is written as not_from unknown and unavailable, so changes out of those states do
// not fire the rule. A from starting with a bracket is parsed as a list of 1 to 20 strings, none
// of them unknown or unavailable.
if (d.from.isEmpty()) trigger.put("not_from", new JSONArray().put("unknown").put("unavailable"));
else { Object from = d.from.startsWith("[") ? new JSONArray(d.from) : d.from; if (from instanceof JSONArray && (((JSONArray)from).length() == 0 || ((JSONArray)from).length() > 20)) throw new Exception("来源状态无效"); if (from instanceof JSONArray) for (int i = 0;i < ((JSONArray)from).length();i++) if (!(((JSONArray)from).get(i) instanceof String) || java.util.Arrays.asList("unknown", "unavailable").contains(((JSONArray)from).getString(i))) throw new Exception("来源状态无效"); trigger.put("from", from);}
}
JSONArray conditions = new JSONArray();
if (d.triggerKind.equals("lock_event") && d.to.equals("authenticated")) conditions.put(new JSONObject().put("condition", "template").put("value_template", AUTHENTICATED_UNLOCK));
// The two bounds only have to differ; no order between them is required, as the 18:00 to 07:00
// default shows.
if (d.window) { if (!clock(d.after) || !clock(d.before) || d.after.equals(d.before)) throw new Exception("请选择不同的时间范围起点和终点"); conditions.put(new JSONObject().put("condition", "time").put("after", d.after+":00").put("before", d.before+":00")); }
// The condition entity must still exist in the model, but the state text is not checked against
// it.
if (d.condition) { if (!model.entities.containsKey(d.conditionEntity) || d.conditionState.isEmpty()) throw new Exception("请选择条件设备与状态"); conditions.put(new JSONObject().put("condition", "state").put("entity_id", d.conditionEntity).put("state", d.conditionState)); }
if (d.actions.isEmpty() || d.actions.size() > 20) throw new Exception("请添加 1 至 20 项执行动作");
if (!java.util.Arrays.asList("serial", "parallel").contains(d.executionMode)) throw new Exception("请选择有效的执行方式");
// In parallel mode, waits are refused and each device may be targeted only once. Notify actions
// are exempt from the duplicate check.
if (d.executionMode.equals("parallel")) {
java.util.Set<String> devices = new java.util.HashSet<>();
for (Action a : d.actions) {
if (a.kind.equals("delay")) throw new Exception("并行中的等待不会延后其他动作，请改为串行执行");
if (!a.kind.equals("notify") && !devices.add(a.entity)) throw new Exception("并行执行不能重复操作同一设备；需要先后改变状态时请选择串行");
}
}
JSONArray serial = new JSONArray(), parallel = new JSONArray();
for (Action a : d.actions) {
JSONArray services = new JSONArray(); JSONObject svc;
// Waits must be whole seconds from 1 to 3600 and are written as an int: 30 passes, while 1.5 and 0
// fail.
if (a.kind.equals("delay")) { double wait = number(a.seconds, "等待时间"); if (wait < 1 || wait > 3600 || wait != Math.rint(wait)) throw new Exception("等待时间须为 1 至 3600 秒"); svc = new JSONObject().put("delay", new JSONObject().put("seconds", (int)wait)); services.put(svc); }
else { JSONObject entity = model.entities.get(a.entity); if (entity == null) throw new Exception("设备已不存在，请重新选择");
if (a.kind.equals("notify")) { if (a.message.trim().isEmpty() || a.message.length() > 500) throw new Exception("请输入 1 至 500 字的提醒内容"); svc = new JSONObject().put("service", "homehub.notify").put("data", new JSONObject().put("entity_id", a.entity).put("message", a.message)); services.put(svc); } else {
JSONObject target = new JSONObject().put("entity_id", a.entity);
// Scenes go through homehub.activate_scene with the id in data and no target. Climate devices
// become set_hvac_mode plus an optional set_temperature step. Other domains become one open_cover
// or close_cover call, or one turn_on or turn_off call, with any brightness in data.
if (a.kind.equals("scene")) { if (!entity.optString("domain").equals("scene")) throw new Exception("请选择场景"); svc = new JSONObject().put("service", "homehub.activate_scene").put("data", new JSONObject().put("entity_id", a.entity)); services.put(svc); }
else { JSONObject t = sceneTarget(a, model); String domain = entity.optString("domain"); if (domain.equals("climate")) { services.put(new JSONObject().put("service", "climate.set_hvac_mode").put("target", target).put("data", new JSONObject().put("hvac_mode", a.state))); if (t.has("temperature")) services.put(new JSONObject().put("service", "climate.set_temperature").put("target", target).put("data", new JSONObject().put("temperature", t.get("temperature")))); }
else { String service = domain + "." + (domain.equals("cover") ? (a.state.equals("open") ? "open_cover" : "close_cover") : (a.state.equals("on") ? "turn_on" : "turn_off")); svc = new JSONObject().put("service", service).put("target", target); if (t.has("brightness")) svc.put("data", new JSONObject().put("brightness", t.get("brightness"))); services.put(svc); }
} }
}
// Each action's steps are passed together, so a climate pair stays in one parallel branch.
appendAction(serial, parallel, services, a, d.executionMode);
}
// Parallel mode wraps every branch in one parallel action, the single-action shape readRule
// unwraps.
JSONArray actions = d.executionMode.equals("parallel") ? new JSONArray().put(new JSONObject().put("parallel", parallel)) : serial;
// Output uses the singular trigger, condition and action keys with mode single, and the name is
// trimmed.
JSONObject o = new JSONObject().put("alias", d.name.trim()).put("description", d.description).put("mode", "single").put("initial_state", d.enabled).put("trigger", new JSONArray().put(trigger)).put("condition", conditions).put("action", actions);
// A zero traceLimit leaves out the trace block.
if (d.traceLimit > 0) o.put("trace", new JSONObject().put("stored_traces", d.traceLimit));
return o;
}
/**
 * Editor state for one rule. triggerKind is state, lock_event, time or numeric, and each kind
 * reads only its own fields. For lock events, to holds the unlock method, empty meaning any
 * method. window and condition switch on the optional time and state conditions.
 */
static final class Draft {
    boolean condition, window;
    /**
     * 0 means no trace setting; readRule stores a value from 1 to 100.
     */
    int traceLimit = 0;
    @NonNull String executionMode = "serial";
    @NonNull String description = "HomeHub 可视化联动", name = "", triggerKind = "state";
    @NonNull String source = "", from = "", to = "", time = "18:00", operator = "above", threshold = "";
    @NonNull String after = "18:00", before = "07:00", conditionEntity = "", conditionState = "";
    boolean enabled = true; @NonNull final java.util.List<Action> actions = new java.util.ArrayList<>();
}
/**
 * One editor action. kind is device, scene, notify or delay. state, temperature and brightness
 * serve device actions, while message and seconds serve notify and delay.
 */
static final class Action {
    boolean continueOnError = false;
    @NonNull String kind = "device", entity = "", state = "on", message = "";
    /**
     * Raw 0–255 brightness taken from a parsed rule, or -1 when there is none. sceneTarget uses it
     * to avoid rounding drift.
     */
    int exactBrightness = -1;
    /**
     * Numeric values are held as text and checked by number() only at compile time; brightness is
     * a percentage.
     */
    @NonNull String temperature = "", brightness = "", seconds = "30";
}
}
