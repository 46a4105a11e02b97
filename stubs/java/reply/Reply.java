// Stand-in for Flutter's MethodChannel.Result under another name.
package reply;

public interface Reply {
    void success(Object result);

    void notImplemented();
}
