/*
 * When run, passes the stored value to the Flutter result callback; run never reads kind.
 */
package dispatch;

import io.flutter.plugin.common.MethodChannel.Result;

// 在主线程把 value 回复给 Dart（kind 19：配置测速结果；kind 20：HTTP 请求结果）。
public final class DelayedTask implements Runnable {
    public final Result callback;
    public final int kind;
    public final Object value;

    public DelayedTask(Result callback, int kind, Object value) {
        this.callback = callback;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        callback.success(value);
    }
}
