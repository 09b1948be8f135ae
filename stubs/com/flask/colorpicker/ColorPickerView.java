// Stand-in for com.flask.colorpicker.ColorPickerView (QuadFlask's colorpicker library), which no
// registry serves. Written from the app's callers: a colour wheel (hue around, saturation outwards,
// lightness from its LightnessSlider); a touch moves the picked point and lifting the finger tells the
// OnColorSelectedListeners the picked colour.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.slider.LightnessSlider;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    /** Picked colour as hue (0..360), saturation (0..1) and value, i.e. lightness (0..1). */
    private final float[] hsv = {0f, 0f, 1f};
    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private LightnessSlider lightnessSlider;

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerRing = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX;
    private float centerY;
    private float radius;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        darkPaint.setColor(Color.BLACK);
        markerRing.setStyle(Paint.Style.STROKE);
        markerRing.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        markerRing.setColor(Color.WHITE);
    }

    public void setLightnessSlider(LightnessSlider lightnessSlider) {
        this.lightnessSlider = lightnessSlider;
        if (lightnessSlider != null) {
            lightnessSlider.setColorPicker(this);
            lightnessSlider.setColor(getSelectedColor());
        }
    }

    /** Moves the picked point (and the slider) to the colour; tells no listener. */
    public void setInitialColor(int color) {
        Color.colorToHSV(color, hsv);
        if (lightnessSlider != null) {
            lightnessSlider.setColor(getSelectedColor());
        }
        invalidate();
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    public int getSelectedColor() {
        return Color.HSVToColor(hsv);
    }

    /** Called by the LightnessSlider: the lightness of the picked colour. */
    public void setLightness(float lightness) {
        hsv[2] = Math.max(0f, Math.min(1f, lightness));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = Math.round(200 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : resolveSize(width, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int innerW = w - left - getPaddingRight();
        int innerH = h - top - getPaddingBottom();
        centerX = left + innerW / 2f;
        centerY = top + innerH / 2f;
        // Room for the marker at the rim.
        radius = Math.max(0f, Math.min(innerW, innerH) / 2f - 8 * getResources().getDisplayMetrics().density);
        if (radius <= 0f) return;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(centerX, centerY, hues, null));
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius,
                Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0f) return;
        // Paints a smooth gradient disc, whereas the library's wheel is built from many small
        // coloured dots whose spacing comes from its density setting.
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        darkPaint.setAlpha(Math.round((1f - hsv[2]) * 255));
        canvas.drawCircle(centerX, centerY, radius, darkPaint);

        double angle = Math.toRadians(hsv[0]);
        float x = centerX + (float) Math.cos(angle) * hsv[1] * radius;
        float y = centerY + (float) Math.sin(angle) * hsv[1] * radius;
        float markerRadius = 7 * getResources().getDisplayMetrics().density;
        markerFill.setColor(getSelectedColor());
        canvas.drawCircle(x, y, markerRadius, markerFill);
        markerRing.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, markerRadius, markerRing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                pick(event.getX(), event.getY());
                int color = getSelectedColor();
                for (OnColorSelectedListener listener : new ArrayList<>(listeners)) {
                    listener.onColorSelected(color);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Hue from the angle around the centre, saturation from the distance (clamped to the rim). */
    private void pick(float x, float y) {
        if (radius <= 0f) return;
        float dx = x - centerX;
        float dy = y - centerY;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0f) hue += 360f;
        hsv[0] = hue;
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        if (lightnessSlider != null) {
            lightnessSlider.setColor(getSelectedColor());
        }
        invalidate();
    }
}
