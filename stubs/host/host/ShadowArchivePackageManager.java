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
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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
        Set<CodeSigner> codeSigners = null;
        try (JarFile apk = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry through checks its digest; a mismatch throws.
                try (InputStream in = apk.getInputStream(entry)) {
                    in.readAllBytes();
                }
                CodeSigner[] entrySigners = entry.getCodeSigners();
                if (entrySigners == null) return info;
                Set<CodeSigner> set = new HashSet<>(Arrays.asList(entrySigners));
                if (codeSigners != null && !codeSigners.equals(set)) return info;
                codeSigners = set;
            }
            if (codeSigners == null) return info;
            for (CodeSigner signer : codeSigners) signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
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
