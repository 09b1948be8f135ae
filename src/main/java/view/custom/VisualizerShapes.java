package view.custom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.pelvinix.music_pitcher.R;

import objects.VisualizerStyle;

/**
 * The non-bar visualizer shapes (Dots, Line, Peaks).
 *
 * <p>Stateless: everything time-dependent lives in the caller's arrays —
 * {@code levels} for the animation driver and {@code peaks} for the Peaks
 * cap's fall animation.
 */
public final class VisualizerShapes {

    private VisualizerShapes() {}

    /**
     * The fall rate is tied to the frame rate, so caps fall faster on high-refresh displays.
     */
    private static final float PEAK_FALL = 0.018f; // level units per frame

    /** Localized picker label for a style id. */
    public static int labelRes(int style) {
        // Unknown ids are sanitized first, and anything that is not 1 to 5 falls back to the Bars
        // label.
        switch (VisualizerStyle.sanitize(style)) {
            case 1: return R.string.ds_vis_wave;
            case 2: return R.string.ds_vis_mirror;
            case 3: return R.string.ds_vis_dots;
            case 4: return R.string.ds_vis_line;
            case 5: return R.string.ds_vis_peaks;
            default: return R.string.ds_vis_bars;
        }
    }

    /**
     * Draws one of the shape styles Dots (3), Line (4) or Peaks (5).
     *
     * @param peaks caller-owned held-peak levels (Peaks) — decays by
     *              {@link #PEAK_FALL} per frame
     * @return true when the caller should post another frame (peak caps are
     *         still falling)
     */
    public static boolean draw(Canvas canvas, int style, float[] levels, float[] peaks, int n,
                               float left, float top, float right, float bottom,
                               Paint paint, RectF rect, Path path, float density) {
        float w = right - left, h = bottom - top;
        // Returning false on an empty frame or n <= 0 also avoids division by zero in the cell
        // widths.
        if (w <= 0 || h <= 0 || n <= 0) return false;
        switch (style) {
            case 3:
                drawDots(canvas, levels, n, left, top, w, h, paint, density);
                return false;
            case 4:
                drawLine(canvas, levels, n, left, top, w, h, paint, path, density);
                return false;
            case 5:
                return drawPeaks(canvas, levels, peaks, n, left, top, w, h, paint, rect, density);
            default:
                // Other styles are drawn by the caller.
                return false;
        }
    }

    /** Dot matrix: a grid whose column heights follow the levels. */
    private static void drawDots(Canvas canvas, float[] levels, int n, float left, float top,
                                 float w, float h, Paint paint, float density) {
        float cell = w / n;
        // The dot radius is capped both by the column width and by 3.2 dp, and it is never below 1
        // px.
        float dot = Math.max(1f, Math.min(cell * 0.32f, 3.2f * density));
        float step = dot * 2f + Math.max(1f, dot * 0.7f);
        // At least two rows are always drawn, even if they overflow a very short frame.
        int rows = Math.max(2, (int) (h / step));
        // Centre the grid vertically.
        float y0 = top + (h - rows * step) / 2f + step / 2f;
        int base = paint.getAlpha();
        for (int i = 0; i < n; i++) {
            float x = left + cell * (i + 0.5f);
            // Every column lights at least one dot. The unlit dots stay faint at one sixth of the
            // alpha.
            int lit = Math.max(1, Math.round(clamp(levels[i]) * rows));
            for (int r = 0; r < rows; r++) {
                // Rows fill from the bottom, like the bars they replace.
                float y = y0 + (rows - 1 - r) * step;
                paint.setAlpha(r < lit ? base : base / 6);
                canvas.drawCircle(x, y, dot, paint);
            }
        }
        // The paint belongs to the caller, so its alpha is restored after the loop.
        paint.setAlpha(base);
    }

    /** One smooth wandering stroke (stroke + wide translucent shimmer). */
    private static void drawLine(Canvas canvas, float[] levels, int n, float left, float top,
                                 float w, float h, Paint paint, Path path, float density) {
        float mid = top + h / 2f;
        float amp = h * 0.46f;
        // n + 1 steps leave room for a final segment that returns the line to the midline at the
        // right edge.
        float step = w / (n + 1);
        path.reset();
        path.moveTo(left, mid);
        float px = left, py = mid;
        for (int i = 1; i <= n + 1; i++) {
            float x = left + i * step;
            float y = i <= n ? mid + amp * Math.max(0.08f, clamp(levels[i - 1]))
                    * (i % 2 == 0 ? 1 : -1) : mid;
            float cx = (px + x) / 2f;
            path.cubicTo(cx, py, cx, y, x, y);
            px = x;
            py = y;
        }
        // The style, width and alpha are saved and restored so that the caller's shared fill paint
        // is left unchanged. The cap and join settings are not reset.
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        int alpha = paint.getAlpha();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(2f, 5f * density));
        // A wide pass at quarter alpha forms the shimmer, and a thin full-alpha pass is drawn over
        // it.
        paint.setAlpha(alpha / 4);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(Math.max(1f, 1.8f * density));
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
    }

    /** Bars plus a falling held peak cap per column. */
    private static boolean drawPeaks(Canvas canvas, float[] levels, float[] peaks, int n,
                                     float left, float top, float w, float h,
                                     Paint paint, RectF rect, float density) {
        float cell = w / n;
        float bw = Math.max(1f, cell * 0.46f);
        float capH = Math.max(1.5f, Math.min(2.5f * density, h * 0.07f));
        // One cap height is subtracted for the cap itself and one for the gap above the body, so a
        // full-level cap still fits inside the frame.
        float range = h - capH - capH; // keep caps inside the frame
        float radius = Math.min(bw / 2f, 3f * density);
        int alpha = paint.getAlpha();
        boolean falling = false;
        for (int i = 0; i < n; i++) {
            float level = clamp(levels[i]);
            // Peaks is optional. When it is null or too short, the cap sits directly on the
            // current level.
            if (peaks != null && i < peaks.length) {
                if (level >= peaks[i]) {
                    peaks[i] = level;
                } else {
                    // The cap never falls below the current level. Falling stays true while any
                    // cap is still above its bar.
                    peaks[i] = Math.max(level, peaks[i] - PEAK_FALL);
                    falling = true;
                }
            }
            float peak = peaks != null && i < peaks.length ? peaks[i] : level;
            float x = left + i * cell + (cell - bw) / 2f;
            float height = Math.max(bw * 0.5f, level * range);
            // Body
            rect.set(x, top + h - height, x + bw, top + h);
            paint.setAlpha((int) (alpha * 0.80f));
            canvas.drawRoundRect(rect, radius, radius, paint);
            // Held peak cap
            float cy = top + h - Math.max(height, peak * range) - capH;
            rect.set(x, cy - capH, x + bw, cy);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(rect, capH / 2f, capH / 2f, paint);
        }
        paint.setAlpha(alpha);
        return falling;
    }

    private static float clamp(float v) { return clamp(0f, v, 1f); }
    private static float clamp(float lo, float v, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
