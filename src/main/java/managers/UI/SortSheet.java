/*
 * Builds and shows a one-shot sort picker dialog with a header (sort icon plus title), then one
 * fixed-height row per option whose index equals `current`, highlighted, bolded and ticked.
 * Tapping a row dismisses the dialog and reports that row's index through `OnPick`, but only when
 * it differs from `current`. The rows sit in a `ScrollView`, so long option lists scroll inside a
 * window whose rounded background is inset from the screen edges. The dialog is returned already
 * shown.
 */
package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.R;

import java.util.List;

import objects.DesignPalette;

/** Styled dialog listing the sort options, with the current one highlighted and checked. */
public final class SortSheet {

    /**
     * Receives the zero-based index into the `options` list of the row the user tapped.
     */
    public interface OnPick { void onPick(int which); }

    private SortSheet() {}

    /**
     * A `current` outside 0..size-1 leaves every row unhighlighted, so any tap is reported. An
     * empty list yields a dialog with only the header.
     */
    public static Dialog show(final Context ctx, final String title, final List<String> options,
                              final int current, final OnPick onPick) {
        final DesignPalette p = Design.palette();
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Design.dpi(ctx, 16), Design.dpi(ctx, 20),
                Design.dpi(ctx, 16), Design.dpi(ctx, 12));

        final LinearLayout hdr = new LinearLayout(ctx);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        hdr.setPadding(Design.dpi(ctx, 4), 0, 0, Design.dpi(ctx, 12));
        final ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.ms_sort);
        icon.setColorFilter(p.onPrimary);
        final int cp = Design.dpi(ctx, 9);
        icon.setPadding(cp, cp, cp, cp);
        icon.setBackground(Design.pill(ctx, p.primary));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final int cs = Design.dpi(ctx, 40);
        hdr.addView(icon, new LinearLayout.LayoutParams(cs, cs));
        final TextView t = new TextView(ctx);
        t.setText(title);
        t.setTextColor(p.fg);
        t.setTypeface(Design.bold());
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tp.setMarginStart(Design.dpi(ctx, 14));
        hdr.addView(t, tp);
        root.addView(hdr);

        // Rows are added in list order, so a row's position matches its index in `options`.
        for (int i = 0; i < options.size(); i++) {
            final boolean sel = (i == current);
            final LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Design.dpi(ctx, 16), 0, Design.dpi(ctx, 12), 0);
            row.setBackground(Design.pressable(sel
                    ? Design.rounded(ctx, DesignPalette.alpha(p.primary, 0.20f), 16)
                    : Design.rounded(ctx, 0, 16), p));
            row.setSelected(sel);
            final TextView ol = new TextView(ctx);
            ol.setText(options.get(i));
            ol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            ol.setTextColor(sel ? p.primaryText : p.fg);
            ol.setTypeface(sel ? Design.bold() : Design.medium());
            ol.setSingleLine(true);
            row.addView(ol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final ImageView tick = new ImageView(ctx);
            Drawable d = ContextCompat.getDrawable(ctx, R.drawable.ms_check);
            // `mutate()` gives this row its own drawable state, so the tint does not leak into
            // other uses of the same resource.
            if (d != null) { d = d.mutate(); d.setTint(p.primaryText); }
            tick.setImageDrawable(d);
            // `INVISIBLE` rather than `GONE` keeps the tick's 22dp slot in every row, so labels
            // have equal width whether or not the row is selected.
            tick.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
            tick.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            final int ss = Design.dpi(ctx, 22);
            row.addView(tick, new LinearLayout.LayoutParams(ss, ss));
            row.setContentDescription(options.get(i));
            // The loop variable is copied to a final local so the click lambda can capture it.
            final int idx = i;
            row.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The dialog closes before the callback runs. Re-picking the current option just
                // closes the sheet without calling `onPick`.
                dialog.dismiss();
                if (onPick != null && idx != current) onPick.onPick(idx);
            });
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Design.dpi(ctx, 52));
            lp.topMargin = Design.dpi(ctx, 4);
            root.addView(row, lp);
        }

        final ScrollView sv = new ScrollView(ctx);
        sv.setFillViewport(true);
        sv.addView(root);
        dialog.setContentView(sv);
        dialog.setCanceledOnTouchOutside(true);

        final Window w = dialog.getWindow();
        if (w != null) {
            final int m = Design.dpi(ctx, 22), v = Design.dpi(ctx, 32);
            // The inset leaves a transparent margin around the rounded sheet: 22dp at the sides
            // and 32dp at the top and bottom.
            w.setBackgroundDrawable(new InsetDrawable(
                    Design.rounded(ctx, p.sheet, 28), m, v, m, v));
        }
        dialog.show();
        // The size is applied after `show()` so that showing the dialog does not reset it. The
        // width is capped at 460dp, and narrower screens get the full display width.
        if (w != null) {
            w.setLayout(Math.min(ctx.getResources().getDisplayMetrics().widthPixels,
                    Design.dpi(ctx, 460)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
