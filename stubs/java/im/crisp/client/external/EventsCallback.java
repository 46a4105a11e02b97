// Stand-in for the support chat SDK's event callback (the SDK is not served).
package im.crisp.client.external;

import im.crisp.client.external.data.message.Message;

import java.util.Map;

public interface EventsCallback {
    void onSessionLoaded(String sessionId);

    void onChatOpened();

    void onChatClosed();

    void onMessageReceived(Message message);

    void onMessageSent(Message message);

    void onNotificationReceived(Map notificationData);
}
