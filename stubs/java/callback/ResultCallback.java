// Stand-in for Flutter's MethodChannel.Result under another name: reply(x) is success(x).
package callback;

public interface ResultCallback {
    void reply(Object result);
}
