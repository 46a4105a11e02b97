/*
 * Runs after this app's package is replaced and does two independent things. First, if a stored
 * reconnect record is within its window, no LumiVpnService instance is active and
 * VpnService.prepare returns null, it starts the VPN service in the background. Second, it reads
 * and removes the in-app install timestamp, and if the install happened within the last ten
 * minutes, it defers work to a DelayedTask. Any failure in the first part breaks out of the
 * labelled block, so the second part always runs.
 */
package com.weltaza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.bridge.ReconnectMarker;
import app.bridge.UpdateVerifier;

import tasks.DelayedTask;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 本包被替换安装后：若仍处于重连窗口内且 VPN 服务未运行、VPN 授权仍有效，
 * 则在后台重新启动 VPN 服务；若更新来自应用内安装且在时限内，则延迟执行后续处理。
 */
public final class UpdateReplacedReceiver extends BroadcastReceiver {
    public static final int STABILITY = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) return;
        Context app = context.getApplicationContext();
        reconnect:
        {
            SharedPreferences sp;
            try {
                sp = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            } catch (Throwable ignored) {
                break reconnect;
            }
            // A missing key or a failed read passes null to parseRecord; a null marker skips the
            // restart.
            String s = null;
            try {
                s = sp.getString("flutter.update_reconnect", null);
            } catch (Throwable ignored) {
            }
            ReconnectMarker marker = UpdateVerifier.parseRecord(s);
            if (marker != null && UpdateVerifier.isWithinWindow(marker, System.currentTimeMillis())) {
                if (LumiVpnService.activeService == null) {
                    boolean vpnAuthorized;
                    try {
                        // 返回 null 表示 VPN 授权仍然有效。
                        vpnAuthorized = VpnService.prepare(app) == null;
                    } catch (Throwable ignored) {
                        vpnAuthorized = false;
                    }
                    if (vpnAuthorized) {
                        // Tagged with the VPN service interface action so the service receives the
                        // same action the system uses to bind VPN services.
                        Intent svc = new Intent(app, LumiVpnService.class)
                                .setAction(VpnService.SERVICE_INTERFACE);
                        try {
                            // From Android O onward, background apps must use
                            // startForegroundService; older versions use a plain startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(app, svc);
                            } else {
                                app.startService(svc);
                            }
                        } catch (Throwable e) {
                            Log.w("AppUpdate", "系统拒绝更新后后台恢复,等打开 App 由 Dart 重连", e);
                            // Only the success log is skipped here; the in-app flag handling below
                            // still runs.
                            break reconnect;
                        }
                        Log.i("AppUpdate", "本包更新完成,沿系统始终开启入口恢复隧道");
                    }
                }
            }
        }
        // 读出「应用内安装」标记后立即清除。
        String inAppFlag = null;
        try {
            // The key is removed even when the read threw, so a stale timestamp is not reused on a
            // later update.
            SharedPreferences sp =
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String flag = null;
            try { flag = sp.getString("flutter.update_inapp_at", null); } catch (Throwable ignored) {}
            sp.edit().remove("flutter.update_inapp_at").apply();
            inAppFlag = flag;
        } catch (Throwable e) {
            Log.w("AppUpdate", "读取更新来源标记失败", e);
        }
        long now = System.currentTimeMillis();
        // Non-numeric text gives null from toLongOrNull, which fails the check below.
        Long installedAt = inAppFlag == null ? null : StringsKt.toLongOrNull(inAppFlag);
        // 标记时间须有效且不晚于当前，且距今不超过 10 分钟。
        boolean recentInAppInstall = installedAt != null && installedAt > 0L && now >= installedAt
                && now - installedAt <= 600000L;
        // For example, a timestamp 120000 ms old passes, while one 700000 ms old fails. A
        // timestamp in the future fails the now >= installedAt test.
        if (recentInAppInstall) {
            // goAsync keeps the broadcast alive past onReceive. The pending result is handed to
            // the DelayedTask posted on the main looper 3000 ms later.
            BroadcastReceiver.PendingResult pending = goAsync();
            Context appContext = context.getApplicationContext();
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new DelayedTask(appContext, 21, pending), 3000L);
        }
    }
}
