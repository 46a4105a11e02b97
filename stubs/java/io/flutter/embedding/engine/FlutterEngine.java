// Stand-in for Flutter's engine (not rebuilt): it keeps each channel's handler and its plugins, and lets a caller
// play Dart's part by invoking a method on a channel or creating a platform view by type.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class FlutterEngine {
    public final Map<String, MethodCallHandler> channels = new HashMap<>();
    public final List<FlutterPlugin> plugins = new ArrayList<>();
    public final PlatformViewRegistry platformViews = new PlatformViewRegistry();
    public final FlutterPluginBinding binding;

    public FlutterEngine(Context context) { binding = new FlutterPluginBinding(context, platformViews); }

    public void setMethodCallHandler(String channel, MethodCallHandler handler) { channels.put(channel, handler); }

    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    /** As Dart would: a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, Result result) {
        MethodCallHandler handler = channels.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** The view of the factory registered for the type, or null for an unknown type. */
    public PlatformView createPlatformView(String viewType, Object arguments) {
        PlatformViewFactory factory = (PlatformViewFactory) platformViews.viewFactories.get(viewType);
        return factory == null ? null : factory.create(binding.applicationContext, arguments);
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
        plugins.clear();
        channels.clear();
    }
}
