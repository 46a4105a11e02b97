/*
 * Builds the payment web view platform view on demand, and passes its creation arguments through
 * only when they arrive as a Map.
 */
package app.bridge;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/** 创建 "bridge/paywebview" 平台视图,参数为 Map 时传入,否则传 null。 */
public final class PayWebViewFactory extends PlatformViewFactory {
    @Override
    public PlatformView create(Context ctx, Object args) {
        return new support.PayWebView(ctx, args instanceof Map ? (Map) args : null);
    }
}
