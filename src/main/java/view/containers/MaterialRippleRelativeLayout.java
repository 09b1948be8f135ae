/*
 * A RelativeLayout that draws its own press ripple over its children in dispatchDraw.
 * drawableHotspotChanged records the touch point. setPressed starts a growing circle on press and
 * a fade on release, and the fade's end resets the ripple. The grow and fade animators share the
 * ripple fields; each update invalidates the view so dispatchDraw repaints the circle at the
 * current radius and alpha.
 */
package view.containers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows a Material ripple where it is pressed. The ripple is drawn over the
 * children by the layout itself, not by its background, so it keeps working when the code
 * replaces the background (selected rows, tints, transparent colours).
 */
public class MaterialRippleRelativeLayout extends RelativeLayout {
    private static final String TAG = MaterialRippleRelativeLayout.class.getName();

    /**
     * Opaque grey; the ripple's transparency comes only from the alpha set at draw time.
     */
    private static final int RIPPLE_COLOR = Color.argb(255, 158, 158, 158);
    /**
     * Alpha out of 255 at full strength, so the grey never covers the children fully.
     */
    private static final int RIPPLE_MAX_ALPHA = 64;
    private static final int GROW_DURATION_MS = 350;
    private static final int FADE_DURATION_MS = 250;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 marks "no touch point yet"; startRipple then uses the centre.
     */
    private float rippleX = -1f, rippleY = -1f;
    private float rippleRadius = 0f;
    /**
     * Fraction from 0 to 1 of RIPPLE_MAX_ALPHA; 0 with radius 0 means nothing is drawn.
     */
    private float rippleAlpha = 0f;
    private ValueAnimator growAnimator;
    private ValueAnimator fadeAnimator;

    public MaterialRippleRelativeLayout(Context context) {
        super(context);
        init();
    }

    public MaterialRippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialRippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ripplePaint.setStyle(Paint.Style.FILL);
        ripplePaint.setColor(RIPPLE_COLOR);
    }

    /** The touch point, handed over by View.onTouchEvent before the pressed state changes. */
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        rippleX = x;
        rippleY = y;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Read before super changes it, so only real transitions start or release the ripple, not
        // repeated calls with the same state.
        boolean wasPressed = isPressed();
        super.setPressed(pressed);
        if (pressed && !wasPressed) {
            startRipple();
        } else if (!pressed && wasPressed) {
            releaseRipple();
        }
    }

    private void startRipple() {
        // A new press stops both the grow and any fade still running from the previous press.
        cancelAnimators();
        // A press without a touch point (keyboard, performClick) starts from the centre.
        if (rippleX < 0 || rippleY < 0 || rippleX > getWidth() || rippleY > getHeight()) {
            rippleX = getWidth() / 2f;
            rippleY = getHeight() / 2f;
        }
        rippleAlpha = 1f;
        rippleRadius = 0f;
        // The radius target is computed once at press time from the current size and touch point.
        growAnimator = ValueAnimator.ofFloat(0f, maxRadius());
        growAnimator.setDuration(GROW_DURATION_MS);
        growAnimator.setInterpolator(new DecelerateInterpolator());
        growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleRadius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        growAnimator.start();
        invalidate();
    }

    /** The finger left: the ripple goes on growing while it fades out. */
    private void releaseRipple() {
        // The grow animator is left running, so the circle keeps growing while it fades.
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        // Starts from the current alpha, so a release during an earlier fade doesn't jump back to
        // full strength.
        fadeAnimator = ValueAnimator.ofFloat(rippleAlpha, 0f);
        fadeAnimator.setDuration(FADE_DURATION_MS);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rippleAlpha = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        fadeAnimator.addListener(new ExpandableLayout.EndUnlessCanceled() {
            @Override
            void onEnd() {
                // The grow is stopped only after the fade ends, so the circle grows until it is
                // invisible.
                if (growAnimator != null) {
                    growAnimator.cancel();
                    growAnimator = null;
                }
                rippleAlpha = 0f;
                rippleRadius = 0f;
                // Clears the touch point, so a later press without a hotspot starts from the
                // centre.
                rippleX = -1f;
                rippleY = -1f;
                invalidate();
            }
        });
        fadeAnimator.start();
    }

    private float maxRadius() {
        // Distance from the touch point to the farthest corner, so the ripple covers the view.
        float dx = Math.max(rippleX, getWidth() - rippleX);
        float dy = Math.max(rippleY, getHeight() - rippleY);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void cancelAnimators() {
        if (growAnimator != null) {
            growAnimator.cancel();
            growAnimator = null;
        }
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleAlpha > 0f && rippleRadius > 0f) {
            // Half-way through a fade, alpha 0.5 paints at round(64 × 0.5) = 32.
            ripplePaint.setAlpha(Math.round(RIPPLE_MAX_ALPHA * rippleAlpha));
            int save = canvas.save();
            // Clipped to the view's bounds, so the circle doesn't spill outside even if the canvas
            // allows drawing there.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the animators on detach keeps them from invalidating a detached view, and
        // zeroing alpha and radius means nothing is drawn when the view comes back.
        cancelAnimators();
        rippleAlpha = 0f;
        rippleRadius = 0f;
        super.onDetachedFromWindow();
    }
}
