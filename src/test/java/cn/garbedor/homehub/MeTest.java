/*
 * Drives the signed-in app through the 我的 tab: editing the profile and avatar, changing a
 * password, managing household members, syncing devices from brand accounts and tuning how the
 * home page shows devices. Each test starts from me(), then steps the Driver by visible labels and
 * checks both the screen and the stored result, in ProfileStore, on the gateway or in the
 * activity's home groups. The drag helper feeds an ArrangeGrid the same drag events the system
 * would send. The recreate helper rebuilds the activity and moves the driver onto the new
 * instance, so open sheets and typed text can be checked after it.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 我的: profile, password, members, adding devices, brand accounts and home preferences. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppTest {
    /** A 2×2 PNG, standing in for a photo in the gallery. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4UREARAwQCgAtrgZBSJ9wGQAAAABJRU5ErkJggg==";

    /**
     * Signs in, opens the tab and waits for the profile row, so every test begins with the tab's
     * rows laid out and tappable.
     */
    static Driver me(String user, String password) throws Exception {
        Driver app = new Driver().signIn(user, password);
        app.tap("我的");
        app.until("个人资料");
        return app;
    }

    @Test public void nicknameAvatarAndPhoto() throws Exception {
        Driver app = me("lin", "miao-home-2024");
        app.tap("个人资料");
        app.type("昵称", "晓晓");
        app.tap("苔绿");
        app.tap("保存资料");
        // until polls, so the toast check still passes when the save finishes some time after the
        // tap returns.
        app.until(() -> "资料已保存".equals(app.toast()));
        app.until("晓晓");
        // The tapped colour swatch is checked in storage under the user's id, not only on screen:
        // this swatch is stored as avatar type "forest".
        assertEquals("forest", ProfileStore.read(app.activity, "u_lin").getString("avatar_type"));
        Uri photo = Uri.parse("content://media/picked/1");
        // Serves the decoded PNG bytes for the picked URI, so when the app opens the chosen
        // document it reads a real image.
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(android.util.Base64.decode(PNG, android.util.Base64.DEFAULT)));
        app.tap("个人资料");
        app.tap("从相册选择");
        // The picker has to be started for a result with ACTION_OPEN_DOCUMENT; the test then
        // answers it itself with RESULT_OK and the photo's URI.
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // Picking a photo only stages it; the stored avatar type changes only when the profile is
        // saved again.
        app.until("头像已选好，保存后同步到账号。");
        app.tap("保存资料");
        // Waits for the toast and for the sheet to close, so the read below sees the finished save
        // rather than the earlier one.
        app.until(() -> "资料已保存".equals(app.toast()) && app.find("保存资料") == null);
        assertEquals("photo", ProfileStore.read(app.activity, "u_lin").getString("avatar_type"));
    }

    @Test public void changeTheOwnPassword() throws Exception {
        Driver app = me("jie", "jie-family-88");
        app.tap("账号安全");
        // A wrong current password must leave the password unchanged and show its message; all
        // three fields are then typed again for the second attempt.
        app.type("当前密码", "not-my-password");
        app.type("新密码（至少 8 位）", "jie-new-secret");
        app.type("再次输入新密码", "jie-new-secret");
        app.tap("更新密码");
        app.until("当前密码不正确，密码未更新。请重新输入。");
        app.type("当前密码", "jie-family-88");
        app.type("新密码（至少 8 位）", "jie-new-secret");
        app.type("再次输入新密码", "jie-new-secret");
        app.tap("更新密码");
        app.until(() -> "密码已更新".equals(app.toast()));
        // Signing out and back in with the new password is the check that the change reached the
        // account.
        app.signOut();
        app.signIn("jie", "jie-new-secret");
    }

    @Test public void membersAddEditResetAndRemove() throws Exception {
        Driver app = me("lin", "miao-home-2024");
        app.tap("家庭成员");
        app.until("外婆");
        // The member list shows only the app's own role labels, so the raw role name must not
        // appear anywhere.
        assertNull(app.find("Supervisor"));
        app.tap("添加家庭成员");
        app.type("成员昵称", "表妹");
        app.type("登录名", "cousin");
        app.type("密码（至少 8 位）", "cousin-first-1");
        app.tap("保存成员");
        app.until(() -> "成员登录已设置".equals(app.toast()));
        app.until("登录名 · cousin");
        app.tap("表妹");
        // Spinner position 2 is the read-only role, as the summary checked below shows.
        app.after("成员昵称", Spinner.class).setSelection(2);
        app.tap("仅允许家庭本地访问");
        app.tap("保存成员");
        // Saving a member change asks for confirmation, which is given with the dialog's save
        // button.
        app.tap("保存");
        app.until("只读成员 · 已启用 · 仅本地");
        app.tap("表妹");
        app.tap("重设登录密码");
        app.type("新密码（至少 8 位）", "cousin-second-2");
        app.tap("保存新密码");
        app.until("登录名 · cousin");
        app.tap("阿杰");
        // Turning off this member's login shows them as disabled once the change is confirmed.
        app.tap("允许此账号登录");
        app.tap("保存成员");
        app.tap("保存");
        app.until("家庭成员 · 已停用");
        app.tap("阿杰");
        app.tap("移除成员");
        app.tap("移除");
        // Removing one member must leave the member added earlier in the list.
        app.until(() -> app.find("阿杰") == null && app.find("表妹") != null);
        app.tap("关闭");
        app.signOut();
        // Signs in as the new member with the reset password, which proves both the reset and the
        // read-only role: member management and adding devices are hidden.
        app.signIn("cousin", "cousin-second-2");
        app.tap("我的");
        app.until("个人资料");
        app.until("只读成员");
        assertNull(app.find("添加成员、调整权限与登录"));
        assertNull(app.find("添加设备"));
    }

    @Test public void syncABrandAccountRenameLinkVoiceAndRestoreARemovedDevice() throws Exception {
        Driver app = me("lin", "miao-home-2024");
        // Removing a device on the gateway before the sync gives the sync a removed device to
        // report and, later, one to restore.
        app.gateway.removeDevice("dev_purifier");
        app.tap("添加设备");
        app.tap("米家");
        app.tap("同步账号设备");
        // One sync must report one new device, one model that is not yet supported and one device
        // removed from the app.
        app.until("已新增 1 台设备");
        app.until("型号暂未适配");
        app.until("已从喵居移除");
        assertEquals("off", app.state("light.study_lamp"));
        app.tapIn("书房台灯", "名称与房间");
        app.type("设备名称", "书房灯");
        // Position 2 in the room spinner is the bedroom, as the gateway's area_id below confirms.
        app.after("设备名称", Spinner.class).setSelection(2);
        app.tap("保存");
        app.until(() -> "设备信息已保存".equals(app.toast()));
        app.until("书房灯");
        assertEquals("bedroom", app.gateway.entity("light.study_lamp").getString("area_id"));
        app.tap("查看已移除设备");
        // Restoring from the removed list is confirmed by its toast and, at the end, by the device
        // showing on home again.
        app.tapIn("客厅净化器", "重新添加");
        app.until(() -> "「客厅净化器」已重新添加".equals(app.toast()));
        app.tap("关闭");
        app.tap("添加设备");
        app.tap("小度语音");
        app.tap("同步账号设备");
        // One device is already linked to the voice service, and a second is linked under a custom
        // voice name.
        app.until("已关联小度 · 客厅灯");
        app.tapIn("主卧风扇", "关联到小度");
        app.type("小度语音名称", "卧室风扇");
        app.tap("确认关联");
        app.until("已关联小度 · 卧室风扇");
        app.tap("关闭");
        // Home must show the renamed lamp and the restored purifier.
        app.tap("首页");
        app.until("书房灯");
        app.until("客厅净化器");
    }

    @Test public void linkABrandAccountThroughItsSteps() throws Exception {
        Driver app = me("lin", "miao-home-2024");
        app.tap("添加设备");
        app.tap("华为智慧生活");
        app.tap("品牌云账号");
        app.type("品牌账号", "huawei-family");
        app.type("品牌密码", "wrong-password");
        // A wrong brand password is refused with the authorization message; the form stays open
        // for a second try.
        app.tap("下一步");
        app.until("授权未通过，请核对账号、区域或验证码。");
        app.type("品牌账号", "huawei-family");
        app.type("品牌密码", "brand-demo-2024");
        app.tap("下一步");
        app.until(() -> "品牌账号已关联，正在同步设备".equals(app.toast()));
        // After linking, the brand's row counts one linked account.
        app.until("1 个账号已关联 · 查看与同步");
    }

    @Test public void homeDisplayHidingArrangementAndReducedMotion() throws Exception {
        Driver app = me("lin", "miao-home-2024");
        app.tap("首页展示");
        // Turning off unconnected devices hides the offline range hood while the connected door
        // lock stays.
        app.tap("显示未连接设备");
        app.tap("关闭");
        app.tap("首页");
        app.until(() -> app.find("厨房油烟机") == null && app.find("入户门锁") != null);
        app.tap("我的");
        app.tap("首页设备管理");
        // The switch right after the fan's label takes it off the home page.
        app.after("主卧风扇", Switch.class).performClick();
        app.tap("关闭");
        app.tap("首页");
        app.until(() -> app.find("主卧风扇") == null);
        app.tap("我的");
        app.tap("设备排列");
        app.until("排列设备");
        ArrangeGrid grid = (ArrangeGrid) app.after("按住设备拖动，松手调整位置", ArrangeGrid.class);
        // Dropping tile 0 onto tile 2 leaves the bedroom AC in second place; once saved, the entry
        // switch leads the home groups.
        drag(app, grid, 0, 2);
        assertEquals("dev_bedroom_ac", grid.order().get(1));
        app.tap("完成排列");
        app.until(() -> "设备排列已保存".equals(app.toast()));
        assertEquals("dev_entry_switch", DeviceOrder.ids(app.activity.displayHomeGroups()).get(0));
        app.tap("设备排列");
        // Restoring the default order puts the living-room light first again.
        app.tap("恢复默认");
        app.tap("完成排列");
        app.until(() -> "设备排列已保存".equals(app.toast()) && app.find("完成排列") == null);
        assertEquals("dev_living_light", DeviceOrder.ids(app.activity.displayHomeGroups()).get(0));
        app.tap("减少动态效果");
        // The reduced-motion setting takes effect at once, with no wait between the tap and the
        // check.
        assertFalse(MiaoMotion.enabled(app.activity));
    }

    /** Drags a tile onto another the way the system's drag and drop delivers it. */
    static void drag(Driver app, ArrangeGrid grid, int from, int to) {
        // Lets 100 ms pass before reading the tiles' bounds, which come from layout.
        app.later(100);
        ArrangeGrid.Tile tile = grid.tiles.get(from), target = grid.tiles.get(to);
        // Sets the grid's drag token directly, as the grid would when a drag begins, because no
        // real system drag is started here.
        ArrangeGrid.DragToken token = grid.dragging = new ArrangeGrid.DragToken(grid, tile);
        // The drop point is the target's centre: a tile with left 200 and right 400 gives x 300.
        float x = (target.getLeft() + target.getRight()) / 2f, y = (target.getTop() + target.getBottom()) / 2f;
        // Events follow the system's order of started, location, drop and ended; only ended passes
        // true as the drag's result.
        grid.acceptDrag(android.view.DragEvent.ACTION_DRAG_STARTED, 0, 0, token, false);
        grid.acceptDrag(android.view.DragEvent.ACTION_DRAG_LOCATION, x, y, token, false);
        // A pause between hovering and dropping, so anything the grid does while a tile hovers
        // gets its time.
        app.later(100);
        grid.acceptDrag(android.view.DragEvent.ACTION_DROP, x, y, token, false);
        grid.acceptDrag(android.view.DragEvent.ACTION_DRAG_ENDED, x, y, token, true);
        // Runs the work the drop posted, so grid.order() reflects the move.
        app.idle();
    }

    @Test public void openSheetsSurviveRecreation() throws Exception {
        Driver app = me("lin", "miao-home-2024");
        app.tap("个人资料");
        app.type("昵称", "小林");
        recreate(app);
        // The recreated sheet must hold the nickname typed before, not only be open again.
        app.until(() -> app.find("保存资料") != null && "小林".equals(((android.widget.EditText) app.find("昵称")).getText().toString()));
        app.tap("关闭");
        app.tap("设备排列");
        recreate(app);
        app.until("完成排列");
        app.tap("关闭");
        app.tap("添加设备");
        app.tap("米家");
        recreate(app);
        app.until("同步账号设备");
    }

    static void recreate(Driver app) {
        // recreate returns a controller for the new activity; use moves the driver onto it, since
        // the old activity is destroyed.
        app.use(app.controller.recreate());
    }
}
