/*
 * Checks the rules the smart features rest on, mostly without driving the screen: ConfigCodec
 * turning editor drafts into gateway rule configs and back, SceneShortcuts checking a launch
 * intent's proof and owner, and the assistant dropping a reply that arrives after clearing. home()
 * builds a small DeviceModel that the codec uses to look up and validate the entities a draft
 * names. roundTrip compiles a draft, reads it back and compiles again, so any field lost in
 * reading changes the second config and fails the comparison. refused expects compileRule to throw
 * with an exact user-facing message.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the smart jobs rest on: rule configs, shortcut launches and assistant replies. */
@RunWith(RobolectricTestRunner.class)
public class SmartRulesTest extends AppTest {
    /**
     * The JSON uses unquoted keys and single quotes, which org.json accepts. Only the lock reports
     * events and only the climate device has modes and a temperature range, which the refusals
     * below rely on.
     */
    static DeviceModel home() throws Exception {
        DeviceModel model = new DeviceModel();
        JSONArray entities = new JSONArray()
                .put(new JSONObject("{entity_id:'lock.door',domain:'lock',name:'门锁',state:'locked',reporting:{event_supported:true}}"))
                .put(new JSONObject("{entity_id:'climate.ac',domain:'climate',name:'空调',state:'cool',attributes:{hvac_modes:['off','cool','heat'],min_temp:16,max_temp:30}}"))
                .put(new JSONObject("{entity_id:'light.hall',domain:'light',name:'玄关灯',state:'off'}"))
                .put(new JSONObject("{entity_id:'sensor.temp',domain:'sensor',name:'温度',state:'23'}"))
                .put(new JSONObject("{entity_id:'scene.night',domain:'scene',name:'晚安',state:'unknown'}"));
        // replace takes a whole state document: the user and the full entity list.
        model.replace(new JSONObject().put("user", new JSONObject("{id:'u1',name:'林',is_admin:true}")).put("entities", entities));
        return model;
    }

    /**
     * Builds an action from the three fields every kind uses; the tests set kind-specific fields
     * on the result.
     */
    static ConfigCodec.Action act(String kind, String entity, String state) {
        ConfigCodec.Action action = new ConfigCodec.Action();
        action.kind = kind;
        action.entity = entity;
        action.state = state;
        return action;
    }

    /** Compiles the draft, reads it back and compiles again: both configs must be equal. */
    static ConfigCodec.Draft roundTrip(ConfigCodec.Draft draft, DeviceModel model) throws Exception {
        JSONObject first = ConfigCodec.compileRule(draft, model);
        ConfigCodec.Draft read = ConfigCodec.readRule(first);
        // The two configs are compared as strings, so every field, and the order the codec writes
        // them in, has to come back the same.
        assertEquals(first.toString(), ConfigCodec.compileRule(read, model).toString());
        return read;
    }

    @Test public void ruleConfigsReadBackAsTheyWereWritten() throws Exception {
        DeviceModel model = home();
        ConfigCodec.Draft time = new ConfigCodec.Draft();
        time.name = "定时";
        time.triggerKind = "time";
        time.time = "07:30";
        time.actions.add(act("device", "light.hall", "on"));
        time.actions.get(0).brightness = "50";
        // A time trigger with a light at brightness 50 must keep its time through the round trip.
        assertEquals("07:30", roundTrip(time, model).time);

        ConfigCodec.Draft numeric = new ConfigCodec.Draft();
        numeric.name = "太热";
        numeric.triggerKind = "numeric";
        numeric.source = "climate.ac";
        numeric.threshold = "28";
        numeric.executionMode = "parallel";
        ConfigCodec.Action cool = act("device", "climate.ac", "cool");
        cool.temperature = "26";
        numeric.actions.add(cool);
        numeric.actions.add(act("scene", "scene.night", "on"));
        ConfigCodec.Draft read = roundTrip(numeric, model);
        assertEquals("parallel", read.executionMode);
        // The temperature may be read back as a decimal number, so "26.0" is cut to "26" before
        // comparing.
        assertEquals("26", read.actions.get(0).temperature.replace(".0", ""));

        ConfigCodec.Draft unlock = new ConfigCodec.Draft();
        unlock.name = "开锁开灯";
        unlock.triggerKind = "lock_event";
        unlock.source = "lock.door";
        unlock.to = "authenticated";
        unlock.window = true;
        unlock.condition = true;
        unlock.conditionEntity = "light.hall";
        unlock.conditionState = "off";
        unlock.actions.add(act("device", "light.hall", "on"));
        // A wait action names no entity; its length, 60 seconds, is its only setting.
        ConfigCodec.Action wait = act("delay", "", "on");
        wait.seconds = "60";
        unlock.actions.add(wait);
        ConfigCodec.Action remind = act("notify", "lock.door", "on");
        remind.message = "门已打开";
        unlock.actions.add(remind);
        read = roundTrip(unlock, model);
        // The lock-event draft keeps its event target and its wait stays the second action.
        assertEquals("authenticated", read.to);
        assertEquals("delay", read.actions.get(1).kind);
    }

