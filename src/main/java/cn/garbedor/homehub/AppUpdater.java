/*
 * Checks a fixed JSON manifest for a newer build of this app, downloads the package into private
 * storage, verifies it and hands it to the system installer. Release parses and validates the
 * manifest. check, download and install each set UI flags, run their network or disk work on one
 * single-thread executor, then post results back through the main Handler. notifyChanged then asks
 * the attached Listener to redraw from status, button and banner. The last manifest and check time
 * persist in the "updates" preferences. A verified package waits as updates/ready.apk until the
 * next download replaces it or startup deletes it.
 */
package cn.garbedor.homehub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class AppUpdater {
    static final String MANIFEST = "https://updates.example/local/homehub/update.json";
    /**
     * 20 MiB, or 20,971,520 bytes: caps both the size a manifest may declare and the bytes
     * actually streamed in a download.
     */
    static final long MAX_BYTES = 20L * 1024L * 1024L;

    /**
     * Static, so every AppUpdater in the process takes the same lock while replacing ready.apk.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Once constructed, a Release has passed every field rule below, because the constructor
     * throws on the first violation and no instance escapes.
     */
    static final class Release {
        final int code;
        final String version, url, sha256, notes;
        final long size;

        Release(JSONObject object) throws Exception {
            code = object.getInt("version_code");
            version = object.getString("version_name");
            url = object.getString("apk_url");
            sha256 = object.getString("sha256");
            size = object.getLong("size");
            notes = object.optString("notes");
            // A missing min_sdk counts as 26, and a value above the running SDK rejects the
            // release before the shape checks run.
            if (object.optInt("min_sdk", 26) > Build.VERSION.SDK_INT)
                throw new IOException("新版本需要更高版本的 Android");
            // optString gives "" for a missing package, so that case also fails. version_name must
            // look like 1.4.2. sha256 must be 64 lowercase hex digits, since hex() emits lowercase
            // and the comparison uses equals. size must be between 10,000 bytes and MAX_BYTES, and
            // notes at most 4000 characters.
            if (!"cn.garbedor.homehub".equals(object.optString("package")) || code < 1
                    || !version.matches("\\d+\\.\\d+\\.\\d+") || !sha256.matches("[0-9a-f]{64}")
                    || size < 10_000 || size > MAX_BYTES || notes.length() > 4000)
                throw new IOException("更新信息无效");
            Uri uri = Uri.parse(url);
            // Ties the file name to the declared version: version 1.4.2 only accepts the path
            // /local/homehub/HomeHub-1.4.2.apk, with no query or fragment.
            if (!NativeActivity.trusted(uri) || uri.getQuery() != null || uri.getFragment() != null
                    || !uri.getPath().equals("/local/homehub/HomeHub-" + version + ".apk"))
                throw new IOException("更新地址不受信任");
        }
    }

    interface Listener { void changed(); }
    interface Progress { void percent(int value); }

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * With redirects off, only the validated URL is ever fetched, and callTimeout bounds a whole
     * download, not just single reads.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.MINUTES).followRedirects(false)
            .retryOnConnectionFailure(false).build();
    /**
     * One thread runs all background work, so a check, a download and a pre-install verification
     * never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker publishes these calls while cancel and destroy read and cancel
     * them from another thread.
     */
    private volatile Call downloading, checkingCall;
    private volatile boolean cancelRequested, destroyed;
    private Listener listener;

    /**
     * State behind status, button and banner, changed by the public methods and by the Runnables
     * posted to the main Handler.
     */
    long checkedAt;
    Release release;
    String error = "";
    boolean checking, busy, ready, installing, awaitingInstall, installRequested;
    int progress;

    AppUpdater(Context context) {
        // Keeps the application context so the updater is not tied to any one Activity's lifetime.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        checkedAt = preferences.getLong("checked_at", 0);
        // A changed installed version code means an update or downgrade happened, so checked_at is
        // cleared and the next automatic check runs at once.
        if (preferences.getInt("installed_code", 0) != installedCode()) {
            checkedAt = 0;
            preferences.edit().putInt("installed_code", installedCode()).remove("checked_at").apply();
        }
        // The cached manifest is validated again through Release, so a corrupt cache or one that
        // now fails min_sdk leaves release null and forces a new check.
        try {
            String raw = preferences.getString("release", "");
            if (!raw.isEmpty()) release = new Release(new JSONObject(raw));
        } catch (Exception ignored) { checkedAt = 0; }
        // A leftover package is only marked ready after a background re-verify. The posted result
        // is dropped if release changed or a download began meanwhile.
        if (release != null && available() && new File(this.context.getFilesDir(), "updates/ready.apk").isFile()) {
            Release expected = release;
            worker.execute(() -> {
                try {
                    verify(this.context, new File(this.context.getFilesDir(), "updates/ready.apk"), expected);
                    main.post(() -> {
                        if (destroyed || release == null || release.code != expected.code
                                || !release.sha256.equals(expected.sha256) || busy) return;
                        ready = true;
                        notifyChanged();
                    });
                } catch (Exception ignored) { }
            });
        } else if (release != null && !available()) new File(this.context.getFilesDir(), "updates/ready.apk").delete();
    }

    int installedCode() { return AppVersion.read(context).code; }
    boolean available() { return release != null && release.code > installedCode(); }
    /**
     * True only between cancel() and the download callback that clears busy.
     */
    boolean cancelling() { return busy && cancelRequested; }

    /**
     * Reads release.version unguarded, so it assumes a release is known.
     */
    String banner() {
        if (busy) return cancelling() ? "正在取消下载…"
                : "新版本 " + release.version + " · 下载 " + progress + "% · 查看详情";
        if (ready) return "新版本 " + release.version + " 已准备好 · 查看详情";
        return "发现新版本 " + release.version + " · 查看详情";
    }

    void attach(Listener value) { listener = value; }
    void detach() { listener = null; }

    private void notifyChanged() { if (listener != null) listener.changed(); }

    /**
     * The order sets precedence: installing, then busy, then checking, then error, then an
     * available update. For example, a size of 5,242,880 bytes shows as 5.0 MB.
     */
    String status() {
        if (installing) return "正在验证并打开安装器…";
        if (busy) return cancelling() ? "正在取消下载…" : "正在下载 " + progress + "%";
        if (checking) return "正在检查新版本…";
        if (!error.isEmpty()) return error;
        if (available()) return ready
                ? "新版本 " + release.version + " 已校验，准备安装"
                : "发现新版本 " + release.version + " · " + String.format(Locale.ROOT, "%.1f", release.size / 1_048_576.0) + " MB";
        if (checkedAt == 0) return "等待检查更新，账号与设置会保留";
        return release != null && release.code < installedCode()
                ? "当前安装版本高于发布版本" : "当前已是最新版本";
    }

    /**
     * Follows the same precedence as status but ignores error, so after a failure the button still
     * offers the next action.
     */
    String button() {
        return installing ? "正在准备安装" : busy ? cancelling() ? "正在取消…" : "取消下载"
                : checking ? "正在检查" : available() ? ready ? "安装更新" : "查看更新" : "检查更新";
    }

    /**
     * Automatic checks wait at least 60,000 ms after checkedAt. checkedAt only moves on a
     * successful parse, so a failed automatic check may run again on the next call.
     */
    void check(boolean manual) {
        if (destroyed || checking || busy || installing || !manual &&
                System.currentTimeMillis() - checkedAt < 60_000) return;
        checking = true;
        error = "";
        notifyChanged();
        worker.execute(() -> {
            Call call = http.newCall(new Request.Builder().url(MANIFEST)
                    .header("User-Agent", AppVersion.agent(context, "Update"))
                    .header("Cache-Control", "no-cache").build());
            // The call is published before destroyed is read, so either destroy sees checkingCall
            // or this thread sees destroyed and cancels it itself.
            checkingCall = call;
            if (destroyed) call.cancel();
            Release parsed = null;
            JSONObject raw = new JSONObject();
            String result = "";
            try {
                try (Response response = call.execute()) {
                    if (!response.isSuccessful() || response.body() == null)
                        throw new IOException("暂时无法检查更新，请稍后重试");
                    // An unknown length (-1) passes here and is bounded by the streaming limit
                    // below.
                    if (response.body().contentLength() > 32_768) throw new IOException("更新信息过大");
                    try (InputStream input = response.body().byteStream();
                            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Tested before writing, so the buffer never holds more than 32,768
                            // bytes.
                            if (output.size() + read > 32_768) throw new IOException("更新信息过大");
                            output.write(buffer, 0, read);
                        }
                        raw = new JSONObject(output.toString("UTF-8"));
                    }
                    parsed = new Release(raw);
                    if (destroyed) throw new IOException("检查已取消");
                }
            } catch (Exception error) {
                // Release rule failures and cancellations are IOExceptions with their own
                // messages; malformed JSON gets the generic text.
                result = error instanceof IOException ? Gateway.message(error) : "更新信息无法验证，请稍后重试";
            } finally { checkingCall = null; }
            String message = result;
            Release parsedRelease = parsed;
            // raw stays an empty object when fetching failed, but it is only stored when a release
            // was parsed.
            String payload = raw.toString();
            main.post(() -> {
                if (destroyed) return;
                checking = false;
                error = message;
                if (parsedRelease != null) {
                    // A manifest with another code or hash clears ready, so a package built for
                    // the old entry is not offered. The file itself is not deleted here.
                    boolean same = release != null && release.code == parsedRelease.code
                            && release.sha256.equals(parsedRelease.sha256);
                    release = parsedRelease;
                    if (!same) ready = false;
                    checkedAt = System.currentTimeMillis();
                    preferences.edit().putLong("checked_at", checkedAt)
                            .putString("release", payload).apply();
                }
                notifyChanged();
                // Starts a download after a fresh, newer manifest when auto download is on; the
                // preference defaults to true.
                if (parsedRelease != null && available() && !ready && autoDownload()) download();
            });
        });
    }

    boolean autoDownload() { return preferences.getBoolean("auto_download", true); }
    /**
     * Turning the option on starts a pending download right away if nothing else is running.
     */
    void autoDownload(boolean value) {
        preferences.edit().putBoolean("auto_download", value).apply();
        if (value && available() && !ready && !busy && !checking) download();
    }

    /**
     * Does one action per state: cancel the running download, check again, install the ready
     * package, or show details.
     */
    void offer(NativeActivity activity) {
        if (installing || cancelling()) return;
        if (busy) cancel();
        else if (!available()) check(true);
        else if (ready) install(activity);
        else activity.showUpdateDetails();
    }

    void download() {
        if (destroyed || !available() || busy || checking || installing) return;
        // Snapshot of the target, so a later check that replaces release cannot change what this
        // run fetches or verifies.
        Release expected = release;
        cancelRequested = false; busy = true; ready = false; progress = 0; error = "";
        notifyChanged();
        worker.execute(() -> {
            File directory = new File(context.getFilesDir(), "updates");
            // A random name keeps an interrupted earlier run's partial file from colliding; the
            // catch below deletes this one on any failure.
            File partial = new File(directory, "download." + UUID.randomUUID() + ".part");
            File installFile = new File(directory, "ready.apk");
            String result = "";
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建更新目录");
                Call call = http.newCall(new Request.Builder().url(expected.url)
                        .header("User-Agent", AppVersion.agent(context, "Update"))
                        .header("Cache-Control", "no-cache").build());
                downloading = call;
                // Same publish-then-test pattern as the check: a cancel that ran before
                // downloading was set is caught here.
                if (cancelRequested) { call.cancel(); throw new IOException("下载已取消"); }
                // Progress posts are dropped once busy clears or a cancel or destroy arrives, so
                // the display cannot revive after a stop.
                fetchVerified(context, call, partial, expected, value -> main.post(() -> {
                    if (destroyed || !busy || cancelRequested) return;
                    progress = value;
                    notifyChanged();
                }));
                // Under the lock, a late cancel still discards the verified file. Any old
                // ready.apk is deleted first because File.renameTo may not replace an existing
                // target.
                synchronized (FILE_LOCK) {
                    if (cancelRequested || destroyed || installFile.exists() && !installFile.delete()
                            || !partial.renameTo(installFile))
                        throw new IOException(cancelRequested || destroyed ? "下载已取消" : "无法保存已验证安装包");
                }
            } catch (Exception error) {
                // Reports cancellation whenever the call was cancelled, whatever exception it
                // surfaced as. downloading is still null if directory creation failed.
                result = downloading != null && downloading.isCanceled() ? "下载已取消"
                        : error instanceof IOException ? Gateway.message(error) : "安装包无法验证，已停止更新";
                partial.delete();
            } finally { downloading = null; }
            String message = result;
            main.post(() -> {
                if (destroyed) return;
                // An empty message means success. Any failure also clears installRequested so
                // resume will not try to install.
                busy = false; error = message; ready = message.isEmpty();
                if (!ready) installRequested = false;
                notifyChanged();
            });
        });
    }

    /**
     * The flag is set before the call is cancelled so the worker sees it even if the call has not
     * been published yet.
     */
    void cancel() { installRequested = false; cancelRequested = true; Call call = downloading; if (call != null) call.cancel(); notifyChanged(); }

    /**
     * Streams the body into partial while enforcing the expected size, then verifies the complete
     * file. With size 10,485,760, after 5,242,880 bytes the reporter gets 50. Only changed values
     * are reported, so there are at most 101 calls.
     */
    static void fetchVerified(Context context, Call call, File partial, Release expected, Progress reporter) throws Exception {
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("下载未完成，请重试");
            long declared = response.body().contentLength();
            // Unknown length (-1) is allowed, since overrun is still caught chunk by chunk below.
            if (declared != -1 && declared != expected.size) throw new IOException("安装包大小不符，已停止下载");
            try (InputStream input = response.body().byteStream();
                    FileOutputStream output = new FileOutputStream(partial)) {
                long copied = 0; int read; int lastReported = -1; byte[] buffer = new byte[32*1024];
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    if (copied > expected.size || copied > MAX_BYTES) throw new IOException("安装包过大");
                    output.write(buffer, 0, read);
                    int value = (int) (copied * 100 / expected.size);
                    if (value != lastReported) {
                        reporter.percent(value); lastReported = value;
                    }
                }
                // Flushes to storage before the file is hashed and renamed, so the verified bytes
                // are the ones kept.
                output.getFD().sync();
            }
        }
        verify(context, partial, expected);
    }

    /**
     * value & 0xff stops negative bytes sign-extending, so byte -1 becomes "ff" and every byte
     * gives exactly two lowercase digits.
     */
    static String hex(byte[] values) {
        StringBuilder builder = new StringBuilder();
        for (byte value : values) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Checks size, then SHA-256, then the archive's package name, version code and version name,
     * then that its single signer equals the installed app's. Takes any file, so startup, download
     * and install all share it.
     */
    static void verify(Context context, File file, Release expected) throws Exception {
        if (file.length() != expected.size) throw new IOException("安装包大小校验失败");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32*1024]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(expected.sha256)) throw new IOException("安装包完整性校验失败");

        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        // getLongVersionCode exists from API 28 (P); older systems read the int versionCode field.
        boolean codeMatches = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive != null && archive.getLongVersionCode() == expected.code
                : archive != null && archive.versionCode == expected.code;
        if (archive == null || !context.getPackageName().equals(archive.packageName) || !codeMatches
                || !expected.version.equals(archive.versionName)) throw new IOException("安装包名称或版本不符");

        Signature[] update = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Both sides must have exactly one signer, so packages with several signers are rejected
        // even if one matches.
        if (update == null || current == null || update.length != 1 || current.length != 1
                || !update[0].equals(current[0])) throw new IOException("安装包开发者签名不符");
    }

    /**
     * Without permission to install unknown apps, this opens the settings page and sets
     * awaitingInstall so resume can try again on return.
     */
    void install(Activity activity) {
        if (destroyed || !available() || !ready || busy || installing) return;
        installRequested = false;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            awaitingInstall = true;
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())));
            } catch (ActivityNotFoundException missing) {
                awaitingInstall = false; error = "请在系统设置中允许喵居安装应用"; notifyChanged();
            }
            return;
        }
        awaitingInstall = false; installing = true; notifyChanged();
        Release expected = release;
        worker.execute(() -> {
            String result;
            try {
                // The stored package is verified again right before launch, so a file changed
                // since download is never handed to the installer.
                verify(context, new File(context.getFilesDir(), "updates/ready.apk"), expected);
                result = "";
            } catch (Exception error) { result = "安装前校验失败，请重新下载"; }
            String message = result;
            main.post(() -> {
                if (destroyed) return;
                installing = false;
                if (!message.isEmpty()) {
                    ready = false; error = message; notifyChanged(); return;
                }
                notifyChanged();
                // The activity may have finished while verification ran on the worker.
                if (activity.isDestroyed() || activity.isFinishing()) return;
                try {
                    // The installer reads the package through a content URI under the authority
                    // <package>.updates. The grant flag and ClipData give it temporary read
                    // access.
                    Uri uri = Uri.parse("content://" + context.getPackageName() + ".updates/apk/ready.apk");
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("HomeHub update", uri));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException missing) {
                    error = "未找到系统安装器"; notifyChanged();
                }
            });
        });
    }

    /**
     * Proceeds when an install was requested and the package is ready, or when returning from the
     * permission screen. If permission is still denied, it only shows a hint.
     */
    void resume(Activity activity) {
        if (!installRequested || !ready) {
            if (!awaitingInstall) return;
            awaitingInstall = false;
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                error = "允许安装后，可再次点击安装更新"; notifyChanged(); return;
            }
        }
        install(activity);
    }

    /**
     * destroyed is set first so every pending posted callback returns early. Then the download and
     * check calls are cancelled and shutdownNow interrupts the worker.
     */
    void destroy() { destroyed = true; detach(); cancel(); Call call = checkingCall; if (call != null) call.cancel(); worker.shutdownNow(); }
}
