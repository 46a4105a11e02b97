/*
 * Runs a URL test of a config string through Mobile on the calling thread and hands the outcome to
 * a Flutter Result on the UI thread. When kind is 0, it waits for the test's output and sends it
 * back. Any other kind only starts the test and replies at once.
 */
package app.bridge;

import com.weltaza.app.MainActivity;

import dispatch.DelayedTask;
import io.flutter.plugin.common.MethodChannel.Result;
import io.lumi.core.mobile.Mobile;
import ui.ReplyTask;

public final class ConfigUrlTestTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Result callback;
    public final String config;

    public ConfigUrlTestTask(String config, MainActivity activity, Result cb, int kind) {
        this.kind = kind;
        this.config = config;
        this.activity = activity;
        this.callback = cb;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivity activity = this.activity;
        String config = this.config;
        Result cb = this.callback;
        switch (i) {
            case 0: {
                String string = "{}";
                try {
                    string = Mobile.urlTestConfig(config);
                } catch (Throwable ignored) {
                    // 失敗時回傳 "{}"
                }
                // The reply is posted only while the activity is neither finishing nor destroyed,
                // so in those cases cb never receives an answer.
                boolean finishing = activity.isFinishing();
                if (!finishing) {
                    boolean destroyed = activity.isDestroyed();
                    if (!destroyed) {
                        activity.runOnUiThread(new DelayedTask(cb, 19, string));
                    }
                }
                return;
            }
            default: {
                try {
                    Mobile.urlTestConfigStart(config);
                } catch (Throwable ignored) {
                    // 忽略啟動失敗
                }
                // This reply is posted even when the start call threw, and the activity's state is
                // not checked first.
                activity.runOnUiThread(new ReplyTask(18, cb));
                return;
            }
        }
    }
}
