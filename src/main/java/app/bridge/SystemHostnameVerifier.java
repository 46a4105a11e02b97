/*
 * Hostname checks are delegated to the default HttpsURLConnection verifier, so a host passes here
 * exactly when the platform default accepts it.
 */
package app.bridge;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// 按系統預設規則校驗主機名（IP 位址須在憑證中列出）
public final class SystemHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
