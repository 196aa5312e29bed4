package stubs;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.json.JSONObject;

/**
 * The stand-in update host, updates.example (part of HomeGateway): the manifest of the newest
 * release and the package it names, target/update/HomeHub-0.7.0.apk as the build makes it. The
 * package is sent slowly, as over a phone's network, so a download can be followed and cancelled.
 */
public final class UpdateHost {
    static final String VERSION = "0.7.0";
    static final int CODE = 7;
    /** What the manifest gets wrong, for tests: "", "hash", "size" or "none" (no newer release). */
    public String fault = "";

    MockResponse route(String method, String path) throws Exception {
        File apk = new File("target/update/HomeHub-" + VERSION + ".apk");
        if (!method.equals("GET") || !apk.isFile()) return null;
        byte[] bytes = Files.readAllBytes(apk.toPath());
        if (path.equals("/local/homehub/update.json")) {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b & 0xff));
            boolean none = fault.equals("none");
            JSONObject manifest = new JSONObject().put("package", "cn.garbedor.homehub").put("version_code", none ? 6 : CODE)
                    .put("version_name", none ? "0.6.0" : VERSION).put("apk_url", "https://updates.example/local/homehub/HomeHub-" + (none ? "0.6.0" : VERSION) + ".apk")
                    .put("sha256", fault.equals("hash") ? hash.reverse().toString() : hash.toString())
                    .put("size", fault.equals("size") ? bytes.length + 1 : bytes.length).put("min_sdk", 26)
                    .put("notes", "· 设备页新增趋势图\n· 提醒更准时，耗电更少\n· 修复若干问题");
            return HomeGateway.json(200, manifest);
        }
        if (path.equals("/local/homehub/HomeHub-" + VERSION + ".apk"))
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(bytes)).throttleBody(2048, 150, TimeUnit.MILLISECONDS);
        return null;
    }
}
