// Stand-in for Flutter's PlatformViewFactory.
package io.flutter.plugin.platform;

import android.content.Context;

/**
 * create takes no view id, unlike Flutter's create(context, viewId, args).
 */
public abstract class PlatformViewFactory {
    public abstract PlatformView create(Context context, Object args);
}
