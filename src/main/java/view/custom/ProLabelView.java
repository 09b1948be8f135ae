package view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvinix.music_pitcher.R;

import managers.UI.Design;

import objects.Constants;

/**
 * A small "PRO" badge. The pill is drawn around the text only, so the view can be laid over a
 * whole row (the row stays visible) and it is not clickable unless a listener is set.
 */
public class ProLabelView extends AppCompatTextView {

    private static final int GOLD = 0xFFF2C14E;
    private static final int ON_GOLD = 0xFF2A1E00;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float padX;
    private float padY;

    public ProLabelView(Context context) {
        super(context);
        init(null);
    }

    public ProLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Text and size given in the layout are kept.
        if (getText() == null || getText().length() == 0) {
            setText(getContext().getString(R.string.pro));
        }
        setAllCaps(true);
        setSingleLine(true);
        setIncludeFontPadding(false);
        setTypeface(Design.bold());
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "textSize") == null) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        }
        setLetterSpacing(0.06f);
        int h = Design.dpi(getContext(), 8f);
        int v = Design.dpi(getContext(), 4f);
        setPadding(h, v, h, v);
        padX = Design.dp(getContext(), 6f);
        padY = Design.dp(getContext(), 2.5f);
        // A gravity given in the layout is kept; otherwise the badge sits at the end, centred.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "gravity") == null) {
            setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        }
        applyProStyle();
    }

    /** The gold "PRO" look. */
    private void applyProStyle() {
        pill.setStyle(Paint.Style.FILL);
        pill.setColor(GOLD);
        setTextColor(ON_GOLD);
        invalidate();
    }

    /** The badge marks a subscription feature: filled in the primary colour. */
    public void setSubscription() {
        pill.setStyle(Paint.Style.FILL);
        pill.setColor(Constants.primaryColor | 0xFF000000);
        setTextColor(Color.WHITE);
        invalidate();
    }

    /** A smaller badge for the corner of an icon button. */
    public void compactCorner() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 7.5f);
        setLetterSpacing(0.02f);
        int h = Design.dpi(getContext(), 4f);
        int v = Design.dpi(getContext(), 2f);
        setPadding(h, v, h, v);
        padX = Design.dp(getContext(), 3f);
        padY = Design.dp(getContext(), 1.5f);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null && getText() != null && getText().length() > 0) {
            float textLeft = getCompoundPaddingLeft() + layout.getLineLeft(0);
            float textRight = getCompoundPaddingLeft() + layout.getLineRight(0);
            int available = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
            int textHeight = layout.getHeight();
            int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            float top;
            if (vertical == Gravity.CENTER_VERTICAL) {
                top = getCompoundPaddingTop() + (available - textHeight) / 2f;
            } else if (vertical == Gravity.BOTTOM) {
                top = getCompoundPaddingTop() + available - textHeight;
            } else {
                top = getCompoundPaddingTop();
            }
            rect.set(textLeft - padX, top - padY, textRight + padX, top + textHeight + padY);
            float radius = rect.height() / 2f;
            canvas.drawRoundRect(rect, radius, radius, pill);
        }
        super.onDraw(canvas);
    }
}
