/*
 * Draws a row of rounded bars scaled to the largest value, in a mode set by whichever setter ran
 * last. setBars gives labelled bars with one highest bar accented. setHours gives a thin,
 * unlabelled profile coloured by each bar's share of the maximum. Each setter swaps the arrays and
 * mode and then invalidates, and onDraw recomputes all geometry from the current size on every
 * pass.
 */
package view.pulse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.R;

/** Tiny self-drawn bar chart (labelled bars, or a thin 24-hour profile) */
public class PulseBarsView extends View {
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private long[] values = new long[0];
    private String[] labels; // parallel to values
    private boolean thin;

    public PulseBarsView(Context context) { this(context, null); }

    public PulseBarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar.setStyle(Paint.Style.FILL);
        label.setColor(ContextCompat.getColor(context, R.color.pulse_text_4));
        label.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
        label.setTextAlign(Paint.Align.CENTER);
    }

    public void setBars(long[] values, String[] labels) {
        // A null array becomes empty, which makes onDraw return without drawing anything.
        this.values = values == null ? new long[0] : values;
        this.labels = labels;
        this.thin = false;
        invalidate();
    }

    public void setHours(long[] hourly) {
        // A null array becomes 24 zeros, so onDraw still draws 24 minimum-height stubs instead of
        // returning early.
        this.values = hourly == null ? new long[24] : hourly;
        this.labels = null;
        this.thin = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = values.length;
        if (count == 0 || getWidth() == 0) return;
        float dp = getResources().getDisplayMetrics().density;
        long max = 0;
        int peakIndex = -1;
        for (int i = 0; i < count; i++) {
            // The strict comparison keeps the first index on ties, so only one bar is accented; if
            // no value is above 0, max stays 0 and peakIndex stays -1.
            if (values[i] > max) { max = values[i]; peakIndex = i; }
        }
        // A strip at the bottom is reserved for text only when labels are set; otherwise the bars
        // use the full height.
        float labelHeight = labels != null ? 20f * dp : 0f;
        float chartHeight = getHeight() - labelHeight;
        float gap = thin ? 3f * dp : (count > 8 ? 6f * dp : 10f * dp);
        // Example: width 300px, density 1, 7 labelled bars, gap 10: (300 - 60) / 7 ≈ 34.3px per
        // bar.
        float slot = (getWidth() - gap * (count - 1)) / count;
        float radius = thin ? 3f * dp : Math.min(slot / 2f, (count > 5 ? 6f : 8f) * dp);

        final int youColor = ContextCompat.getColor(getContext(), R.color.pulse_you);
        final int dimColor = ContextCompat.getColor(getContext(),
                thin ? R.color.pulse_you_dim : R.color.pulse_you_bar);
        final int emptyColor = ContextCompat.getColor(getContext(), R.color.pulse_track);

        for (int i = 0; i < count; i++) {
            float left = i * (slot + gap);
            float fraction = max > 0 ? values[i] / (float) max : 0f;
            // The minimum height keeps zero-valued bars visible as stubs, 2dp in thin mode and 4dp
            // otherwise.
            float barHeight = Math.max(thin ? 2f * dp : 4f * dp, fraction * chartHeight);
            if (thin && max > 0) {
                // Example: max 100 and value 70 give fraction 0.7, which is below 0.85 but at
                // least 0.6, so the bar uses pulse_you_bar.
                bar.setColor(fraction >= 0.85f ? youColor
                        : fraction >= 0.6f ? ContextCompat.getColor(getContext(), R.color.pulse_you_bar)
                        : dimColor);
            } else {
                // This branch also covers thin mode when max is 0, where every value is at most 0
                // and so gets the empty colour.
                bar.setColor(values[i] <= 0 ? emptyColor : (i == peakIndex ? youColor : dimColor));
            }
            rect.set(left, chartHeight - barHeight, left + slot, chartHeight);
            canvas.drawRoundRect(rect, radius, radius, bar);
            // Labels shorter than values, or null entries, leave those bars unlabelled.
            if (labels != null && i < labels.length && labels[i] != null) {
                canvas.drawText(labels[i], left + slot / 2f, getHeight() - 4f * dp, label);
            }
        }
    }
}
