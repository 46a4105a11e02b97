// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package channel;

import messages.ChannelCall;
import results.ResultCallback;

public interface CallHandler {
    void onMethodCall(ChannelCall call, ResultCallback result);
}
