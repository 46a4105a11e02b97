package app.bridge;

import kotlin.jvm.functions.Function0;

// forgetSavedConfig 的重置任务结束后，经 relay 回复是否已清除。
public final class ForgetCompletion implements Function0 {
    public final ReplyHandler relay;
    public final boolean cleared;

    public ForgetCompletion(ReplyHandler relay, boolean cleared) {
        this.relay = relay;
        this.cleared = cleared;
    }

    @Override
    public Object invoke() {
        return relay.invoke(cleared);
    }
}
