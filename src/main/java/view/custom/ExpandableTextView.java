package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;

import managers.UI.Design;

/**
 * A text block that shows its first lines with a toggle to show or hide the rest. The toggle is
 * only shown when the text is longer than the collapsed lines.
 */
public class ExpandableTextView extends LinearLayout {

    private static final int COLLAPSED_LINES = 4;

    private TextView textView;
    private ImageButton toggleView;
    private boolean collapsed = true;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int ink = Design.isDark() ? 0xFFFFFFFF : 0xDD000000;

        textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        textView.setTextColor(ink);
        textView.setLineSpacing(0f, 1.1f);
        textView.setMaxLines(COLLAPSED_LINES);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Taps on the text count as taps on this view, so the owner's click listener sees them.
        textView.setOnClickListener(v -> performClick());
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        toggleView = new ImageButton(getContext());
        toggleView.setBackground(null);
        toggleView.setImageResource(R.drawable.ic_expand_more);
        toggleView.setImageTintList(ColorStateList.valueOf(ink));
        int size = Design.dpi(getContext(), 32f);
        LayoutParams toggleLp = new LayoutParams(size, size);
        toggleLp.gravity = Gravity.END;
        toggleView.setVisibility(GONE);
        toggleView.setOnClickListener(v -> {
            collapsed = !collapsed;
            applyState();
        });
        addView(toggleView, toggleLp);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
        applyState();
        // The line count is known only after layout; the toggle is hidden for short texts.
        textView.post(() -> {
            int lines = textView.getLayout() != null ? textView.getLayout().getLineCount() : 0;
            boolean cut = lines > COLLAPSED_LINES
                    || (lines == COLLAPSED_LINES && textView.getLayout().getEllipsisCount(lines - 1) > 0);
            toggleView.setVisibility(cut || !collapsed ? VISIBLE : GONE);
        });
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /** The button that expands or collapses the text. */
    public View getToggleView() {
        return toggleView;
    }

    private void applyState() {
        textView.setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
        toggleView.setImageResource(collapsed ? R.drawable.ic_expand_more : R.drawable.ic_expand_less);
        toggleView.setContentDescription(textView.getText());
    }
}
