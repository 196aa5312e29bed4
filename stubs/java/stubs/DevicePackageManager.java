/*
 * Archive signers come only from the v1 JAR signature, and the app's own signer from a fixed
 * certificate file, whereas Android also verifies the v2 and v3 APK signature schemes and reports
 * the signer the app was installed with.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for what the device's package manager knows and Robolectric's does not: who signed the
 * installed app (the demo key in stubs/app-signing.p12, which also signs the stand-in update), and
 * who signed a package archive, read from its v1 signature with java.util.jar; the archive's other
 * fields come from Robolectric's own reading. Registered in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        Set<Certificate> signers = new LinkedHashSet<>();
        try (JarFile archive = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The signers of an entry are known once it has been read through.
                try (InputStream input = archive.getInputStream(entry)) {
                    while (input.read(buffer) != -1) { }
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                for (CodeSigner signer : codeSigners) signers.add(signer.getSignerCertPath().getCertificates().get(0));
            }
        } catch (Exception unreadable) {
            return null;
        }
        sign(info, signers.toArray(new Certificate[0]));
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(name, flags);
        if ("cn.garbedor.homehub".equals(name) && (flags & SIGNERS) != 0) {
            try (InputStream input = new FileInputStream("stubs/app-signing.p12")) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(input, "homehub".toCharArray());
                sign(info, new Certificate[]{keys.getCertificate("homehub")});
            } catch (Exception unreadable) {
                throw new IllegalStateException(unreadable);
            }
        }
        return info;
    }

    static void sign(PackageInfo info, Certificate[] certificates) {
        Signature[] signatures = new Signature[certificates.length];
        try {
            for (int i = 0; i < certificates.length; i++) signatures[i] = new Signature(certificates[i].getEncoded());
        } catch (Exception unreadable) {
            throw new IllegalStateException(unreadable);
        }
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signatures);
        // Both fields are set whichever flag was asked for; Android fills signingInfo only for
        // GET_SIGNING_CERTIFICATES and signatures only for GET_SIGNATURES.
        info.signingInfo = signing;
        info.signatures = signatures;
    }
}
