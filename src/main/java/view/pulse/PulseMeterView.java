package view.pulse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A single-fill progress meter: a rounded track with a fill proportional to
 * the share (clamped to 0..1).
 */
public class PulseMeterView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float share;

    public PulseMeterView(Context context, int trackColor, int fillColor, double share) {
        super(context);
        track.setColor(trackColor);
        fill.setColor(fillColor);
        // The share is clamped once here, so values below 0 or above 1, such as 1.3, draw as empty
        // or full.
        this.share = (float) Math.max(0, Math.min(1, share));
        // Pure progress bar: not important for accessibility.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, track);
        // An empty share leaves only the track; drawing a fill would still show a circle of width
        // h.
        if (share <= 0) return;
        // The fill is at least as wide as the bar is tall, so small nonzero shares still appear as
        // a full round cap.
        float fillWidth = Math.max(h, share * w);
        // Anchor the fill at the right edge in RTL.
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        rect.set(rtl ? w - fillWidth : 0, 0, rtl ? w : fillWidth, h);
        canvas.drawRoundRect(rect, r, r, fill);
    }
}
