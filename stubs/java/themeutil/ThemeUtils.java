// Stand-in for Material's MotionUtils.resolveThemeDuration: the theme's integer attribute, or the default.
package themeutil;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils {
    public static int resolveDuration(Context context, int attr, int defaultDuration) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return defaultDuration;
        return value.type == TypedValue.TYPE_INT_DEC || value.type == TypedValue.TYPE_INT_HEX ? value.data : defaultDuration;
    }
}
