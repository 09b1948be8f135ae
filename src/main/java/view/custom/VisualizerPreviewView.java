package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import objects.VisualizerStyle;

/**
 * A visualizer shape preview for the design-system page and its style picker.
 *
 * <p>It animates <b>procedural</b> bar levels instead of real audio data.
 *
 * <p>It can render three modes so a single view serves the picker too:
 * <ul>
 *   <li>{@link #MODE_STYLE} — just the shape, full frame</li>
 *   <li>{@link #MODE_ROW} — a list-row mock with a small shape at the end</li>
 *   <li>{@link #MODE_FULL} — shape wallpaper with a play button on top</li>
 * </ul>
 */
public class VisualizerPreviewView extends View {

    /** Just the shape, filling the frame. */
    public static final int MODE_STYLE = 0;
    /** Row mock: artwork tile, two text lines and a small shape. */
    public static final int MODE_ROW = 1;
    /** Shape wallpaper with a play button on top. */
    public static final int MODE_FULL = 2;

    private static final int BAR_COUNT = 8;

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final float[] levels = new float[BAR_COUNT];
    // Per-bar held peak for the Peaks style.
    private final float[] peaks = new float[BAR_COUNT];
    private final long phaseSeed = (long) (Math.random() * 10_000);

    private int mode = MODE_STYLE;
    private int style = 0; // bars
    private int accent = 0xFFC724B4;
    private boolean visible;
    private boolean dimmed;

    private Shader shader;
    private int shaderKey;

    public VisualizerPreviewView(Context context) {
        super(context);
        init();
    }

    public VisualizerPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Purely decorative.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        bar.setStyle(Paint.Style.FILL);
        shape.setStyle(Paint.Style.FILL);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setStyle(int style) {
        this.style = VisualizerStyle.sanitize(style);
        invalidate();
    }

    public void setAccent(int color) {
        // The high byte is forced to 0xFF so the accent is always opaque; translucency comes only
        // from the gradient and the paint alpha.
        this.accent = color | 0xFF000000;
        // Dropping the cached shader forces gradient() to rebuild it with the new colour on the
        // next draw.
        shader = null;
        invalidate();
    }

