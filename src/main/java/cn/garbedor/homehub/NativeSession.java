/*
 * Stores a login session JSON, encrypted with an AES-GCM key that the Android Keystore holds under
 * "homehub.alerts" and creates on first use. save() encrypts the session and writes
 * "iv:ciphertext" in Base64 to the "native" preferences under "oauth". load() splits that string,
 * decrypts with the stored IV and parses the JSON. clear() removes the entry together with
 * "snapshot".
 */
package cn.garbedor.homehub;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class NativeSession {
  private final Context context;

  NativeSession(Context context) {
    // Keeping the application context means this object does not hold on to an activity.
    this.context = context.getApplicationContext();
  }

  private SecretKey key() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (!keys.containsAlias("homehub.alerts")) {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder("homehub.alerts",
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey) keys.getKey("homehub.alerts", null);
  }

  synchronized void save(JSONObject session) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Without an explicit IV, the cipher picks a new IV on each save; getIV() reads it back so it
    // can be stored beside the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":" + Base64.encodeToString(cipher.doFinal(
        session.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    // Persist synchronously so a failed write is reported to the caller.
    if (!context.getSharedPreferences("native", Context.MODE_PRIVATE).edit()
        .putString("oauth", encrypted).commit()) {
      throw new Exception("无法保存登录");
    }
  }

  synchronized JSONObject load() throws Exception {
    String stored = context.getSharedPreferences("native", Context.MODE_PRIVATE)
        .getString("oauth", "");
    // When nothing is stored, the result is an empty object rather than an error.
    if (stored.isEmpty()) return new JSONObject();
    String[] parts = stored.split(":");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
    return new JSONObject(new String(plain, StandardCharsets.UTF_8));
  }

  void clear() {
    context.getSharedPreferences("native", Context.MODE_PRIVATE).edit()
        .remove("oauth").remove("snapshot").apply();
  }
}
