package app.bridge;

import android.content.Context;

import java.util.Map;

/** 创建 "bridge/paywebview" 平台视图,参数为 Map 时传入,否则传 null。 */
public final class PayWebViewFactory extends io.flutter.plugin.platform.h_2 {
    @Override
    public io.flutter.plugin.platform.g_2 a(Context ctx, Object args) {
        // Non-Map arguments are passed as null.
        return new support.PayWebView(ctx, args instanceof Map ? (Map) args : null);
    }
}
