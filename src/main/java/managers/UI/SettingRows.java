/*
 * Appends styled settings rows to a caller's ViewGroup and returns small handles for updating them
 * later. Section headers are added bare, with no background. Every other row is a card with a
 * background, and firstIn() reads the last child's background to decide whether a new card needs a
 * 10dp top gap. Row taps, chip taps and slider touches either update the row's look and call the
 * given callback, or, when a `locked` Runnable is given, run that instead and keep the value
 * unchanged. Switch rows and chips install accessibility delegates that announce them as a switch
 * or a radio button.
 */
package managers.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.pelvinix.music_pitcher.R;

/**
 * Builders for settings card rows: section headers, switches, chip choices and sliders.
 *
 * Every builder takes a `locked` Runnable rather than a flag. When it is non-null the row shows
 * the Pro pill and runs it instead of changing the value; a slider is gated at the seek bar too,
 * not just by what the row does on a tap.
 */
public final class SettingRows {

	private SettingRows() {}

	/**
	 * All sizes are dp values multiplied by this density and rounded. For example, 18dp at a
	 * density of 2.75 gives Math.round(49.5), which is 50px.
	 */
	private static float dp(Context c) { return c.getResources().getDisplayMetrics().density; }

	// 11sp bold all-caps caption, letter-spaced at 0.08em, 60% white, with an optional Pro pill.
	public static void section(ViewGroup into, String text, boolean pro) {
		// The header row has no background, so the next card added after it counts as first and
		// starts with no top margin.
		Context c = into.getContext();
		float d = dp(c);
		LinearLayout row = new LinearLayout(c);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rp.topMargin = Math.round(18 * d);
		rp.bottomMargin = Math.round(8 * d);
		row.setLayoutParams(rp);

		TextView t = new TextView(c);
		t.setText(text);
		t.setAllCaps(true);
		t.setAlpha(.6f);
		t.setLetterSpacing(.08f);
		t.setTextColor(0xFFFFFFFF);
		// setTextSize(float) takes sp, so this is 11sp.
		t.setTextSize(11);
		t.setTypeface(null, android.graphics.Typeface.BOLD);
		ViewCompat.setAccessibilityHeading(t, true);
		// The caption takes the remaining width, so the pill stays at the end.
		row.addView(t, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		if (pro) row.addView(proPill(c));
		into.addView(row);
	}

	/** The small Pro pill. */
	public static TextView proPill(Context c) {
		float d = dp(c);
		TextView pill = new TextView(c);
		// The styling is shared with the locked slider readout. Padding is left to each caller
		// because the two differ.
		stylePill(pill);
		pill.setText(R.string.pro);
		pill.setPadding(Math.round(8 * d), Math.round(2 * d),
				Math.round(8 * d), Math.round(2 * d));
		// Hidden from screen readers; the control it sits on carries the state.
		pill.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return pill;
	}

	private static void stylePill(TextView t) {
		t.setBackgroundResource(R.drawable.pro_pill_bg);
		t.setAllCaps(true);
		t.setLetterSpacing(.08f);
		t.setTextColor(ContextCompat.getColor(t.getContext(), R.color.orange));
		t.setTextSize(10);
		t.setTypeface(null, android.graphics.Typeface.BOLD);
	}

	/**
	 * The card is attached to `into` before the caller fills it. The top margin is 10dp unless
	 * `first` is true.
	 */
	private static LinearLayout card(ViewGroup into, boolean first) {
		Context c = into.getContext();
		float d = dp(c);
		LinearLayout ll = new LinearLayout(c);
		ll.setBackgroundResource(R.drawable.bg_eq_curve);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = first ? 0 : Math.round(10 * d);
		ll.setLayoutParams(lp);
		into.addView(ll);
		return ll;
	}

	private static TextView title(Context c, String s) {
		TextView t = new TextView(c);
		t.setText(s);
		t.setTextColor(0xFFFFFFFF);
		t.setTextSize(14);
		t.setTypeface(null, android.graphics.Typeface.BOLD);
		return t;
	}

	private static TextView tip(Context c, String s) {
		TextView t = new TextView(c);
		t.setText(s);
		t.setAlpha(.65f);
		t.setTextColor(0xFFFFFFFF);
		t.setTextSize(11);
		t.setPadding(0, Math.round(dp(c) * 2), 0, 0);
		// An empty or null tip is collapsed, so a row without a description has no gap under its
		// title.
		if (s == null || s.isEmpty()) t.setVisibility(android.view.View.GONE);
		return t;
	}

	/**
	 * Returns true when `into` is empty or its last child has no background, which is the case
	 * right after a section header. Cards carry a background, so a card that follows another card
	 * gets the gap.
	 */
	private static boolean firstIn(ViewGroup into) {
		int n = into.getChildCount();
		return n == 0 || into.getChildAt(n - 1).getBackground() == null;
	}

	/**
	 * The callback interfaces, one per row kind, plus Label, which formats a slider value for
	 * display.
	 */
	public interface Pick { void picked(int i); }
	public interface Toggle { void toggled(boolean on); }
	public interface Commit { void committed(int value); }
	public interface Label { String of(int value); }

	// ---------------------------------------------------------------------------------------
	//  Switch
	// ---------------------------------------------------------------------------------------

	public static final class SwitchRow {
		public final View row;
		final SwitchCompat sw;
		final TextView tip;

		SwitchRow(View row, SwitchCompat sw, TextView tip) {
			this.row = row;
			this.sw = sw;
			this.tip = tip;
		}

		public boolean isChecked() { return sw.isChecked(); }

		/**
		 * The accessibility delegate captures the state as a constant, so it is replaced on every
		 * change to keep the announced state in step with the switch.
		 */
		public void setChecked(boolean on) {
			sw.setChecked(on);
			announceAsSwitch(row, on);
		}

		/**
		 * A disabled row does not deliver clicks, so neither a toggle nor `locked` runs while the
		 * row is unavailable.
		 */
		public void setAvailable(boolean avail) {
			row.setEnabled(avail);
			row.setAlpha(avail ? 1f : .45f);
		}

		public void setTip(String s) {
			tip.setText(s);
			tip.setVisibility(s == null || s.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
		}
	}

	/** A switch row. `locked` non-null draws the pill and makes the tap run it instead of toggling. */
	public static SwitchRow switchRow(ViewGroup into, String lbl, String desc, boolean on,
																		int nodeColor, @Nullable Runnable locked, final Toggle onToggle) {
		Context c = into.getContext();
		float d = dp(c);
		// firstIn() is evaluated before card() adds the new card to `into`.
		LinearLayout ll = card(into, firstIn(into));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		ll.setPadding(Math.round(14 * d), Math.round(10 * d), Math.round(8 * d), Math.round(10 * d));
		// The whole card is the single touch and focus target; the switch inside is only a visual.
		ll.setClickable(true);
		ll.setFocusable(true);

		LinearLayout text = new LinearLayout(c);
		text.setOrientation(LinearLayout.VERTICAL);
		text.addView(title(c, lbl));
		final TextView t = tip(c, desc);
		text.addView(t);
		ll.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		if (locked != null) {
			LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			pp.setMarginStart(Math.round(8 * d));
			ll.addView(proPill(c), pp);
		}

		final SwitchCompat sw = new SwitchCompat(c);
		sw.setShowText(false);
		// Turning off the switch's own click, focus and accessibility keeps taps and screen-reader
		// focus on the row, which announceAsSwitch presents as the switch.
		sw.setClickable(false);
		sw.setFocusable(false);
		sw.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		tint(sw, nodeColor);
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sp.setMarginStart(Math.round(8 * d));
		ll.addView(sw, sp);

		final SwitchRow handle = new SwitchRow(ll, sw, t);
		// The initial setChecked also installs the first accessibility delegate.
		handle.setChecked(on);

		ll.setOnClickListener(v -> {
			if (locked != null) {
				locked.run();
				return;
			}
			// The new state is taken from the switch's current state, not from the initial `on`,
			// so repeated taps alternate correctly.
			boolean now = !sw.isChecked();
			handle.setChecked(now);
			onToggle.toggled(now);
		});
		return handle;
	}

	// ---------------------------------------------------------------------------------------
	//  Choice — a radio group, rendered as a single row of selectable chips
	// ---------------------------------------------------------------------------------------

	public static final class ChoiceRow {
		public final View row;
		final TextView[] chips;
		final int node;
		final TextView tip;

		ChoiceRow(View row, TextView[] chips, int node, TextView tip) {
			this.row = row;
			this.chips = chips;
			this.node = node;
			this.tip = tip;
		}

		/**
		 * Restyles every chip, so exactly one shows as selected. An index outside 0 to length-1,
		 * such as -1, leaves all of them unselected.
		 */
		public void select(int index) {
			for (int i = 0; i < chips.length; i++) {
				styleChip(chips[i], i == index, node);
			}
		}

		public void setTip(String s) {
			tip.setText(s);
			tip.setVisibility(s == null || s.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
		}
	}

	/**
	 * `locked` non-null makes every chip run it instead of changing the selection.
	 */
	public static ChoiceRow choiceRow(ViewGroup into, String lbl, String desc, String[] labels,
																		int checked, int nodeColor, @Nullable Runnable locked, final Pick onPick) {
		Context c = into.getContext();
		float d = dp(c);
		LinearLayout ll = card(into, firstIn(into));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(Math.round(14 * d), Math.round(10 * d), Math.round(14 * d), Math.round(12 * d));

		ll.addView(title(c, lbl));
		final TextView t = tip(c, desc);
		ll.addView(t);

		LinearLayout row = new LinearLayout(c);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rp.topMargin = Math.round(8 * d);
		ll.addView(row, rp);

		// The handle is created around the still-empty array. The loop fills it before any click
		// can reach the handle's select().
		final TextView[] chips = new TextView[labels.length];
		final ChoiceRow handle = new ChoiceRow(ll, chips, nodeColor, t);
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			TextView chip = new TextView(c);
			chip.setText(labels[i]);
			chip.setGravity(Gravity.CENTER);
			chip.setTextColor(0xFFFFFFFF);
			chip.setTextSize(12);
			chip.setTypeface(null, android.graphics.Typeface.BOLD);
			chip.setMaxLines(1);
			chip.setEllipsize(TextUtils.TruncateAt.END);
			chip.setMinHeight(Math.round(36 * d));
			chip.setPadding(Math.round(6 * d), 0, Math.round(6 * d), 0);
			chip.setClickable(true);
			chip.setFocusable(true);
			// Selection is shown before onPick runs, so the callback sees the chips already
			// updated.
			chip.setOnClickListener(v -> {
				if (locked != null) {
					locked.run();
					return;
				}
				handle.select(index);
				onPick.picked(index);
			});
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
			// Chips share the width equally through weight 1, with an 8dp gap before every chip
			// except the first.
			if (i > 0) {
				cp.setMarginStart(Math.round(8 * d));
			}
			row.addView(chip, cp);
			chips[i] = chip;
		}
		handle.select(checked);
		return handle;
	}

	// ---------------------------------------------------------------------------------------
	//  Slider — a SeekBar with a live value, a node-coloured thumb and a tip
	// ---------------------------------------------------------------------------------------

	public static final class SliderRow {
		public final View row;
		public final SeekBar seek;
		final TextView value;
		final Label label;
		// The last committed or programmatically set value, shared with the change listener.
		final int[] last = {0};

		SliderRow(View row, SeekBar seek, TextView value, Label label) {
			this.row = row;
			this.seek = seek;
			this.value = value;
			this.label = label;
		}

		/**
		 * last is updated first. seek.setProgress then fires onProgressChanged with fromUser
		 * false, which updates the readout but never commits, so this cannot loop.
		 */
		public void setProgress(int value) {
			last[0] = value;
			seek.setProgress(value);
			this.value.setText(label.of(value));
		}
	}

	/**
	 * `locked` non-null styles the value readout as the Pro pill; touching the bar runs `locked`,
	 * any change snaps back to the last committed value, and `onCommit` is never called.
	 */
	public static SliderRow sliderRow(ViewGroup into, String lbl, String desc, int max, int value,
																		int nodeColor, final Label label, @Nullable final Runnable locked, final Commit onCommit) {
		Context c = into.getContext();
		float d = dp(c);
		LinearLayout ll = card(into, firstIn(into));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(Math.round(14 * d), Math.round(10 * d), Math.round(14 * d), Math.round(12 * d));

		LinearLayout head = new LinearLayout(c);
		head.setOrientation(LinearLayout.HORIZONTAL);
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.addView(title(c, lbl), new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		final TextView v = new TextView(c);
		v.setBackgroundResource(R.drawable.bg_eq_chip);
		// Tabular digits for the value readout.
		v.setFontFeatureSettings("tnum");
		v.setMinWidth(Math.round(64 * d));
		v.setGravity(Gravity.CENTER);
		v.setPadding(Math.round(8 * d), Math.round(3 * d), Math.round(8 * d), Math.round(3 * d));
		v.setTextColor(0xFFFFFFFF);
		v.setTextSize(12);
		v.setTypeface(null, android.graphics.Typeface.BOLD);
		// When locked, the readout is restyled as the Pro pill but still shows the formatted
		// value.
		if (locked != null) {
			// As a pill it shrinks to its text instead of keeping the 64dp readout width.
			v.setMinWidth(0);
			stylePill(v);
			v.setPadding(Math.round(8 * d), Math.round(2 * d), Math.round(8 * d), Math.round(2 * d));
		}
		head.addView(v);
		ll.addView(head);

		AppCompatSeekBar seek = new AppCompatSeekBar(c);
		// The max is set before the initial setProgress, because SeekBar clamps progress to the
		// current max, which defaults to 100. A value of 150 set earlier would have been stored as
		// 100.
		seek.setMax(max);
		seek.setProgressTintList(ColorStateList.valueOf(nodeColor));
		seek.setThumbTintList(ColorStateList.valueOf(nodeColor));
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sp.topMargin = Math.round(8 * d);
		ll.addView(seek, sp);

		ll.addView(tip(c, desc));

		final SliderRow handle = new SliderRow(ll, seek, v, label);
		handle.setProgress(value);

		// Kept in a one-element array so the anonymous listener can change it.
		final boolean[] dragging = {false};
		// The same array the handle writes in setProgress, so values set programmatically become
		// the baseline for later duplicate checks and snap-backs.
		final int[] last = handle.last;
		seek.setContentDescription(lbl);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
				v.setText(label.of(p));
				// Screen readers announce the formatted value rather than the raw progress.
				ViewCompat.setStateDescription(s, label.of(p));
				// Only user changes outside a drag commit immediately, such as key or
				// accessibility adjustments. A drag commits once, when the finger lifts.
				if (fromUser && !dragging[0]) commit(p);
			}
			@Override public void onStartTrackingTouch(SeekBar s) {
				// Locked: run the gate instead of starting a drag; commit() restores the saved position.
				if (locked != null) {
					locked.run();
					return;
				}
				// While dragging, onProgressChanged only refreshes the readout.
				dragging[0] = true;
			}
			@Override public void onStopTrackingTouch(SeekBar s) {
				dragging[0] = false;
				// Also reached when locked: the dragging flag stays false, and commit() snaps the
				// bar back to last[0].
				commit(s.getProgress());
			}
			// When locked, the bar is restored to last[0] and nothing is committed. Otherwise an
			// unchanged value is skipped; for example, dragging from 40 and releasing at 40 calls
			// onCommit zero times.
			private void commit(int p) {
				if (locked != null) {
					handle.setProgress(last[0]);
					return;
				}
				if (p == last[0]) return;
				last[0] = p;
				onCommit.committed(p);
			}
		});
		return handle;
	}

