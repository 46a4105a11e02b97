// Stand-in for the support chat SDK's message (the SDK is not served).
package im.crisp.client.external.data.message;

public final class Message {
    public final String text;

    public Message(String text) { this.text = text; }
}
