/*
 * Notifications count as usable only when the app's notifications are enabled and, from API 33
 * (TIRAMISU) on, POST_NOTIFICATIONS is granted. Below API 33 the enabled check alone decides.
 */
package permissions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

// 通知是否可用：通知总开关开启，且 API 33 起已授予 POST_NOTIFICATIONS。
public abstract class NotificationPermissions {
    public static boolean isGranted(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is treated as not granted.
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }
}
