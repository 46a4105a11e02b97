// Stand-in for AndroidX's FastOutSlowInInterpolator (kind 1).
package easing;

import android.view.animation.PathInterpolator;

/**
 * Every kind gets the same curve; kind is only stored.
 */
public final class CurveInterpolator extends PathInterpolator {
    public final int kind;

    public CurveInterpolator(int kind) {
        super(0.4f, 0f, 0.2f, 1f);
        this.kind = kind;
    }
}
