/*
 * Delegates certificate checks to the platform's default X509 trust manager, which is looked up
 * afresh on every call and never cached. A failed lookup surfaces as a CertificateException from
 * the check methods. getAcceptedIssuers turns the same failure into an empty array.
 */
package app.bridge;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** 按系统默认信任库校验证书链。 */
public final class SystemTrustManager implements X509TrustManager {
    private static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                // The first X509TrustManager found is used; if there is none, the method throws
                // below.
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no system X509TrustManager");
    }

    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { systemTrustManager().checkClientTrusted(chain, authType); }
    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { systemTrustManager().checkServerTrusted(chain, authType); }
    @Override public X509Certificate[] getAcceptedIssuers() {
        try {
            return systemTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // getAcceptedIssuers cannot throw a checked exception, so a failed lookup becomes an
            // empty issuer list.
            return new X509Certificate[0];
        }
    }
}
