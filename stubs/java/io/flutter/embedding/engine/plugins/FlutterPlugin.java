// Stand-in for Flutter's FlutterPlugin: attached to and detached from the engine, with the engine's binding.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    final class FlutterPluginBinding {
        public final Context applicationContext;
        public final PlatformViewRegistry platformViewRegistry;

        public FlutterPluginBinding(Context applicationContext, PlatformViewRegistry platformViewRegistry) {
            this.applicationContext = applicationContext;
            this.platformViewRegistry = platformViewRegistry;
        }
    }
}
