/*
 * Exercises each control kind on the device page against the test gateway: every test opens one
 * device's page, acts through the Driver, then waits with holds until the gateway reports the
 * expected value and the app has no command for that entity still pending. Since a new control is
 * only usable once the earlier reply is in, tests chain holds between taps rather than tapping in
 * a burst. The last two tests cover a read-only account, whose refused command leaves the entity
 * unchanged, and a command the gateway never confirms, which the app reports as unconfirmed after
 * its wait without sending it again.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The controls of the device page, each against the stand-in gateway's devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlsTest extends AppTest {
    /**
     * Signs in, taps the device's home card and waits for the 详情 tab, so the caller gets the
     * device page already shown.
     */
    static Driver open(String user, String password, String device) throws Exception {
        Driver app = new Driver().signIn(user, password);
        app.tap(device);
        app.until("详情");
        return app;
    }

    /**
     * Uses the full-access account that the other tests and files sign in with.
     */
    static Driver open(String device) throws Exception { return open("lin", "miao-home-2024", device); }

    /** Waits until the stand-in holds the value for the entity's state or attribute. */
    static void holds(Driver app, String entity, String key, String value) {
        // Each poll of until advances the main looper by 15 ms, so replies and live updates posted
        // to the app keep arriving while this waits.
        app.until(() -> {
            try {
                org.json.JSONObject held = app.gateway.entity(entity);
                // optString gives an empty string for a missing attribute, which matches neither
                // the value nor the numeric rule, so the wait goes on.
                String now = key.equals("state") ? held.getString("state") : held.getJSONObject("attributes").optString(key);
                // Values that differ as text still count when both parse to the same number:
                // expecting "55.0" while the gateway holds "55" passes, as both give 55.0. A minus
                // sign or empty text fails the pattern, so such values must match exactly.
                if (!value.equals(now) && !(value.matches("[0-9.]+") && now.matches("[0-9.]+") && Double.parseDouble(value) == Double.parseDouble(now))) return false;
                // The app has its reply too, so the next control is usable again.
                return !app.activity.commands.pending.containsKey(entity);
            } catch (Exception error) {
                // A missing entity or attributes object throws a JSONException and is treated as
                // not yet, so until keeps polling and fails after its 15 s limit.
                return false;
            }
        });
    }

    @Test public void twoGangSwitchChannelsAndAll() throws Exception {
        Driver app = open("玄关开关");
        app.tap("全部打开");
        holds(app, "switch.entry_left", "state", "on");
        app.until("全部已打开");
        // Only the left channel goes off; the next line checks the right one stays on from the
        // all-on step.
        app.tap("关闭 玄关开关 左键");
        holds(app, "switch.entry_left", "state", "off");
        holds(app, "switch.entry_right", "state", "on");
        app.tap("全部关闭");
        holds(app, "switch.entry_right", "state", "off");
        app.until("全部已关闭");
    }

    @Test public void lightBrightnessSlider() throws Exception {
        Driver app = open("客厅主灯");
        app.slide("亮度  70%", 30);
        // The gateway holds brightness on a different scale from the slider, so 30% on the page is
        // checked as 77 here.
        holds(app, "light.living_room_main", "brightness", "77");
        // The label only shows 30% once the app has taken the gateway's reply.
        app.until(() -> app.find("亮度  30%") != null && !app.activity.commands.pending.containsKey("light.living_room_main"));
    }

    @Test public void climateModeAndTemperature() throws Exception {
        Driver app = open("主卧空调");
        app.tap("模式 · 制冷");
        app.choose("制热");
        holds(app, "climate.bedroom_ac", "state", "heat");
        app.until("模式 · 制热");
        app.tap("调高温度");
        holds(app, "climate.bedroom_ac", "temperature", "27");
        app.until("目标 27° · 室内 27.5°");
        app.tap("风速 · 自动");
        app.choose("high");
        holds(app, "climate.bedroom_ac", "fan_mode", "high");
    }

    @Test public void coverOperationsAndPosition() throws Exception {
        Driver app = open("客厅窗帘");
        app.tap("关闭");
        holds(app, "cover.living_curtain", "state", "closed");
        app.until("打开位置  0%");
        app.slide("打开位置  0%", 50);
        holds(app, "cover.living_curtain", "current_position", "50");
        app.tap("停止");
        // Stop changes no attribute to check, so the test waits for the submitted toast and for
        // the pending command to clear instead.
        app.until(() -> "指令已提交，结果以设备回传为准".equals(app.toast()) && !app.activity.commands.pending.containsKey("cover.living_curtain"));
        app.tap("打开");
        holds(app, "cover.living_curtain", "current_position", "100");
    }

    @Test public void fanSpeed() throws Exception {
        Driver app = open("主卧风扇");
        app.slide("风速  33%", 80);
        // Setting a speed is expected to turn the fan on as well, checked next.
        holds(app, "fan.bedroom_fan", "percentage", "80");
        holds(app, "fan.bedroom_fan", "state", "on");
    }

    @Test public void mediaPlayPauseAndVolume() throws Exception {
        Driver app = open("客厅智慧屏");
        // Waits for the page to show the player's state before tapping, so the pause control is
        // there.
        app.until("亮屏");
        app.tap("暂停");
        holds(app, "media_player.living_screen", "state", "paused");
        app.tap("播放");
        holds(app, "media_player.living_screen", "state", "playing");
        app.slide("音量  35%", 60);
        // The 0–100 slider maps to a 0–1 volume level, so 60 arrives as 0.6.
        holds(app, "media_player.living_screen", "volume_level", "0.6");
    }

    @Test public void selectOption() throws Exception {
        Driver app = open("客厅净化器");
        app.tap("选项 · 自动");
        app.choose("睡眠");
        holds(app, "select.purifier_mode", "state", "睡眠");
        app.until("选项 · 睡眠");
    }

    @Test public void numberAndWaterHeaterSettingsRefuseABadEntry() throws Exception {
        Driver app = open("主卧加湿器");
        app.tap("设置数值");
        // An empty entry and, further down, a non-number are both refused with an error on the
        // field; nothing is sent for them.
        app.type("数值", "");
        app.tap("设置");
        // The refusal sits on the field itself, not in a toast.
        assertEquals("请输入有效数字", String.valueOf(((EditText) app.find("数值")).getError()));
        app.type("数值", "55");
        app.tap("设置");
        // Passes whether the gateway holds 55 or 55.0, through the numeric rule in holds.
        holds(app, "number.humidifier_target", "state", "55.0");
        // Goes back to the home list to open the water heater from its card.
        app.tap("‹");
        app.tap("卫生间热水器");
        app.tap("设置温度");
        app.type("目标温度", "abc");
        app.tap("设置");
        assertEquals("请输入有效数字", String.valueOf(((EditText) app.find("目标温度")).getError()));
        app.type("目标温度", "60");
        app.tap("设置");
        holds(app, "water_heater.bathroom", "temperature", "60");
    }

    @Test public void buttonPress() throws Exception {
        Driver app = open("厨房油烟机");
        app.tap("执行设备动作");
        app.until(() -> "指令已提交，结果以设备回传为准".equals(app.toast()));
        // The press leaves some recorded state on the button entity in place of unknown.
        assertFalse(app.gateway.entity("button.kitchen_hood_clean").getString("state").equals("unknown"));
    }

    @Test public void vacuumStartPauseReturn() throws Exception {
        Driver app = open("扫地机器人");
        app.tap("清扫");
        holds(app, "vacuum.robot", "state", "cleaning");
        app.until("清扫中");
        app.tap("暂停");
        holds(app, "vacuum.robot", "state", "pause");
        app.tap("回充");
        holds(app, "vacuum.robot", "state", "docked");
    }

    @Test public void litterBoxOverviewAndChildLock() throws Exception {
        Driver app = open("猫厕所");
        // Each label is awaited in turn, so one missing from the overview fails with the screen
        // contents.
        for (String text : new String[]{"概况", "猫咪状态", "离开", "集便箱余量", "余量充足", "选择模式 · 自动", "清理次数", "12 次", "如厕次数", "5 次"})
            app.until(text);
        app.tap("锁定童锁");
        holds(app, "switch.litter_child_lock", "state", "on");
        app.until("解除童锁");
        app.until("已锁定");
    }

    @Test public void aReadOnlyMemberSeesControlsDisabledAndARefusalExplained() throws Exception {
        Driver app = open("nai", "nai-reader-66", "玄关开关");
        // Per-channel switches are disabled for this account, while the all-on button stays
        // tappable and its refusal comes from the gateway.
        assertFalse(app.find("开启 玄关开关 左键").isEnabled());
        assertTrue(app.find("全部打开").isEnabled());
        app.tap("全部打开");
        app.until(() -> "当前账号没有此操作权限".equals(app.toast()));
        app.until("操作结果未确认，请查看实际状态");
        // The refused command must leave the entity as it was.
        assertEquals("off", app.gateway.entity("switch.entry_left").getString("state"));
    }

    @Test public void anUnconfirmedCommandTimesOutWithoutResending() throws Exception {
        Driver app = open("客厅主灯");
        // The gateway takes commands for this light but never reports a state change for it.
        app.gateway.unresponsive.add("light.living_room_main");
        app.tap("关闭设备");
        app.until("执行中…");
        // The wait for the device starts once the gateway has taken the command.
        app.until(() -> app.activity.commands.pending.get("light.living_room_main").submitted);
        // Moves the app clock 18 s on, past the app's confirmation wait.
        app.later(18000);
        app.until("设备暂未确认，请核对实际状态");
        assertEquals("指令已提交，设备暂未确认；未自动重发", app.toast());
        // Exactly one action request shows the app did not send the command again after the
        // timeout.
        assertEquals(1, app.gateway.requests.stream().filter(line -> line.startsWith("POST home.example/api/homehub/actions")).count());
    }
}
