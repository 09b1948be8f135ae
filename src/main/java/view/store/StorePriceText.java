package view.store;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

/**
 * Builds the price line printed on a product card: the regular price struck
 * out, the sale price, and the discount as a small pill.
 */
final class StorePriceText {

    private StorePriceText() {
    }

    /**
     * @param from    Regular price, pre-formatted. Struck out.
     * @param to      Sale price, pre-formatted.
     * @param badge   Discount label, e.g. "-50%".
     * @param accent  Sale price and pill fill.
     * @param muted   Colour of the struck-out price.
     * @param density Display density, for the pill's padding.
     */
    static CharSequence sale(String from, String to, String badge,
                             int accent, int muted, float density) {
        SpannableStringBuilder text = new SpannableStringBuilder();

        int a = text.length();
        text.append(from);
        // Each span covers only the text just appended, so the styles of one part never spill into
        // the next.
        text.setSpan(new StrikethroughSpan(), a, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(muted), a, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.8f), a, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The two spaces are plain text and separate the parts at the surrounding size.
        text.append("  ");
        int b = text.length();
        text.append(to);
        text.setSpan(new ForegroundColorSpan(accent), b, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.append("  ");
        int c = text.length();
        // The pill span draws this text itself, inside the pill.
        text.append(badge);
        // The pill span replaces the badge's own rendering, so it must cover exactly the badge
        // characters.
        text.setSpan(new PillSpan(accent, density), c, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    static final class PillSpan extends ReplacementSpan {

        /** Text size of the pill relative to the surrounding text. */
        private static final float SIZE = 0.72f;

        private final int accent;
        private final RectF rect = new RectF();
        private final float padX;
        private final float padY;

        PillSpan(int accent, float density) {
            this.accent = accent;
            padX = 6 * density;
            padY = 2 * density;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                           @Nullable Paint.FontMetricsInt fm) {
            if (fm != null) {
                // The line's font metrics are reported at full size, so the pill never changes the
                // line height.
                paint.getFontMetricsInt(fm);
            }
            float size = paint.getTextSize();
            // The text size is changed on the shared paint for measuring and restored right after,
            // since the same paint draws the rest of the line.
            paint.setTextSize(size * SIZE);
            float width = paint.measureText(text, start, end);
            paint.setTextSize(size);
            // The width must match what draw uses: the shrunken text plus padding on each side.
            return Math.round(width + padX * 2);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, @NonNull Paint paint) {
            float size = paint.getTextSize();
            int color = paint.getColor();
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // mid is the vertical centre of the full-size text, so the pill lines up with the
            // prices beside it.
            float mid = y + (metrics.ascent + metrics.descent) / 2f;

            paint.setTextSize(size * SIZE);
            Paint.FontMetrics small = paint.getFontMetrics();
            float textWidth = paint.measureText(text, start, end);
            // Half the pill's height is half the small text's height plus the vertical padding.
            // Using it as the corner radius makes the ends fully round.
            float half = (small.descent - small.ascent) / 2f + padY;

            rect.set(x, mid - half, x + textWidth + padX * 2, mid + half);
            paint.setColor(ColorUtils.setAlphaComponent(accent, 46));
            canvas.drawRoundRect(rect, half, half, paint);

            paint.setColor(accent);
            canvas.drawText(text, start, end, x + padX,
                    mid - (small.ascent + small.descent) / 2f, paint);

            paint.setTextSize(size);
            // The caller's size and colour are restored, because the paint is shared with the rest
            // of the line.
            paint.setColor(color);
        }
    }
}
