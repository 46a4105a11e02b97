// Stand-in for Flutter's MethodChannel.MethodCallHandler under another name: handleCrypto is onMethodCall.
package handlers;

import invocation.Invocation;
import messages.ChannelCall;
import reply.Reply;
import results.ResultCallback;

public interface CallHandler extends channel.CallHandler {
    void handleCrypto(Invocation call, Reply result);

    @Override
    default void onMethodCall(ChannelCall call, ResultCallback result) { handleCrypto(call, result); }
}
