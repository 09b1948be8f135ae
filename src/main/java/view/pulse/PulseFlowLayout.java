/*
 * Flows the visible children into rows, left to right, or right to left in RTL layouts. onMeasure
 * walks the children once, measuring each with its margins and starting a new row when the running
 * x would pass the inner width; from this it finds the widest row and the total height. onLayout
 * repeats the same wrap test with the stored measured sizes to place each child. The two passes
 * must use the same wrap test and gap, or children would be placed outside the measured box. GONE
 * children are skipped in both passes and take no gap.
 */
package view.pulse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows like words in a paragraph: each child goes to the right of the
 * previous one and a child that does not fit starts a new row. Children are spaced by a fixed
 * gap plus their own margins; right-to-left layouts fill rows from the right.
 */
public class PulseFlowLayout extends ViewGroup {

    /**
     * Pixels between neighbours in a row and between rows: 6 dp rounded, e.g. 12 px at density
     * 2.0.
     */
    private final int gap;

    public PulseFlowLayout(Context context) {
        this(context, null);
    }

    public PulseFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(6f * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, the wrap test never fires, so every child goes in one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each child is measured against the full spec with no space used, so it may be as
            // wide as the parent's inner width; a wider child still sits alone in its row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A child that would pass the edge starts a new row, unless it is the first in its row.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            // widest is taken before the gap is added, so a row's trailing gap is not counted: two
            // 100 px children with a 12 px gap give widest 212 while x moves on to 224.
            widest = Math.max(widest, x);
            x += gap;
            rowHeight = Math.max(rowHeight, h);
        }
        // The last row's height is added here, with no gap below it; with no visible children the
        // height stays 0.
        height += rowHeight;

        int wanted = widest + getPaddingLeft() + getPaddingRight();
        // EXACTLY keeps the parent's width, AT_MOST shrinks to the widest row plus padding but no
        // further than the limit, and UNSPECIFIED takes that wanted width as is.
        int measuredWidth = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : widthMode == MeasureSpec.AT_MOST ? Math.min(wanted, MeasureSpec.getSize(widthMeasureSpec))
                : wanted;
        setMeasuredDimension(measuredWidth,
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int maxWidth = width - getPaddingLeft() - getPaddingRight();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int x = 0, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int w = cw + lp.leftMargin + lp.rightMargin;
            int h = ch + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + w > maxWidth) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            // In RTL, x counts from the inner right edge, so the child's right edge sits x plus
            // its right margin in from that edge.
            int left = rtl ? width - getPaddingRight() - x - lp.rightMargin - cw
                    : getPaddingLeft() + x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + cw, top + ch);
            // Advances exactly as onMeasure does, so both passes wrap at the same children.
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other kind are converted here, keeping their width and height; the margin
        // casts in the measure and layout passes depend on every child having MarginLayoutParams.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }
}
