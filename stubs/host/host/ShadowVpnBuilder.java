// Host stand-in for the TUN device (Robolectric side, not part of the app): Robolectric's VpnService.Builder can't
// add addresses and its establish() gives null. This shadow records what the builder is given and, while the VPN
// is consented (VpnService.prepare gives null), gives a descriptor from establish(); otherwise null, as Android does.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last established builder was given, one "kind value" line each. */
    public static final List<String> lastSettings = new ArrayList<>();
    /** The far side of the last TUN descriptor given out. */
    public static ParcelFileDescriptor lastPeer;

    @RealObject VpnService.Builder builder;
    private final List<String> settings = new ArrayList<>();

    @Resetter
    public static void reset() {
        lastSettings.clear();
        lastPeer = null;
    }

    private VpnService.Builder record(String line) {
        settings.add(line);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) { return record("session " + session); }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return record("address " + address + "/" + prefixLength); }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return record("route " + address + "/" + prefixLength); }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return record("dns " + address); }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) { return record("mtu " + mtu); }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) { return record("disallowed " + packageName); }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        lastSettings.clear();
        lastSettings.addAll(settings);
        lastPeer = pipe[1];
        return pipe[0];
    }
}
