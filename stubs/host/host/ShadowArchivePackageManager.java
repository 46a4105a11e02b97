// Host stand-in for the package manager's APK reading (Robolectric side, not part of the app): Robolectric reads an
// APK's package, version code and name but gives no certificates. This shadow adds the APK's signer certificates,
// read from its v1 signature block (META-INF/*.RSA, *.EC, *.DSA) as Android does, in signingInfo.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        List<Signature> signers = new ArrayList<>();
        try (ZipFile apk = new ZipFile(path)) {
            for (Enumeration<? extends ZipEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().matches("META-INF/[^/]+\\.(RSA|EC|DSA)")) continue;
                try (InputStream block = apk.getInputStream(entry)) {
                    for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(block)) {
                        signers.add(new Signature(cert.getEncoded()));
                    }
                }
            }
        } catch (Exception e) {
            return info;
        }
        if (signers.isEmpty()) return info;
        SigningInfo signingInfo = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(signers.toArray(new Signature[0]));
        info.signingInfo = signingInfo;
        return info;
    }
}
