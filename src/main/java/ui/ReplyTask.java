/*
 * Replies Boolean.TRUE to the stored Flutter result when run; kind is stored only as a label.
 */
package ui;

import io.flutter.plugin.common.MethodChannel.Result;

// 在主线程回复 true（kind 18：配置测速已启动）。
public final class ReplyTask implements Runnable {
    public final int kind;
    public final Result callback;

    public ReplyTask(int kind, Result callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.success(Boolean.TRUE);
    }
}
