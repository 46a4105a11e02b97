/*
 * Thin wrappers over Android 13 window and intent APIs: one registers a back callback at default
 * priority, the other reads EXTRA_INTENT as a typed Intent.
 */
package app.elrivio;

import android.content.Intent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static Object getExtraIntent(Intent intent) {
        // 使用Android 13+提供的安全Intent获取方法
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

}
