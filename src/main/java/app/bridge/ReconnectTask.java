/*
 * Kotlin no-argument task bound to one VPN service, session generation and start id. It checks the
 * generation against the service's epoch and against the shared epochHolder.
 */
package app.bridge;

import com.weltaza.app.LumiVpnService;

import kotlin.jvm.functions.Function0;

// 会话代次落后时拆除连接；本代次仍最新且未提交时删除上次保存的配置文件。
public final class ReconnectTask implements Function0 {
    public final LumiVpnService service;
    public final long generation;
    public final int id;

    public ReconnectTask(LumiVpnService service, long generation, int id) {
        this.service = service;
        this.generation = generation;
        this.id = id;
    }

    @Override
    public Object invoke() {
        LumiVpnService svc = service;
        long sessionGen = generation;
        int startId = id;
        // Only when sessionEpoch has fallen below this task's generation does the task tear down
        // and pass the start id to the two follow-up calls.
        if (svc.sessionEpoch < sessionGen) {
            svc.teardown();
            svc.markDisconnectedIfLatest(startId);
            svc.stopIfStale(startId);
        }
        session.VpnSessionHolder holder = LumiVpnService.epochHolder;
        synchronized (holder) {
            // This runs under the holder's monitor, the same one StartVpnTask commits under.
            // Example: with latest 5, committed 4 and generation 5, the file is deleted; with
            // committed 5, or a newer latest, it is kept.
            if (sessionGen == holder.latest && holder.committed < sessionGen) {
                svc.getLastConfigFile().delete();
            }
        }
        // The task always returns Boolean true, whichever branches ran.
        return true;
    }
}
