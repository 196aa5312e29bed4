/*
 * Encrypts a token with an AES-GCM key held in the Android keystore, stores the result in the
 * private "alerts" preferences, and load reverses the process. The stored text is the Base64 IV, a
 * colon, and then the Base64 ciphertext with its GCM tag.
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

final class Vault {
    private static SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // The key is created once under a fixed alias, and later calls reuse it, so tokens saved
        // earlier stay readable.
        if (!keys.containsAlias("homehub.alerts")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("homehub.alerts",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keys.getKey("homehub.alerts", null);
    }

    static void save(Context context, String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh one for each save, and it is read back
        // with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously and reports failure, which is turned into an exception so a
        // lost token is not silent.
        if (!context.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit().putString("sealed_token", sealed).commit()) {
            throw new Exception("Storage failed");
        }
    }

    static String load(Context context) throws Exception {
        String sealed = context.getSharedPreferences("alerts", Context.MODE_PRIVATE).getString("sealed_token", "");
        // When nothing is stored, load returns an empty string rather than an error.
        if (sealed.isEmpty()) return "";
        String[] parts = sealed.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits, which must match the tag produced at encryption.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
