/*
 * Checks three rules with Robolectric. AlertLedger lets an alert through once and holds back a new
 * alert for the same entity until interval_ms has passed. AlertEngine.enroll aborts, storing
 * nothing, when AlertJobs.suspend runs while enrolment is in flight. AppUpdater.Release rejects
 * manifests whose package, hash, size, URL or minimum SDK don't fit, each with its own message.
 */
package cn.garbedor.homehub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.concurrent.CancellationException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStandIn;

/** The rules alerts and updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest extends AppTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test public void theLedgerDeliversEachAlertOnceAndSpacesRepeats() throws Exception {
        HomePreferences policy = new HomePreferences(context, "u1");
        // One hour, so a repeat for the leak entity is refused up to 3,599,999 ms after the first
        // and allowed at exactly 3,600,000.
        policy.put("interval_ms", 3_600_000L);
        AlertLedger ledger = new AlertLedger(context, "u1", "phone");
        JSONObject leak = new JSONObject("{id:'binary_sensor.leak:1',entity_id:'binary_sensor.leak',title:'水浸',message:'检测到漏水'}");
        JSONObject again = new JSONObject("{id:'binary_sensor.leak:2',entity_id:'binary_sensor.leak',title:'水浸',message:'检测到漏水'}");
        JSONObject unlock = new JSONObject("{id:'lock.door:3',entity_id:'lock.door',title:'状态提醒 · 门锁',message:'指纹开锁'}");
        assertTrue(ledger.allow(leak, policy, 1_000_000));
        ledger.consume(leak, true, policy, 1_000_000);
        // The same id one millisecond later is refused, so a consumed alert does not come back.
        assertFalse(ledger.allow(leak, policy, 1_000_001));
        // again has a new id but the same entity_id, and 1,000,000 + 3,599,999 is still inside the
        // hour, so it is held back.
        assertFalse(ledger.allow(again, policy, 1_000_000 + 3_599_999));
        assertTrue(ledger.allow(again, policy, 1_000_000 + 3_600_000));
        ledger.consume(unlock, true, policy, 1_000_000);
        // A new ledger for the same user and device still sees the consumed id, so what consume
        // records outlives the object.
        assertTrue(new AlertLedger(context, "u1", "phone").seen("lock.door:3"));
        JSONObject next = new JSONObject(unlock.toString()).put("id", "lock.door:4");
        // lock.door:4 is allowed one millisecond after lock.door:3 was consumed, unlike the leak
        // repeat above.
        assertTrue(ledger.allow(next, policy, 1_000_001));
    }

    @Test public void aSessionChangeDuringEnrolmentCancelsIt() throws Exception {
        AndroidKeyStoreStandIn.register();
        context.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).putString("policy_owner", "u1").commit();
        AlertEngine engine = new AlertEngine(context);
        // The transport suspends alerts mid-request and then answers like a successful enrolment,
        // so the session change is the only thing that can make enroll fail.
        engine.transport = (action, body) -> {
            AlertJobs.suspend(context);
            return new JSONObject().put("token", "issued-token").put("device_id", "phone_1");
        };
        try {
            engine.enroll("0123456789abcdef0123456789abcdef");
            fail("enrolled after the session changed");
        } catch (CancellationException expected) {
            // The issued token was not kept: Vault.load yields an empty string.
            assertEquals("", Vault.load(context));
        }
    }

    /**
     * A manifest that is accepted; each refused case changes one field of a fresh copy.
     */
    static JSONObject manifest() throws Exception {
        return new JSONObject().put("package", "cn.garbedor.homehub").put("version_code", 7).put("version_name", "0.7.0")
                .put("apk_url", "https://updates.example/local/homehub/HomeHub-0.7.0.apk").put("sha256", "ab".repeat(32)).put("size", 13077);
    }

    /**
     * Passes only if building a Release throws with exactly the expected message. The
     * AssertionError from fail is an Error, not an Exception, so it escapes the catch.
     */
    static void refused(JSONObject manifest, String message) {
        try {
            new AppUpdater.Release(manifest);
            fail("accepted: " + manifest);
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test public void releaseManifestsAreChecked() throws Exception {
        new AppUpdater.Release(manifest());
        refused(manifest().put("package", "cn.other.app"), "更新信息无效");
        // Upper-case hex is refused, while the lower-case form from manifest() is accepted.
        refused(manifest().put("sha256", "AB".repeat(32)), "更新信息无效");
        refused(manifest().put("size", 9_999), "更新信息无效");
        // A URL naming 0.8.0 while version_name is 0.7.0 counts as untrusted, as do plain http and
        // another host.
        refused(manifest().put("apk_url", "https://updates.example/local/homehub/HomeHub-0.8.0.apk"), "更新地址不受信任");
        refused(manifest().put("apk_url", "http://updates.example/local/homehub/HomeHub-0.7.0.apk"), "更新地址不受信任");
        refused(manifest().put("apk_url", "https://mirror.example/local/homehub/HomeHub-0.7.0.apk"), "更新地址不受信任");
        refused(manifest().put("min_sdk", 99), "新版本需要更高版本的 Android");
    }
}
