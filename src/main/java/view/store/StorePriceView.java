package view.store;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shrinks its text until it fits its width on one line,
 * but never below {@link #MIN_SP}.
 */
public class StorePriceView extends AppCompatTextView {

    /**
     * The smallest text size the view shrinks to, in sp.
     */
    private static final float MIN_SP = 10f;

    private final float maxPx;
    private final TextPaint probe = new TextPaint();

    public StorePriceView(Context context) {
        this(context, null);
    }

    public StorePriceView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StorePriceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflated size is the maximum; shrinking only ever moves below it.
        maxPx = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec)
                - getCompoundPaddingLeft() - getCompoundPaddingRight();

        // An unspecified width has no limit to fit, and a zero width would shrink to the minimum
        // for nothing. In either case the size is left as it is.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
            float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                    getResources().getDisplayMetrics());
            float min = MIN_SP * step;
            float size = maxPx;

            probe.set(getPaint());
            probe.setTextSize(size);
            // Measured unwrapped, as a single line, shrinking one sp at a time.
            while (size - step >= min
                    && Layout.getDesiredWidth(getText(), probe) > width) {
                size -= step;
                probe.setTextSize(size);
            }

            // Only re-set the size when it differs from the one currently set.
            if (Math.abs(getTextSize() - size) > 0.5f) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
