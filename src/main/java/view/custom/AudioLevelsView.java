/*
 * Draws two rounded horizontal bars labelled L and R, each filled in proportion to a smoothed
 * level between 0 and 1. Callers push raw levels through setLevels, which clamps, smooths and
 * requests a redraw. onDraw then places both bars around the vertical center, with a fixed label
 * column on the left.
 */
package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Minimal stereo level meter (L/R). Levels are smoothed with fast
 * rise / slow decay.
 */
public class AudioLevelsView extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Smoothed levels. They stay within 0..1 because targets are clamped and each step moves only
     * part of the way toward the target.
     */
    private float left;
    private float right;

    public AudioLevelsView(Context context) {
        this(context, null);
    }

    public AudioLevelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(0xFF2A2533);
        label.setColor(0xFFA99BB0);
        label.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10f);
        // Forcing left-to-right keeps the labels on the left and the bars growing rightward under
        // RTL locales.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
    }

    public void setLevels(float l, float r) {
        // Fast attack (0.6) / slow release (0.25).
        left = left + (clamp(l) - left) * (l > left ? 0.6f : 0.25f);
        right = right + (clamp(r) - right) * (r > right ? 0.6f : 0.25f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();
        float labelW = 16 * d;
        float radius = 4 * d;
        float barH = 8 * d;
        float cy = h / 2f;
        // The two 8dp bars sit 4dp apart, centered on cy. The labels are drawn at each bar's
        // bottom edge.
        float l1 = cy - barH - 2 * d;
        float l2 = cy + 2 * d;

        canvas.drawText("L", 0, l1 + barH, label);
        canvas.drawText("R", 0, l2 + barH, label);

        fill.setShader(new LinearGradient(labelW, 0, w, 0,
                0xFF22D3EE, 0xFFA78BFA, Shader.TileMode.CLAMP));

        rect.set(labelW, l1, w, l1 + barH);
        canvas.drawRoundRect(rect, radius, radius, track);
        // The fill width scales with the level, so 0 draws an empty rectangle and 1 fills the
        // whole track.
        rect.set(labelW, l1, labelW + left * (w - labelW), l1 + barH);
        canvas.drawRoundRect(rect, radius, radius, fill);

        rect.set(labelW, l2, w, l2 + barH);
        canvas.drawRoundRect(rect, radius, radius, track);
        rect.set(labelW, l2, labelW + right * (w - labelW), l2 + barH);
        canvas.drawRoundRect(rect, radius, radius, fill);
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
