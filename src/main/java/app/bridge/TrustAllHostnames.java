package app.bridge;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// 接受任何主機名
public final class TrustAllHostnames implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
