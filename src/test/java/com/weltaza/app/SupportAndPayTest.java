/*
 * Drives the support chat and the payment web view through the app's method channel under
 * Robolectric. The chat test points the support bridge at a local HTTP server that records every
 * request. It then configures and opens the chat and advances the main looper's virtual clock to
 * see when the greeting toast appears. The pay test builds the registered platform view straight
 * from the Flutter engine and inspects the WebView it returns.
 */
package com.weltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import app.bridge.SupportBridge;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.platform.PlatformView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SupportAndPayTest extends AppTestBase {

    @Test
    public void openingTheChatSendsTheIntroAndShowsTheGreeting() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL,
        // so runs never clash over a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/public/", ex -> {
            // Each request is stored as method, URI and body in one string, so the asserts can
            // check order and content together. The list is copy-on-write because the handler runs
            // on the server's thread while the test thread reads it.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"enabled\":true,\"text\":\"Hello there\",\"delay_sec\":99}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Not configured yet: the session loads but nothing is sent.
            SupportBridge.s_eventsListener.onSessionLoaded("early");
            assertEquals(true, host.call("com.weltaza.app/app", "supportConfigure", args("websiteId", "site 1", "baseUrl", base)).value);
            assertEquals(true, host.call("com.weltaza.app/app", "supportOpen", null).value);
            // Waiting on an empty task queued after the bridge's requests is how the test waits
            // for them before counting what the server saw.
            SupportBridge.requestExecutor.submit(() -> {}).get();
            assertEquals(2, seen.size());
            assertTrue(seen.get(0).startsWith("POST /public/intro {\"website_id\":\"site 1\",\"session_id\":\"session_"));
            // The space in the site id is form-encoded as a plus in the query, and the trailing
            // space is the empty GET body.
            assertEquals("GET /public/greeting?website_id=site+1 ", seen.get(1));
            // The 99 s delay is clamped to 30 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertNull(ShadowToast.getTextOfLatestToast());
            // With no toast at 29 s and the text at 30 s, the clamp is pinned to exactly 30 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("Hello there", ShadowToast.getTextOfLatestToast());

            // Surrounding spaces and the newline must be trimmed before the id goes into the next
            // intro request.
            SupportBridge.s_eventsListener.onSessionLoaded("  s-2 \n");
            SupportBridge.requestExecutor.submit(() -> {}).get();
            assertTrue(seen.get(2).endsWith("\"session_id\":\"s-2\"}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void payWebViewLoadsTheUrl() {
        PlatformView view = host.activity.getFlutterEngine().createPlatformView("bridge/paywebview", Map.of("url", "https://pay.example.test/o/1"));
        WebView web = (WebView) view.getView();
        assertEquals("https://pay.example.test/o/1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A creation argument that is not a map yields a web view with no URL loaded.
        assertNull(shadowOf((WebView) host.activity.getFlutterEngine().createPlatformView("bridge/paywebview", "x").getView()).getLastLoadedUrl());
    }
}
