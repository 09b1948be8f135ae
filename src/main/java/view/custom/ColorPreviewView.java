/*
 * Draws a fixed layout of shapes scaled by the display density, filled with the picked colour and
 * with light or dark card and line colours. The setters only store a value and call invalidate();
 * onDraw reads the fields and reuses one fill paint, one text paint and one rectangle for every
 * shape. Parts that don't fit the height are skipped rather than squeezed.
 */
package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import objects.DesignPalette;

/**
 * A small mock of the player drawn in the colour being picked: a tinted header bar, a now-playing
 * row with the mark in a coloured disc, a progress line and a button. Light or dark like the app
 * theme.
 */
public class ColorPreviewView extends View {

    /**
     * The single fill paint and the rectangle below are reset for each shape instead of allocating
     * in onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int color = 0xFF7E57C2;
    private boolean dark = true;
    /**
     * Empty by default, and an empty mark draws no text in the disc.
     */
    private String mark = "";

    public ColorPreviewView(Context context) {
        super(context);
        init();
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        // The preview is decorative, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setColor(int color) {
        // Setting the alpha bits keeps the preview opaque even when the passed colour is
        // transparent.
        this.color = color | 0xFF000000;
        invalidate();
    }

    public void setDark(boolean dark) {
        this.dark = dark;
        invalidate();
    }

    /** The short text shown in the coloured disc, e.g. "432". */
    public void setMark(String mark) {
        this.mark = mark == null ? "" : mark;
        invalidate();
    }

    /** White or near-black, whichever reads better on the colour. */
    private int inkOn(int background) {
        // A luminance above 0.5 gets the ON_BRIGHT ink; darker colours get white.
        return ColorUtils.calculateLuminance(background) > 0.5 ? DesignPalette.ON_BRIGHT : Color.WHITE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Before layout the size is zero, and nothing is drawn.
        if (w <= 0 || h <= 0) return;
        // All sizes below are in dp multiplied by this density.
        float d = getResources().getDisplayMetrics().density;
        int card = dark ? DesignPalette.NIGHT : DesignPalette.PAPER;
        int line = dark ? 0x33FFFFFF : 0x26000000;
        int lineStrong = dark ? 0x66FFFFFF : 0x52000000;
        float radius = 14f * d;

        // card
        paint.setColor(card);
        // The card covers the full bounds; rect is reused for the header right after.
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // header bar in the colour, with a soft fade toward the card
        float headerH = Math.min(h * 0.28f, 40f * d);
        paint.setColor(color);
        canvas.save();
        // Clipping to the header height and redrawing the whole rounded card gives rounded top
        // corners and a straight lower edge.
        canvas.clipRect(0, 0, w, headerH);
        canvas.drawRoundRect(rect, radius, radius, paint);
        canvas.restore();
        paint.setColor(ColorUtils.setAlphaComponent(inkOn(color), 200));
        // A 6dp bar, 32% of the width, centred vertically in the header.
        rect.set(14f * d, headerH / 2f - 3f * d, 14f * d + w * 0.32f, headerH / 2f + 3f * d);
        canvas.drawRoundRect(rect, 3f * d, 3f * d, paint);

        // now-playing row: disc with the mark, two text lines
        float pad = 14f * d;
        float rowTop = headerH + 12f * d;
        // The disc leaves 44dp below it, is capped at 44dp and kept to at least 16dp: h = 100dp
        // gives a 28dp header, rowTop 40dp, and disc 100 - 40 - 44 = 16dp.
        float disc = Math.min(h - rowTop - 44f * d, 44f * d);
        if (disc < 16f * d) disc = 16f * d;
        float cx = pad + disc / 2f, cy = rowTop + disc / 2f;
        paint.setColor(color);
        canvas.drawCircle(cx, cy, disc / 2f, paint);
        if (!mark.isEmpty()) {
            text.setColor(inkOn(color));
            text.setTextSize(disc * 0.32f);
            // Shifting the baseline by minus half of descent plus ascent centres the text
            // vertically on cy.
            canvas.drawText(mark, cx, cy - (text.descent() + text.ascent()) / 2f, text);
        }
        float textLeft = pad + disc + 12f * d;
        paint.setColor(lineStrong);
        // Math.max keeps the right edge from passing the left on narrow views.
        rect.set(textLeft, cy - 9f * d, Math.max(textLeft, w - pad - w * 0.18f), cy - 3f * d);
        canvas.drawRoundRect(rect, 3f * d, 3f * d, paint);
        paint.setColor(line);
        rect.set(textLeft, cy + 3f * d, Math.max(textLeft, textLeft + (w - pad - textLeft) * 0.5f), cy + 8f * d);
        canvas.drawRoundRect(rect, 3f * d, 3f * d, paint);

        // progress line: played part in the colour
        float barY = rowTop + disc + 12f * d;
        // The bar is drawn only when 20dp remain below it.
        if (barY + 20f * d < h) {
            paint.setColor(line);
            rect.set(pad, barY, w - pad, barY + 4f * d);
            canvas.drawRoundRect(rect, 2f * d, 2f * d, paint);
            paint.setColor(color);
            // The played part is fixed at 42% of the track, and the knob sits at its right end.
            rect.set(pad, barY, pad + (w - 2 * pad) * 0.42f, barY + 4f * d);
            canvas.drawRoundRect(rect, 2f * d, 2f * d, paint);
            canvas.drawCircle(rect.right, barY + 2f * d, 5f * d, paint);
        }

        // pill button in the colour
        float btnH = 22f * d;
        float btnW = Math.min(w * 0.34f, 96f * d);
        float btnTop = h - btnH - 10f * d;
        // The button is drawn only when its top lies more than 10dp below the bar's top.
        if (btnTop > barY + 10f * d) {
            paint.setColor(color);
            rect.set(w - pad - btnW, btnTop, w - pad, btnTop + btnH);
            canvas.drawRoundRect(rect, btnH / 2f, btnH / 2f, paint);
            paint.setColor(ColorUtils.setAlphaComponent(inkOn(color), 220));
            rect.set(w - pad - btnW * 0.72f, btnTop + btnH / 2f - 2.5f * d,
                    w - pad - btnW * 0.28f, btnTop + btnH / 2f + 2.5f * d);
            canvas.drawRoundRect(rect, 2.5f * d, 2.5f * d, paint);
        }
    }
}
