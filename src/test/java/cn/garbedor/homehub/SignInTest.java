/*
 * Checks sign-in from the app's start: accounts with a password alone, accounts with a second code
 * step, error messages, sign-out and a saved session across a relaunch. Each test builds a Driver
 * and either uses its signIn helper or types into the form directly. The relaunch tests destroy
 * the activity with pause, stop and destroy before launching again, so only what the app saved
 * carries over.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, staying connected and signing out, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    @Test public void signInWithPasswordShowsTheLiveHome() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        // The live banner and the model's user id, login name with a "u_" prefix, confirm the home
        // is connected.
        app.until("实时连接 · 状态已同步");
        assertEquals("u_lin", app.activity.model.userId());
    }

    @Test public void signInWithTheCodeStep() throws Exception {
        Driver app = new Driver();
        app.type("登录名", "zhou");
        app.type("密码", "zhou-secure-77");
        app.tap("登录");
        // This account gets a code step after its password.
        app.until("验证码");
        app.type("验证码", "246810");
        app.tap("验证并登录");
        // Waits for both the live connection and a device on screen.
        app.until(() -> app.activity.live() && app.find("客厅主灯") != null);
        assertEquals("u_zhou", app.activity.model.userId());
    }

    @Test public void wrongEntriesShowTheirMessages() throws Exception {
        Driver app = new Driver();
        app.tap("登录");
        app.until("请输入登录名和密码");
        app.type("登录名", "lin");
        app.type("密码", "wrong-password");
        app.tap("登录");
        app.until("账号、密码或验证码不正确，请重试");
        // A wrong code goes back to the password step.
        app.type("登录名", "zhou");
        app.type("密码", "zhou-secure-77");
        app.tap("登录");
        app.type("验证码", "000000");
        app.tap("验证并登录");
        app.until("账号、密码或验证码不正确，请重试");
        app.until("登录");
        // The code field is gone, which shows the form is back at the password step.
        assertNull(app.find("验证码"));
    }

    @Test public void signOutReturnsToTheFormAndANewStartShowsIt() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        app.signOut();
        app.controller.pause().stop().destroy();
        app.launch();
        app.idle();
        // After signing out, a new start shows the sign-in form and no home.
        assertNotNull(app.find("登录喵居"));
        assertNull(app.find("我的家"));
    }

    @Test public void aSavedSessionSkipsTheForm() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        // Without signing out, the saved session leads a new start straight to the live home.
        app.controller.pause().stop().destroy();
        app.launch();
        app.until(() -> app.activity.live() && app.find("客厅主灯") != null);
        assertNull(app.find("登录喵居"));
    }
}
