/*
 * Base for the predictive-back scaling helpers. It holds the target view, an easing curve for
 * gesture progress, and three animation durations resolved from theme motion attributes when the
 * object is built. The values 300, 150 and 100 ms are passed as defaults for those lookups.
 */
package app.elrivio;

import android.content.Context;
import android.view.View;
import android.view.animation.PathInterpolator;

import backgesture.BackGestureState;

import com.weltaza.app.R;

import themeutil.ThemeUtils;

public abstract class BackProgressBase {
    public final int mediumAnimationDurationMs;
    public final int shortAnimationDurationMs;
    public final int quickAnimationDurationMs;

    public final PathInterpolator progressInterpolator = new PathInterpolator(0.1f, 0.1f, 0f, 1f);
    public final View view;
    public BackGestureState backCallback;

    public BackProgressBase(final View view) {
        this.view = view;
        Context mContext = view.getContext();
        mediumAnimationDurationMs = ThemeUtils.resolveDuration(mContext, R.attr.motionDurationMedium2, 300);
        shortAnimationDurationMs = ThemeUtils.resolveDuration(mContext, R.attr.motionDurationShort3, 150);
        quickAnimationDurationMs = ThemeUtils.resolveDuration(mContext, R.attr.motionDurationShort2, 100);
    }
}
