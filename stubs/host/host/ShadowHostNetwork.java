// Host stand-in for a device network (Robolectric side, not part of the app): Robolectric's Network can't open a
// connection (its DNS lookup is Android-only), so a connection opened on a network goes out through the host's
// one network, as on a device with a single network.
package host;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection(Proxy.NO_PROXY);
    }
}
