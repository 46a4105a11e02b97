package ui;

import callback.ResultCallback;

// 在主线程回复 true（kind 18：配置测速已启动）。
public final class ReplyTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;

    public ReplyTask(int kind, ResultCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.reply(Boolean.TRUE);
    }
}
