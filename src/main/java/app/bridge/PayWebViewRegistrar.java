/*
 * When attached to an engine, puts the payment web view factory under its view type directly into
 * the registry's factory map, leaving any existing entry in place. Detaching does nothing.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.HashMap;

/** 挂接引擎时注册 "bridge/paywebview" 平台视图工厂(已注册则跳过)。 */
public final class PayWebViewRegistrar implements FlutterPlugin {
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {}

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        PlatformViewRegistry registry = binding.platformViewRegistry;
        PayWebViewFactory factory = new PayWebViewFactory();
        HashMap factories = registry.viewFactories;
        // An earlier registration wins, so a repeated attach keeps the first factory.
        if (factories.containsKey("bridge/paywebview")) {
            return;
        }
        factories.put("bridge/paywebview", factory);
    }
}
