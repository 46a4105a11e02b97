// Stand-in for Flutter's PlatformViewFactory (shrunk name).
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class h_2 {
    public abstract g_2 a(Context context, Object args);
}
