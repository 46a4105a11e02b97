// Stand-in for Flutter's engine (not rebuilt): it keeps each channel's handler and its plugins, and lets a caller
// play Dart's part by invoking a method on a channel or creating a platform view by type.
package io.flutter.embedding.engine;

import android.content.Context;

import com.google.firebase.messaging.v_2;

import io.flutter.plugin.platform.g_2;
import io.flutter.plugin.platform.h_2;
import io.flutter.plugin.platform.p_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import channel.CallHandler;
import messages.ChannelCall;
import plugins.EnginePlugin;
import results.ResultCallback;

public class FlutterEngine {
    public final Map<String, CallHandler> channels = new HashMap<>();
    public final List<EnginePlugin> plugins = new ArrayList<>();
    public final p_2 platformViews = new p_2();
    public final v_2 binding;

    public FlutterEngine(Context context) { binding = new v_2(context, platformViews); }

    public void setMethodCallHandler(String channel, CallHandler handler) { channels.put(channel, handler); }

    public void addPlugin(EnginePlugin plugin) {
        plugins.add(plugin);
        plugin.registerPlatformViews(binding);
    }

    /** As Dart would: a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, ResultCallback result) {
        CallHandler handler = channels.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new ChannelCall(method, arguments), result);
    }

    /** The view of the factory registered for the type, or null for an unknown type. */
    public g_2 createPlatformView(String viewType, Object arguments) {
        h_2 factory = (h_2) platformViews.b.get(viewType);
        return factory == null ? null : factory.a((Context) binding.a, arguments);
    }

    public void destroy() {
        for (EnginePlugin plugin : plugins) plugin.onMessageReceived(binding);
        plugins.clear();
        channels.clear();
    }
}