    /** Freezes the bars and greys them out. */
    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        shader = null;
        invalidate();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        visible = isVisible;
        if (isVisible) invalidate();
    }

    /**
     * Sum-of-sines levels, tapering towards the last bar; a dimmed view uses
     * a fixed moment in time.
     */
    private void computeLevels(int count) {
        // A dimmed view uses t = 1.3 s, so it always shows the same frozen frame; phaseSeed
        // offsets live views so that several previews do not move in lockstep.
        double t = dimmed ? 1.3 : (SystemClock.uptimeMillis() + phaseSeed) / 1000.0;
        for (int i = 0; i < count; i++) {
            // p runs from 0 at the first bar to 1 at the last; Math.max guards count == 1 against
            // division by zero.
            double p = i / (double) Math.max(1, count - 1);
            double v = 0.55
                    + 0.25 * Math.sin(t * (0.37 * i + 2.1) + 1.7 * i)
                    + 0.15 * Math.sin(t * (0.21 * i + 3.3) + 0.6 * i)
                    + 0.08 * Math.sin(t * 7.0 + i * 2.9);
            // The taper scales the last bar by 0.55. The floor of 0.12 keeps every bar visible,
            // even when the sines cancel.
            levels[i] = (float) Math.max(0.12, Math.min(1.0, v * (1.0 - p * 0.45)));
        }
    }

    private int color() {
        // Dimmed: mostly grey with a hint of the accent.
        return dimmed ? ColorUtils.blendARGB(accent, 0xFF8A8A8A, 0.80f) : accent;
    }

    private Shader gradient(float top, float bottom) {
        int base = color();
        // This key is a cheap hash of the band and the colour. Two different bands can collide and
        // reuse a stale gradient, but in practice the same bounds repeat on every frame.
        int key = (int) top * 31 + (int) bottom * 7 + base;
        if (shader == null || shaderKey != key) {
            // Lighter white-mix at the crest, translucent solid at the base.
            shader = new LinearGradient(0, top, 0, bottom,
                    ColorUtils.blendARGB(base, 0xFFFFFFFF, 0.35f),
                    ColorUtils.setAlphaComponent(base, 150), Shader.TileMode.CLAMP);
            shaderKey = key;
        }
        return shader;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Before layout the size is zero, and the later divisions and gradients would be
        // degenerate.
        if (w <= 0 || h <= 0) return;
        float d = getResources().getDisplayMetrics().density;

        if (mode == MODE_ROW) {
            drawRow(canvas, w, h, d);
        } else if (mode == MODE_FULL) {
            drawFull(canvas, w, h, d);
        } else {
            // Levels must be computed before drawShape, because the shape reads the shared levels
            // array.
            computeLevels(BAR_COUNT);
            float inset = 6f * d;
            drawShape(canvas, inset, inset, w - inset, h - inset, BAR_COUNT, style, 1f);
        }

        // Self-ticking while visible; a dimmed view stays frozen.
        if (visible && !dimmed) postInvalidateOnAnimation();
    }

    // MODE_ROW: [ artwork | text lines | shape ]
    private void drawRow(Canvas canvas, float w, float h, float d) {
        float pad = 8f * d;
        // The height is capped at 40 dp; on a short view it shrinks to fit inside the padding.
        float trackH = Math.min(h - pad * 2, 40f * d);
        float cy = (h - trackH) / 2f;

        // row background and artwork tile
        shape.setShader(null);
        shape.setColor(0x1AFFFFFF);
        rect.set(pad, cy, w - pad, cy + trackH);
        canvas.drawRoundRect(rect, 10f * d, 10f * d, shape);
        float bubble = trackH - 10f * d;
        shape.setColor(0x33FFFFFF);
        rect.set(pad + 5f * d, cy + 5f * d, pad + 5f * d + bubble, cy + 5f * d + bubble);
        canvas.drawRoundRect(rect, 6f * d, 6f * d, shape);

        // title + subtitle bars standing in for the track text
        float textLeft = rect.right + pad;
        // This reserves the 26 dp shape slot plus a 12 dp gap at the right edge. The Math.max
        // below keeps the text bars from inverting on narrow views.
        float textRight = w - pad - 26f * d - 12f * d;
        shape.setColor(0x59FFFFFF);
        rect.set(textLeft, cy + trackH * 0.30f, Math.max(textLeft, textRight), cy + trackH * 0.30f + 4f * d);
        canvas.drawRoundRect(rect, 2f * d, 2f * d, shape);
        shape.setColor(0x33FFFFFF);
        rect.set(textLeft, cy + trackH * 0.58f,
                Math.max(textLeft, textLeft + (textRight - textLeft) * 0.6f), cy + trackH * 0.58f + 4f * d);
        canvas.drawRoundRect(rect, 2f * d, 2f * d, shape);

        // the small shape at the row's end
        float btn = 26f * d;
        float bx = w - pad - btn;
        // Only the first four entries of levels are refreshed here, and drawShape is told n = 4,
        // so it reads no stale values.
        computeLevels(4);
        drawShape(canvas, bx - 7f * d, cy + trackH * 0.22f, bx - 7f * d + btn, cy + trackH * 0.78f, 4, style, 1f);
    }

    // MODE_FULL: shape wallpaper over the whole frame + play button
    private void drawFull(Canvas canvas, float w, float h, float d) {
        computeLevels(BAR_COUNT);
        float inset = 4f * d;
        // A maxAlpha of 0.55 fades the wallpaper so that the play button on top stays readable.
        drawShape(canvas, inset, inset, w - inset, h - inset, BAR_COUNT, style, 0.55f);

        float btn = Math.min(h * 0.46f, 38f * d);
        float cx = w / 2f, bcy = h * 0.42f;
        shape.setShader(null);
        shape.setColor(0xCC15111C);
        rect.set(cx - btn / 2f, bcy - btn / 2f, cx + btn / 2f, bcy + btn / 2f);
        canvas.drawRoundRect(rect, 7f * d, 7f * d, shape);
        shape.setColor(0x40FFFFFF);
        rect.inset(btn * 0.18f, btn * 0.18f);
        // The inner corner radius reuses the 4 dp inset value.
        canvas.drawRoundRect(rect, inset, inset, shape);

        // accent-coloured dot under the button
        shape.setColor(color());
        canvas.drawCircle(cx, bcy + btn / 2f + 7f * d + 5f * d, 7f * d, shape);
    }

    private void drawShape(Canvas canvas, float left, float top, float right, float bottom,
                           int n, int style, float maxAlpha) {
        float w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0) return;
        bar.setShader(gradient(top, bottom));
        bar.setAlpha((int) (235 * maxAlpha));

        // Dots, Line and Peaks
        if (style == 3 || style == 4 || style == 5) {
            // The return value, which signals that peaks are still falling, is ignored here.
            // Frames continue only through the self-tick in onDraw, so a dimmed Peaks view freezes
            // its caps.
            VisualizerShapes.draw(canvas, style, levels, peaks, n, left, top, right, bottom,
                    bar, rect, path,
                    getResources().getDisplayMetrics().density);
            return;
        }

        // Wave
        if (style == 1) {
            // This needs n >= 2. With n == 1 the step becomes an infinity and the path breaks.
            float step = w / (n - 1);
            path.reset();
            path.moveTo(left, bottom);
            float px = left, py = bottom;
            for (int i = 0; i < n; i++) {
                float x = left + i * step;
                // A minimum crest of 6% of the height keeps the fill from collapsing onto the
                // baseline.
                float y = bottom - Math.max(h * 0.06f, levels[i] * h);
                if (i == 0) {
                    path.lineTo(x, y);
                } else {
                    float cx = (px + x) / 2f;
                    // Both control points sit at the horizontal midpoint, so the curve is flat at
                    // each sample point and produces no overshoot spikes.
                    path.cubicTo(cx, py, cx, y, x, y);
                }
                px = x;
                py = y;
            }
            path.lineTo(right, bottom);
            path.close();
            canvas.drawPath(path, bar);
            return;
        }

        // Discrete bars: equal gap at the edges and between columns.
        float gap = w * 0.28f / (n + 1);
        float bw = (w - gap * (n + 1)) / n;
        float radius = Math.min(bw / 2f, 4f * getResources().getDisplayMetrics().density);
        float x = left + gap;
        for (int i = 0; i < n; i++, x += bw + gap) {
            // The minimum height of 40% of the bar width keeps a low bar looking like a rounded
            // pill rather than a sliver.
            float height = Math.max(bw * 0.40f, levels[i] * h);
            // Mirror: bars centred vertically
            if (style == 2) {
                float cy = top + (h - height) / 2f;
                rect.set(x, cy, x + bw, cy + height);
            } else {
                rect.set(x, bottom - height, x + bw, bottom);
            }
            canvas.drawRoundRect(rect, radius, radius, bar);
        }
    }
}
