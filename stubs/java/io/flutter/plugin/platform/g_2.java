// Stand-in for Flutter's PlatformView (shrunk name).
package io.flutter.plugin.platform;

import android.view.View;

public interface g_2 {
    View getView();

    void dispose();
}
