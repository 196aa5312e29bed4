/*
 * Drives the 智能 tab of a signed-in app: running scenes from the tab and from home, turning
 * automations on and off, creating, editing and deleting scenes and automations in the editor,
 * configs the editor cannot open, desktop shortcuts, the assistant, and the smart sections of
 * device pages. Most tests begin at smart() and check the result both on screen and in the
 * gateway's stored configs through stored(). Device-page tests reuse DeviceControlsTest.open to
 * reach a device and DeviceControlsTest.holds to wait for a gateway state.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 智能 tab: scenes, automations, the editor, shortcuts and the assistant. */
@RunWith(RobolectricTestRunner.class)
public class SmartTest extends AppTest {
    /**
     * Waits for a known scene, so the scene list is loaded before the test taps anything.
     */
    static Driver smart() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        app.tap("智能");
        app.until("离家模式");
        return app;
    }

    /**
     * Finds a stored config by name for scenes and by alias for every other type; the first match
     * is returned and null means none, which is how deletions and renames are checked.
     */
    static JSONObject stored(Driver app, String type, String name) {
        for (JSONObject config : app.gateway.stored(type))
            if (name.equals(config.optString(type.equals("scene") ? "name" : "alias"))) return config;
        return null;
    }

    @Test public void runASceneFromTheTabAndFromHome() throws Exception {
        Driver app = smart();
        app.tapIn("离家模式", "执行");
        app.until("场景已执行，最终状态以设备回传为准");
        // Running the away scene closes the curtain and turns the AC off on the gateway.
        assertEquals("closed", app.gateway.entity("cover.living_curtain").getString("state"));
        assertEquals("off", app.gateway.entity("climate.bedroom_ac").getString("state"));
        // Putting the good-night scene on home and running it there sets the AC back to cool.
        app.tapIn("晚安", "放到首页");
        app.tap("首页");
        app.until("常用场景");
        app.tap("晚安");
        app.until("晚安 · 场景已执行，最终状态以设备回传为准");
        assertEquals("cool", app.gateway.entity("climate.bedroom_ac").getString("state"));
    }

    @Test public void aSceneRunInterruptedOnTheGateway() throws Exception {
        Driver app = smart();
        app.tapIn("离家模式", "执行");
        app.until("场景正在网关执行…");
        // Interrupting the run while it is still going on the gateway must end in the interrupted,
        // not-rerun message.
        app.gateway.interruptRuns();
        app.until("网关重启，场景已中断；未重新执行");
    }

    @Test public void enableAndDisableAnAutomation() throws Exception {
        Driver app = smart();
        app.tap("自动联动");
        // The button's label carries the automation's current state, so each tap uses the label
        // shown before it.
        app.tapIn("傍晚关窗帘", "未启用 · 启用");
        DeviceControlsTest.holds(app, "automation.evening_curtain", "state", "on");
        app.tapIn("傍晚关窗帘", "已启用 · 停用");
        DeviceControlsTest.holds(app, "automation.evening_curtain", "state", "off");
    }

    @Test public void createEditAndDeleteAScene() throws Exception {
        Driver app = smart();
        app.tap("＋ 新建场景");
        app.type("例如：回家照明", "回家照明");
        app.tap("选择设备");
        // Device picker entries are labelled with the name and the room on two lines.
        app.tap("客厅主灯\n客厅");
        app.tap("保存场景");
        app.until(() -> "场景已保存".equals(app.toast()) && app.find("保存场景") == null);
        app.until("回家照明");
        JSONObject saved = stored(app, "scene", "回家照明");
        // A scene stores each chosen device with its state; the light is stored as on.
        assertEquals("on", saved.getJSONObject("entities").getString("light.living_room_main"));
        app.tapIn("回家照明", "编辑");
        app.until("编辑场景");
        app.type("例如：回家照明", "回家灯光");
        app.tap("保存场景");
        app.until(() -> app.find("保存场景") == null && app.find("回家灯光") != null);
        // Renaming replaces the stored scene, so nothing is left under the old name.
        assertNull(stored(app, "scene", "回家照明"));
        app.tapIn("回家灯光", "编辑");
        app.tap("删除场景");
        app.tap("删除");
        app.until(() -> "配置已删除".equals(app.toast()) && app.find("回家灯光") == null);
        assertNull(stored(app, "scene", "回家灯光"));
    }

    @Test public void createEditAndDeleteAnAutomation() throws Exception {
        Driver app = smart();
        app.tap("自动联动");
        app.tap("＋ 新建自动联动");
        app.until("新建自动联动");
        app.type("例如：解锁后打开玄关灯", "漏水开灯");
        app.tap("选择触发设备");
        app.tap("厨房水浸\n厨房");
        app.tap("更多执行条件 ⌄");
        app.tap("仅在指定时间范围内执行");
        app.tap("选择设备");
        app.tap("客厅主灯\n客厅");
        // Brightness 60 percent; on a 0 to 255 scale that is 60 × 255 / 100 = 153.
        app.type("可选，1 至 100", "60");
        app.tap("＋ 添加动作");
        // Spinner position 2 makes the action a wait, as the seconds field that appears shows;
        // position 3 is a notification and position 1 a scene.
        app.after("动作 2", Spinner.class).setSelection(2);
        app.until("等待时间（秒）");
        app.tap("＋ 添加动作");
        app.after("动作 3", Spinner.class).setSelection(3);
        app.until("通知消息");
        app.tap("选择设备");
        app.tap("厨房水浸\n厨房");
        app.type("提醒内容", "厨房漏水了");
        app.tap("＋ 添加动作");
        app.after("动作 4", Spinner.class).setSelection(1);
        app.tap("选择场景");
        app.tap("晚安\n未分房间");
        app.tap("保存联动");
        app.until(() -> "联动已保存，网关负责自动执行".equals(app.toast()));
        app.until("漏水开灯");
        // The card shows the light's stored brightness (153 of 255) as its percentage.
        app.until(() -> app.screen().contains("客厅主灯 · 打开 · 亮度 60%"));
        JSONObject rule = stored(app, "automation", "漏水开灯");
        // The stored rule has the leak sensor as its trigger, the time window as its first
        // condition, four actions, and the notification as the third.
        assertEquals("binary_sensor.kitchen_leak", rule.getJSONArray("trigger").getJSONObject(0).getString("entity_id"));
        assertEquals("time", rule.getJSONArray("condition").getJSONObject(0).getString("condition"));
        assertEquals(4, rule.getJSONArray("action").length());
        assertEquals("homehub.notify", rule.getJSONArray("action").getJSONObject(2).getString("service"));
        // Parallel runs cannot hold a wait: the draft is refused with its message.
        app.tapIn("漏水开灯", "编辑联动");
        app.until("编辑自动联动");
        // Switching to parallel while the rule holds a wait must be refused when saving.
        app.tap("并行，同时执行");
        app.tap("保存联动");
        app.until("并行中的等待不会延后其他动作，请改为串行执行");
        app.tap("删除联动");
        app.tap("删除");
        app.until(() -> "配置已删除".equals(app.toast()) && app.find("漏水开灯") == null);
        assertNull(stored(app, "automation", "漏水开灯"));
    }

    @Test public void anInvalidDraftIsRefusedWithItsMessage() throws Exception {
        Driver app = smart();
        app.tap("＋ 新建场景");
        app.tap("保存场景");
        // An empty name is refused with the 1 to 80 character message.
        app.until("请输入 1 至 80 字的场景名称");
    }

    @Test public void anUnsupportedConfigOpensTheGatewayPage() throws Exception {
        Driver app = smart();
        app.tap("自动联动");
        app.tapIn("夜间安防", "编辑联动");
        // A config with capabilities the editor lacks offers the gateway's own automation editor,
        // opened as a started activity with that page's URL.
        app.until("这条配置含有高级能力");
        app.tap("打开高级编辑器");
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("https://home.example/config/automation/dashboard", opened.getDataString());
    }

    @Test public void shortcutsForTheLongPressMenuAndPinning() throws Exception {
        Driver app = smart();
        app.tap("桌面快捷操作");
        app.until("把常用场景放到桌面");
        // Three scenes start in the long-press menu; hiding one leaves two and showing it again
        // gives three.
        assertEquals(3, app.activity.runtime.shortcuts.platform.dynamic().size());
        app.tapIn("观影模式", "显示在长按菜单");
        assertEquals(2, app.activity.runtime.shortcuts.platform.dynamic().size());
        app.tapIn("观影模式", "显示在长按菜单");
        assertEquals(3, app.activity.runtime.shortcuts.platform.dynamic().size());
        app.tapIn("晚安", "添加到桌面");
        app.until(() -> "场景已添加到桌面".equals(app.toast()));
        // A pinned shortcut is recorded for the user and the scene's id.
        assertTrue(app.activity.runtime.shortcuts.pinned("u_lin", "scene.good_night"));
    }

    @Test public void aShortcutRunsItsSceneOnceTheHomeIsLive() throws Exception {
        Driver app = smart();
        // Builds the intent the shortcut would carry, destroys the running activity and starts a
        // new one with it, as a launch from the desktop would.
        Intent launch = app.activity.runtime.shortcuts.info("u_lin", app.activity.model.entities.get("scene.good_night"), 0).getIntent();
        app.controller.pause().stop().destroy();
        app.use(Robolectric.buildActivity(MainActivity.class, launch).setup());
        // The scene runs on the gateway, and the app follows the run.
        app.until(() -> app.state("scene.good_night").startsWith("20")
                && app.gateway.requests.stream().anyMatch(line -> line.contains("/api/homehub/scene-runs")));
    }

    @Test public void theAssistantPlansAndExecutes() throws Exception {
        Driver app = smart();
        // The light is off on the gateway first, so turning it on is a change that can be seen.
        app.gateway.set("light.living_room_main", "off", null);
        app.tap("发送");
        app.later(1000);
        // Sending with an empty box sends no plan request, even after a second.
        assertFalse(app.gateway.requests.stream().anyMatch(line -> line.contains("/api/homehub/plan")));
        app.type("例如：打开客厅灯", "打开客厅灯");
        app.tap("发送");
        app.until("好的，确认后将打开客厅主灯。");
        app.until("· 客厅主灯 · 打开");
        app.tap("确认执行");
        app.until("已提交，状态以设备回传为准");
        DeviceControlsTest.holds(app, "light.living_room_main", "state", "on");
    }

    @Test public void runToggleAndEditFromTheDevicePage() throws Exception {
        Driver app = DeviceControlsTest.open("玄关开关");
        app.tap("联动");
        // Keeps the automation object drawn on the card, to tell when the model replaces it.
        JSONObject drawn = app.activity.model.entities.get("automation.unlock_entry_light");
        app.tapIn("离家模式", "执行场景");
        app.until(() -> app.state("switch.entry_left").equals("off") && app.state("cover.living_curtain").equals("closed"));
        // The scene run ends with a fresh state document, so the card's automation is an old copy.
        app.until(() -> app.activity.model.entities.get("automation.unlock_entry_light") != drawn);
        // Toggles only after the model holds the fresh copy, so the tap acts on the current state.
        app.tapIn("开锁后打开玄关灯", "已启用 · 停用");
        DeviceControlsTest.holds(app, "automation.unlock_entry_light", "state", "off");
        app.tapIn("开锁后打开玄关灯", "未启用 · 启用");
        DeviceControlsTest.holds(app, "automation.unlock_entry_light", "state", "on");
        app.tapIn("开锁后打开玄关灯", "编辑联动");
        app.until("编辑自动联动");
        // Editing from the device page opens the editor filled with the rule's name.
        assertEquals("开锁后打开玄关灯", ((EditText) app.find("例如：解锁后打开玄关灯")).getText().toString());
    }

    @Test public void createAnUnlockRuleFromTheLocksPage() throws Exception {
        Driver app = DeviceControlsTest.open("入户门锁");
        app.tap("联动");
        app.tap("＋ 开锁后开灯");
        app.until("新建自动联动");
        app.type("例如：解锁后打开玄关灯", "开门亮灯");
        app.tap("保存联动");
        app.until(() -> "联动已保存，网关负责自动执行".equals(app.toast()));
        JSONObject rule = stored(app, "automation", "开门亮灯");
        // The preset's trigger is the lock event for the front door.
        assertEquals("homehub_lock_event", rule.getJSONArray("trigger").getJSONObject(0).getString("event_type"));
        assertEquals("lock.front_door", rule.getJSONArray("trigger").getJSONObject(0).getJSONObject("event_data").getString("entity_id"));
        // The preset turns on the entrance's lights.
        assertEquals(2, rule.getJSONArray("action").length());
        assertEquals("switch.turn_on", rule.getJSONArray("action").getJSONObject(0).getString("service"));
    }

    @Test public void anEditorDraftSurvivesRecreation() throws Exception {
        Driver app = smart();
        app.tap("＋ 新建场景");
        app.type("例如：回家照明", "周末早晨");
        app.use(app.controller.recreate());
        // The new-scene sheet and its typed name must both come back after recreation.
        app.until(() -> app.find("新建场景") != null && "周末早晨".equals(((EditText) app.find("例如：回家照明")).getText().toString()));
        assertNotNull(app.find("保存场景"));
    }
}
