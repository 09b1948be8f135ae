/*
 * Draws a small fixed mock of a player screen that previews where a radio suggestion section would
 * appear for the chosen kind. SEARCH puts a search-bar strip at the top and PLAYING puts two
 * context rows above the section. Every kind then draws one detailed card, one plain card and a
 * row of tiles below them, pushed down by whatever was drawn above. Sizes are dp constants
 * multiplied by screen density, and the card accent comes from the setter except for PULSE, which
 * uses a fixed color.
 */
package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import objects.RadioSuggestSettings;

public class SuggestPreviewView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private RadioSuggestSettings.Kind kind = RadioSuggestSettings.Kind.DISCOVER;
    private int accent = 0xFFEC4899;
    private boolean dimmed;

    public SuggestPreviewView(Context context) {
        super(context);
        // Excluded from the accessibility tree, so screen readers skip the drawing.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setKind(RadioSuggestSettings.Kind kind) {
        this.kind = kind;
        invalidate();
    }

    public void setAccent(int accent) {
        this.accent = accent;
        invalidate();
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        // Dimming uses view alpha, so no redraw is requested.
        setAlpha(dimmed ? 0.40f : 1f);
    }

    @Override
    protected void onDraw(Canvas c) {
        // y tracks the next free top edge, moving down as each optional block is drawn.
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        int a = kind == RadioSuggestSettings.Kind.PULSE ? 0xFF2DD4BF : accent;

        // Miniature player surface.
        fill(c, 0, 0, w, h, 10f * d, 0xFF0D0A11);

        float p = 8f * d;      // container padding
        float g = 5f * d;      // gap
        float y = p;

        // SEARCH bar teaser at the top.
        if (kind == RadioSuggestSettings.Kind.SEARCH) {
            float barH = 12f * d;
            fill(c, p, y, w - p, y + barH, 6f * d, 0xFF2A2630);
            fill(c, p + 6f * d, y + 4f * d, p + 32f * d, y + 8f * d, 2f * d, 0xFFA79FB2);
            y += barH + g;
        }

        // PLAYING context rail -> rows above the new section.
        if (kind == RadioSuggestSettings.Kind.PLAYING) {
            for (int i = 0; i < 2; i++) {
                float rh = 7f * d;
                fill(c, p, y, w - p, y + rh, 3f * d, 0xFF221E28);
                y += rh + g;
            }
        }

        // New section: one detailed card + one plain card.
        float cardH = 50f * d;
        // The detailed card is at most 72dp wide, or 62% of the width left after padding and the
        // gap. At density 1 and width 200, (200 - 16 - 5) * 0.62 ≈ 111, so it is 72 and the plain
        // card takes the remaining 103.
        float t1w = Math.min(72f * d, (w - 2f * p - g) * 0.62f);
        float by = y + cardH;
        card(c, p, y, p + t1w, by, a, d, true);
        card(c, p + t1w + g, y, w - p, by, a, d, false);

        // Row of small tiles below the cards.
        float gy = y + cardH + g;
        float cell = 22f * d;
        // The 0.5 tolerance keeps a last tile that overshoots the right padding by under half a
        // pixel. Each tile's bottom is clipped at the bottom padding.
        for (float x = p; x + cell <= w - p + 0.5f; x += cell + 4f * d) {
            fill(c, x, gy, x + cell, Math.min(gy + cell, h - p), g, 0xFF2A2630);
        }
    }

    // Card with an outline; the detailed one also gets a cover, title lines and a bar.
    private void card(Canvas c, float l, float tt, float ri, float b, int seed, float d, boolean cover) {
        float rad = 9f * d;
        fill(c, l, tt, ri, b, rad, 0xFF1E1A24);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f * d);
        paint.setColor(0x26FFFFFF);
        r.set(l + 0.75f * d, tt + 0.75f * d, ri - 0.75f * d, b - 0.75f * d);
        c.drawRoundRect(r, rad, rad, paint);
        paint.setStyle(Paint.Style.FILL);
        // Details only where they fit legibly.
        if (!cover || ri - l < 50f * d) return;
        float pad = 5f * d;
        float ax = l + pad, ay = tt + pad, asz = 22f * d;
        fill(c, ax, ay, ax + asz, ay + asz, 6f * d, 0xFF3A3442);
        fill(c, ax + 26f * d, ay + 2f * d, ax + 54f * d, ay + 6f * d, 2f * d, 0xFFF6F3F9);
        fill(c, ax + 26f * d, ay + 9f * d, ax + 46f * d, ay + 13f * d, 2f * d, RadioSuggestRow.lift(seed));
        float ky = b - pad;
        fill(c, ax, ky - 9f * d, ax + 26f * d, ky, 4.5f * d, 0xFFF6F3F9);
    }

    /**
     * paint and r are shared with card, so the style, color and bounds are all reset on each call;
     * card leaves the style as STROKE before calling here.
     */
    private void fill(Canvas c, float l, float tt, float ri, float b, float rad, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        r.set(l, tt, ri, b);
        c.drawRoundRect(r, rad, rad, paint);
    }
}
