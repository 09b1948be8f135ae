package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;

/**
 * The app's button: mixed-case label that shrinks to fit its width (never above the size it was
 * given), so long translated labels stay on the button.
 */
public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        super(context);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setAllCaps(false);
        float sp = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
        int max = Math.max(11, Math.round(sp));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this,
                Math.min(10, max), max, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
