package app.bridge;

import android.content.Intent;

/** 一次进行中的应用内安装会话。 */
public final class PendingInstall {
    public final String token;
    public final int sessionId;
    public final InstallResultDispatcher dispatcher;
    /** 待拉起的安装确认界面；拉起后清空。 */
    public Intent confirmIntent;
    public long confirmAtElapsed;
    public boolean confirmShown;
    public boolean needsRelaunch;

    public PendingInstall(String token, int sessionId, InstallResultDispatcher dispatcher) {
        this.token = token;
        this.sessionId = sessionId;
        this.dispatcher = dispatcher;
    }
}
