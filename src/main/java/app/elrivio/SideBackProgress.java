/*
 * Applies predictive-back scaling to a container docked on one side. It stretches or shrinks the
 * container horizontally by fixed pixel distances, depending on which edge the swipe comes from,
 * and shrinks it vertically. Children are rescaled so their content is not distorted. Layout
 * direction is resolved into an absolute left or right edge first, and nothing changes until the
 * view has been measured.
 */
package app.elrivio;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import animmath.MathUtils;

import com.weltaza.app.R;

public final class SideBackProgress extends BackProgressBase {
    public final float maxScaleXGrow;
    public final float maxScaleXShrink;
    public final float maxScaleYDistance;

    public SideBackProgress(final View view) {
        super(view);
        Resources resources = view.getResources();
        this.maxScaleXShrink = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        this.maxScaleXGrow = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        this.maxScaleYDistance = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }

    public final void applySideProgress(float backProgress, boolean isPortraitMode, int swipeEdge) {
        // 通过进度值计算插值值
        float progress = this.progressInterpolator.getInterpolation(backProgress);
        // Masking with 3 leaves 3 for an absolute LEFT edge and 1 for RIGHT (5 & 3).
        int absSwipeEdge = Gravity.getAbsoluteGravity(swipeEdge, this.view.getLayoutDirection()) & 3;
        // 容器靠左侧时为 true
        boolean transVisual = absSwipeEdge == 3;
        // 滑动边与容器所在侧不一致时收缩，否则伸展
        boolean shrink = isPortraitMode != transVisual;
        // 获取view的宽高
        int viewWidth = this.view.getWidth();
        int viewHeight = this.view.getHeight();
        float viewWidth2 = (float) viewWidth;
        if ((!(viewWidth2 <= 0.0F) && !((float) viewHeight <= 0.0F))) {
            // 由view宽高算出缩放比例
            float shrinkRatio = this.maxScaleXShrink / viewWidth2;
            float growRatio = this.maxScaleXGrow / viewWidth2;
            float yRatio = this.maxScaleYDistance / (float) viewHeight;

            // The pivot sits on the left edge in the left case and on the right edge otherwise, so
            // scaling moves toward that side.
            this.view.setPivotX(transVisual ? 0.0F : viewWidth2);
            // The offset runs from 0 to -shrinkRatio or +growRatio. For example, growRatio 0.05 at
            // eased progress 0.5 gives 0.025 and a container scaleX of 1.025.
            float scaleMapOffset = MathUtils.lerp(0.0f, shrink ? -shrinkRatio : growRatio, progress);
            float finalSideContainerScaleX = 1.0f + scaleMapOffset;
            float finalSideContainerScaleY = 1.0F - MathUtils.lerp(0.0F, yRatio, progress);
            if (!(Float.isNaN(finalSideContainerScaleX) || Float.isNaN(finalSideContainerScaleY))) {
                // view整体缩放
                this.view.setScaleX(finalSideContainerScaleX);
                this.view.setScaleY(finalSideContainerScaleY);
                if (this.view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) this.view;

                    for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                        View child = viewGroup.getChildAt(i);
                        float pivotX;
                        // In the left case, (viewWidth - right) + width equals viewWidth - left,
                        // which is the container's right edge in child coordinates. Otherwise the
                        // pivot is at -left, the container's left edge.
                        if (transVisual) {
                            int rightMargin = viewWidth - child.getRight();
                            pivotX = (float) (rightMargin + child.getWidth());
                        } else {
                            pivotX = (float) (-child.getLeft());
                        }

                        child.setPivotX(pivotX);
                        child.setPivotY((float) (-child.getTop()));
                        // 伸展时抵消容器的横向放大
                        float componentScaleX = shrink ? 1.0F : (1.0F - scaleMapOffset);
                        // Child scaleY is (containerX / containerY) times childX. For example,
                        // growing with 1.025 and 0.95 gives childX 0.975 and childY about 1.052,
                        // so the content ends near 1.0 on both axes. A zero container scaleY falls
                        // back to 1.
                        float componentScaleY = (float) (!((double) finalSideContainerScaleY == (double) 0.0F) ? (double) (finalSideContainerScaleX / finalSideContainerScaleY) * (double) componentScaleX : (double) 1.0F);
                        if (!Float.isNaN(componentScaleX) && !Float.isNaN(componentScaleY)) {
                            child.setScaleX(componentScaleX);
                            child.setScaleY(componentScaleY);
                        }
                    }

                }
            }
        }
    }
}
