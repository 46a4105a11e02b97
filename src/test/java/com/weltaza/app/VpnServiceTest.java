/*
 * Exercises the VPN service through the vpn method channel. The tests cover consent, start and
 * stop, node and mode switching, URL delay tests, traffic stats, lastError codes, always-on starts
 * from the saved config, rule-set writes and device queries. The base class's connect and config
 * helpers give a running LumiVpnService. Loopback sockets serve as nodes that accept or refuse
 * connections. Background work is awaited with host.waitFor, while the main-looper timers behind
 * the stats tick are advanced on Robolectric's virtual clock.
 */
package com.weltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import host.Host;
import host.ShadowVpnBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public class VpnServiceTest extends AppTestBase {

    @Test
    public void startConnectsThroughConsentAndStopDisconnects() throws Exception {
        // A listening socket on a free port is a reachable node, so URL tests against it return
        // real delays.
        try (ServerSocket node = new ServerSocket(0)) {
            LumiVpnService svc = connect(config(node.getLocalPort()));
            assertTrue(host.consentGiven);
            // The tunnel settings captured by the shadow builder must include the /30 interface
            // address.
            assertTrue(ShadowVpnBuilder.lastSettings.contains("address 172.18.0.1/30"));
            assertEquals("", vpn("lastError"));
            // A successful start saves the exact config text to last_config.json, which the
            // always-on start reads back later.
            assertEquals(config(node.getLocalPort()),
                    FilesKt.readText(new File(host.activity.getFilesDir(), "last_config.json"), Charsets.UTF_8));
            assertEquals("ok", vpn("switchNode", "tag", "b"));
            // A known tag switches, and a tag absent from the config fails.
            assertEquals("fail", vpn("switchNode", "tag", "zz"));
            assertEquals("localhost", vpn("exitIP"));
            assertEquals("ok", vpn("setMode", "mode", "GLOBAL"));
            // Only known mode names are accepted, so an unknown one returns fail.
            assertEquals("fail", vpn("setMode", "mode", "tunnel"));
            assertEquals(true, vpn("urltest"));
            assertTrue(((String) vpn("delays")).matches("\\{\"a\":\\d+,\"b\":\\d+}"));
            assertTrue(((String) vpn("urltestOne", "tag", "a")).matches("\\{\"delay\":\\d+}"));
            assertEquals("{\"delay\":-1,\"reason\":\"NO_NODE\"}", vpn("urltestOne", "tag", "zz"));
            // A test asked for before a cancel is not run.
            assertEquals("{\"delay\":-1,\"reason\":\"CANCELLED\"}", new app.bridge.UrlTestOneTask(1, svc.urlTestSeq.get() - 1, svc, "a").invoke());
            assertEquals("0,0", vpn("stats"));
            assertTrue(((String) vpn("neLog")).contains("select b true"));
            assertEquals(true, vpn("stop"));
            host.waitFor(() -> host.service == null, "the service to stop");
            assertEquals("disconnected", vpn("status"));
            // Stopping also drops the service's core.
            assertNull(svc.core);
        }
    }

    @Test
    public void startErrorsWithoutConsent() {
        // Refusing the consent screen makes a plain start fail with vpn_permission_denied. With
        // auto set, the call answers vpn_prepare_needed instead.
        host.consentAnswer = Activity.RESULT_CANCELED;
        Host.Reply denied = host.call("com.weltaza.app/vpn", "start", args("config", config(9)));
        assertEquals("vpn_permission_denied", denied.errorCode);
        assertEquals("vpn_prepare_needed", host.call("com.weltaza.app/vpn", "start", args("config", "{}", "auto", true)).errorCode);

        // A second start while the consent screen is up is refused, and the first is still answered.
        Host.Reply first = new Host.Reply();
        Host.Reply second = new Host.Reply();
        // The first start opens the consent screen and leaves its reply open. The second, made
        // meanwhile, is refused at once.
        host.activity.getFlutterEngine().invokeMethod("com.weltaza.app/vpn", "start", args("config", "{}"), first);
        host.activity.getFlutterEngine().invokeMethod("com.weltaza.app/vpn", "start", args("config", "{}"), second);
        assertEquals("vpn_prepare_in_progress", second.errorCode);
        assertFalse(first.done);
        // Pumping delivers the cancelled consent result, which answers the first call.
        host.pump();
        assertEquals("vpn_permission_denied", first.errorCode);
    }

    @Test
    public void failedStartRecordsItsReason() {
        // An empty config stops the service and records code|message in lastError.
        vpn("start", "config", "");
        host.waitFor(() -> host.service == null, "the failed start to stop the service");
        assertEquals("config_empty|config is empty", vpn("lastError"));
        assertEquals("disconnected", vpn("status"));

        // Valid JSON with no outbounds gets past the config check but fails when the core starts.
        vpn("start", "config", "{\"outbounds\":[]}");
        host.waitFor(() -> host.service == null, "the failed start to stop the service");
        assertTrue(((String) vpn("lastError")).startsWith("core_start_failed|Exception: config has no outbounds"));
    }

    @Test
    public void alwaysOnStartUsesTheSavedConfig() throws Exception {
        Context app = host.activity.getApplicationContext();
        // The android.net.VpnService action is how the system starts an always-on VPN. With
        // nothing saved yet, the service stops itself.
        Intent alwaysOn = new Intent(app, LumiVpnService.class).setAction("android.net.VpnService");
        ServiceController<LumiVpnService> none = Robolectric.buildService(LumiVpnService.class, alwaysOn).create().startCommand(0, 1);
        assertTrue(shadowOf(none.get()).isStoppedBySelf());
        none.destroy();

        connect(config(9));
        vpn("stop");
        host.waitFor(() -> host.service == null, "the service to stop");
        // Once a connect has saved a config, the same start connects with it.
        app.startService(alwaysOn);
        host.waitFor(() -> "connected".equals(LumiVpnService.vpnState), "the saved config to connect");
    }

    @Test
    public void networkChangeTickFatalAndRevoke() throws Exception {
        LumiVpnService svc = connect(config(9));
        ConnectivityManager cm = (ConnectivityManager) svc.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the service's own callback is driven. Two onAvailable calls with different network
        // ids count as a change, which the core logs.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (cb == svc.networkCallback) {
                cb.onAvailable(ShadowNetwork.newInstance(100));
                cb.onAvailable(ShadowNetwork.newInstance(101));
            }
        }
        host.waitFor(() -> ((String) vpn("neLog")).contains("network changed"), "the core to hear of the change");

        // Two seconds of looper time run the stats tick. The tick puts the selected node a in the
        // notification text and the speeds in the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.waitFor(() -> notification(svc) != null && "a".equals(notification(svc).extras.getString(Notification.EXTRA_TEXT)), "the tick");
        assertEquals("\u2193 0 B/s    \u2191 0 B/s", notification(svc).extras.getString(Notification.EXTRA_TITLE));
        // Bytes the device sends into the TUN give an upload speed at the next tick, a rate over real time.
        new FileOutputStream(ShadowVpnBuilder.lastPeer.getFileDescriptor()).write(new byte[100000]);
        Host.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.waitFor(() -> !notification(svc).extras.getString(Notification.EXTRA_TITLE).endsWith("\u2191 0 B/s"), "the upload speed");
        // Download stays at 0 B/s, while upload is shown in KB/s with one decimal.
        assertTrue(notification(svc).extras.getString(Notification.EXTRA_TITLE).matches("\u2193 0 B/s    \u2191 \\d+\\.\\d KB/s"));
        // The first field is nonzero and the second 0, matching upload-only traffic.
        assertTrue(((String) vpn("stats")).matches("[1-9]\\d*,0"));

        // Closing the TUN descriptor under the service makes the next tick fatal: it disconnects
        // and records the tun error.
        svc.tunDescriptor.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.waitFor(() -> "disconnected".equals(LumiVpnService.vpnState), "the fatal tick to disconnect");
        assertEquals("fatal|tun device closed", LumiVpnService.lastError);

        host.waitFor(() -> host.service == null, "the service to stop");
        LumiVpnService again = connect(config(9));
        // A revoke drops the core and disconnects, just as an explicit stop does.
        again.onRevoke();
        host.waitFor(() -> again.core == null && "disconnected".equals(LumiVpnService.vpnState), "the revoke");
    }

    /**
     * Reads the notification posted under the service's notification id through the shadow
     * notification manager.
     */
    private static Notification notification(LumiVpnService svc) {
        return shadowOf((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(LumiVpnService.NOTIFICATION_ID);
    }

    @Test
    public void forgetSavedConfigEndsTheSessionAndDeletesTheConfig() {
        File saved = new File(host.activity.getFilesDir(), "last_config.json");
        // With nothing saved, the call still answers true.
        assertEquals(true, vpn("forgetSavedConfig"));
        connect(config(9));
        assertTrue(saved.exists());
        // With a live session, it deletes the file, ends the session and sets lastError to
        // account_changed with an empty message.
        assertEquals(true, vpn("forgetSavedConfig"));
        assertFalse(saved.exists());
        host.waitFor(() -> host.service == null, "the old session to stop");
        assertEquals("disconnected", vpn("status"));
        assertEquals("account_changed|", vpn("lastError"));
    }

    @Test
    public void ruleSetsStayInTheirFolder() {
        File dir = new File((String) vpn("rulesetDir"));
        assertEquals(true, vpn("writeRuleSet", "name", "geo.srs", "bytes", new byte[] {1, 2, 3}));
        assertEquals(3, new File(dir, "geo.srs").length());
        // A name that climbs out of the folder is refused and writes nothing beside it.
        assertEquals(false, vpn("writeRuleSet", "name", "../last_config.json", "bytes", new byte[] {1}));
        assertFalse(new File(dir.getParentFile(), "last_config.json").exists());
        // An empty name is refused as well.
        assertEquals(false, vpn("writeRuleSet", "name", "", "bytes", new byte[] {1}));
    }

    @Test
    public void urlTestSettingsConfigTestsAndDeviceQueries() throws Exception {
        vpn("setUrlTestMode", "mode", "fast");
        vpn("setUrlTestTargets", "targets", "https://example.test/204");
        vpn("setUrlTestOnCellular", "on", true);
        vpn("setClockOffsetMs", "ms", 42);
        // The settings are echoed back as one JSON object, with slashes escaped.
        assertEquals("{\"mode\":\"fast\",\"targets\":\"https:\\/\\/example.test\\/204\",\"onCellular\":true,\"clockOffsetMs\":42}",
                vpn("urltestSetup"));
        try (ServerSocket node = new ServerSocket(0)) {
            // urltestConfig tests each outbound of a given config without a running service and
            // maps every tag to its delay.
            assertTrue(((String) vpn("urltestConfig", "config", config(node.getLocalPort()))).matches("\\{\"a\":\\d+,\"b\":\\d+}"));
            // The asynchronous form is start, then poll urltestConfigDone, then read results and
            // reasons. Port 9 on loopback refuses the connection, which gives delay -1 and reason
            // REFUSED.
            assertEquals(true, vpn("urltestConfigStart", "config", "{\"outbounds\":[{\"tag\":\"x\",\"server\":\"127.0.0.1\",\"server_port\":9}]}"));
            host.waitFor(() -> (Boolean) vpn("urltestConfigDone"), "the config test");
            assertEquals("{\"x\":-1}", vpn("urltestConfigResults"));
            assertEquals("{\"x\":\"REFUSED\"}", vpn("urltestConfigReasons"));
        }
        // An unparseable config gives an empty map.
        assertEquals("{}", vpn("urltestConfig", "config", "not json"));
        // Without a service each query has its own answer.
        assertEquals("0,0", vpn("stats"));
        assertEquals("", vpn("exitIP"));
        assertEquals("fail", vpn("switchNode", "tag", "a"));
        assertEquals("{\"delay\":-1,\"reason\":\"NO_SERVICE\"}", vpn("urltestOne", "tag", "a"));
        assertEquals(true, vpn("urltestOneCancel"));
        assertEquals(true, vpn("stopMonitors"));
        assertEquals(true, vpn("startMonitors"));
        // Robolectric's default active network is a cellular one.
        assertEquals(true, vpn("isOnCellular"));

        java.util.Map tier = (java.util.Map) vpn("deviceTier");
        // SDK 35 is the level these tests run at, and the version code and name are the app's own.
        assertEquals(35, tier.get("sdk"));
        assertEquals("mid", tier.get("tier"));
        assertEquals(false, tier.get("isTv"));
        java.util.Map version = (java.util.Map) vpn("appVersion");
        assertEquals(1, version.get("code"));
        assertEquals("1.0.0", version.get("name"));
        assertEquals(true, vpn("openDateSettings"));
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        // An unknown method name answers notImplemented.
        assertTrue(host.call("com.weltaza.app/vpn", "nope", null).notImplemented);
    }
}
