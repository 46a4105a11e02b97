/*
 * Function1 that ignores its argument and returns whatever target.invoke() returns; kind is stored
 * but never read here.
 */
package support;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// 把任务结果回调接到一个不关心结果的后续动作上。
public final class CallbackAdapter implements Function1 {
    public final int kind;
    public final Function0 target;

    public CallbackAdapter(int kind, Function0 target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke(Object value) {
        return target.invoke();
    }
}
