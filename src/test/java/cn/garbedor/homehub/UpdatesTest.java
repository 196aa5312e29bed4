/*
 * Checks the in-app update flow against the gateway's update host: finding a new release, reading
 * its notes, downloading with cancel and retry, verifying, and handing the verified package to the
 * system installer, plus refusals for a wrong hash or size and the case with nothing new. launch()
 * sets the auto-download preference and the update host's fault before the app starts, then signs
 * in, so each test picks its case before the app's first check.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App updates from the stand-in update host. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppTest {
    static Driver launch(String fault, boolean autoDownload) throws Exception {
        // commit writes synchronously, so the value is in place before the app starts and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putBoolean("auto_download", autoDownload).commit();
        // Built without starting the activity, so the fault can be set first and launch called
        // after.
        Driver app = new Driver(false);
        app.gateway.updates.fault = fault;
        app.launch();
        return app.signIn("lin", "miao-home-2024");
    }

    @Test public void checkDetailsDownloadCancelAgainVerifyAndInstall() throws Exception {
        Driver app = launch("", false);
        app.tap("发现新版本 0.7.0 · 查看详情");
        app.until("喵居 0.7.0");
        app.until("· 设备页新增趋势图\n· 提醒更准时，耗电更少\n· 修复若干问题");
        app.tap("下载更新");
        app.until(() -> app.screen().contains("正在下载 "));
        app.tap("取消下载");
        app.until("下载已取消");
        app.tap("下载更新");
        app.until("新版本 0.7.0 已校验，准备安装");
        // Allows the app to request package installs before the install tap.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        app.tap("安装更新");
        app.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI from the app's update provider, and the bytes it serves
        // must equal the built package file.
        assertEquals(Uri.parse("content://cn.garbedor.homehub.updates/apk/ready.apk"), installer.getData());
        try (InputStream served = app.activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("target/update/HomeHub-0.7.0.apk")), served.readAllBytes());
        }
    }

    @Test public void automaticDownloadFromTheDetailsSwitch() throws Exception {
        Driver app = launch("", false);
        app.tap("发现新版本 0.7.0 · 查看详情");
        // Turning on auto-download starts the download and check without tapping download.
        app.tap("有新版本时自动下载");
        app.until("新版本 0.7.0 已校验，准备安装");
    }

    @Test public void aManifestWithAWrongHashIsRefused() throws Exception {
        // With auto-download on, a wrong hash stops the update and shows the integrity message on
        // the tab.
        Driver app = launch("hash", true);
        app.tap("我的");
        app.until("安装包完整性校验失败");
    }

    @Test public void aManifestWithAWrongSizeIsRefused() throws Exception {
        Driver app = launch("size", true);
        app.tap("我的");
        app.until("安装包大小不符，已停止下载");
    }

    @Test public void noUpdateSaysSo() throws Exception {
        Driver app = launch("none", true);
        app.tap("我的");
        app.until("当前已是最新版本");
        // A manual check gives the same up-to-date message.
        app.tap("检查更新");
        app.until("当前已是最新版本");
    }
}
