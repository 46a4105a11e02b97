package app.bridge;

import android.util.Log;

// kind 9：客服会话加载后报备会话 id，再拉取欢迎语；各自失败只记日志。
public final class SupportIntroTask implements Runnable {
    public final String baseUrl;
    public final String websiteId;
    public final String sessionId;
    public final int kind;

    public SupportIntroTask(String baseUrl, String websiteId, String sessionId, int kind) {
        this.baseUrl = baseUrl;
        this.websiteId = websiteId;
        this.sessionId = sessionId;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            SupportBridge.sendIntro(baseUrl, websiteId, sessionId);
        } catch (Throwable e) {
            Log.w("SupportBridge", "报备会话失败", e);
        }
        try {
            SupportBridge.fetchGreeting(baseUrl, websiteId);
        } catch (Throwable e) {
            Log.w("SupportBridge", "拉取欢迎语失败", e);
        }
    }
}
