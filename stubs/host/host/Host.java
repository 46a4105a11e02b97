// Host stand-in (Robolectric side, not part of the app): it launches MainActivity as Android does and plays Dart's
// part on the Flutter engine stand-in: invokes a method on a channel and runs the main looper until the reply
// comes. It plays Android's part too: each service intent the app starts goes to the one LumiVpnService (created
// once, a start command per intent, destroyed on stopSelf), and the VPN consent screen is answered OK as a user
// would, after which VpnService.prepare gives null. The device has 4 GiB of memory.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.weltaza.app.LumiVpnService;
import com.weltaza.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import io.flutter.plugin.common.MethodChannel.Result;

public final class Host {
    public static final int VPN_CONSENT_REQUEST = 28673;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public ServiceController<LumiVpnService> service;
    public boolean consentGiven;
    /** What the consent screen answers when the app asks (a user's OK by default). */
    public int consentAnswer = Activity.RESULT_OK;
    private int startId;

    public Host() {
        // Until the user has said OK once, prepare asks for the consent screen.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The device's network has internet and is not a VPN, and the app's network callbacks hear of it.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /** One reply from Dart's side of a channel. */
    public static final class Reply implements Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override public void success(Object result) { value = result; done = true; }

        @Override public void error(String code, String message, Object details) { errorCode = code; errorMessage = message; done = true; }

        @Override public void notImplemented() { notImplemented = true; done = true; }

        @Override
        public String toString() {
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return Json.write(value);
        }
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().invokeMethod(channel, method, arguments, reply);
        waitFor(() -> reply.done, channel + " " + method + " to reply");
        pump();
        return reply;
    }

    /** Runs what is due on the main looper, answers the consent screen and delivers service intents. */
    public void pump() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            if (asked != null && asked.requestCode == VPN_CONSENT_REQUEST) {
                if (consentAnswer == Activity.RESULT_OK) {
                    consentGiven = true;
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf(activity).receiveResult(asked.intent, consentAnswer, null);
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (!LumiVpnService.class.getName().equals(next.getComponent().getClassName())) continue;
                if (service == null) service = Robolectric.buildService(LumiVpnService.class, next).create();
                service.withIntent(next).startCommand(0, ++startId);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Pumps until the condition holds, or fails after the timeout. */
    public void waitFor(java.util.function.BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            pump();
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
