/*
 * One NetworkCallback class serves two owners, chosen by kind. With kind 0 the owner is a
 * MainActivity: activeNetwork tracks the last network that has internet and is not a VPN, and it
 * is cleared when that network loses those traits or is lost. With any other kind the owner is a
 * LumiVpnService, and onAvailable compares each new network with the one recorded in
 * pendingMessage to detect a change. Every callback casts owner according to kind, so a mismatched
 * owner throws ClassCastException.
 */
package network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import app.bridge.ServiceRunnable;

import com.weltaza.app.LumiVpnService;
import com.weltaza.app.MainActivity;

/**
 * kind 0：为 MainActivity 记下底层（非 VPN）网络；kind 1：服务的默认网络换了时通知核心。
 */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object owner;

    public DefaultNetworkCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        if (kind != 0) return;
        MainActivity activity = (MainActivity) owner;
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            activity.activeNetwork = network;
        } else if (network.equals(activity.activeNetwork)) {
            activity.activeNetwork = null;
        }
    }

    @Override
    public void onAvailable(Network network) {
        if (kind == 0) return;
        LumiVpnService svc = (LumiVpnService) owner;
        // Networks are compared by their string form, which is stored in pendingMessage for the
        // next call.
        String key = String.valueOf(network);
        String previous = svc.pendingMessage;
        svc.pendingMessage = key;
        // The first network after registration is the one the start ran on, not a change.
        if (previous == null || previous.isEmpty() || previous.equals(key)) return;
        // The change time is stamped first, then service task 0 runs directly on this callback's
        // thread instead of being posted.
        svc.lastNetworkChangeTime = SystemClock.elapsedRealtime();
        new ServiceRunnable(svc, 0).run();
    }

    @Override
    public void onLost(Network network) {
        if (kind == 0 && network.equals(((MainActivity) owner).activeNetwork)) {
            ((MainActivity) owner).activeNetwork = null;
        }
    }
}