	// ---------------------------------------------------------------------------------------
	//  Widget styling helpers
	// ---------------------------------------------------------------------------------------

	static void tint(SwitchCompat sw, int node) {
		// Thumb in the accent colour when checked, grey otherwise; the track is a translucent
		// accent when checked and translucent white otherwise.
		int[][] states = {{16842912}, {}};
		// ColorStateList matches the first state set that fits. The empty second set matches every
		// state, so it must stay last as the fallback.
		sw.setThumbTintList(new ColorStateList(states, new int[]{node, 0xFFBDBDBD}));
		sw.setTrackTintList(new ColorStateList(states, new int[]{
				ColorUtils.setAlphaComponent(node, 0x80), 0x55FFFFFF}));
	}

	static void styleChip(TextView chip, boolean sel, int node) {
		float d = dp(chip.getContext());
		GradientDrawable gd = new GradientDrawable();
		// Corners are 12dp. A selected chip gets a 1.5dp accent stroke over an accent fill at
		// alpha 0x2E; an unselected one gets a 1dp faint white stroke.
		gd.setCornerRadius(12 * d);
		if (sel) {
			gd.setColor(ColorUtils.setAlphaComponent(node, 0x2E));
			gd.setStroke(Math.round(1.5f * d), node);
		} else {
			gd.setColor(0x12FFFFFF);
			gd.setStroke(Math.round(1 * d), 0x26FFFFFF);
		}
		chip.setBackground(gd);
		chip.setAlpha(sel ? 1f : .8f);
		chip.setSelected(sel);
		// A new delegate is installed on every call and captures `sel`, so screen readers announce
		// each chip as a checkable radio button with its current state.
		ViewCompat.setAccessibilityDelegate(chip,
				new AccessibilityDelegateCompat() {
					@Override
					public void onInitializeAccessibilityNodeInfo(View host,
																												AccessibilityNodeInfoCompat info) {
						super.onInitializeAccessibilityNodeInfo(host, info);
						info.setClassName("android.widget.RadioButton");
						info.setCheckable(true);
						info.setChecked(sel);
					}
				});
	}

	/** Makes screen readers announce the row as a checkable switch with its current state. */
	static void announceAsSwitch(View row, final boolean checked) {
		// Replaces any earlier delegate, which is why SwitchRow.setChecked calls this again after
		// every change.
		ViewCompat.setAccessibilityDelegate(row,
				new AccessibilityDelegateCompat() {
					@Override
					public void onInitializeAccessibilityNodeInfo(View host,
																												AccessibilityNodeInfoCompat info) {
						super.onInitializeAccessibilityNodeInfo(host, info);
						info.setClassName("android.widget.Switch");
						info.setCheckable(true);
						info.setChecked(checked);
					}
				});
	}
}
