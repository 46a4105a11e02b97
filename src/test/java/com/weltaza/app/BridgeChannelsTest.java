/*
 * Exercises the Flutter channels end to end through Host. Covered are the HTTP channel against
 * local HTTP and HTTPS servers, the crash log, window colour from the palette preference,
 * locale-dependent notification text and the crypto channel. Each test starts from a fresh app
 * prepared by AppTestBase.
 */
package com.weltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

public class BridgeChannelsTest extends AppTestBase {

    /**
     * Returns the reply map of "request"; a failure shows up as status 0 with an error string.
     */
    private Map http(Object... keyValues) {
        return (Map) host.call("com.weltaza.app/http", "request", args(keyValues)).value;
    }

    @Test
    public void httpRequestsGiveStatusBodyHeadersAndErrors() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plain", ex -> {
            // Echoes method, body and X-Token so the test can check that all three reached the
            // server.
            byte[] body = ("got " + ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + ex.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
            // These come back with lowercased names, as the header assertion below shows.
            ex.getResponseHeaders().add("X-Encrypted", "1");
            ex.getResponseHeaders().add("X-Key-Version", "7");
            ex.sendResponseHeaders(201, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/gzip", ex -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (OutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("unzipped".getBytes(StandardCharsets.UTF_8));
            }
            // The upper-case "GZIP" checks that the encoding is matched regardless of case and the
            // body is still unzipped on a 404.
            ex.getResponseHeaders().add("Content-Encoding", "GZIP");
            ex.sendResponseHeaders(404, zipped.size());
            ex.getResponseBody().write(zipped.toByteArray());
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Map plain = http("url", base + "/plain", "method", "POST", "body", "hi", "headers", Map.of("X-Token", "t1"));
            // The failure message shows the error text when the request failed.
            assertEquals(String.valueOf(plain.get("error")), 201, plain.get("status"));
            assertEquals("got POST hi t1", plain.get("body"));
            assertEquals(Map.of("x-encrypted", "1", "x-key-version", "7"), plain.get("headers"));
            // Only the presence of a string date is checked, not its format.
            assertTrue(plain.get("date") instanceof String);

            Map gzip = http("url", base + "/gzip");
            assertEquals(404, gzip.get("status"));
            assertEquals("unzipped", gzip.get("body"));
        } finally {
            server.stop(0);
        }
        // After the server stops, the same URL gives status 0 and a non-empty error instead of
        // throwing.
        Map failed = http("url", base + "/plain");
        assertEquals(0, failed.get("status"));
        assertTrue(((String) failed.get("error")).length() > 0);

        // An address host is reached only with a trusted certificate issued for that address.
        File ks = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        UpdateTest.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass", "secret",
                "-alias", "k", "-keyalg", "RSA", "-dname", "CN=other.test", "-ext", "SAN=ip:127.0.0.1", "-validity", "30");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the platform defaults.
        tls.init(keys.getKeyManagers(), null, null);
        // Binding the wildcard address lets the same port also answer on 127.0.0.2.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        https.start();
        // The JVM default trust store is pointed at the server's own keystore so its self-signed
        // certificate is trusted; finally clears both properties so later tests are not affected.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            Map own = http("url", "https://127.0.0.1:" + https.getAddress().getPort() + "/");
            assertEquals(String.valueOf(own.get("error")), 204, own.get("status"));
            Map other = http("url", "https://127.0.0.2:" + https.getAddress().getPort() + "/");
            assertEquals(0, other.get("status"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            https.stop(0);
        }
        // Unknown methods on the http channel report not implemented.
        assertTrue(host.call("com.weltaza.app/http", "other", null).notImplemented);
    }

    @Test
    public void crashLogIsReadOnce() {
        // The app installs the default uncaught-exception handler; calling it directly writes a
        // crash log without ending the test thread.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(new Thread("worker-7"), new IllegalStateException("boom"));
        String log = (String) vpn("readCrashLog");
        assertTrue(log.contains("线程: worker-7"));
        assertTrue(log.contains("IllegalStateException: boom"));
        // Reading clears the log, so a second read is empty.
        assertEquals("", vpn("readCrashLog"));
    }

    @Test
    public void paletteChangeRecoloursTheWindow() throws Exception {
        // A no-op round trip through the I/O executor and a pump of the main thread come before
        // the first colour check.
        MainActivity.ioExecutor.submit(() -> {}).get();
        host.pump();
        assertEquals(host.activity.getColor(R.color.window_background_light), background());
        SharedPreferences prefs = host.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the pump; 0xFF336699 is the
        // opaque ARGB form of "#336699".
        prefs.edit().putString("flutter.pref_palette_light", "#336699").commit();
        host.pump();
        assertEquals(0xFF336699, background());
        // An unparsable colour falls back to the default light window background.
        prefs.edit().putString("flutter.pref_palette_light", "not a colour").commit();
        host.pump();
        assertEquals(host.activity.getColor(R.color.window_background_light), background());
    }

    private int background() {
        return ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void chosenLocaleChangesTheNotificationText() {
        // English is chosen before connecting, so the notification is built in English.
        host.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("flutter.pref_locale", "en").commit();
        LumiVpnService svc = connect(config(9));
        // Notification id 1 first shows the connecting text.
        Notification shown = shadowOf((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Connecting…", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Connected", svc.getStringRes(R.string.notif_connected));
        host.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("flutter.pref_locale", "de").commit();
        assertEquals("Verbunden", svc.getStringRes(R.string.notif_connected));
    }

    @Test
    public void cryptoRoundTrips() throws Exception {
        String sealed = (String) host.call("com.weltaza.app/crypto", "encrypt", args("v", "秘密 text")).value;
        assertNotEquals("秘密 text", sealed);
        // Two encryptions of the same text differ because each draws a new IV.
        assertNotEquals(sealed, host.call("com.weltaza.app/crypto", "encrypt", args("v", "秘密 text")).value);
        assertEquals("秘密 text", host.call("com.weltaza.app/crypto", "decrypt", args("v", sealed)).value);
        // The key is the one kept in the app's storage, so a later start decrypts what this one sealed.
        byte[] stored = Files.readAllBytes(new File(host.activity.getNoBackupFilesDir(), "string_cipher.key").toPath());
        // Decrypts by hand with the stored raw key and the 12-byte IV prefix, matching the layout
        // StringCipher writes.
        byte[] data = Base64.getDecoder().decode(sealed);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(stored, "AES"), new GCMParameterSpec(128, data, 0, 12));
        assertEquals("秘密 text", new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
        // Valid Base64 that encrypt did not produce decrypts to "" instead of raising an error.
        assertEquals("", host.call("com.weltaza.app/crypto", "decrypt", args("v", "bm90IG1pbmU=")).value);
        // Methods other than encrypt and decrypt, such as hash, report not implemented.
        assertTrue(host.call("com.weltaza.app/crypto", "hash", args("v", "x")).notImplemented);
    }
}
