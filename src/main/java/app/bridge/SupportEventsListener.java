/*
 * Chat SDK event callback whose only reaction is in onSessionLoaded. It snapshots SupportBridge's
 * settings, drops the event when any value is empty, and queues a SupportIntroTask on the bridge's
 * single request thread. All other events are ignored.
 */
package app.bridge;

import android.util.Log;


import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;

import java.util.Map;

import kotlin.text.StringsKt;

public final class SupportEventsListener implements EventsCallback
{
    @Override public void onChatOpened() {}
    @Override public void onChatClosed() {}
    @Override public void onMessageReceived( Message message ) {}
    @Override public void onMessageSent( Message message ) {}
    @Override public void onNotificationReceived( Map notificationData ) {}

    /** 会话加载后，在本桥的请求线程上向服务端报备会话 id，
     * 不阻塞 SDK 的回调线程；不重试。 */
    @Override public void onSessionLoaded(String sessionId)
    {

        // 读取 volatile 配置到局部变量
        String sessionIdTrim = StringsKt.trim( sessionId ).toString();
        String baseUrl = SupportBridge.baseUrl;
        String serviceWebsiteId = SupportBridge.websiteId;

        // The trimmed session id must also be non-empty, so an id made only of whitespace is
        // dropped.
        if ( ( serviceWebsiteId ).isEmpty() || baseUrl.isEmpty() || sessionIdTrim.isEmpty() )
            return ;
        // Only the first eight characters of the id are logged, or fewer if the id is shorter.
        Log.i( "SupportBridge", "迎宾 session=" + sessionIdTrim.substring( 0, Math.min(8, sessionIdTrim.length()) )
                + "…" );
        SupportBridge.requestExecutor.execute(new SupportIntroTask(baseUrl,serviceWebsiteId,sessionIdTrim, 9));
    }
}
