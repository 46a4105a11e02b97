// Stand-in for Flutter's MethodChannel.Result, the one result type; the other result names are the same thing.
package results;

public interface ResultCallback extends callback.ResultCallback, channel.ResultCallback, reply.Reply {
    @Override
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    @Override
    void notImplemented();

    @Override
    default void reply(Object result) { success(result); }
}
