/*
 * Checks rules behind the 我的 screens without going through a whole flow each time: a saved profile
 * draft comes back only for the account that owns it, member roles map to and from group ids,
 * rearranging the home keeps hidden devices in their slots, and brand forms refuse a field that
 * does not fit its type. Draft restoring rebuilds the activity from a hand-made saved-state
 * bundle, as the system would after killing the app.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the 我的 jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeRulesTest extends AppTest {
    /** Starts the activity again as Android does after it was killed with a saved profile draft. */
    static void restoreProfileDraft(Driver app, String owner) throws Exception {
        // Runs the activity's own teardown before the new one starts from the saved bundle.
        app.controller.pause().stop().destroy();
        Bundle saved = new Bundle();
        // The bundle holds the drafts as JSON text under "drafts", with the profile editor keyed
        // by kind and owner.
        saved.putString("drafts", new JSONObject().put("editor", new JSONObject().put("kind", "profile_draft").put("owner", owner)
                .put("profile", new JSONObject().put("display_name", "草稿昵称"))).toString());
        app.use(Robolectric.buildActivity(MainActivity.class).setup(saved));
        app.until(() -> app.activity.live() && app.find("客厅主灯") != null);
    }

    @Test public void aProfileDraftIsRestoredOnlyForItsOwner() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        restoreProfileDraft(app, "u_nai");
        // Gives the restored activity 500 ms on its clock to reopen a draft it should not.
        app.later(500);
        assertNull(app.find("保存资料"));
        restoreProfileDraft(app, "u_lin");
        app.until("保存资料");
        assertEquals("草稿昵称", app.field("昵称").getText().toString());
    }

    @Test public void memberRolesMapToGroups() throws Exception {
        // Admin wins when an account has both the admin and the read-only group.
        assertEquals("管理员", MembersUi.role(new JSONObject().put("group_ids", new JSONArray().put("system-admin").put("system-read-only"))));
        assertEquals("只读成员", MembersUi.role(new JSONObject().put("group_ids", new JSONArray().put("system-read-only"))));
        // No group ids at all maps to a family member.
        assertEquals("家庭成员", MembersUi.role(new JSONObject()));
        assertEquals("[\"system-users\"]", MembersUi.group(0).toString());
        assertEquals("[\"system-read-only\"]", MembersUi.group(2).toString());
    }

    @Test public void anArrangementKeepsHiddenDevicesInTheirPlace() throws Exception {
        Driver app = MeTest.me("lin", "miao-home-2024");
        HomePreferences prefs = new HomePreferences(app.activity, "u_lin");
        // Hides the entry switch so the grid shows only the other devices.
        prefs.hide("dev_entry_switch", true);
        app.tap("设备排列");
        ArrangeGrid grid = (ArrangeGrid) app.after("按住设备拖动，松手调整位置", ArrangeGrid.class);
        MeTest.drag(app, grid, 0, 1);
        app.tap("完成排列");
        app.until(() -> "设备排列已保存".equals(app.toast()));
        // The two shown devices swap places while the hidden switch keeps slot 1 of the saved
        // order.
        assertEquals("dev_bedroom_ac", prefs.order().get(0));
        assertEquals("dev_entry_switch", prefs.order().get(1));
        assertEquals("dev_living_light", prefs.order().get(2));
    }

    @Test public void brandFormFieldsAreSentAsTheirType() throws Exception {
        Driver app = MeTest.me("lin", "miao-home-2024");
        app.tap("添加设备");
        app.tap("华为智慧生活");
        app.tap("本地设备令牌");
        app.type("设备地址", "192.168.31.8");
        app.type("设备令牌", "0123456789abcdef");
        // A port that is not a whole number is refused on its field and the form does not go on.
        app.type("port", "1.5");
        app.tap("下一步");
        app.until(() -> "请输入有效数字".equals(String.valueOf(app.field("port").getError())));
        app.type("port", "8123");
        app.tap("下一步");
        app.until(() -> "品牌账号已关联，正在同步设备".equals(app.toast()));
    }
}
