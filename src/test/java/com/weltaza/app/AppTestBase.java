/*
 * Base for app tests. Before each test it clears static service and bridge state, then builds a
 * fresh Host that routes channel calls. vpn() calls the VPN channel and fails the test on an error
 * or a missing method. connect() starts the VPN with a config and waits until the service reports
 * connected.
 */
package com.weltaza.app;

import app.bridge.InstallSessions;
import app.bridge.SupportBridge;

import host.Host;

import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app afresh; the app's own statics outlive a Robolectric test, so they are reset here. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Host host;

    @Before
    public void startApp() {
        // Cleared before the Host is built, so each test starts disconnected and without an error.
        LumiVpnService.activeService = null;
        LumiVpnService.vpnState = "disconnected";
        LumiVpnService.lastError = "";
        InstallSessions.currentSession = null;
        InstallSessions.pendingActivityRef = null;
        SupportBridge.websiteId = "";
        SupportBridge.baseUrl = "";
        host = new Host();
    }

    protected Object vpn(String method, Object... keyValues) {
        Host.Reply reply = host.call("com.weltaza.app/vpn", method, args(keyValues));
        if (reply.errorCode != null || reply.notImplemented) throw new AssertionError(method + ": " + reply);
        return reply.value;
    }

    protected static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new java.util.HashMap<>();
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    protected static String config(int port) {
        return "{\"outbounds\":[{\"tag\":\"a\",\"server\":\"127.0.0.1\",\"server_port\":" + port + "},"
                + "{\"tag\":\"b\",\"server\":\"localhost\",\"server_port\":" + port + "}]}";
    }

    /** Starts the VPN through the channel, as Dart does, and waits for "connected". */
    protected LumiVpnService connect(String config) {
        vpn("start", "config", config);
        host.waitFor(() -> "connected".equals(LumiVpnService.vpnState), "connected");
        return host.service.get();
    }
}
