/*
 * Runs one connect attempt for a start id and session generation. It resets any earlier core or
 * TUN and sends core logs to a fresh stderr.log. It then builds the TUN interface, checks the
 * generation again, and starts the core on the TUN descriptor. After that it registers a
 * default-network callback and saves the config. Finally it commits through VpnCommit under
 * epochHolder's monitor. Every path that drops the attempt calls teardown,
 * markDisconnectedIfLatest and stopIfStale with the same start id.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.weltaza.app.LumiVpnService;
import com.weltaza.app.R;

import config.ConfigStore;
import network.DefaultNetworkCallback;

import io.lumi.core.mobile.Instance;
import io.lumi.core.mobile.Mobile;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

// 建立 TUN 并启动核心；任何一步失败或代次已过期都会拆除连接。
public final class StartVpnTask implements Function0 {
    public final LumiVpnService service;
    public final String config;
    public final int id;
    /**
     * A start with a newer generation makes this one stale at each isLatest check below.
     */
    public final long generation;

    /**
     * The parameter order (id, generation, service, config) differs from the field order.
     */
    public StartVpnTask(int id, long generation, LumiVpnService service, String config) {
        this.service = service;
        this.config = config;
        this.id = id;
        this.generation = generation;
    }

    @Override
    public Object invoke() {
        LumiVpnService svc = service;
        String cfg = config;
        int serviceId = id;
        long generation = this.generation;
        boolean live = LumiVpnService.epochHolder.isLatest(generation);
        // If the attempt is stale or the service destroyed before any work, the connection is
        // dropped and nothing is built.
        if (live == false || svc.destroyed) {
            svc.teardown();
            svc.markDisconnectedIfLatest(serviceId);
            svc.stopIfStale(serviceId);
        } else {
            // A core or TUN left by an earlier start is torn down before a new one is built.
            if (svc.core != null || svc.tunDescriptor != null) {
                svc.teardown();
            }
            // This is set before the TUN exists, so ServiceRunnable's disconnect check already
            // treats this service as the active one.
            LumiVpnService.activeService = svc;
            try {
                // The old log is deleted so stderr.log, which VpnStatusTask kind 3 reads, holds
                // only this run. Logging failures do not stop the connect.
                new File(svc.getFilesDir(), "stderr.log").delete();
                Mobile.setLogFile(new File(svc.getFilesDir(), "stderr.log").getAbsolutePath());
            } catch (Throwable ignored) {}
            try {
                boolean cfgEmpty = cfg.length() == 0;
                // The catch below formats this as "config_empty|config is empty".
                if (cfgEmpty) throw new BridgeException("config_empty", "config is empty");
                LumiVpnService.protectOwner = svc;
                Mobile.setProtect(svc.restartTask);
                // The builder sets a session name from app_name, one IPv4 address with a 30-bit
                // prefix, a default route for all IPv4 traffic, two DNS servers and an MTU of
                // 1280.
                VpnService.Builder builder = svc.new Builder();
                builder.setSession(svc.getString(R.string.app_name));
                builder.addAddress("172.18.0.1", 30);
                builder.addRoute("0.0.0.0", 0);
                builder.addDnsServer("1.1.1.1");
                builder.addDnsServer("8.8.8.8");
                builder.setMtu(1280);
                try {
                    // This keeps the app's own traffic out of the tunnel. If the call fails, the
                    // tunnel is still established with the app included.
                    builder.addDisallowedApplication(svc.getPackageName());
                } catch (Throwable ignored) {}
                ParcelFileDescriptor tunFd = builder.establish();
                if (tunFd == null) throw new BridgeException("vpn_establish_refused",
                    "VpnService.Builder.establish() returned null (permission revoked, or another VPN is active)");
                // The descriptor is stored before the second check, so the stale path's teardown
                // runs with tunDescriptor already set.
                svc.tunDescriptor = tunFd;
                // This second check catches a newer start that arrived while establish() was
                // running.
                boolean serviceLive = LumiVpnService.epochHolder.isLatest(generation);
                if (serviceLive == false || svc.destroyed) {
                    svc.teardown();
                    svc.markDisconnectedIfLatest(serviceId);
                    svc.stopIfStale(serviceId);
                } else {
                    // The core receives the patched config, but saveConfig below stores the
                    // unpatched cfg.
                    String patchedConfig = svc.applyMemoryLimits(cfg);
                    Instance core;
                    try {
                        core = Mobile.startFD(patchedConfig, tunFd.getFd());
                    } catch (Throwable e) {
                        // The core error is wrapped with code core_start_failed and the
                        // describeError text, and the original cause is kept.
                        throw new BridgeException("core_start_failed", LumiVpnService.describeError(e), e);
                    }
                    svc.core = core;
                    Object cmObj = svc.getSystemService("connectivity");
                    ConnectivityManager cm = (cmObj instanceof ConnectivityManager) ? (ConnectivityManager) cmObj : null;
                    if (cm != null) {
                        svc.connectivityManager = cm;
                        // Network-change tracking is reset before the DefaultNetworkCallback is
                        // registered. A registration failure is ignored, and networkCallback stays
                        // set.
                        svc.lastNetworkChangeTime = SystemClock.elapsedRealtime();
                        svc.pendingMessage = "";
                        DefaultNetworkCallback callback = new DefaultNetworkCallback(1, svc);
                        svc.networkCallback = callback;
                        try {
                            cm.registerDefaultNetworkCallback(callback);
                        } catch (Throwable ignored) {}
                    }

                    String savedConfig_ = null;
                    try {
                        // A save failure is only logged. commitConfig is then null when it is
                        // passed to VpnCommit.
                        savedConfig_ = ConfigStore.saveConfig(cfg);
                    } catch (Throwable e) {
                        Log.e("ExampleVpn", "保存配置失败(不影响本次连接)", e);
                    }
                    final String commitConfig = savedConfig_;
                    // 只有代次仍是最新时才提交本次连接。
                    boolean stillLive = false;
                    if (!svc.destroyed) {
                        session.VpnSessionHolder holder = LumiVpnService.epochHolder;
                        VpnCommit commit = new VpnCommit(0, generation, svc, commitConfig);
                        // The check and the commit happen together under the holder's monitor. No
                        // thread synchronizing on it, such as ReconnectTask, can change latest
                        // between them.
                        synchronized (holder) {
                            if (generation == holder.latest) {
                                commit.invoke();
                                stillLive = true;
                            }
                        }
                    }
                    // The attempt was not committed because the service was destroyed or the
                    // generation superseded, so the connection is dropped.
                    if (stillLive == false) {
                        svc.teardown();
                        svc.markDisconnectedIfLatest(serviceId);
                        svc.stopIfStale(serviceId);
                    }
                }
            } catch (Throwable e) {
                // Only the latest generation logs its failure; stale attempts clean up without
                // logging.
                boolean latest = LumiVpnService.epochHolder.isLatest(generation);
                if (latest) {
                    // 失败原因带分类前缀
                    String reason = "";
                    if (e instanceof BridgeException) {
                        // Example: an establish refusal gives
                        // "vpn_establish_refused|VpnService.Builder.establish() returned null
                        // (...)". A null message gives just "code|".
                        reason = ((BridgeException) e).code + "|"
                            + (e.getMessage() == null ? "" : e.getMessage());
                    } else {
                        String msg = LumiVpnService.describeError(e);
                        // Errors that are not BridgeException count as permission failures if they
                        // are a SecurityException or the message contains "permission" or "denied", ignoring case.
                        boolean perm = e instanceof SecurityException
                            || StringsKt.contains(msg, "permission", true)
                            || StringsKt.contains(msg, "denied", true);
                        // Example: a SecurityException, or any message containing "Permission
                        // denied", gives "vpn_permission|<text>". Any other error gives
                        // "core_start_failed|<text>".
                        if (perm) {
                            reason = "vpn_permission|" + msg;
                        } else {
                            reason = "core_start_failed|" + msg;
                        }
                    }
                    svc.logConnectFailure(reason, e);
                }
                // Cleanup runs after every failure, whether or not the attempt was the latest.
                svc.teardown();
                svc.markDisconnectedIfLatest(serviceId);
                svc.stopIfStale(serviceId);
            }
        }
        // The task always returns Unit, whichever path was taken.
        return Unit.INSTANCE;
    }
}
