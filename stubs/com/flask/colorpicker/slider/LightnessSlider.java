// Stand-in for com.flask.colorpicker.slider.LightnessSlider (QuadFlask's colorpicker library), which
// no registry serves. Written from the app's callers: a horizontal bar from black to the wheel's colour
// at full lightness; a touch sets the lightness of the ColorPickerView it was given to.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;

public class LightnessSlider extends View {

    private ColorPickerView colorPicker;
    private final float[] hsv = {0f, 0f, 1f};

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleRing = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleRing.setStyle(Paint.Style.STROKE);
        handleRing.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        handleRing.setColor(Color.WHITE);
    }

    /** The wheel whose lightness this slider sets (ColorPickerView.setLightnessSlider calls it). */
    public void setColorPicker(ColorPickerView colorPicker) {
        this.colorPicker = colorPicker;
    }

    /** Shows the colour: its hue and saturation along the bar, its lightness at the handle. */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallbackH = Math.round(36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(fallbackH, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float handleRadius = 8 * density;
        float left = getPaddingLeft() + handleRadius;
        float right = getWidth() - getPaddingRight() - handleRadius;
        if (right <= left) return;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = 4 * density;

        int full = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
        barPaint.setShader(new LinearGradient(left, 0, right, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(left, cy - half, right, cy + half, half, half, barPaint);

        float x = left + hsv[2] * (right - left);
        handleFill.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(x, cy, handleRadius, handleFill);
        handleRing.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, cy, handleRadius, handleRing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                slideTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                slideTo(event.getX());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void slideTo(float x) {
        float handleRadius = 8 * getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + handleRadius;
        float right = getWidth() - getPaddingRight() - handleRadius;
        if (right <= left) return;
        hsv[2] = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        if (colorPicker != null) {
            colorPicker.setLightness(hsv[2]);
        }
        invalidate();
    }
}
