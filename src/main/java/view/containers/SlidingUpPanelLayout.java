/*
 * Lays out two children, main content then panel, and moves the panel vertically between
 * collapsed, expanded and hidden positions. The panel's position is kept as slideOffset;
 * computePanelTopPosition maps it to a top pixel and computeSlideOffset maps it back. onLayout
 * places the panel from that offset, while finger drags through ViewDragHelper and settle
 * animations through a ValueAnimator in smoothSlideTo move it directly and report through
 * onPanelDragged. When motion stops, applyRestingState derives the state from the offset and asks
 * for a layout. firstLayout marks that the next layout must rebuild the offset from the state,
 * which happens after attach, size change or restore.
 */
package view.containers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.customview.widget.ViewDragHelper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sliding player panel. It holds two children: the main content (first) and the panel
 * (second). The panel shows its top panelHeight pixels at the bottom when COLLAPSED and covers the
 * layout when EXPANDED; it can be dragged up and down, flung, or moved by setPanelState, and it can
 * be HIDDEN below the bottom edge. The main content is laid out above the collapsed panel and is
 * darkened while the panel covers it. A scrollable view inside the panel (setScrollableView) keeps
 * its own vertical scrolling while the panel is expanded: the panel is dragged down only once that
 * view is scrolled to its top. Listeners hear every slide step and every state change.
 */
public class SlidingUpPanelLayout extends ViewGroup {
    private static final String TAG = SlidingUpPanelLayout.class.getName();

    /**
     * Visible strip height of the collapsed panel in dp, converted to pixels in the constructor.
     */
    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    /**
     * Colour of the shade over covered main content; drawChild uses only its alpha byte, scaled by
     * slideOffset.
     */
    private static final int DEFAULT_FADE_COLOR = 0x99000000;
    /**
     * Duration of a full 0-to-1 settle; shorter moves get proportionally less, with a 120 ms
     * floor.
     */
    private static final int SETTLE_DURATION_MS = 300;
    private static final int MIN_FLING_VELOCITY_DP = 400;
    /**
     * Bundle keys for the parent's saved state and for the panel state's enum name.
     */
    private static final String STATE_SUPER = "super_state";
    private static final String STATE_PANEL = "panel_state";

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    public interface PanelSlideListener {
        /**
         * @param slideOffset 0 collapsed, 1 expanded, below 0 while sliding out of view
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback without
     * disturbing the loop over them.
     */
    private final CopyOnWriteArrayList<PanelSlideListener> panelSlideListeners = new CopyOnWriteArrayList<>();

    /**
     * Pixels of the panel visible when collapsed; also the height taken from the main content.
     */
    private int panelHeight;
    private PanelState slideState = PanelState.COLLAPSED;
    /**
     * The latest state other than DRAGGING; used when a drag or animation is cut off (detach,
     * save, first layout) to pick a state to rest in.
     */
    private PanelState lastNotDraggingState = PanelState.COLLAPSED;
    /**
     * Panel position as a fraction of slideRange above the collapsed top; onLayout, drawChild and
     * mainViewHeight all read it.
     */
    private float slideOffset;
    /**
     * Panel's measured height minus panelHeight, set in onMeasure: the pixel distance between the
     * collapsed and expanded tops.
     */
    private int slideRange;

    /**
     * Children 0 and 1, reassigned on inflate and on every measure; null when missing.
     */
    private View mainView;
    private View slideableView;
    private View scrollableView;

    private final ViewDragHelper dragHelper;
    /**
     * Non-null only while a settle animation runs; touch handling is blocked during that time.
     */
    private ValueAnimator settleAnimator;
    private final Paint coveredFadePaint = new Paint();
    private final float minFlingVelocity;

    /**
     * Set once a gesture is judged not to be a panel drag, so the rest of that gesture is ignored
     * until the next ACTION_DOWN.
     */
    private boolean isUnableToDrag;
    private float initialMotionX, initialMotionY;
    /**
     * True until the next onLayout; while set, setPanelState stores the state directly and
     * onLayout recomputes slideOffset from it.
     */
    private boolean firstLayout = true;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        panelHeight = dp(DEFAULT_PANEL_HEIGHT_DP);
        minFlingVelocity = dp(MIN_FLING_VELOCITY_DP);
        coveredFadePaint.setColor(DEFAULT_FADE_COLOR);
        setWillNotDraw(false);
        // Sensitivity 1.0 keeps ViewDragHelper's default touch slop.
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
        // Slower releases reach onViewReleased with zero velocity; onViewReleased compares against
        // the same threshold.
        dragHelper.setMinVelocity(minFlingVelocity);
    }

