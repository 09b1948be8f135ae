/*
 * Builds a modal Android Dialog entirely in code: a vertical column holding a header row (a tinted
 * icon in a pill plus the title), the body text, an optional note and an action row. It ends with
 * a main button and, when otherLabel is given, a secondary button before it. The column sits in a
 * ScrollView. The window background is a rounded sheet inset from the screen edges, and the width
 * is capped once the dialog is shown. Both buttons dismiss the dialog before running their
 * callback, and either callback may be null.
 */
package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import objects.DesignPalette;

/**
 * The Pulse dialog: an icon, a title, a body, an optional note and one or two action buttons,
 * built in code from the Design tokens.
 */
public final class PulseDialog {

	/**
	 * Never instantiated; build() is the only entry point.
	 */
	private PulseDialog() {}

	/**
	 * @param iconRes  icon, tinted onPrimary inside the cartouche
	 * @param body     the prose
	 * @param note     optional muted caption under the body
	 */
	public static Dialog build(Context c, int iconRes, String title, String body,
														 @Nullable String note, @Nullable String mainLabel,
														 @Nullable Runnable onMain, @Nullable String otherLabel,
														 @Nullable Runnable onOther) {
		// Colours are read from the palette while the views are built and stored in them as ints,
		// so an open dialog keeps the colours it was built with.
		DesignPalette t = Design.palette();

		final Dialog dialog = new Dialog(c);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout body_l = new LinearLayout(c);
		body_l.setOrientation(LinearLayout.VERTICAL);
		int pad = Design.dpi(c, 20);
		// The bottom padding is 16dp rather than 20dp.
		body_l.setPadding(pad, pad, pad, Design.dpi(c, 16));

		// title row: cartouche + title ------------------------------------------------------
		LinearLayout head = new LinearLayout(c);
		head.setGravity(Gravity.CENTER_VERTICAL);
		ImageView icon = new ImageView(c);
		icon.setImageResource(iconRes);
		icon.setColorFilter(t.onPrimary);
		int ip = Design.dpi(c, 9);
		icon.setPadding(ip, ip, ip, ip);
		icon.setBackground(Design.pill(c, t.primary));
		// The icon is decorative; the title, marked as a heading, carries the meaning for screen
		// readers.
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		head.addView(icon, new LinearLayout.LayoutParams(Design.dpi(c, 40), Design.dpi(c, 40)));

		TextView t_l = new TextView(c);
		t_l.setText(title);
		t_l.setTextColor(t.fg);
		t_l.setTypeface(Design.bold());
		t_l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		ViewCompat.setAccessibilityHeading(t_l, true);
		// Zero width with weight 1 lets the title fill whatever the 40dp icon and its 14dp margin
		// leave, so long titles wrap instead of pushing the icon off.
		LinearLayout.LayoutParams t_lp = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		t_lp.setMarginStart(Design.dpi(c, 14));
		head.addView(t_l, t_lp);
		body_l.addView(head);

		body_l.addView(text(c, body, t.fg, 15), margin(c, 16));
		// Only a null note is skipped; an empty string still adds an empty text view with its 10dp
		// top margin.
		if (note != null) body_l.addView(text(c, note, t.fg3, 12.5f), margin(c, 10));

		// actions -----------------------------------------------------------------------------
		LinearLayout actions = new LinearLayout(c);
		actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		if (otherLabel != null) {
			TextView other = new TextView(c);
			other.setText(otherLabel);
			other.setGravity(Gravity.CENTER);
			other.setMinHeight(Design.dpi(c, 44));
			other.setPadding(Design.dpi(c, 18), 0, Design.dpi(c, 18), 0);
			other.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			other.setTypeface(Design.bold());
			other.setTextColor(t.fg2);
			other.setBackground(Design.pressable(Design.rounded(c, 0, 14), t));
			// Dismissing first means the callback can safely open another dialog without this one
			// still covering it.
			other.setOnClickListener(v -> {
				dialog.dismiss();
				if (onOther != null) onOther.run();
			});
			oneLine(other);
			actions.addView(other, new LinearLayout.LayoutParams(0, Design.dpi(c, 44), 1f));
		}
		TextView main = new TextView(c);
		// The main button is always added, even when mainLabel is null.
		main.setText(mainLabel);
		main.setGravity(Gravity.CENTER);
		main.setPadding(Design.dpi(c, 20), 0, Design.dpi(c, 20), 0);
		main.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		main.setTypeface(Design.bold());
		Design.styleConfirm(main);
		main.setOnClickListener(v -> {
			dialog.dismiss();
			if (onMain != null) onMain.run();
		});
		if (otherLabel != null) {
			oneLine(main);
		} else {
			// A lone confirm button has the row to itself: one line, ellipsized, no shrinking.
			main.setMaxLines(1);
			main.setEllipsize(TextUtils.TruncateAt.END);
		}
		// With two buttons, both get width 0 and weight 1, so they split the row equally. A lone
		// main button wraps its text and sits at the end through the row's END gravity.
		LinearLayout.LayoutParams mp = otherLabel != null
				? new LinearLayout.LayoutParams(0, Design.dpi(c, 44), 1f)
				: new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, Design.dpi(c, 44));
		// The 8dp start margin applies to a lone button too, not only as a gap after the secondary
		// one.
		mp.setMarginStart(Design.dpi(c, 8));

		actions.addView(main, mp);

		body_l.addView(actions, margin(c, 18));

		// The scroll wrapper keeps a long body reachable on short screens.
		ScrollView sv = new ScrollView(c);
		sv.addView(body_l);
		dialog.setContentView(sv);

		Window w = dialog.getWindow();
		if (w != null) {
			// The window's own inset is what keeps a dialog off the screen edge.
			int inset = Design.dpi(c, 22);
			int top = Design.dpi(c, 32);
			// The sheet is drawn inside a 22dp side inset and a 32dp top and bottom inset, so the
			// visible card keeps clear of the screen edges.
			w.setBackgroundDrawable(new InsetDrawable(
					Design.rounded(c, t.sheet, 28), inset, top, inset, top));
		}
		// Runs on show. The width becomes the smaller of the display width in pixels and
		// Design.dpi(c, 460), so narrow screens use their full width and wide ones are capped; the
		// height wraps the content.
		dialog.setOnShowListener(d -> {
			Window dw = dialog.getWindow();
			if (dw != null) dw.setLayout(
					Math.min(c.getResources().getDisplayMetrics().widthPixels,
							Design.dpi(c, 460)), ViewGroup.LayoutParams.WRAP_CONTENT);
		});
		return dialog;
	}

	// A decision button stays on one line; its text shrinks from 15sp down to 11sp before it
	// gets ellipsized.
	private static void oneLine(TextView b) {
		// Used only when two buttons share the row. Uniform auto-size steps the text down 1sp at a
		// time from 15sp to 11sp, and ellipsizing applies only once 11sp still does not fit.
		b.setMaxLines(1);
		b.setEllipsize(TextUtils.TruncateAt.END);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				b, 11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
	}

	private static TextView text(Context c, String s, int color, float sp) {
		TextView tv = new TextView(c);
		tv.setText(s);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		// A 1.15 line-spacing multiplier with no extra spacing, shared by the body and the note.
		tv.setLineSpacing(0, 1.15f);
		return tv;
	}

	private static LinearLayout.LayoutParams margin(Context c, int dp) {
		// Rows span the full width, and only a top margin separates them from the view above.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = Design.dpi(c, dp);
		return lp;
	}
}
