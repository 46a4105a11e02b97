package app.bridge;

import android.content.Intent;

import com.google.firebase.messaging.n_2;

/** 一次进行中的应用内安装会话。 */
public final class PendingInstall {
    public final String token;
    public final int sessionId;
    public final n_2 dispatcher;
    /** 待拉起的安装确认界面；拉起后清空。 */
    public Intent confirmIntent;
    public long confirmAtElapsed;
    public boolean confirmShown;
    public boolean needsRelaunch;

    public PendingInstall(String token, int sessionId, n_2 dispatcher) {
        this.token = token;
        this.sessionId = sessionId;
        this.dispatcher = dispatcher;
    }
}
