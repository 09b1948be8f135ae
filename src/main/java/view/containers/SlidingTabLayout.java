/*
 * Keeps a horizontally scrolling row of tabs in step with a ViewPager. setViewPager adds an inner
 * page-change listener to the pager and builds one tab per adapter page. That listener then moves
 * the TabStrip's underline and the scroll position as the pager scrolls, restyles the tabs on each
 * selection, and passes every callback on to the optional outside listener. A tap on a tab calls
 * setCurrentItem, which comes back through the same listener. setCustomTabView must be called
 * before setViewPager to affect the tabs built there.
 */
package view.containers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import managers.UI.Design;

import objects.DesignPalette;

/**
 * Tab strip for a ViewPager: one tab per page, titled by the adapter's page titles, an underline
 * under the selected tab that follows the pager while it scrolls, taps select the page, and the
 * strip scrolls so the selected tab stays in view. Tabs are inflated from the custom tab layout
 * when one is set, otherwise built as plain TextViews. Colours come from the design palette and
 * are applied again by refreshAllTabViews.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final String TAG = SlidingTabLayout.class.getName();

    /**
     * Sizes in dp and sp; the dp values go through dp() so they scale with screen density, e.g.
     * TITLE_OFFSET_DP 24 becomes 48 pixels at density 2.
     */
    private static final int TITLE_OFFSET_DP = 24;
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_HEIGHT_DP = 3;

    /**
     * Pixels subtracted from a tab's left edge by scrollToTab, fixed at construction from
     * TITLE_OFFSET_DP.
     */
    private final int titleOffset;

    /**
     * Zero means no custom tab layout: populateTabStrip then builds default TextViews, and
     * getTitleView only checks whether the tab itself is a TextView.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    private ViewPager viewPager;
    /**
     * Optional outside listener; the inner listener passes each of its callbacks on to it after
     * the strip has updated.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    private final InternalViewPagerListener internalListener = new InternalViewPagerListener();

    /**
     * The single child of this scroll view; tabs are its children in page order, so a child index
     * equals a page index.
     */
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Makes the strip at least as wide as this view when the tabs together are narrower.
        setFillViewport(true);
        titleOffset = dp(TITLE_OFFSET_DP);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Tabs are inflated from layoutResId; textViewId is the TextView in it that shows the title.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // Only read while tabs are built and titles looked up, so a change takes effect at the
        // next setViewPager or at a rebuild in refreshAllTabViews.
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Pages changes are reported to this listener too, after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so its page changes no longer reach this strip; the
        // same listener object is then added to the new pager.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(internalListener);
        }
        // Old tabs are dropped before the new pager is stored; with a null pager the strip stays
        // empty.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(internalListener);
            populateTabStrip();
        }
    }

    /**
     * Rebuilds the tabs when the pager's page count changed, takes the current titles and applies
     * the palette's colours again (after a theme or colour change).
     */
    public void refreshAllTabViews() {
        try {
            if (viewPager == null || viewPager.getAdapter() == null) {
                return;
            }
            PagerAdapter adapter = viewPager.getAdapter();
            // A different page count can't be patched tab by tab, so the strip is rebuilt;
            // populateTabStrip titles and styles the new tabs itself, hence the return.
            if (adapter.getCount() != tabStrip.getChildCount()) {
                tabStrip.removeAllViews();
                populateTabStrip();
                return;
            }
            // Same count: only the titles change in place, keeping each tab view and its click
            // listener.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                TextView title = getTitleView(tabStrip.getChildAt(i));
                if (title != null) {
                    title.setText(adapter.getPageTitle(i));
                }
            }
            styleTabs();
        } catch (Exception e) {
            // Any failure while refreshing is printed and swallowed, leaving the tabs as far as
            // they got.
            e.printStackTrace();
        }
    }

    private void populateTabStrip() {
        // Called only with viewPager non-null; a pager without an adapter gets no tabs.
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // One listener serves all tabs: the tapped page is found from the view's position among
        // the strip's children, so no index is stored per tab.
        final OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    if (v == tabStrip.getChildAt(i)) {
                        viewPager.setCurrentItem(i);
                        return;
                    }
                }
            }
        };

        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflated with attachToRoot false so tabStrip only supplies the layout params; the
            // view is added explicitly below.
            View tabView = tabViewLayoutId != 0
                    ? LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false)
                    : createDefaultTabView(getContext());
            TextView tabTitleView = getTitleView(tabView);
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
        // Places the underline under the pager's current page before any scroll callback arrives.
        tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
        styleTabs();
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        int padding = dp(TAB_PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);
        // Wrap-content width gives each tab its title's width plus padding; the height fills the
        // strip.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return textView;
    }

    private TextView getTitleView(View tabView) {
        if (tabView == null) return null;
        // With a custom title id the tab is searched for that view; otherwise, or when the found
        // view is missing or not a TextView, the tab itself counts only if it is a TextView, else
        // null and the tab gets no title or colour.
        if (tabViewTextViewId != 0) {
            View title = tabView.findViewById(tabViewTextViewId);
            if (title instanceof TextView) return (TextView) title;
        }
        return tabView instanceof TextView ? (TextView) tabView : null;
    }

    /** Selected tab in the palette's text colour, the others in its faded text colour. */
    private void styleTabs() {
        try {
            DesignPalette p = Design.palette();
            // Without a pager, tab 0 is treated as selected.
            int selected = viewPager != null ? viewPager.getCurrentItem() : 0;
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tab = tabStrip.getChildAt(i);
                // setSelected lets state-list drawables in custom tab layouts show the selected
                // state.
                tab.setSelected(i == selected);
                TextView title = getTitleView(tab);
                if (title != null) {
                    title.setTextColor(i == selected ? p.fg : p.fg3);
                }
            }
            tabStrip.setIndicatorColor(p.primaryText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Brings the current tab back into view, with no partial offset, whenever the strip is
            // attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Out-of-range indexes, such as a pager page beyond the built tabs, are ignored.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: tab left 300, positionOffset 100, titleOffset 48 gives scrollTo(352);
            // HorizontalScrollView keeps the value within its scroll range.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // Keeps part of the previous tab in view.
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private int dp(float value) {
        // Converts dp to whole pixels, rounding to the nearest.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last reported ViewPager scroll state, which onPageSelected uses to tell a selection made
         * while idle from one made during a drag or settle.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // Pixel offset grows with the fraction scrolled past position: tab width 200 and
            // positionOffset 0.5 give 100, so the strip scrolls in step with the pager.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A selection without scrolling (a tab tap, setCurrentItem) moves the indicator here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Colours are updated on every selection, whether or not the pager was scrolling.
            styleTabs();
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tabs; draws the underline of the selected tab, between two tabs while the pager
     * is being scrolled.
     */
    private class TabStrip extends LinearLayout {
        /**
         * Starts with a fixed colour; styleTabs replaces it with the palette's colour.
         */
        private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int indicatorHeight;
        /**
         * Page whose tab the underline starts from and the 0..1 fraction of the way to the next
         * tab, as last given by onViewPagerPageChanged.
         */
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the underline would never be
            // drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = dp(INDICATOR_HEIGHT_DP);
            indicatorPaint.setColor(0xFFEE4A9A);
        }

        void setIndicatorColor(int color) {
            indicatorPaint.setColor(color);
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int childCount = getChildCount();
            if (childCount == 0 || selectedPosition < 0 || selectedPosition >= childCount) {
                return;
            }
            View selectedTitle = getChildAt(selectedPosition);
            float left = selectedTitle.getLeft();
            float right = selectedTitle.getRight();
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                // Between two tabs: slide the underline towards the next one.
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs' edges: current tab 0..100, next
                // 100..300 and offset 0.25 give left 25 and right 150.
                left = selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left;
                right = selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right;
            }
            int height = getHeight();
            // A quarter of the width is cut from each side, so the underline spans the middle
            // half, e.g. 50..150 of a 0..200 tab, along the bottom indicatorHeight pixels.
            float inset = (right - left) / 4f;
            canvas.drawRect(left + inset, height - indicatorHeight, right - inset, height, indicatorPaint);
        }
    }
}
