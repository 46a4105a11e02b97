package app.bridge;

import android.content.Context;

import java.util.Collections;

/**
 * 用户从安装确认界面回来后仍未收到回执时按 retryDelaysMs 复查；会话已换或界面又被拉起过就停止，
 * 最后一次仍无结果则放弃会话并报告取消。
 */
public final class InstallCheckTask implements Runnable {
    public final PendingInstall session;
    public final long launchCount;
    public final Context context;
    public final int attempt;

    public InstallCheckTask(PendingInstall session, long launchCount, Context context, int attempt) {
        this.session = session;
        this.launchCount = launchCount;
        this.context = context;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        if (InstallSessions.currentSession != session || InstallSessions.launchCount != launchCount) return;
        long[] delays = InstallSessions.retryDelaysMs;
        int next = attempt + 1;
        if (next < delays.length) {
            InstallSessions.mainHandler.postDelayed(new InstallCheckTask(session, launchCount, context, next), delays[next]);
            return;
        }
        InstallSessions.abandonSession(context, session.sessionId);
        InstallSessions.finishSession(session, Collections.singletonMap("outcome", "cancelled"));
    }
}
