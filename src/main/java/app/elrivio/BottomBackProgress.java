/*
 * Scales a bottom-anchored container while a back gesture progresses, and builds the animator that
 * restores it. applyBackProgress shrinks the view by fixed pixel distances with its bottom edge
 * held in place, and counter-scales children vertically so their content keeps its proportions.
 * createBackAnimator animates the same scale properties back to 1.
 */
package app.elrivio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import animmath.MathUtils;

import com.weltaza.app.R;

import easing.CurveInterpolator;

public final class BottomBackProgress extends BackProgressBase {
    public final float maxScaleXDistance;
    public final float maxScaleYDistance;

    public BottomBackProgress(final View view) {
        super(view);
        Resources resources = view.getResources();
        this.maxScaleXDistance = (float) resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_x_distance);
        this.maxScaleYDistance = (float) resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_y_distance);

    }

    // 底部容器的返回复位动画：容器与子视图的缩放恢复为 1
    public final AnimatorSet createBackAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f));

          // Children get only SCALE_Y reset, because applyBackProgress changes only their scaleY.
          if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View child = viewGroup.getChildAt(i);

                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(child, View.SCALE_Y, 1f));
            }
        }

        animatorSet.setInterpolator(new CurveInterpolator(1));
        return animatorSet;
    }

    public final void applyBackProgress(float backProgress) {
        // Raw progress from 0 to 1 is eased first, so the shrink does not grow linearly with
        // gesture distance.
        backProgress = this.progressInterpolator.getInterpolation(backProgress);
        float viewWidth = (float) this.view.getWidth();
        float viewHeight = (float) this.view.getHeight();
        // An unmeasured view with zero width or height is left untouched, which also avoids
        // dividing by zero.
        if (!(viewWidth <= 0.0F) && !(viewHeight <= 0.0F)) {
            // Pixel distances become scale fractions. For example, a 24 px X distance on a 480 px
            // wide view gives 0.05, so full progress yields scaleX 0.95.
            float width = this.maxScaleXDistance / viewWidth;
            float height = this.maxScaleYDistance / viewHeight;
            float componentXScale = MathUtils.lerp(0.0F, width, backProgress);
            float componentYScale = MathUtils.lerp(0.0F, height, backProgress);
            float scaleX = 1.0F - componentXScale;
            float scaleY = 1.0F - componentYScale;
            if (!Float.isNaN(scaleX) && !Float.isNaN(scaleY)) {
                this.view.setScaleX(scaleX);
                // Putting the pivot on the bottom edge keeps the container's bottom fixed while
                // its height shrinks.
                this.view.setPivotY(viewHeight);
                this.view.setScaleY(scaleY);
                if (this.view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) this.view;
                    for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                        View child = viewGroup.getChildAt(i);
                        // A pivot at minus the child's top lies on the container's top edge, in
                        // the child's coordinates.
                        child.setPivotY((float) (-child.getTop()));
                        // A child scaleY of scaleX/scaleY cancels the extra vertical squash. For
                        // example, scaleX 0.95 and scaleY 0.9 give about 1.056, so child content
                        // ends near 0.95 on both axes. A zero scaleY falls back to 1.
                        child.setScaleY(!((double) scaleY == 0.0D) ? (float) ((double) scaleX / (double) scaleY) : 1.0F);
                    }
                }
            }
        }
    }
}