    @Test public void ruleConfigsThatCannotWorkAreRefused() throws Exception {
        DeviceModel model = home();
        ConfigCodec.Draft draft = new ConfigCodec.Draft();
        draft.name = "并行等待";
        draft.triggerKind = "time";
        draft.executionMode = "parallel";
        draft.actions.add(act("delay", "", "on"));
        // Each refusal changes the same draft just enough to clear the error before: first a wait
        // inside parallel actions is refused.
        refused(draft, model, "并行中的等待不会延后其他动作，请改为串行执行");
        draft.actions.clear();
        // With the wait swapped for two actions on the same light, parallel mode is still refused,
        // this time for the duplicate device.
        draft.actions.add(act("device", "light.hall", "on"));
        draft.actions.add(act("device", "light.hall", "off"));
        refused(draft, model, "并行执行不能重复操作同一设备；需要先后改变状态时请选择串行");
        // Serial mode clears the parallel errors, and a time window that starts and ends at the
        // same time is refused.
        draft.executionMode = "serial";
        draft.window = true;
        draft.after = draft.before = "08:00";
        refused(draft, model, "请选择不同的时间范围起点和终点");
        draft.window = false;
        // A lock-event trigger on a light is refused, because only the lock reports events.
        draft.triggerKind = "lock_event";
        draft.source = "light.hall";
        refused(draft, model, "请选择支持开锁事件的门锁");
        // A config the editor cannot represent reads as null rather than as a partial draft; here
        // one with restart mode and no actions.
        assertNull(ConfigCodec.readRule(new JSONObject("{alias:'x',mode:'restart',trigger:[{platform:'time',at:'07:00:00'}],action:[]}")));
        // A list of target states has no place in the editor, which would save it back as one literal state.
        assertNull(ConfigCodec.readRule(new JSONObject("{alias:'x',trigger:[{platform:'state',entity_id:'sensor.temp',to:['20','21']}],action:[{service:'light.turn_on',target:{entity_id:'light.hall'}}]}")));
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a draft that compiles is not
     * swallowed by the catch below.
     */
    static void refused(ConfigCodec.Draft draft, DeviceModel model, String message) {
        try {
            ConfigCodec.compileRule(draft, model);
            fail("compiled: " + message);
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test public void shortcutLaunchesNeedTheirProofAndTheirOwner() throws Exception {
        SceneShortcuts shortcuts = new SceneShortcuts(RuntimeEnvironment.getApplication());
        DeviceModel model = home();
        // The launch intent the shortcut for the scene would carry, made for user u1.
        Intent launch = shortcuts.info("u1", model.entities.get("scene.night"), 0).getIntent();
        // With a proof that does not match, capture refuses the launch and sets the
        // expired-shortcut notice.
        Intent forged = new Intent(launch).putExtra(SceneShortcuts.PROOF, "forged-proof-value-that-does-not-match");
        assertFalse(shortcuts.capture(forged));
        assertEquals("这个快捷操作已失效，请在喵居中重新添加", shortcuts.notice());
        // The model now belongs to another user, u2; an untouched launch is captured, but drain
        // runs nothing and gives the other-account notice.
        model.replace(new JSONObject().put("user", new JSONObject("{id:'u2'}")).put("entities", new JSONArray()));
        shortcuts.capture(new Intent(launch));
        assertNull(shortcuts.drain(model, true));
        assertEquals("这是另一个家庭账号的快捷操作，未执行", shortcuts.notice());
    }

    @Test public void anAssistantReplyAfterClearIsDropped() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        AssistantController assistant = app.activity.runtime.assistant;
        assistant.draft = "打开客厅灯";
        // Sends a request and clears at once, before any reply can arrive.
        assistant.send();
        assistant.clear();
        // Waits until the plan request has reached the gateway, then gives the reply real time to
        // come back before running the posted work.
        app.until(() -> app.gateway.requests.stream().anyMatch(line -> line.contains("/api/homehub/plan")));
        Thread.sleep(500);
        app.idle();
        // The late reply must not show an answer or leave the assistant busy.
        assertNull(assistant.answer);
        assertFalse(assistant.busy);
    }
}
