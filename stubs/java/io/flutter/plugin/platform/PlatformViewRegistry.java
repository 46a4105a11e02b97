// Stand-in for Flutter's PlatformViewRegistry: viewFactories maps a view type to its factory.
package io.flutter.plugin.platform;

import java.util.HashMap;

public final class PlatformViewRegistry {
    public final HashMap viewFactories = new HashMap();
}
