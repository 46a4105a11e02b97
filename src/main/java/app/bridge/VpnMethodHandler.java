/*
 * Handles Flutter method-channel calls in one of two modes chosen by kind at construction. With
 * kind 0 it dispatches on the method name to start or stop the VPN service, query its state, drive
 * node switching and latency tests, and manage files in app storage. With any other kind it
 * accepts only "request" and hands the HTTP call to the activity's pool. Several cases share state
 * with MainActivity (pendingConfig, pendingResult) and with static LumiVpnService fields
 * (activeService, vpnState, lastError, epochHolder). Work that needs the running service goes
 * through its runWithFallback, with a ReplyHandler wrapping the channel Result as the second
 * argument.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.weltaza.app.LumiVpnService;
import com.weltaza.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.lumi.core.mobile.Mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import support.CallbackAdapter;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Flutter 方法调用处理器:kind 0 处理 VPN 控制与测速相关方法,其余 kind 处理 "request" HTTP 请求。 */
public final class VpnMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * Selects the dispatch branch: 0 for the VPN methods, any other value for the HTTP request
     * branch.
     */
    public final int kind;
    public final MainActivity activity;

    public VpnMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
    // This is read once per call, so cases using svc see the service as it was on entry; stop and
    // forgetSavedConfig re-read activeService themselves.
    LumiVpnService svc = LumiVpnService.activeService;
    switch (call.method) {
        case "start": {
            String config = (String) call.argument("config");
            if (config == null) config = "";
            // auto=true 表示自动重连调用:授权已被收回时不弹授权框,直接报错
            Object autoArg = call.argument("auto");
            // Only a real Boolean true counts. A missing, null or non-Boolean argument is treated
            // as a manual start.
            boolean auto = Boolean.TRUE.equals(autoArg instanceof Boolean ? (Boolean) autoArg : null);
            // prepare 返回 null 表示已授权;返回 Intent 表示需要弹授权框,保存 Result 等待回调
            Intent prepIntent = VpnService.prepare(activity);
            if (prepIntent != null) {
                if (auto) {
                    result.error("vpn_prepare_needed", "系统的 VPN 授权已收回(多半是别的 VPN 应用接管了),自动重连不弹授权框,需要用户手动点一次连接", null);
                    return;
                }
                // The activity has a single pendingResult slot, so a second start while consent is
                // pending is rejected at once.
                if (activity.pendingResult != null) {
                    result.error("vpn_prepare_in_progress", "VPN 授权正在进行中,请稍候", null);
                    return;
                }
                // The config and Result are parked on the activity before the launch. If the
                // launch throws, both are cleared so a later start is not rejected as in progress.
                activity.pendingConfig = config;
                activity.pendingResult = result;
                try {
                    activity.startActivityForResult(prepIntent, 28673);
                } catch (Throwable t) {
                    activity.pendingConfig = null;
                    activity.pendingResult = null;
                    result.error("vpn_prepare_failed", t.getMessage(), null);
                }
                return;
            }
            // VPN 权限已批准,直接启动服务
            if (activity.startVpnService(config)) {
                result.success(true);
            } else {
                result.error("vpn_service_start_failed", "拉起 VPN 服务失败(可能被系统后台限制)", null);
            }
            break;
        }
        case "stop": {
            // With no active service there is nothing to stop, so the state is just marked
            // disconnected; the reply is true in both branches.
            if (LumiVpnService.activeService == null) {
                if (LumiVpnService.activeService == null) {
                    LumiVpnService.vpnState = "disconnected";
                }
            } else {
                // A failure to deliver the stop intent is swallowed, so a true reply does not
                // confirm that the service stopped.
                Intent stopIntent = new Intent(activity, LumiVpnService.class)
                        .setAction(LumiVpnService.ACTION_STOP);
                try {
                    activity.startService(stopIntent);
                } catch (Throwable ignored) {}
            }
            result.success(true);
            break;
        }
        case "status": {
            result.success(LumiVpnService.vpnState);
            break;
        }
        case "stats": {
            // Without a service each status query answers a fixed placeholder at once, here "0,0".
            // Otherwise the service runs a VpnStatusTask and the ReplyHandler holds the Result.
            if (svc == null) { result.success("0,0"); break; }
            svc.runWithFallback(
                new VpnStatusTask(svc, 4),
                new ReplyHandler(result, 5));
            break;
        }
        case "neLog": {
            if (svc == null) { result.success("(未连接)"); break; }
            svc.runWithFallback(
                new VpnStatusTask(svc, 3),
                new ReplyHandler(result, 2));
            break;
        }
        // Monitor start and stop are acknowledged with true and do nothing else in this handler.
        case "stopMonitors": { result.success(true); break; }
        case "startMonitors": {
            result.success(true);
            break;
        }
        case "exitIP": {
            if (svc == null) {
                result.success("");
                break;
            }
            svc.runWithFallback(
                new VpnStatusTask(svc, 2),
                new ReplyHandler(result, 1));
            break;
        }
        case "delays": {
            // Read straight from the service's statsJson field without a task; the reply is an
            // empty JSON object when there is no service or no value.
            String s = svc != null ? svc.statsJson : null;
            result.success(s != null ? s : "{}");
            break;
        }
        case "urltest": {
            // With no service, the test is answered as true rather than as an error.
            if (svc == null) { result.success(true); break; }
            svc.runWithFallback(
                new VpnStatusTask(svc, 5),
                new ReplyHandler(result, 6));
            break;
        }
        case "setMode": {
            String mode = (String) call.argument("mode");
            // A missing mode defaults to "rule". With no service the reply is the string "fail",
            // not a channel error.
            if (mode == null) mode = "rule";
            if (svc == null) { result.success("fail"); break; }
            svc.runWithFallback(
                new NodeTask(1, svc, mode),
                new ReplyHandler(result, 4));
            break;
        }
        case "switchNode": {
            String tag = (String) call.argument("tag");
            if (tag == null) tag = "";
            if (svc == null) { result.success("fail"); break; }
            // Pending tests are cancelled before the switch task is submitted, the same call that
            // urltestOneCancel makes.
            svc.cancelPendingTests();
            svc.runWithFallback(
                new NodeTask(0, svc, tag),
                new ReplyHandler(result, 3));
            break;
        }
        case "urltestOne": {
            String tag = (String) call.argument("tag");
            if (tag == null) tag = "";
            // Without a service the reply is still JSON, with delay -1 and reason NO_SERVICE,
            // instead of a channel error.
            if (svc == null) { result.success("{\"delay\":-1,\"reason\":\"NO_SERVICE\"}"); break; }
            final String fTag = tag;
            // urlTestSeq is read at call time, so the task gets the value current when the request
            // arrived even if it changes before the task runs.
            final long groupSeq = svc.urlTestSeq.get();
            // 以当前测速序号启动单节点测速
            svc.runWithFallback(
                new UrlTestOneTask(1, groupSeq, svc, fTag),
                new ReplyHandler(result, 0));
            break;
        }
        case "lastError": {
            result.success(LumiVpnService.lastError);
            break;
        }
        case "isOnCellular": {
            // 当前活动网络是否为蜂窝(仅按 transport 判定)
            boolean cellular = false;
            try {
                // A missing network or capabilities object gives false, and so does any exception.
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                cellular = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            } catch (Throwable ignored) {}
            result.success(cellular);
            break;
        }
        case "setUrlTestOnCellular": {
            Boolean on = (Boolean) call.argument("on");
            // A null flag means off. Errors from the core library are swallowed, so this case
            // always answers true.
            try { Mobile.setUrlTestOnCellular(on != null && on); } catch (Throwable ignored) {}
            result.success(true);
            break;
        }
        case "setUrlTestTargets": {
            String targets = (String) call.argument("targets");
            try { Mobile.setUrlTestTargets(targets != null ? targets : ""); } catch (Throwable ignored) {}
            result.success(true);
            break;
        }
        case "setClockOffsetMs": {
            Number ms = (Number) call.argument("ms");
            // A missing ms resets the offset to 0. Any Number is accepted and truncated by
            // longValue; for example, 1500.7 becomes 1500.
            try { Mobile.setClockOffsetMs(ms != null ? ms.longValue() : 0L); } catch (Throwable ignored) {}
            result.success(true);
            break;
        }
        case "urltestConfig": {
            String config = (String) call.argument("config");
            if (config == null) config = "";
            final String fConfig = config;
            // 在独立线程中执行配置测速
            new Thread(new ConfigUrlTestTask(fConfig, activity, result, 0)).start();
            break;
        }
        case "urltestConfigStart": {
            // 异步启动配置测速,结果由 urltestConfigDone/Results 轮询获取
            String config = (String) call.argument("config");
            if (config == null) config = "";
            final String fCfg = config;
            // As with urltestConfig, the Result goes to the task and nothing is answered in this
            // case.
            MainActivity.ioExecutor.execute(new ConfigUrlTestTask(fCfg, activity, result, 1));
            break;
        }
        case "urltestConfigDone": {
            // The default is true, so a caller polling for completion is not left waiting when the
            // core call throws.
            boolean done = true;
            try { done = Mobile.urlTestConfigDone(); } catch (Throwable ignored) {}
            result.success(done);
            break;
        }
        case "urltestSetup": {
            // On failure, setup answers an empty string, while results and reasons fall back to
            // "{}".
            String json = "";
            try { json = Mobile.urlTestSetup(); } catch (Throwable ignored) {}
            result.success(json);
            break;
        }
        case "setUrlTestMode": {
            String mode = (String) call.argument("mode");
            try { Mobile.setUrlTestMode(mode != null ? mode : ""); } catch (Throwable ignored) {}
            result.success(true);
            break;
        }
        case "urltestConfigResults": {
            String json = "{}";
            try { json = Mobile.urlTestConfigResults(); } catch (Throwable ignored) {}
            result.success(json);
            break;
        }
        case "urltestConfigReasons": {
            String json = "{}";
            try { json = Mobile.urlTestConfigReasons(); } catch (Throwable ignored) {}
            result.success(json);
            break;
        }
        case "urltestOneCancel": {
            if (svc != null) svc.cancelPendingTests();
            result.success(true);
            break;
        }
        case "writeRuleSet": {
            String name = (String) call.argument("name");
            if (name == null) name = "";
            byte[] bytes = (byte[]) call.argument("bytes");
            if (bytes == null) bytes = new byte[0];
            boolean ok = false;
            try {
                // An empty name writes nothing and answers false.
                if (!name.isEmpty()) {
                    File dir = new File(activity.getFilesDir(), "working");
                    // The mkdirs result is not checked. A failed creation shows up as an exception
                    // from the write, which is caught below and gives false.
                    if (!dir.exists()) dir.mkdirs();
                    File out = new File(dir, name);
                    // Canonical paths resolve ".." and symlinks, so a name like "../x" maps
                    // outside working and fails the prefix check. The trailing separator stops a
                    // sibling such as "working2" from passing.
                    String base = dir.getCanonicalPath() + File.separator;
                    if (out.getCanonicalPath().startsWith(base)) {
                        // An existing file is overwritten. ok becomes true only after both the
                        // write and the close finish without throwing.
                        try (FileOutputStream fos = new FileOutputStream(out)) {
                            fos.write(bytes);
                        }
                        ok = true;
                    }
                }
            } catch (Throwable ignored) {}
            result.success(ok);
            break;
        }
        case "rulesetDir": {
            File dir = new File(activity.getFilesDir(), "working");
            if (!dir.exists()) dir.mkdirs();
            result.success(dir.getAbsolutePath());
            break;
        }
        case "deviceTier": {
            // 设备档位信息;查询失败时返回保守默认值
            Map value;
            try {
                // totalMb is cast to int before it is sent. Any exception from probing or from
                // building the map switches to the fallback map.
                DeviceTierInfo tier = device.DeviceTierProbe.detect(activity);
                value = MapsKt.mapOf(
                        new Pair("tier", tier.tier.name()),
                        new Pair("totalMb", (int) tier.totalMb),
                        new Pair("lowRam", tier.lowRam),
                        new Pair("sdk", tier.sdk),
                        new Pair("reason", tier.reason),
                        new Pair("isTv", activity.isTelevision()));
            } catch (Throwable ignored) {
                // The fallback has the same six keys as the success map, and its reason holds a
                // query-failed note.
                value = MapsKt.mapOf(
                        new Pair("tier", "mid"),
                        new Pair("totalMb", -1),
                        new Pair("lowRam", false),
                        new Pair("sdk", android.os.Build.VERSION.SDK_INT),
                        new Pair("reason", "查询失败"),
                        new Pair("isTv", activity.isTelevision()));
            }
            result.success(value);
            break;
        }
        case "openDateSettings": {
            // 打开系统"日期和时间"设置页;拉不起时返回 false
            boolean opened = false;
            try {
                activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_DATE_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                opened = true;
            } catch (Throwable t) { Log.e("LumiVpn", "打开日期设置失败", t); }
            result.success(opened);
            break;
        }
        case "readCrashLog": {
            // 读取并删除上次崩溃日志(CrashLogHandler 写入的 last_crash.txt);无则返回 ""
            String content = "";
            try {
                File crashFile = new File(activity.getFilesDir(), "last_crash.txt");
                if (crashFile.exists()) {
                    // The file is deleted after a successful read, so each crash is reported once.
                    // If deletion fails, the same text is returned again next time.
                    content = FilesKt.readText(crashFile, Charsets.UTF_8);
                    crashFile.delete();
                }
            } catch (Throwable ignored) {}
            result.success(content);
            break;
        }
        case "forgetSavedConfig": {
            // 登出/换账号:清除待用配置,并作废未决的 VPN 授权回调
            activity.pendingConfig = null;
            if (activity.pendingResult != null) { activity.pendingResult.error("canceled", "account changed", null); }
            activity.pendingResult = null;
            ReplyHandler relay = new ReplyHandler(result, 7);
            // 递增会话代次,使旧会话失效
            long gen0;
            // The increment happens under epochHolder's lock, so concurrent calls each get a
            // distinct value; for example, latest 4 becomes 5 and gen0 is 5.
            synchronized (LumiVpnService.epochHolder) { gen0 = LumiVpnService.epochHolder.latest + 1L; LumiVpnService.epochHolder.latest = gen0; }
            LumiVpnService.lastError = "account_changed|";
            // 删除保存的配置文件;文件不存在也视为已清除
            boolean cleared = false;
            try {
                File savedConfig = new File(activity.getFilesDir(), "last_config.json");
                // cleared is true when the file is absent or deleted, and false if the delete
                // fails or throws.
                if (!savedConfig.exists() || savedConfig.delete()) {
                    cleared = true;
                }
            } catch (Throwable ignored) {}
            LumiVpnService current = LumiVpnService.activeService;
            // With no active service the reply goes out at once through relay, carrying the
            // cleared flag.
            if (current == null) { if (LumiVpnService.activeService == null) LumiVpnService.vpnState = "disconnected"; relay.invoke(cleared); break; }
            ForgetCompletion completion = new ForgetCompletion(relay, cleared);
            // The start id is read before any state change and passed to the reconnect task
            // together with the new generation.
            int startId = current.getLastStartId();
            // Only a service whose epoch is older than gen0 is marked disconnecting and has its
            // tests cancelled; for example, epoch 4 against gen0 5 qualifies, epoch 5 does not.
            // The reconnect task runs in either case.
            if (current.sessionEpoch < gen0) {
                LumiVpnService.vpnState = "disconnecting";
                LumiVpnService.lastError = "account_changed|";
                current.cancelPendingTests();
            }
            // Nothing is answered here. The reply is left to ForgetCompletion, which holds relay
            // and cleared.
            current.runWithFallback(new ReconnectTask(current, gen0, startId), new CallbackAdapter(3, completion));
            break;
        }
        case "appVersion": {
            // 读取当前安装版本:versionName 与 versionCode
            Map value;
            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // getLongVersionCode exists from API 28. Casting its long to int keeps the low 32
                // bits, which hold versionCode.
                int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
                value = MapsKt.mapOf(
                        new Pair("name", pi.versionName != null ? pi.versionName : ""),
                        new Pair("code", code));
            } catch (Throwable t) {
                // On failure the reply is an empty name and code 0.
                value = MapsKt.mapOf(
                        new Pair("name", ""),
                        new Pair("code", 0));
            }
            result.success(value);
            break;
        }
        default:
            // Unknown names get notImplemented, which the Flutter caller sees as a missing-method
            // error.
            result.notImplemented();
    }
    return;
            }
            default: {
                MainActivity activity = this.activity;
    // This branch serves only "request"; any other method is reported as not implemented.
    if (!call.method.equals("request")) { result.notImplemented(); return; }
    String urlStr = (String) call.argument("url");
    if (urlStr == null) urlStr = "";
    String method = (String) call.argument("method");
    // Defaults are an empty URL, GET and no headers; body may remain null.
    if (method == null) method = "GET";
    Map headers = (Map) call.argument("headers");
    if (headers == null) headers = MapsKt.emptyMap();
    String body = (String) call.argument("body");
    // The request runs on the activity's pool and takes the Result with it, so this method returns
    // before any reply is sent.
    activity.pool.execute(
        new HttpRequestTask(activity, method, urlStr, headers, body, result));
            }
        }
    }
}
