// Stand-in for org.adw.samples.discreteseekbar.DiscreteSeekBar (AnderWeb's DiscreteSeekBar, in the
// package the app imports), which no registry serves. Written from the app's callers: a seek bar with
// max, progress, thumb / scrubber / track colours, a progress listener and a value indicator shown
// above the thumb while it is dragged, built on android's SeekBar.
package org.adw.samples.discreteseekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private OnProgressChangeListener listener;
    private boolean indicatorPopupEnabled = true;
    private PopupWindow indicator;
    private TextView indicatorText;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, which reads its own dsb_ XML attributes (such as dsb_max, dsb_value
        // and dsb_progressColor), this stub reads none of them. Only attributes that SeekBar
        // itself knows take effect, and the scrubber always starts in the library's default
        // progress colour.
        setScrubberColor(context.getColor(org.adw.discreteseekbar.R.color.dsb_progress_color));
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (indicator != null) {
                    updateIndicator();
                }
                if (listener != null) {
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (indicatorPopupEnabled) {
                    showIndicator();
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                hideIndicator();
                if (listener != null) {
                    listener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /** Thumb colour at rest and while pressed (dragged). */
    public void setThumbColor(int startColor, int pressedColor) {
        setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressedColor, startColor}));
    }

    /** Colour of the played part of the bar. */
    public void setScrubberColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    /** Colour of the rest of the bar. */
    public void setTrackColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    /** Whether dragging shows the value above the thumb. */
    public void setIndicatorPopupEnabled(boolean enabled) {
        indicatorPopupEnabled = enabled;
        if (!enabled) {
            hideIndicator();
        }
    }

    private void showIndicator() {
        if (getWindowToken() == null) {
            return;
        }
        indicatorText = new TextView(getContext());
        indicatorText.setGravity(Gravity.CENTER);
        int pad = Math.round(6 * getResources().getDisplayMetrics().density);
        indicatorText.setPadding(pad * 2, pad, pad * 2, pad);
        indicatorText.setTextColor(0xFFFFFFFF);
        indicatorText.setBackgroundColor(0xCC000000);
        indicator = new PopupWindow(indicatorText, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorText.setText(String.valueOf(getProgress()));
        indicator.showAsDropDown(this, thumbX(), -getHeight() * 2);
    }

    private void updateIndicator() {
        indicatorText.setText(String.valueOf(getProgress()));
        indicator.update(this, thumbX(), -getHeight() * 2, -1, -1);
    }

    private void hideIndicator() {
        if (indicator != null) {
            indicator.dismiss();
            indicator = null;
            indicatorText = null;
        }
    }

    /** X of the thumb within this view. */
    private int thumbX() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (getMax() > 0 ? width * getProgress() / getMax() : 0);
    }
}