    // ---- public API -------------------------------------------------------------------------

    public PanelState getPanelState() {
        return slideState;
    }

    /**
     * Slides the panel to the state (immediately when not laid out yet). DRAGGING can't be set.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            throw new IllegalArgumentException("Panel state can't be null or DRAGGING");
        }
        // Ignored when disabled, when there is no panel after the first layout, or when the panel
        // is already in that state.
        if (!isEnabled() || (!firstLayout && slideableView == null) || state == slideState) {
            return;
        }
        // A finger drag decides the state itself; a running settle is retargeted.
        if (slideState == PanelState.DRAGGING && settleAnimator == null) {
            return;
        }
        // Before the first layout, or at zero height, there is nothing to animate: the state is
        // stored and onLayout later derives slideOffset from it.
        if (firstLayout || getHeight() == 0) {
            if (slideState == PanelState.HIDDEN && slideableView != null) {
                slideableView.setVisibility(View.VISIBLE);
            }
            setPanelStateInternal(state);
            requestLayout();
            return;
        }
        // Leaving HIDDEN: the panel was made INVISIBLE, so it is shown again before sliding up.
        if (slideState == PanelState.HIDDEN) {
            slideableView.setVisibility(View.VISIBLE);
            requestLayout();
        }
        // Stops any helper drag or settle so only the animator moves the panel.
        dragHelper.abort();
        smoothSlideTo(offsetFor(state));
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int height) {
        if (panelHeight == height) {
            return;
        }
        panelHeight = height;
        if (!firstLayout) {
            requestLayout();
        }
    }

    private boolean isTouchEnabled() {
        // A missing or hidden panel takes no touches.
        return slideableView != null && slideState != PanelState.HIDDEN;
    }

    /**
     * The view inside the panel that scrolls vertically; while the panel is expanded, drags on it
     * scroll it until it is back at its top.
     */
    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        panelSlideListeners.add(listener);
    }

    public void removePanelSlideListener(PanelSlideListener listener) {
        panelSlideListeners.remove(listener);
    }

    // ---- state ------------------------------------------------------------------------------

    private float offsetFor(PanelState state) {
        switch (state) {
            case EXPANDED:
            case ANCHORED:
                // The panel anchors where it expands.
                return 1f;
            case HIDDEN:
                // The offset whose top lies panelHeight below collapsed, so the whole strip is
                // under the bottom edge: with collapsed top 864, panelHeight 136 and slideRange
                // 864 it is (864 - 1000) / 864, about -0.157.
                return computeSlideOffset(computePanelTopPosition(0f) + panelHeight);
            case COLLAPSED:
            default:
                return 0f;
        }
    }

    private void setPanelStateInternal(PanelState state) {
        // Listeners hear only real changes, with the panel view as the first argument.
        if (slideState == state) return;
        PanelState oldState = slideState;
        slideState = state;
        if (state != PanelState.DRAGGING) {
            lastNotDraggingState = state;
        }
        for (PanelSlideListener l : panelSlideListeners) {
            l.onPanelStateChanged(slideableView, oldState, state);
        }
    }

    /** The state the panel rests in at the current offset. */
    private void applyRestingState() {
        // Offsets strictly between 0 and 1 rest as ANCHORED, those below 0 as HIDDEN with the
        // panel made invisible; the final requestLayout lets onMeasure resize the main content for
        // the new state.
        if (slideOffset == 1f) {
            setPanelStateInternal(PanelState.EXPANDED);
        } else if (slideOffset == 0f) {
            setPanelStateInternal(PanelState.COLLAPSED);
        } else if (slideOffset < 0f) {
            setPanelStateInternal(PanelState.HIDDEN);
            slideableView.setVisibility(View.INVISIBLE);
        } else {
            setPanelStateInternal(PanelState.ANCHORED);
        }
        requestLayout();
    }

    private int computePanelTopPosition(float offset) {
        // Example: height 1000, no bottom padding, panelHeight 136, slideRange 864: offset 0 gives
        // top 864, offset 1 gives 0, offset 0.5 gives 432.
        int slidePixelOffset = (int) (offset * slideRange);
        return getMeasuredHeight() - getPaddingBottom() - panelHeight - slidePixelOffset;
    }

    private float computeSlideOffset(int topPosition) {
        // With no range (a panel no taller than panelHeight) every top maps to 0, so even the
        // hidden position resolves to collapsed.
        if (slideRange <= 0) return 0f;
        final int topBoundCollapsed = computePanelTopPosition(0f);
        return (float) (topBoundCollapsed - topPosition) / slideRange;
    }

    private void smoothSlideTo(float target) {
        if (slideableView == null) return;
        // A running settle is cancelled and the new one starts from the current offset; this is
        // how setPanelState retargets mid-animation.
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
        final float start = slideOffset;
        // Nothing to animate: the state is settled from the current offset at once.
        if (start == target) {
            applyRestingState();
            return;
        }
        setPanelStateInternal(PanelState.DRAGGING);
        final ValueAnimator animator = ValueAnimator.ofFloat(start, target);
        // Duration scales with distance: 1.0 gives 300 ms, while 0.25 gives 75, which is raised to
        // the 120 ms floor.
        animator.setDuration(Math.max(120, Math.round(SETTLE_DURATION_MS * Math.min(1f, Math.abs(target - start)))));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame turns the animated offset into a top pixel and moves the panel
                // without a layout pass.
                movePanelTo(computePanelTopPosition((float) animation.getAnimatedValue()));
            }
        });
        animator.addListener(new ExpandableLayout.EndUnlessCanceled() {
            @Override
            void onEnd() {
                // Clearing settleAnimator reopens touch handling; the last move lands exactly on
                // the target's top before the state is derived from it.
                settleAnimator = null;
                movePanelTo(computePanelTopPosition(target));
                applyRestingState();
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    /** Puts the panel's top at newTop and reports the slide. */
    private void movePanelTo(int newTop) {
        if (slideableView == null) return;
        // offsetTopAndBottom shifts the view in place; a later onLayout puts it at the same top
        // because it reads the updated slideOffset.
        int dy = newTop - slideableView.getTop();
        if (dy != 0) {
            slideableView.offsetTopAndBottom(dy);
        }
        onPanelDragged(newTop);
    }

    private void onPanelDragged(int newTop) {
        // slideOffset follows the pixel top, so it turns negative below collapsed.
        slideOffset = computeSlideOffset(newTop);
        for (PanelSlideListener l : panelSlideListeners) {
            l.onPanelSlide(slideableView, slideOffset);
        }
        // Below the collapsed position the main content grows into the freed space.
        if (slideOffset <= 0f && mainView != null) {
            // mainViewHeight depends on a negative slideOffset, so the main content is re-measured
            // as the panel sinks.
            mainView.requestLayout();
        }
        invalidate();
    }

    // ---- measure / layout -------------------------------------------------------------------

    @Override
    public void requestLayout() {
        LayoutDiag.requested();
        super.requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forces the next onLayout to rebuild slideOffset from the stored state after
        // reattachment.
        firstLayout = true;
        LayoutDiag.attach(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (settleAnimator != null) {
            // A cut-off settle leaves the panel between positions; the state falls back to the
            // last resting one, and firstLayout makes the next layout place the panel there.
            settleAnimator.cancel();
            settleAnimator = null;
            if (slideState == PanelState.DRAGGING) {
                slideState = lastNotDraggingState;
            }
        }
        super.onDetachedFromWindow();
        firstLayout = true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are known once inflated, before the first measure.
        assignChildren();
    }

    private void assignChildren() {
        mainView = getChildCount() > 0 ? getChildAt(0) : null;
        slideableView = getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutDiag.measured();
        // Re-read on every measure so children added or removed in code are picked up.
        assignChildren();
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the spec sizes as its own whatever their mode, so wrap_content gets the full
        // available size.
        setMeasuredDimension(widthSize, heightSize);

        final int layoutHeight = heightSize - getPaddingTop() - getPaddingBottom();
        final int layoutWidth = widthSize - getPaddingLeft() - getPaddingRight();

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = child.getLayoutParams();
            if (child.getVisibility() == GONE) {
                continue;
            }
            int height = layoutHeight;
            int width = layoutWidth;
            if (child == mainView) {
                // The main content is always measured EXACTLY at the mainViewHeight value,
                // whatever its own layout height.
                height = mainViewHeight(layoutHeight);
            }
            int childWidthSpec;
            if (lp.width == LayoutParams.WRAP_CONTENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            } else if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            }
            int childHeightSpec;
            if (child == mainView || lp.height == LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }
            child.measure(childWidthSpec, childHeightSpec);
            if (child == slideableView) {
                // Example: a panel measured 1000 with panelHeight 136 gives slideRange 864; a
                // panel no taller than panelHeight gets 0 and cannot slide.
                slideRange = Math.max(0, slideableView.getMeasuredHeight() - panelHeight);
            }
        }
    }

    /**
     * The main content ends where the collapsed panel starts; when the panel is hidden or
     * sliding out of view it takes the freed space.
     */
    private int mainViewHeight(int layoutHeight) {
        if (slideState == PanelState.HIDDEN) {
            return layoutHeight;
        }
        // Example: layoutHeight 1000 with panelHeight 136 gives 864.
        int collapsedHeight = Math.max(0, layoutHeight - panelHeight);
        if (slideOffset < 0f && slideRange > 0) {
            // Part of the collapsed panel is below the bottom edge.
            int hiddenPart = Math.round(-slideOffset * slideRange);
            return Math.min(layoutHeight, collapsedHeight + hiddenPart);
        }
        return collapsedHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();

        if (firstLayout) {
            // A DRAGGING state here means motion was cut off, so its last resting state is used
            // instead.
            slideOffset = offsetFor(slideState == PanelState.DRAGGING ? lastNotDraggingState : slideState);
            if (slideState == PanelState.DRAGGING) {
                slideState = lastNotDraggingState;
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int childHeight = child.getMeasuredHeight();
            int childTop = paddingTop;
            // Only the panel's top depends on the offset; every other child starts at the top
            // padding, and all start at the left padding.
            if (child == slideableView) {
                childTop = computePanelTopPosition(slideOffset);
            }
            final int childLeft = paddingLeft;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + childHeight);
        }

        if (slideableView != null) {
            // A layout that starts HIDDEN hides the panel at once, as applyRestingState does after
            // a slide.
            if (firstLayout && slideState == PanelState.HIDDEN) {
                slideableView.setVisibility(View.INVISIBLE);
            }
        }
        firstLayout = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height change moves the pixel top of every offset, so the next layout recomputes
        // slideOffset from the state.
        if (h != oldh) {
            firstLayout = true;
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only the main content needs special drawing, and only while the panel is visible.
        if (child != mainView || slideableView == null || slideableView.getVisibility() != VISIBLE) {
            return super.drawChild(canvas, child, drawingTime);
        }
        final int save = canvas.save();
        // Only the part of the main content above the panel is drawn.
        canvas.clipRect(0, 0, getWidth(), Math.max(0, slideableView.getTop()));
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        if (slideOffset > 0f) {
            // Darkens the covered content as the panel rises.
            final int baseAlpha = (DEFAULT_FADE_COLOR & 0xff000000) >>> 24;
            coveredFadePaint.setAlpha((int) (baseAlpha * Math.min(1f, slideOffset)));
            canvas.drawRect(0, 0, getWidth(), slideableView.getTop(), coveredFadePaint);
        }
        return result;
    }

    @Override
    public void computeScroll() {
        // Keeps any ViewDragHelper settle running frame by frame.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    // ---- touch ------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        // No interception while disabled, without a touchable panel, during a settle animation, or
        // after a gesture was given up, until its next DOWN.
        if (!isEnabled() || !isTouchEnabled() || settleAnimator != null
                || (isUnableToDrag && action != MotionEvent.ACTION_DOWN)) {
            dragHelper.abort();
            return false;
        }
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isUnableToDrag = false;
                initialMotionX = x;
                initialMotionY = y;
                // Gestures that start outside the panel are never panel drags.
                if (!isViewUnder(slideableView, (int) x, (int) y)) {
                    dragHelper.cancel();
                    isUnableToDrag = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                final float adx = Math.abs(x - initialMotionX);
                final float ady = Math.abs(y - initialMotionY);
                final int slop = dragHelper.getTouchSlop();
                // Nothing is decided until the finger moves past the touch slop in some direction.
                if (ady > slop || adx > slop) {
                    // Sideways gestures belong to the panel's children (seek bars, pagers).
                    if (adx > ady) {
                        dragHelper.cancel();
                        isUnableToDrag = true;
                        return false;
                    }
                    // An expanded panel leaves vertical drags on its scrollable view to that view,
                    // unless it is at its top and the finger moves down.
                    if (slideState == PanelState.EXPANDED && scrollableView != null
                            && isViewUnder(scrollableView, (int) initialMotionX, (int) initialMotionY)) {
                        boolean movingDown = y > initialMotionY;
                        if (!movingDown || scrollableView.canScrollVertically(-1)) {
                            dragHelper.cancel();
                            isUnableToDrag = true;
                            return false;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A drag in progress is ended by the helper here, so the release reaches
                // onViewReleased.
                if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
                    dragHelper.processTouchEvent(ev);
                    return true;
                }
                break;
        }
        // Otherwise the helper decides, capturing the panel through tryCaptureView.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || !isTouchEnabled() || settleAnimator != null) {
            return super.onTouchEvent(ev);
        }
        try {
            // Exceptions from the helper are printed and the event is refused.
            dragHelper.processTouchEvent(ev);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // Events are consumed while the panel is captured or under the finger, so a DOWN on the
        // panel keeps the gesture coming here.
        return dragHelper.getCapturedView() != null
                || isViewUnder(slideableView, (int) ev.getX(), (int) ev.getY());
    }

    /**
     * x and y are in this layout's coordinates; the two views' screen positions are compared, so
     * the view may sit at any depth inside the panel.
     */
    private boolean isViewUnder(View view, int x, int y) {
        if (view == null) return false;
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be captured, and never after the gesture was given up.
            return !isUnableToDrag && child == slideableView;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // Capture starts a finger drag; setPanelState won't interrupt it while no animator
            // runs.
            setPanelStateInternal(PanelState.DRAGGING);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Covers the helper going idle with no settle animation running; while one runs, its
            // end settles the state instead.
            if (state == ViewDragHelper.STATE_IDLE && slideState == PanelState.DRAGGING && settleAnimator == null) {
                applyRestingState();
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onPanelDragged(top);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Upward speed is positive here.
            float direction = -yvel;
            float target;
            // Example with minFlingVelocity 800 px/s: an upward fling of 1000 px/s expands, a
            // downward one of 1000 collapses, and a slow release expands only from halfway up; a
            // release never hides the panel.
            if (direction > minFlingVelocity) {
                target = 1f;
            } else if (direction < -minFlingVelocity) {
                target = 0f;
            } else if (slideOffset >= 0.5f) {
                target = 1f;
            } else {
                target = 0f;
            }
            smoothSlideTo(target);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets the helper treat the panel as vertically draggable.
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int collapsedTop = computePanelTopPosition(0f);
            final int expandedTop = computePanelTopPosition(1f);
            // Drags stay between the expanded and collapsed tops, so a finger never pushes the
            // panel below collapsed.
            return Math.min(Math.max(top, expandedTop), collapsedTop);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Horizontal movement is cancelled by returning the current left.
            return child.getLeft();
        }
    }

    // ---- saved state ------------------------------------------------------------------------

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        // DRAGGING is never saved; the last resting state stands in for it.
        bundle.putString(STATE_PANEL, (slideState != PanelState.DRAGGING ? slideState : lastNotDraggingState).name());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            try {
                String name = bundle.getString(STATE_PANEL);
                if (name != null) {
                    // The restored state takes effect at the next layout through firstLayout; an
                    // unknown name is printed and ignored.
                    slideState = PanelState.valueOf(name);
                    lastNotDraggingState = slideState;
                    firstLayout = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The parent's own state is unwrapped from the bundle before being passed up.
            state = bundle.getParcelable(STATE_SUPER);
        }
        super.onRestoreInstanceState(state);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
