/*
 * Checks the device page's secondary tabs and sheets: records filtered by time range and kind, the
 * history trend, linked scenes and automations, favourites, renaming and moving rooms, removal,
 * diagnostics and per-device display settings. Each test opens a device page through
 * DeviceControlsTest.open, drives it through the Driver and checks the result on screen, in the
 * test gateway, or in the app's stored preferences. Several tests end by going back to the home
 * list to see that the change reached it.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device page's records, links, details, diagnostics and settings. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest extends AppTest {
    @Test public void recordsByDaysAndKind() throws Exception {
        Driver app = DeviceControlsTest.open("入户门锁");
        // Adds a password unlock entry to the gateway before the records view is opened, so it
        // falls inside the shortest range.
        app.gateway.unlock("lock.front_door", "password", "密码开锁 · 阿杰");
        app.tap("查看开锁与告警记录");
        app.until("指纹开锁 · 林晓");
        app.until("门未关好");
        // The mechanical key entry lies outside the first range shown and appears only after
        // widening to 30 days.
        assertNull(app.find("机械钥匙开锁"));
        app.tap("近 30 天");
        app.until("机械钥匙开锁");
        app.tap("告警");
        // The alarm filter keeps the door alarm and drops the unlock entries.
        app.until(() -> app.find("门未关好") != null && app.find("指纹开锁 · 林晓") == null);
        app.tap("今天");
        app.tap("开锁");
        app.until("密码开锁 · 阿杰");
        // find matches whole texts only, so the bare label is absent while the entry carrying it
        // with a name is present.
        assertNull(app.find("密码开锁"));
    }

    @Test public void theTrendComesFromHistory() throws Exception {
        Driver app = DeviceControlsTest.open("阳台温湿度计");
        app.tap("记录");
        app.until("温度趋势");
        // The trend's value comes from history, not from the current 23.5 °C the home card shows.
        app.until("温度 · 21.0");
    }

    @Test public void linkedScenesAndAutomationsShow() throws Exception {
        Driver app = DeviceControlsTest.open("玄关开关");
        app.tap("联动");
        app.until("离家模式");
        app.until("开锁后打开玄关灯");
        app.until("已启用 · 停用");
        assertNotNull(app.find("执行场景"));
    }

    @Test public void favouriteOnAndOff() throws Exception {
        Driver app = DeviceControlsTest.open("入户门锁");
        app.tap("详情");
        app.tap("加入收藏");
        assertTrue(app.activity.favorite("dev_front_lock"));
        // A favourite moves to the front of the home order.
        assertEquals("dev_front_lock", DeviceOrder.ids(app.activity.displayHomeGroups()).get(0));
        // The same control tapped again removes the favourite, putting the living room light back
        // first.
        app.tap("加入收藏");
        assertEquals("dev_living_light", DeviceOrder.ids(app.activity.displayHomeGroups()).get(0));
    }

    @Test public void renameAndMoveToAnotherRoom() throws Exception {
        Driver app = DeviceControlsTest.open("客厅主灯");
        app.tap("详情");
        app.tap("修改名称与房间");
        app.type("设备名称", "客厅吸顶灯");
        // Index 2 of the room spinner is the room that the gateway stores as bedroom, checked
        // below.
        app.after("设备名称", Spinner.class).setSelection(2);
        app.tap("保存");
        app.until(() -> "设备信息已保存".equals(app.toast()));
        app.tap("‹");
        app.until("客厅吸顶灯");
        assertEquals("bedroom", app.gateway.entity("light.living_room_main").getString("area_id"));
        assertNotNull(app.find("主卧"));
    }

    @Test public void removeIsForAdminsAndTakesTheDeviceOffHome() throws Exception {
        Driver app = DeviceControlsTest.open("jie", "jie-family-88", "客厅净化器");
        app.tap("详情");
        app.until("加入收藏");
        // A non-admin account sees no remove action, so the test signs in again as the admin.
        assertNull(app.find("移除设备"));
        app.tap("‹");
        app.signOut();
        app.signIn("lin", "miao-home-2024");
        app.tap("客厅净化器");
        app.tap("详情");
        app.tap("移除设备");
        app.tap("移除");
        // Confirming closes the device page, so 详情 is gone along with the device on the home list.
        app.until(() -> "「客厅净化器」已移除".equals(app.toast()) && app.find("详情") == null);
        app.until(() -> app.find("客厅净化器") == null && app.find("客厅主灯") != null);
    }

    @Test public void aDeviceRemovedWhileItsPageIsOpen() throws Exception {
        Driver app = DeviceControlsTest.open("客厅窗帘");
        // The gateway drops the device while its page is open; the page shows a notice instead of
        // closing by itself.
        app.gateway.removeDevice("dev_living_curtain");
        app.until("这台设备已不在当前列表");
        app.tap("返回设备列表");
        app.until(() -> app.find("客厅窗帘") == null && app.find("客厅主灯") != null);
    }

    @Test public void diagnosticsAndBackToThePage() throws Exception {
        Driver app = DeviceControlsTest.open("猫厕所");
        app.tap("接入与上报");
        // Waits for the check to finish, marked by the completed-check line, before looking at its
        // contents.
        app.until(() -> app.find("状态来源") != null && app.screen().contains("核对完成 · "));
        app.until("华为智慧生活");
        app.tap("关闭");
        app.until("概况");
        app.until("猫咪状态");
    }

    @Test public void deviceSettingsAndBackToThePage() throws Exception {
        Driver app = DeviceControlsTest.open("客厅主灯");
        app.tap("详情");
        app.tap("展示与提醒");
        app.until("展示与提醒 · 客厅主灯");
        app.after("在首页显示", Switch.class).setChecked(false);
        // The switch writes to the account's preferences at once, before the sheet is closed.
        assertTrue(new HomePreferences(app.activity, "u_lin").hidden("dev_living_light"));
        app.tap("关闭");
        app.until("修改名称与房间");
        app.tap("‹");
        // The hidden light leaves the home list while other devices remain.
        app.until(() -> app.find("客厅主灯") == null && app.find("主卧空调") != null);
    }
}
