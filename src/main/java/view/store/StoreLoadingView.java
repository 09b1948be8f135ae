package view.store;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.R;

/**
 * A loading animation for the store: three ripples expanding from the
 * centre, a gently breathing glowing disc carrying the store bag, and a comet
 * tracing an orbit round it.
 *
 * The animation runs on a clock taken from {@link SystemClock} and redraws
 * itself each frame while visible.
 */
public class StoreLoadingView extends View {

    /**
     * Animation periods, in milliseconds.
     */
    private static final long RIPPLE_MS = 2400;
    private static final long ORBIT_MS = 1600;
    private static final long BREATH_MS = 2000;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint orbit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final Drawable bag;
    private final boolean still;

    /**
     * The disc's gradient depends only on the disc's radius and the accent, so
     * it is cached and rebuilt only when one of them changes.
     */
    private Shader discShader;
    private float discShaderRadius;

    private int accent = 0xFFC724B4;

    private boolean visible;

    public StoreLoadingView(Context context) {
        this(context, null);
    }

    public StoreLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Decorative: there is nothing here for a screen reader.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        ring.setStyle(Paint.Style.STROKE);
        orbit.setStyle(Paint.Style.STROKE);
        orbit.setStrokeCap(Paint.Cap.ROUND);

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_store_bag);
        bag = drawable == null ? null : drawable.mutate();
        // The bag is drawn white over the glowing disc.
        if (bag != null) {
            bag.setTint(0xFFFFFFFF);
        }

        float scale = 1f;
        try {
            scale = Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Exception ignored) {
        }
        // When the system animator duration scale is zero, animations are off: the view freezes on
        // a single frame and never schedules another.
        still = scale == 0f;
    }

    /**
     * Recolour the whole animation.
     * @param color ARGB.
     */
    public void setAccent(int color) {
        // Always made opaque.
        accent = color | 0xFF000000;
        // Dropping the cached shader forces it to be rebuilt with the new colour.
        discShader = null;
        invalidate();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Aggregated visibility covers this view and its ancestors, so a hidden parent also stops
        // the animation.
        visible = isVisible;
        if (isVisible) {
            invalidate();
        }
    }

    /**
     * @param time   Uptime in milliseconds.
     * @param period Full cycle length.
     * @param offset Phase of this element within the cycle, 0..1.
     * @return       Progress, 0..1.
     */
    private static float phase(long time, long period, float offset) {
        // Adding the offset can push p past 1; taking off the floor wraps it back into 0..1. With
        // period 2400, time 3000 and offset 2/3, p = 0.25 + 0.667 = 0.917.
        float p = (time % period) / (float) period + offset;
        return p - (float) Math.floor(p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        float max = Math.min(w, h) / 2f;
        float r = max * 0.42f;
        float density = getResources().getDisplayMetrics().density;
        // A fixed time of 600 ms gives the frozen frame a fixed look; with a live clock, each
        // redraw would land on a different phase.
        long now = still ? 600 : SystemClock.uptimeMillis();

        // Ripples are born at the disc's edge and expand outwards, fading as
        // they go.
        ring.setStrokeWidth(Math.max(1f, 1.5f * density));
        int waves = 3;
        for (int i = 0; i < waves; i++) {
            // Offsets of 0, 1/3 and 2/3 space the three ripples evenly through the cycle, so one
            // is always being born.
            float t = phase(now, RIPPLE_MS, i / (float) waves);
            // Alpha falls off with the square of the progress: 150 at birth, 37 halfway out, 0 at
            // the edge.
            ring.setColor(ColorUtils.setAlphaComponent(accent,
                    (int) (150 * (1f - t) * (1f - t))));
            canvas.drawCircle(cx, cy, r + (max - r) * t, ring);
        }

        // The disc breathes by ±3.5%.
        float breath = (float) Math.sin(phase(now, BREATH_MS, 0f) * 2 * Math.PI);
        float discRadius = r * (1f + 0.035f * breath);
        // The cache is keyed on r, not on the breathing radius, so the gradient is not rebuilt on
        // every frame. The gradient centre depends on cx and cy, which are not part of the key.
        if (discShader == null || discShaderRadius != r) {
            // The accent lit toward white from the top-left and shadowed
            // toward black further out.
            discShader = new RadialGradient(cx - r * 0.35f, cy - r * 0.45f, r * 1.6f,
                    ColorUtils.blendARGB(accent, 0xFFFFFFFF, 0.35f),
                    ColorUtils.blendARGB(accent, 0xFF000000, 0.25f),
                    Shader.TileMode.CLAMP);
            discShaderRadius = r;
        }
        disc.setShader(discShader);
        canvas.drawCircle(cx, cy, discRadius, disc);

        // The comet: a fading arc plus a solid head, orbiting just outside.
        float orbitR = r * 1.32f;
        // Subtracting 90 degrees starts the orbit at twelve o'clock, because Canvas angles run
        // clockwise from three o'clock.
        float angle = phase(now, ORBIT_MS, 0f) * 360f - 90f;
        arc.set(cx - orbitR, cy - orbitR, cx + orbitR, cy + orbitR);
        orbit.setStrokeWidth(Math.max(1.5f, 2.5f * density));
        int segments = 6;
        float sweep = 12f;
        for (int i = 0; i < segments; i++) {
            // Brighter toward the head, which sits at the end of the sweep.
            orbit.setColor(ColorUtils.setAlphaComponent(
                    ColorUtils.blendARGB(accent, 0xFFFFFFFF, 0.5f),
                    (int) (200 * (i + 1) / (float) segments)));
            // The segments run back from the head, each 12 degrees long, giving a 72 degree tail.
            // The last one ends exactly at angle, where the head is drawn.
            canvas.drawArc(arc, angle - sweep * (segments - i), sweep, false, orbit);
        }
        double rad = Math.toRadians(angle);
        // The head is drawn with the disc's paint, so its shader is cleared
        // first.
        orbit.setColor(0xFFFFFFFF);
        // On the next frame the disc's shader is set again before the disc is drawn, so clearing
        // it here only affects the head.
        disc.setShader(null);
        disc.setColor(0xFFFFFFFF);
        canvas.drawCircle(
                cx + (float) (Math.cos(rad) * orbitR),
                cy + (float) (Math.sin(rad) * orbitR),
                Math.max(2f, 3.2f * density), disc);

        if (bag != null) {
            // The bag's side is 0.96·r, which keeps it inside the disc even at its smallest breath
            // of 0.965·r.
            int half = (int) (r * 0.48f);
            int ix = (int) cx;
            int iy = (int) cy;
            bag.setBounds(ix - half, iy - half, ix + half, iy + half);
            bag.draw(canvas);
        }

        // Keep animating only while visible.
        if (visible && !still) {
            postInvalidateOnAnimation();
        }
    }
}
