// Stand-in for the support chat SDK's entry (the SDK is not served, and no chat server is reached): it keeps the
// website id and the callbacks; opening the chat starts a session and tells the callbacks.
package im.crisp.client.external;

import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChatEntry {
    public static volatile String websiteId;
    public static volatile String sessionId;
    public static final List<EventsCallback> callbacks = new CopyOnWriteArrayList<>();

    public static void configure(Context context, String id) {
        if (!id.equals(websiteId)) sessionId = null;
        websiteId = id;
    }

    public static void addCallback(EventsCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    /** Opens the chat: a session is started once per website id and each callback learns of it. */
    public static void open(Context context) {
        if (websiteId == null) throw new IllegalStateException("chat is not configured");
        boolean started = sessionId == null;
        if (started) sessionId = "session_" + UUID.randomUUID();
        for (EventsCallback callback : callbacks) {
            callback.onChatOpened();
            if (started) callback.onSessionLoaded(sessionId);
        }
    }
}
