/*
 * Draws a fixed decorative illustration: a dark rounded panel, three tilted overlapping gradient
 * squares, a shaded circle with two short bars beside it, and three shrinking bars below. Every
 * size comes from the view's dimensions and the screen density, recomputed on each onDraw. cover
 * and bar share one Paint and one RectF, so each drawing step sets its own colour and shader
 * first. The view is hidden from accessibility, and setDimmed only changes its alpha.
 */
package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public class ArtInfoHeroView extends View {

    public ArtInfoHeroView(Context c) {
        super(c);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * A dimmed view is drawn at 45% opacity.
     */
    public void setDimmed(boolean dim) {
        setAlpha(dim ? 0.45f : 1f);
    }

    /**
     * These are allocated once and reused on every draw.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    @Override protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();

        p.setShader(null);
        p.setColor(0xFF0D0A11);
        r.set(0, 0, w, h);
        canvas.drawRoundRect(r, 16f * d, 16f * d, p);

        // The square size is the height minus 40dp, capped at 84dp. For example, a 100dp height
        // gives 60dp and a 140dp height gives 84dp. top centres the squares vertically.
        float size = Math.min(h - 40f * d, 84f * d);
        float top = (h - size) / 2f;
        // The left inset is 16dp or 5% of the width, whichever is larger.
        float left = Math.max(16f * d, w * 0.05f);

        // The squares are offset by 0, 0.48 and 1.0 sizes so they overlap. They are drawn back to
        // front, so the third ends up on top.
        cover(canvas, left, top + 4 * d, size * 0.9f, -8f, 0xFFF26B5B, 0xFF8E2D6E, d);
        cover(canvas, left + size * 0.48f, top + 10 * d, size * 0.94f, 4f, 0xFF2DD4BF, 0xFF1E3A8A, d);
        cover(canvas, left + size * 1.00f, top, size * 1.00f, 0f, 0xFFF2C14E, 0xFFB45309, d);

        // The circle has a 26dp radius. The clamp reserves its 52dp diameter plus 90dp for the
        // 10dp gap and the bars beside it.
        float x = left + size * 2.2f;
        // keep the disc and its labels inside the view
        if (x + 2 * 26f * d + 90f * d > w) x = w - 2 * 26f * d - 90f * d;
        float cy = top + 26f * d;

        p.setColor(0xFFFFFFFF);
        // The gradient centre sits 0.2 radius left of and 0.3 radius above the circle centre and
        // spreads over 1.4 radii. The paint colour is set to opaque white so the shader draws at
        // full alpha.
        p.setShader(new RadialGradient(x + 0.8f * 26f * d, cy - 0.3f * 26f * d,
                26f * d * 1.4f, 0xFFE9D5C2, 0xFF7A5A48, Shader.TileMode.CLAMP));
        canvas.drawCircle(x + 26f * d, cy, 26f * d, p);
        p.setShader(null);

        p.setColor(0xFFF6F3F9);
        bar(canvas, x + 2 * 26f * d + 10 * d, cy - 9 * d, 72f * d, 6f * d, d);
        p.setColor(0xFF6E6680);
        bar(canvas, x + 2 * 26f * d + 10 * d, cy + 3 * d, 52f * d, 5f * d, d);

        p.setColor(0xFF3A3442);
        float y = cy + 26f * d + 12 * d;
        // The lines fill the width right of x minus a 16dp margin, but are never narrower than
        // 40dp. The next two are 88% and 66% of that width.
        float lw = Math.max(40f * d, w - x - 16f * d);
        bar(canvas, x, y, lw, 5f * d, d);
        bar(canvas, x, y + 10 * d, lw * 0.88f, 5f * d, d);
        bar(canvas, x, y + 20 * d, lw * 0.66f, 5f * d, d);
    }

    /**
     * Each square is rotated by deg around its own centre. A translucent shadow square is drawn
     * 6dp lower, then the gradient square on top. save/restore undoes the rotation for later
     * drawing.
     */
    private void cover(Canvas c, float x, float y, float s, float deg, int c0, int c1, float d) {
        c.save();
        c.rotate(deg, x + s / 2f, y + s / 2f);
        p.setShader(null);
        p.setColor(0x66000000);
        r.set(x, y + 6 * d, x + s, y + 6 * d + s);
        c.drawRoundRect(r, 10 * d, 10 * d, p);
        p.setColor(0xFFFFFFFF);
        p.setShader(new LinearGradient(x, y, x + s, y + s, c0, c1, Shader.TileMode.CLAMP));
        r.set(x, y, x + s, y + s);
        c.drawRoundRect(r, 10 * d, 10 * d, p);
        p.setShader(null);
        c.restore();
    }

    /**
     * A corner radius of half the height gives the bar fully rounded ends.
     */
    private void bar(Canvas c, float x, float y, float w, float h, float d) {
        r.set(x, y, x + w, y + h);
        c.drawRoundRect(r, h / 2f, h / 2f, p);
    }
}
