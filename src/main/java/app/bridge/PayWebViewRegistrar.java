package app.bridge;

import java.util.HashMap;

/** 挂接引擎时注册 "bridge/paywebview" 平台视图工厂(已注册则跳过)。 */
public final class PayWebViewRegistrar implements plugins.EnginePlugin {
    @Override
    public void onMessageReceived(com.google.firebase.messaging.v_2 message) {}

    @Override
    public void registerPlatformViews(com.google.firebase.messaging.v_2 message) {
        io.flutter.plugin.platform.p_2 registry = (io.flutter.plugin.platform.p_2) message.d;
        PayWebViewFactory factory = new PayWebViewFactory();
        HashMap factories = (HashMap) registry.b;
        // An existing entry is kept, so repeated registration leaves the first factory in place.
        if (factories.containsKey("bridge/paywebview")) {
            return;
        }
        factories.put("bridge/paywebview", factory);
    }
}
