// Stand-in for Flutter's PlatformViewRegistry (shrunk name): b maps a view type to its factory.
package io.flutter.plugin.platform;

import java.util.HashMap;

public final class p_2 {
    public final HashMap b = new HashMap();
}
