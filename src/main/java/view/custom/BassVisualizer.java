package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import objects.Constants;
import objects.VisualizerStyle;

/**
 * Animated level bars drawn from the playing BASS channel. Each frame reads the channel's stereo
 * level; the bars hold the most recent levels, newest on the right, rising fast and falling
 * slowly. The drawing style (bars, wave, mirror, dots, line, peaks) is shared by every
 * visualizer and stored under "visualiser_style".
 */
public class BassVisualizer extends View {

    private static final long FRAME_MS = 33L;
    /** Level window read from BASS per frame, in seconds. */
    private static final float LEVEL_WINDOW_S = 0.05f;
    /** Share a bar keeps of its height per frame while falling. */
    private static final float FALL = 0.86f;

    /** The shared style, read from storage on first use. */
    private static int sStyle = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final float[] stereo = new float[2];

    private float[] history = new float[0];
    private float[] levels = new float[0];
    private float[] peaks = new float[0];
    private int color;
    private boolean running;
    private boolean settling;
    private Shader shader;
    private int shaderKey;

    public BassVisualizer(Context context) {
        super(context);
        init();
    }

    public BassVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BassVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setStyle(Paint.Style.FILL);
        color = Constants.primaryColor | 0xFF000000;
    }

    /** The drawing style every visualizer uses. */
    public static int style() {
        if (sStyle < 0) {
            try {
                sStyle = MusicService.localDataBase != null
                        ? VisualizerStyle.sanitize(MusicService.localDataBase.getInt(VisualizerStyle.KEY))
                        : VisualizerStyle.BARS;
            } catch (Exception e) {
                return VisualizerStyle.BARS;
            }
        }
        return sStyle;
    }

    /** Changes the style of every visualizer; running ones pick it up on their next frame. */
    public static void setStyle(int style) {
        sStyle = VisualizerStyle.sanitize(style);
    }

    public void setColor(int color) {
        this.color = color | 0xFF000000;
        shader = null;
        invalidate();
    }

    /**
     * Starts drawing the live levels.
     *
     * @param animate true to let the bars grow from where they are; false to start from empty
     */
    public void resume(boolean animate) {
        if (!animate) clearLevels();
        running = true;
        settling = false;
        removeCallbacks(frame);
        post(frame);
    }

    /**
     * Stops reading levels.
     *
     * @param animate true to let the bars fall to rest; false to clear them at once
     */
    public void pause(boolean animate) {
        running = false;
        removeCallbacks(frame);
        if (animate) {
            settling = true;
            post(frame);
        } else {
            settling = false;
            clearLevels();
            invalidate();
        }
    }

    private void clearLevels() {
        java.util.Arrays.fill(history, 0f);
        java.util.Arrays.fill(levels, 0f);
        java.util.Arrays.fill(peaks, 0f);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            step();
            invalidate();
            if (running || settling) postDelayed(this, FRAME_MS);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(frame);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running || settling) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float d = getResources().getDisplayMetrics().density;
        // About one bar per 7 dp, between 4 and 32 bars.
        int n = Math.max(4, Math.min(32, (int) (w / (7f * d))));
        if (n != levels.length) {
            history = new float[n];
            levels = new float[n];
            peaks = new float[n];
        }
        shader = null;
    }

    /** One frame: shift in the current channel level and ease the bars toward the history. */
    private void step() {
        int n = history.length;
        if (n == 0) return;
        float sample = 0f;
        if (running) {
            int ch = AudioPlayer432.channel;
            if (AudioPlayer432.hasChannel()
                    && BASS.BASS_ChannelGetLevelEx(ch, stereo, LEVEL_WINDOW_S, BASS.BASS_LEVEL_STEREO)) {
                // The square root lifts quiet passages so they still move the bars.
                sample = (float) Math.sqrt(Math.max(0f, Math.min(1f, Math.max(stereo[0], stereo[1]))));
            }
        }
        System.arraycopy(history, 1, history, 0, n - 1);
        history[n - 1] = sample;
        boolean moving = false;
        for (int i = 0; i < n; i++) {
            float target = history[i];
            levels[i] = target >= levels[i] ? target : Math.max(target, levels[i] * FALL);
            if (levels[i] > 0.01f) moving = true;
        }
        if (!running && !moving) settling = false;
    }

    private Shader gradient(float top, float bottom) {
        int key = (int) top * 31 + (int) bottom * 7 + color;
        if (shader == null || shaderKey != key) {
            shader = new LinearGradient(0, top, 0, bottom,
                    ColorUtils.blendARGB(color, 0xFFFFFFFF, 0.35f),
                    ColorUtils.setAlphaComponent(color, 170), Shader.TileMode.CLAMP);
            shaderKey = key;
        }
        return shader;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = levels.length;
        float w = getWidth(), h = getHeight();
        if (n == 0 || w <= 0 || h <= 0) return;
        float d = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = w - getPaddingRight(), bottom = h - getPaddingBottom();
        float bw = right - left, bh = bottom - top;
        if (bw <= 0 || bh <= 0) return;
        paint.setShader(gradient(top, bottom));
        paint.setAlpha(235);
        int style = style();

        if (style == VisualizerStyle.DOTS || style == VisualizerStyle.LINE || style == VisualizerStyle.PEAKS) {
            VisualizerShapes.draw(canvas, style, levels, peaks, n, left, top, right, bottom,
                    paint, rect, path, d);
            return;
        }

        if (style == VisualizerStyle.WAVE) {
            float stepX = bw / (n - 1);
            path.reset();
            path.moveTo(left, bottom);
            float px = left, py = bottom;
            for (int i = 0; i < n; i++) {
                float x = left + i * stepX;
                float y = bottom - Math.max(bh * 0.04f, levels[i] * bh);
                if (i == 0) {
                    path.lineTo(x, y);
                } else {
                    float cx = (px + x) / 2f;
                    path.cubicTo(cx, py, cx, y, x, y);
                }
                px = x;
                py = y;
            }
            path.lineTo(right, bottom);
            path.close();
            canvas.drawPath(path, paint);
            return;
        }

        // Bars, or mirror bars centred vertically.
        float gap = bw * 0.28f / (n + 1);
        float barW = (bw - gap * (n + 1)) / n;
        float radius = Math.min(barW / 2f, 3f * d);
        float x = left + gap;
        for (int i = 0; i < n; i++, x += barW + gap) {
            float height = Math.max(barW * 0.4f, levels[i] * bh);
            if (style == VisualizerStyle.MIRROR) {
                float cy = top + (bh - height) / 2f;
                rect.set(x, cy, x + barW, cy + height);
            } else {
                rect.set(x, bottom - height, x + barW, bottom);
            }
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
