// Stand-in for Flutter's MethodChannel.Result under another name.
package channel;

public interface ResultCallback {
    void success(Object result);
}
