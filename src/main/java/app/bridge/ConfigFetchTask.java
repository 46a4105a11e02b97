package app.bridge;

import com.weltaza.app.MainActivity;

import dispatch.DelayedTask;
import io.flutter.plugin.common.MethodChannel.Result;
import io.lumi.core.mobile.Mobile;
import ui.ReplyTask;

public final class ConfigFetchTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Result callback;
    public final String url;

    public ConfigFetchTask(String url, MainActivity activity, Result cb, int n) {
        this.kind = n;
        this.url = url;
        this.activity = activity;
        this.callback = cb;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivity activity = this.activity;
        String url = this.url;
        Result cb = this.callback;
        switch (i) {
            case 0: {
                String string = "{}";
                try {
                    string = Mobile.urlTestConfig(url);
                } catch (Throwable ignored) {
                    // 失敗時回傳 "{}"
                }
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
                    Mobile.urlTestConfigStart(url);
                } catch (Throwable ignored) {
                    // 忽略啟動失敗
                }
                activity.runOnUiThread(new ReplyTask(18, cb));
                return;
            }
        }
    }
}
