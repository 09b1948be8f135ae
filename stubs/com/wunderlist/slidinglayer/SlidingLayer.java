// Stand-in for com.wunderlist.slidinglayer.SlidingLayer (Wunderlist's SlidingLayer library), which no
// registry serves. Written from the app's callers: a layer (a FrameLayout holding, e.g., the side menu)
// that sticks to the right side of its parent and slides in (openLayer) and out (closeLayer), tells its
// OnInteractListener, and, while sliding is enabled, can be dragged back out towards its side.
package com.wunderlist.slidinglayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    private static final int SLIDE_MS = 250;

    public interface OnInteractListener {
        void onOpen();

        /**
         * This stub never calls onShowPreview or onPreviewShowed because it has no preview state,
         * while the library calls them when a layer's preview is opened.
         */
        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }

    private OnInteractListener listener;
    private boolean opened;
    private boolean slidingEnabled = true;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    /**
     * Only FrameLayout reads attrs here, while the library also reads its own layout attributes,
     * such as the side to stick to.
     */
    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A layer starts closed: out of sight beside its side.
        setVisibility(INVISIBLE);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Whether the user may drag the open layer out. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void openLayer(boolean smoothAnimation) {
        if (opened) return;
        opened = true;
        if (listener != null) listener.onOpen();
        setVisibility(VISIBLE);
        slideTo(0, smoothAnimation, true);
    }

    public void closeLayer(boolean smoothAnimation) {
        if (!opened) return;
        opened = false;
        if (listener != null) listener.onClose();
        slideTo(closedX(), smoothAnimation, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!opened) {
            setTranslationX(closedX());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || !opened) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                // A mostly horizontal move towards the layer's side starts a drag.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && towardsSide(dx)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || !opened) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getRawX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && towardsSide(dx)) {
                    dragging = true;
                }
                if (dragging) {
                    // Follows the finger, never past the open position nor past the side.
                    float x = Math.min(closedX(), Math.max(0, dx));
                    setTranslationX(x);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Dragged over a third of its width: it goes; otherwise it slides back.
                    if (Math.abs(getTranslationX()) > getWidth() / 3f) {
                        closeLayer(true);
                    } else {
                        slideTo(0, true, false);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Always the right side in this stub, while the library can stick a layer to any of the four
     * sides of its parent.
     */
    private boolean towardsSide(float dx) {
        return dx > 0;
    }

    private float closedX() {
        return getWidth();
    }

    /** Moves the layer to x; with notify, tells the listener once it is there. */
    private void slideTo(final float x, boolean smooth, final boolean notify) {
        animate().cancel();
        final boolean opening = x == 0;
        if (!smooth) {
            setTranslationX(x);
            if (notify) settled(opening);
            return;
        }
        animate().translationX(x).setDuration(SLIDE_MS).setListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                if (!cancelled && notify) settled(opening);
            }
        });
    }

    private void settled(boolean open) {
        // Only the state the layer was headed for counts; a later open/close takes over.
        if (open != opened) return;
        if (open) {
            if (listener != null) listener.onOpened();
        } else {
            setVisibility(INVISIBLE);
            if (listener != null) listener.onClosed();
        }
    }
}
