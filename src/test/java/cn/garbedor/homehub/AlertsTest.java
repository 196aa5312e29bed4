/*
 * Drives the signed-in app through phone alerts with Robolectric. The alert page is opened as a
 * WebView, and its links are read from the gateway's index.html and passed to the page's
 * WebViewClient. The notification permission is granted, and the started AlertService or an
 * AlertJobService run is executed by hand. start leaves alerts paired in light or continuous mode.
 * The tests then check notifications, status texts, scheduled jobs and the sealed token in the
 * alerts preferences after muting, stopping, clearing, signing out, revocation or a bad code.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone alerts: the gateway's page, pairing, background checks, notifications and stopping. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppTest {
    /**
     * Two taps reach the page, and Driver.after returns the WebView shown under the alert label.
     */
    static WebView page(Driver app) {
        app.tap("我的");
        app.tap("异常提醒");
        return app.after("异常提醒", WebView.class);
    }

    /** A link of the alert page as the gateway serves it. */
    static String link(String action) throws Exception {
        // Reads the page as the gateway serves it, so links are taken from live markup rather than
        // written into the test.
        try (InputStream input = new URL("https://home.example/local/homehub/index.html").openStream()) {
            Matcher found = Pattern.compile("href=\"(homehub://alerts\\?[^\"]*action=" + action + "[^\"]*)\"").matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(found.find());
            return found.group(1);
        }
    }

    /** Plays the page: a tap on its link reaches the WebViewClient. */
    static boolean follow(WebView web, String link) {
        // The request looks like a user's tap on the main frame: gesture, GET, no redirect. The
        // return value tells whether the client took over the load.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The user allows notifications when the app asks (request 501). */
    static void grant(Driver app) {
        // Without a pending permission request there is nothing to answer, so the grant is
        // skipped.
        if (shadowOf(app.activity).getLastRequestedPermission() == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant goes into the shadow application first, so the activity's callback for request
        // 501 finds the permission actually held.
        app.activity.onRequestPermissionsResult(501, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static SharedPreferences alerts() { return RuntimeEnvironment.getApplication().getSharedPreferences("alerts", Context.MODE_PRIVATE); }

    /** Starts alerts from the page with the notification permission granted, and runs the service the app started. */
    static Driver start(String mode) throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        app.tap("我的");
        app.tap("提醒方式");
        // Chooses the mode by its label text; the next assertion checks the choice landed in the
        // alerts preferences under mode.
        app.choose(mode.equals("light") ? "轻量提醒 · 由系统定时检查" : "持续提醒 · 常驻通知，每分钟检查");
        assertEquals(mode, alerts().getString("mode", "light"));
        WebView web = page(app);
        assertTrue(follow(web, link("start")));
        grant(app);
        // The start link plus the grant should have started AlertService with action START.
        // Robolectric only records started services, so the test builds and runs that intent
        // itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("START", started.getAction());
        Robolectric.buildService(AlertService.class, started).create().startCommand(0, 1);
        // The service enrols, then hands over to the jobs in light mode or keeps polling in continuous mode.
        app.until(() -> !alerts().getString("sealed_token", "").isEmpty()
                && (mode.equals("light") ? "轻量提醒 · 等待系统检查".equals(alerts().getString("status", "")) : alerts().getBoolean("running", false)));
        return app;
    }

    /** Runs an alert job the way the system's job scheduler would. */
    static AlertJobService job(Driver app, int id) {
        // Creates the service and calls onStartJob with parameters carrying only the job id. The
        // helper then waits until the shadow reports the job finished.
        AlertJobService service = Robolectric.buildService(AlertJobService.class).create().get();
        service.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        app.until(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    /** Alert notifications shown, leaving out the service's own. */
    static long notified() {
        // Counts only notifications on the alerts channel.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().filter(shown -> shown.getChannelId().equals("alerts")).count();
    }

    @Test public void theAlertPageOpensInTheApp() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        WebView web = page(app);
        // The in-app WebView loads the gateway's index.html.
        assertEquals("https://home.example/local/homehub/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void lightAlertsPairScheduleAndDeliverThroughTheJob() throws Exception {
        Driver app = start("light");
        JobScheduler jobs = (JobScheduler) app.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Waits until the periodic job is scheduled before the leak turns on, so the job run below
        // is the one that finds it.
        app.until(() -> jobs.getPendingJob(AlertJobs.PERIODIC) != null);
        app.gateway.set("binary_sensor.kitchen_leak", "on", null);
        job(app, AlertJobs.PERIODIC);
        // One alert notification, and the gateway's queue is empty afterwards, so the job both
        // took and consumed the alert.
        assertEquals(1L, notified());
        assertEquals(0, app.gateway.queuedAlerts());
        assertEquals("已检查 · 按提醒偏好接收消息", alerts().getString("status", ""));
    }

    @Test public void continuousAlertsPollFromTheService() throws Exception {
        start("continuous");
        // No job is run here; running plus a positive last_poll shows the service polled on its
        // own.
        Driver.waitFor(() -> alerts().getBoolean("running", false) && alerts().getLong("last_poll", 0) > 0);
        assertEquals("已检查 · 按提醒偏好接收消息", alerts().getString("status", ""));
    }

    @Test public void aMutedTypeIsNotNotified() throws Exception {
        Driver app = start("light");
        // Turning off notify_safety for u_lin silences the leak, while the low battery on the lock
        // still notifies, so muting applies per type.
        new HomePreferences(app.activity, "u_lin").put("notify_safety", false);
        app.gateway.set("binary_sensor.kitchen_leak", "on", null);
        job(app, AlertJobs.PERIODIC);
        assertEquals(0L, notified());
        app.gateway.battery("lock.front_door", 12);
        job(app, AlertJobs.PERIODIC);
        assertEquals(1L, notified());
    }

    @Test public void stopAndClearFromThePage() throws Exception {
        Driver app = start("light");
        WebView web = app.after("异常提醒", WebView.class);
        follow(web, link("stop"));
        // Stop only disables alerts and keeps the sealed token.
        assertFalse(alerts().getBoolean("enabled", true));
        assertFalse(alerts().getString("sealed_token", "").isEmpty());
        // Clear removes the token, and the page is told paired is false through evaluated
        // JavaScript.
        follow(web, link("clear"));
        assertTrue(alerts().getString("sealed_token", "").isEmpty());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"paired\":false"));
    }

    @Test public void theNotificationsStopActionTurnsAlertsOff() throws Exception {
        start("light");
        // The STOP intent alone disables alerts and cancels the periodic job.
        Robolectric.buildService(AlertService.class, new Intent().setAction("STOP")).create().startCommand(0, 2);
        assertFalse(alerts().getBoolean("enabled", true));
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(null, jobs.getPendingJob(AlertJobs.PERIODIC));
    }

    @Test public void signingOutSuspendsAlertsUntilTheSameUserReturns() throws Exception {
        Driver app = start("light");
        // Signing out marks alerts suspended and drops the periodic job. Signing in again as the
        // same user clears suspended and schedules the job anew.
        app.signOut();
        assertTrue(alerts().getBoolean("suspended", false));
        JobScheduler jobs = (JobScheduler) app.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(null, jobs.getPendingJob(AlertJobs.PERIODIC));
        app.signIn("lin", "miao-home-2024");
        app.until(() -> !alerts().getBoolean("suspended", false) && jobs.getPendingJob(AlertJobs.PERIODIC) != null);
    }

    @Test public void aRevokedPairingTurnsAlertsOff() throws Exception {
        Driver app = start("light");
        // After the gateway revokes phones, the next job run turns alerts off and sets the status
        // asking to start alerts again.
        app.gateway.revokePhones();
        job(app, AlertJobs.PERIODIC);
        assertFalse(alerts().getBoolean("enabled", true));
        assertEquals("提醒授权已失效，请重新开启提醒", alerts().getString("status", ""));
    }

    @Test public void aBadPairingCodeShowsItsMessage() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        WebView web = page(app);
        // A malformed code is refused on the page itself, and the format message is evaluated into
        // the WebView.
        follow(web, link("start").replaceAll("code=[^&]*", "code=not-a-code"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("提醒授权格式无效"));
        // A 48-character hex code passes the format check, so the service starts. The failure then
        // comes from pairing: enabled turns false with the incomplete-pairing status.
        follow(web, link("start").replaceAll("code=[^&]*", "code=" + "0123456789abcdef".repeat(3)));
        grant(app);
        Robolectric.buildService(AlertService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Driver.waitFor(() -> "配对未完成，请重新开启提醒".equals(alerts().getString("status", "")) && !alerts().getBoolean("enabled", true));
    }

    @Test public void openingTheAppFromAnAlertShowsTheAlertPage() throws Exception {
        Driver app = new Driver().signIn("lin", "miao-home-2024");
        // Delivers open_alerts through newIntent, as to a running activity, and expects the alert
        // page with the gateway URL.
        app.controller.newIntent(new Intent(app.activity, MainActivity.class).putExtra("open_alerts", true));
        WebView web = app.after("异常提醒", WebView.class);
        assertNotNull(web);
        assertEquals("https://home.example/local/homehub/index.html", shadowOf(web).getLastLoadedUrl());
    }
}
