/*
 * Adapts a Kotlin one-argument function to a ReplyHandler. The argument is unboxed as a boolean,
 * so null or a non-Boolean throws. The handler receives true only when the argument is true and
 * enabled was set, and false otherwise.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// 只有在启用且传入结果为 true 时才回复 true。
public final class EnabledApprovalCallback implements Function1 {
    public final ReplyHandler target;
    public final boolean enabled;

    public EnabledApprovalCallback(ReplyHandler target, boolean enabled) {
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object obj) {
        boolean allowed = (boolean) obj;
        Boolean approved = allowed && enabled ? true : false;
        target.invoke(approved);
        return Unit.INSTANCE;
    }
}
