/*
 * A FrameLayout whose measured height is its content height scaled by an expansion factor from 0
 * to 1. It starts collapsed. setExpanded records the target state and animates the factor; each
 * step calls requestLayout, and onMeasure applies the factor. EndUnlessCanceled, shared with the
 * other containers, runs a final step only when an animation ends normally.
 */
package view.containers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows its content expanded or collapsed, animating its height between zero
 * and the content's full height. It starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {
    private static final String TAG = ExpandableLayout.class.getName();

    /**
     * Duration of a full 0-to-1 change; partial changes get a proportional share.
     */
    private static final int DURATION_MS = 300;

    /** 0 = collapsed, 1 = expanded; the measured height is the content height times this. */
    private float expansion = 0f;
    /** The state the layout is in or animating to. */
    private boolean expanded = false;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    public void setExpanded(boolean expand) {
        // Repeated calls with the current state do nothing and don't restart a running animation.
        if (expand == expanded) {
            return;
        }
        expanded = expand;
        animateTo(expand ? 1f : 0f);
    }

    private void animateTo(float target) {
        if (animator != null) {
            // A running animation is cancelled, so its end listener doesn't run; the new one
            // starts from the current expansion, wherever the old one stopped.
            animator.cancel();
            animator = null;
        }
        // Not on screen yet: nothing to animate, the next layout pass uses the new size.
        if (!isAttachedToWindow() || getWidth() == 0) {
            setExpansion(target);
            return;
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        // The time scales with the distance left: collapsing from 0.5 to 0 takes round(300 × 0.5)
        // = 150 ms, and a full change takes 300 ms.
        animator.setDuration(Math.round(DURATION_MS * Math.abs(target - expansion)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((float) animation.getAnimatedValue());
            }
        });
        final float end = target;
        animator.addListener(new EndUnlessCanceled() {
            @Override
            void onEnd() {
                // Lands exactly on the target, in case the last update stopped short of it.
                setExpansion(end);
                animator = null;
            }
        });
        animator.start();
    }

    private void setExpansion(float value) {
        // Skipping equal values avoids a layout request for every frame that doesn't change the
        // size.
        if (expansion == value) {
            return;
        }
        expansion = value;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The children keep their full size and are laid out as if expanded; this layout only
        // shows the part its reduced height uncovers (children are clipped to its bounds).
        int fullHeight = getMeasuredHeight();
        // Content measured at 400 px with expansion 0.25 gives a measured height of round(400 ×
        // 0.25) = 100 px.
        setMeasuredDimension(getMeasuredWidth(), Math.round(fullHeight * expansion));
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            // A cancelled animation would leave expansion partway, so it snaps to the recorded
            // state for when the view is attached again.
            expansion = expanded ? 1f : 0f;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs onEnd when the animation ends, unless it was canceled first. The view containers'
     * animators (this one's, the ripple's fade, the sliding panel's settle) end this way.
     */
    abstract static class EndUnlessCanceled extends AnimatorListenerAdapter {
        private boolean canceled;

        @Override
        public void onAnimationCancel(Animator animation) {
            // Android calls onAnimationEnd after onAnimationCancel, so this flag is what keeps
            // onEnd from running for a cancelled animation.
            canceled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!canceled) {
                onEnd();
            }
        }

        abstract void onEnd();
    }
}
