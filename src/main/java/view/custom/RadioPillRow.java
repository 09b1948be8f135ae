package view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import managers.UI.Design;

import objects.DesignPalette;

/**
 * A compact, no-wrap, horizontally scrolling strip of pills.
 *
 * <p>The row is hidden entirely while {@link #setPills} receives an empty list.
 */
public class RadioPillRow extends HorizontalScrollView {

    /**
     * One pill in the row. A plain value type — the row owns the view
     * construction. {@code quiet} selects the outlined skin with a muted
     * label; otherwise the pill has an s2 fill with a fg label.
     * {@code iconRes} of {@code 0} means text-only. {@code click} and
     * {@code longClick} are optional.
     */
    public static final class Pill {
        final String text;
        final int iconRes;
        final boolean quiet;
        final View.OnClickListener click;
        final View.OnLongClickListener longClick;

        public Pill(String text, int iconRes, boolean quiet,
                    View.OnClickListener click,
                    View.OnLongClickListener longClick) {
            this.text = text;
            this.iconRes = iconRes;
            this.quiet = quiet;
            this.click = click;
            this.longClick = longClick;
        }
    }

    private final LinearLayout strip;

    public RadioPillRow(Context context) {
        super(context);
        // Without a scrollbar or overscroll glow the strip reads as a plain row of chips.
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With clipping off, pills can scroll into the side padding instead of being cut off at
        // its edge.
        setClipToPadding(false);
        setPadding(Design.dpi(context, 12), Design.dpi(context, 4),
                Design.dpi(context, 12), Design.dpi(context, 8));

        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        // Wrap-content width lets the strip grow wider than the row so it can scroll.
        addView(strip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rebuilds the strip with {@code pills}. An empty list collapses the whole
     * row to GONE.
     */
    public void setPills(List<Pill> pills) {
        // Every call rebuilds all pills, so old listeners never carry over.
        strip.removeAllViews();
        Context context = getContext();
        DesignPalette pal = Design.palette();
        int height = Design.dpi(context, 36);

        for (int index = 0; index < pills.size(); index++) {
            Pill pill = pills.get(index);

            TextView pillView = new TextView(context);
            pillView.setText(pill.text);
            // Single-line labels keep every pill at the fixed 36dp height.
            pillView.setSingleLine(true);
            pillView.setGravity(Gravity.CENTER);
            pillView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            pillView.setTypeface(Design.medium());
            pillView.setTextColor(pill.quiet ? pal.fg2 : pal.fg);

            // Start padding is 12dp with an icon and 16dp without.
            int horizontal = Design.dpi(context, 16);
            int start = pill.iconRes != 0 ? Design.dpi(context, 12) : horizontal;
            pillView.setPaddingRelative(start, 0, horizontal, 0);

            Drawable base = pill.quiet
                    ? Design.outlined(context, 0, pal.line, 18, 1)
                    : Design.pill(context, pal.s2);
            pillView.setBackground(Design.pressable(base, pal));

            if (pill.iconRes != 0) {
                Drawable icon = ContextCompat.getDrawable(context, pill.iconRes);
                if (icon != null) {
                    // mutate() keeps the tint from reaching other users of the same drawable
                    // resource.
                    icon = icon.mutate();
                    icon.setTint(pal.fg2);
                    int iconSize = Design.dpi(context, 18);
                    icon.setBounds(0, 0, iconSize, iconSize);
                    pillView.setCompoundDrawablesRelative(icon, null, null, null);
                    pillView.setCompoundDrawablePadding(Design.dpi(context, 6));
                }
            }

            // Every pill gives haptic feedback when tapped, even when it has no click listener.
            pillView.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (pill.click != null) pill.click.onClick(v);
            });
            if (pill.longClick != null)
                pillView.setOnLongClickListener(pill.longClick);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, height);
            // The 8dp gap goes only between pills, not before the first one.
            if (index > 0)
                lp.setMarginStart(Design.dpi(context, 8));
            strip.addView(pillView, lp);
        }

        // Visibility is set after the rebuild, so an empty list leaves an empty, hidden strip.
        setVisibility(pills.isEmpty() ? GONE : VISIBLE);
    }
}
