package view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that reports taps on its start (left) and end (right) compound drawables to their
 * own listeners; a tap elsewhere is a normal click.
 */
public class DrawableTextView extends AppCompatTextView {

    public interface DrawableRightClickListener {
        void onDrawableRightClickListener(View view);
    }

    public interface DrawableLeftClickListener {
        void onDrawableLeftClickListener(View view);
    }

    private DrawableRightClickListener drawableRightClickListener;
    private DrawableLeftClickListener drawableLeftClickListener;

    public DrawableTextView(Context context) {
        super(context);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableRightClickListener(DrawableRightClickListener listener) {
        this.drawableRightClickListener = listener;
    }

    public void setDrawableLeftClickListener(DrawableLeftClickListener listener) {
        this.drawableLeftClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable left = leftDrawable();
            Drawable right = rightDrawable();
            float x = event.getX();
            if (right != null && drawableRightClickListener != null
                    && x >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                cancelPress(event);
                drawableRightClickListener.onDrawableRightClickListener(this);
                return true;
            }
            if (left != null && drawableLeftClickListener != null
                    && x <= getPaddingLeft() + left.getBounds().width()) {
                cancelPress(event);
                drawableLeftClickListener.onDrawableLeftClickListener(this);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void cancelPress(MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** The drawable on the left edge, whether it was set as left or as start/end. */
    private Drawable leftDrawable() {
        Drawable d = getCompoundDrawables()[0];
        if (d != null) return d;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        Drawable[] relative = getCompoundDrawablesRelative();
        return rtl ? relative[2] : relative[0];
    }

    private Drawable rightDrawable() {
        Drawable d = getCompoundDrawables()[2];
        if (d != null) return d;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        Drawable[] relative = getCompoundDrawablesRelative();
        return rtl ? relative[0] : relative[2];
    }
}
