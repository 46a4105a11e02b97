// Stand-in for Flutter's FlutterPlugin: attached to (registerPlatformViews) and detached from the engine.
package plugins;

import com.google.firebase.messaging.v_2;

public interface EnginePlugin {
    void registerPlatformViews(v_2 binding);

    void onMessageReceived(v_2 binding);
}
