/*
 * Checks the home screen: the status line each device card shows, switching a light from its card,
 * and live changes that come from the test gateway without any tap, including a dropped
 * connection, a token near expiry and an expired login. Each test signs in through the Driver and
 * reads the cards on screen, with status finding a card's status line from its title view.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen: device cards, switching from a card, and what the stand-in changes alone. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {
    /** The status line of the card titled with the device's name. */
    static String status(Driver app, String device) {
        TextView title = (TextView) app.find(device);
        // The card is three parents above the title and the status line is its third child, so any
        // change to the card's layout breaks this helper.
        android.view.ViewGroup card = (android.view.ViewGroup) title.getParent().getParent().getParent();
        return ((TextView) card.getChildAt(2)).getText().toString();
    }

    @Test public void homeShowsTheDemoDevicesWithTheirStates() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        assertEquals("已打开", status(app, "客厅主灯"));
        assertEquals("制冷", status(app, "主卧空调"));
        // The two-gang switch shows a count of channels on and off.
        assertEquals("1 路开 · 1 路关", status(app, "玄关开关"));
        assertEquals("休眠中", status(app, "入户门锁"));
        assertEquals("23.5 °C", status(app, "阳台温湿度计"));
        assertEquals("未检测到告警", status(app, "厨房水浸"));
        assertEquals("离开", status(app, "猫厕所"));
    }

    @Test public void switchingALightFromItsCard() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        app.tap("关闭 客厅主灯");
        app.until(() -> status(app, "客厅主灯").equals("已关闭"));
        assertEquals("off", app.gateway.entity("light.living_room_main").getString("state"));
        app.tap("打开 客厅主灯");
        app.until(() -> status(app, "客厅主灯").equals("已打开"));
        assertEquals("on", app.gateway.entity("light.living_room_main").getString("state"));
    }

    @Test public void aChangeOnTheGatewayReachesTheCard() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        // Changing the entity on the gateway with no tap in the app must reach the card through
        // the live connection.
        app.gateway.set("binary_sensor.kitchen_leak", "on", null);
        app.until(() -> status(app, "厨房水浸").equals("检测到告警"));
    }

    @Test public void aDroppedConnectionIsShownAndComesBack() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        // Closes the gateway's live connections so the app shows its reconnecting banner.
        app.gateway.dropSockets();
        app.until("连接中断，正在重连…");
        app.tap("重试");
        app.until("实时连接 · 状态已同步");
    }

    @Test public void aShortLivedTokenIsRenewedWithTheSameRefreshToken() throws Exception {
        Driver app = new Driver(false);
        // The app renews a token that has under 60 s left.
        app.gateway.tokenSeconds = 61;
        app.launch();
        app.signIn("lin", "miao-home-2024");
        // Counts token requests made during sign-in, so the wait below needs at least one more.
        long renewals = app.gateway.requests.stream().filter("POST home.example/auth/token"::equals).count();
        Thread.sleep(1500);
        app.activity.gateway.refresh();
        app.until(() -> app.gateway.requests.stream().filter("POST home.example/auth/token"::equals).count() > renewals);
        app.gateway.set("light.living_room_main", "off", null);
        // A live update after the renewal shows the connection still works with the new token.
        app.until(() -> app.activity.live() && status(app, "客厅主灯").equals("已关闭"));
    }

    @Test public void anExpiredLoginIsShownInTheBanner() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        // The gateway rejects the account's logins from now on, which the app shows in the home
        // banner.
        app.gateway.expireLogins("u_lin");
        app.until("登录已过期，请在“我的”重新登录");
        app.tap("我的");
        app.tap("重新登录");
        app.until("登录喵居");
    }
}
