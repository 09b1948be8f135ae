/*
 * Draws one rounded bar per gain across the full width, rising above the vertical middle for
 * positive gains and falling below it for negative ones. Each bar is scaled to the largest
 * absolute gain, never less than 6.
 */
package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Band display for the equaliser: each band is a signed bar off a zero line,
 * scaled to the strongest gain in view (at least 6).
 */
public class EqBandsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private double[] gains = new double[0];

    public EqBandsView(Context context) {
        this(context, null);
    }

    public EqBandsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Null becomes an empty array, so onDraw can always read length. The array is kept without
     * copying, so later edits to it show on the next redraw.
     */
    public void setGains(double[] gains) {
        this.gains = gains == null ? new double[0] : gains;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bands = gains.length;
        if (bands == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float midline = getHeight() / 2f;

        // With the floor of 6, gains {3, -2} on a view 201 px tall give a first bar of 0.5 × 99.5
        // = 49.75 px.
        double maxGain = 6;
        for (double gain : gains) {
            maxGain = Math.max(maxGain, Math.abs(gain));
        }

        float gap = 4 * density;
        // For a width of 300 px, 5 bands and density 2, the gap is 8 px and each bar is (300 − 32)
        // / 5 = 53.6 px wide.
        float barWidth = (width - gap * (bands - 1)) / bands;

        for (int i = 0; i < bands; i++) {
            float left = i * (barWidth + gap);
            float amount = (float) (gains[i] / maxGain) * (midline - 1);
            // A near-flat band is drawn as a thin line rather than a bar.
            if (Math.abs(amount) < 1.5f * density) {
                paint.setColor(0xFFA99BB0);
                rect.set(left, midline - density, left + barWidth, midline + density);
            } else {
                if (amount > 0) {
                    paint.setColor(0xFFE7B84B);
                    rect.set(left, midline - amount, left + barWidth, midline);
                } else {
                    paint.setColor(0xFFA78BFA);
                    // Here amount is negative, so midline − amount lies below the midline and the
                    // rect keeps its top above its bottom.
                    rect.set(left, midline, left + barWidth, midline - amount);
                }
            }
            canvas.drawRoundRect(rect, 3 * density, 3 * density, paint);
        }
    }
}
