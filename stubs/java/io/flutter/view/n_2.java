// Stand-in for AndroidX ContextCompat.startForegroundService (shrunk name).
package io.flutter.view;

import android.content.Context;
import android.content.Intent;

public final class n_2 {
    public static void s(Context context, Intent intent) { context.startForegroundService(intent); }
}
