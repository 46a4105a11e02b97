// The launcher (the start; Robolectric side, not part of the app): runs MainActivity under Robolectric and plays
// Dart's part, reading lines "CHANNEL METHOD [JSON args]" or "view TYPE [JSON args]" from the file named by
// -Dcalls, invoking each on the engine and printing its reply. "wait MS" lets that much time pass, on the main
// looper's clock too; "tun BYTES" writes that many bytes into the TUN's far side, as the device's apps would.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import io.flutter.plugin.platform.PlatformView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            Object args = Json.read(parts.length > 2 ? parts[2] : null);
            if (parts[0].equals("view")) {
                PlatformView view = host.activity.getFlutterEngine().createPlatformView(parts[1], args);
                host.pump();
                View v = view == null ? null : view.getView();
                System.out.println("> " + line + "\n< " + (v == null ? "no view"
                        : v instanceof WebView ? "WebView loaded " + shadowOf((WebView) v).getLastLoadedUrl() : v.getClass().getName()));
                continue;
            }
            if (parts[0].equals("wait")) {
                for (long left = Long.parseLong(parts[1]); left > 0; left -= 100) {
                    long step = Math.min(100, left);
                    Host.sleep(step);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                    host.pump();
                }
                continue;
            }
            if (parts[0].equals("tun")) {
                new FileOutputStream(ShadowVpnBuilder.lastPeer.getFileDescriptor()).write(new byte[Integer.parseInt(parts[1])]);
                continue;
            }
            System.out.println("> " + line + "\n< " + host.call(parts[0], parts[1], args));
        }
        host.controller.pause().stop().destroy();
    }
}
