/*
 * Background task whose kind selects the work. Kinds 0 to 5 cast the context to the VPN service;
 * any other kind casts it to MainActivity, so a mismatched context throws ClassCastException. Kind
 * 0 forwards a network change to the core. Kind 1 samples traffic, derives rates and refreshes the
 * notification, or tears down on a fatal core message. Kind 2 returns the exit IP and kind 3 the
 * tail of stderr.log. Kind 4 returns rates as "up,down", and kind 5 stores a URL-test JSON in
 * statsJson. The result is Unit, a String or a SharedPreferences, depending on kind.
 */
package app.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.weltaza.app.LumiVpnService;
import com.weltaza.app.MainActivity;
import com.weltaza.app.R;

import io.lumi.core.mobile.Instance;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

// 按 kind 分派的后台任务：0-5 作用于 VPN 服务，其余返回主界面的 SharedPreferences。
public final class VpnStatusTask implements Function0 {
    public final int kind;
    /**
     * For kinds 0 to 5 this is the VPN service; otherwise it is the MainActivity.
     */
    public final ContextWrapper service;

    public VpnStatusTask(ContextWrapper service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                LumiVpnService svc = (LumiVpnService) service;
                Instance core = svc.core;
                // Without a running core the network change is dropped.
                if (core != null) core.onNetworkChange();
                return Unit.INSTANCE;
            }
            case 1: {
                LumiVpnService svc = (LumiVpnService) service;
                Instance core = svc.core;
                if (core != null) {
                    String fatal = "";
                    try { 
                        // If reading the fatal message throws, the core is treated as healthy.
                        fatal = core.fatal(); 
                    } catch (Throwable ignored) {
                        fatal = "";
                    }
                    // A null or empty fatal message means the core is healthy. Any text leads to
                    // the teardown branch below.
                    if (fatal == null || fatal.length() == 0) {
                        long tbUp = 0, tbDown = 0;
                        try {
                            tbUp = core.trafficUp();
                            tbDown = core.trafficDown();
                        } catch (Throwable t) { 
                            // If the counters cannot be read, the sample is skipped: rates, totals
                            // and the notification stay as they were.
                            return Unit.INSTANCE; 
                        }
                        long nowMs = System.currentTimeMillis();
                        // A baseline of 0 means no earlier sample. The first call only records
                        // totals and time and leaves the rates unchanged.
                        if (svc.trafficBaseline == 0) { 
                            svc.uploadTotal = tbUp; 
                            svc.downloadTotal = tbDown; 
                            svc.trafficBaseline = nowMs; 
                        } else {
                            // Example: 3000000 more bytes downloaded over 1.5 s gives a
                            // downloadRate of 2000000 bytes/s. A gap of 0.2 s or less keeps the
                            // old sample, so the next one spans a longer interval.
                            double dt = (nowMs - svc.trafficBaseline) / 1000.0;
                            if (dt > 0.2) {
                                // Rates are clamped to 0 when a counter reads lower than its
                                // stored total.
                                svc.uploadRate = Math.max(0, (long) ((tbUp - svc.uploadTotal) / dt));
                                svc.downloadRate = Math.max(0, (long) ((tbDown - svc.downloadTotal) / dt));
                                svc.uploadTotal = tbUp; 
                                svc.downloadTotal = tbDown; 
                                svc.trafficBaseline = nowMs;
                            }
                        }
                        // The notification is refreshed only while the global state is
                        // "connected". The title shows download speed, then upload speed; the
                        // subtitle shows the current node, or notif_connected when the node is
                        // empty.
                        if ("connected".equals(LumiVpnService.vpnState)) {
                            String node = "";
                            try { 
                                node = core.currentNode(); 
                            } catch (Throwable ignored) {
                                node = "";
                            }
                            if (node == null) node = "";
                            String title = "\u2193 " + LumiVpnService.formatSpeed(svc.downloadRate) + "    \u2191 " + LumiVpnService.formatSpeed(svc.uploadRate);
                            String subtitle = (node.length() != 0) ? node : svc.getStringRes(R.string.notif_connected);
                            svc.updateNotification(title, subtitle);
                        }
                    } else {
                        // Without a task-specific start id, the fatal path uses the service's last
                        // start id for both follow-up calls.
                        int id = svc.getLastStartId();
                        svc.logConnectFailure("fatal|" + fatal, null);
                        svc.teardown();
                        svc.markDisconnectedIfLatest(id);
                        svc.stopIfStale(id);
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                LumiVpnService svc = (LumiVpnService) service;
                String result = "";
                try {
                    Instance core = svc.core;
                    if (core != null) {
                        String exitIP = core.exitIP();
                        if (exitIP != null) result = exitIP;
                    }
                } catch (Throwable t) {
                    // An exception, a missing core or a null IP each return "".
                    return "";
                }
                return result;
            }
            case 3: {
                LumiVpnService svc = (LumiVpnService) service;
                try {
                    File f = new File(svc.getFilesDir(), "stderr.log");
                    // A missing or empty log returns "(空)".
                    if (!f.exists() || f.length() == 0) return "(空)";
                    int maxBytes = 65536;
                    long size = f.length();
                    // Example: a 100000-byte log gives offset 34464, so the last 65536 bytes are
                    // read. A 10000-byte log is read whole from offset 0.
                    long offset = size > maxBytes ? size - maxBytes : 0;
                    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                        raf.seek(offset);
                        // len is at most 65536, so the int cast cannot overflow.
                        int len = (int) (size - offset);
                        byte[] bytes = new byte[len];
                        raf.readFully(bytes);
                        String content = new String(bytes, StandardCharsets.UTF_8);
                        // Only content read from a non-zero offset drops its first, possibly partial, line.
                        java.util.List<String> lines = StringsKt.lines(offset > 0 ? StringsKt.substringAfter(content, '\n', content) : content);
                        // 只保留最后 200 行
                        int count = lines.size();
                        List<String> lastLines;
                        // Example: with 150 lines, all are kept. With 450 lines, indices 250 to
                        // 449 are kept.
                        if (200 >= count) {
                            lastLines = CollectionsKt.toList(lines);
                        } else {
                            ArrayList<String> tail = new ArrayList<>(200);
                            // Both branches copy the same last 200 lines. Indexing is used only
                            // when the list supports cheap random access.
                            if (lines instanceof RandomAccess) {
                                for (int i = count - 200; i < count; i++) {
                                    tail.add(lines.get(i));
                                }
                            } else {
                                Iterator<String> iterator = lines.listIterator(count - 200);
                                while (iterator.hasNext()) {
                                    tail.add(iterator.next());
                                }
                            }
                            lastLines = tail;
                        }
                        // A limit of -1 means no truncation, so the "..." marker is never added.
                        return CollectionsKt.joinToString(lastLines, "\n", "", "", -1, "...", null);
                    }
                } catch (Throwable t) {
                    // Any read failure returns "(读取失败)".
                    return "(读取失败)";
                }
            }
            case 4: {
                LumiVpnService svc = (LumiVpnService) service;
                // Upload comes first. Example: "1024,2048" means 1024 up and 2048 down, both as
                // computed by kind 1.
                return svc.uploadRate + "," + svc.downloadRate;
            }
            case 5: {
                LumiVpnService svc = (LumiVpnService) service;
                String result = "{}";
                try {
                    Instance core = svc.core;
                    if (core != null) {
                        String urlTestResult = core.urlTestAll();
                        if (urlTestResult != null) result = urlTestResult;
                    }
                } catch (Throwable t) { 
                    result = "{}"; 
                }
                // statsJson is replaced only by a non-empty result other than "{}", so a failure
                // or a missing core keeps the previous value. The task returns "ok" in every case.
                if (result.length() > 0 && !result.equals("{}")) {
                    svc.statsJson = result;
                }
                return "ok";
            }
            default: {
                MainActivity mainService = (MainActivity) service;
                // The same file that resolveLocale reads.
                return mainService.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            }
        }
    }
}
