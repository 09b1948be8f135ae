/*
 * Builds and shows a dialog where the user switches each art kind on or off and starts a fill, and
 * also supplies the menu tip text and the fill launcher used by that dialog. The switch choices
 * live in MusicService.localDataBase as per-kind OFF flags, and store() gives ArtFill a live view
 * of them. Inside show, one refresh runnable repaints the switches, row borders, hero and fill
 * button from that store. Each switch listener writes its flag and then calls refresh. A shared
 * busy flag stops the listeners from writing back while refresh sets the switches itself. The fill
 * button sends gated users to the paywall, opens the progress sheet while a fill runs, and
 * otherwise calls startFill.
 */
package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import managers.background.ArtFillMonitor;
import managers.background.NetworkHelper;
import managers.data.GenreArtFill;
import managers.other.IntentManager;

import objects.ArtFill;
import objects.Constants;

import view.custom.ArtFillSheet;
import view.custom.ArtInfoHeroView;

// The art-info popup: a header, a hero panel, one switchable row per art
// kind and a footer that closes or starts a fill. Users without Pro see every
// row marked PRO, and tapping a row or the fill button opens the paywall.
public final class ArtInfoPopup {

	/**
	 * Only static members are used, so the class has no instances.
	 */
	private ArtInfoPopup() {}

	/**
	 * Fixed gold for the PRO pill, the gated card and the gated fill button; rows and switches use
	 * the theme-derived gold built inside show instead.
	 */
	private static final int GOLD = 0xFFF2C14E;

	/**
	 * Index order is shared with TITLES, SUBS and the integer branches in kindArt (0 covers, 1
	 * photos, 2 bios, 3 genres), so all four must be reordered together.
	 */
	private static final ArtFill.Kind[] KINDS = {
			ArtFill.Kind.COVERS, ArtFill.Kind.PHOTOS, ArtFill.Kind.BIOS, ArtFill.Kind.GENRES};

	private static final int[] TITLES = {
			R.string.ai_covers, R.string.ai_photos, R.string.ai_bios, R.string.ai_genres};

	private static final int[] SUBS = {
			R.string.ai_covers_sub, R.string.ai_photos_sub, R.string.ai_bios_sub, R.string.ai_genres_sub};

	/**
	 * This class only reads the value and shows it unchanged under the footer when it is
	 * non-empty.
	 */
	public static final String KEY_LAST_RUN = "art_fill_last_run";

	/**
	 * startFill sets this to true just before it launches the artist fetcher.
	 */
	public static final String KEY_MIGRATED = "art_fill_migrated";

	public static ArtFill.Store store() {
		// Each lookup reads the database at call time, so the store is never stale; while the
		// database is null every key reads false.
		return s -> MusicService.localDataBase != null && MusicService.localDataBase.getBoolean(s);
	}

	/** Menu tip summarising how many art kinds are switched on. */
	public static String tip(Context c) {
		// With four kinds, n of 4 picks the all text, 0 picks the none text, and 2 fills the some
		// text with the number 2.
		int n = ArtFill.onCount(store());
		if (n == KINDS.length) return c.getString(R.string.ai_menu_tip_all);
		if (n == 0) return c.getString(R.string.ai_menu_tip_none);
		return c.getString(R.string.ai_menu_tip_some, n);
	}

	/** True without Pro: the popup still shows, but every row reads PRO and
	 *  no fill can be started. */
	public static boolean gated() {
		return !Constants.isProEntitled();
	}

	/** Starts a fill for every kind that's switched on; true when a fill
	 *  actually went off. */
	public static boolean startFill(Context c) {
		ArtFill.Store store = store();
		// When nothing is switched on, a toast is shown and no fetcher, monitor or database call
		// happens.
		if (ArtFill.onCount(store) == 0) {
			PlayerUiHelper.showSpecialToast(c, c.getString(R.string.ai_nothing_on), Toast.LENGTH_SHORT);
			return false;
		}
		// Offline: tell the user instead of starting.
		if (NetworkHelper.isNetworkOffline(c)) {
			PlayerUiHelper.showSpecialToast(c, c.getString(R.string.ai_offline), Toast.LENGTH_SHORT);
			return false;
		}

		// The monitor's stop state is cleared before any of the launches below.
		ArtFillMonitor.clearStop();
		// searchingAlbums is set before the fetcher starts, so a second call while covers are
		// already being fetched skips this branch.
		if (ArtFill.on(store, ArtFill.Kind.COVERS) && !Constants.searchingAlbums) {
			Constants.searchingAlbums = true;
			IntentManager.startAlbumArtFetcher(c);
			// Watch the cover fetch starting up.
			ArtFillMonitor.watchCoverStart(300000L);
		}
		// Genre art is started directly only when covers are off.
		if (!ArtFill.on(store, ArtFill.Kind.COVERS)) {
			GenreArtFill.startIfWanted(c);
		}
		// The artist fetcher is skipped when the monitor already reports artists running, which
		// avoids a duplicate launch.
		if (ArtFill.artistsWanted(store) && !ArtFillMonitor.progress().artists.running) {
			// Mark the migration done and switch the artist art search on
			// before starting the fetcher.
			MusicService.localDataBase.putBoolean(KEY_MIGRATED, true);
			MusicService.localDataBase.putBoolean("artist_art_search", true);
			IntentManager.startArtistArtFetcher(c);
		}
		// Returns true once both checks above pass, even when every branch was skipped because its
		// fetcher was already running.
		ArtFillMonitor.refresh();
		return true;
	}

	/**
	 * The whole build runs in one try, so any exception is printed and no dialog appears;
	 * onChanged runs after each stored switch change.
	 */
	public static void show(final Context c, final Runnable onChanged) {
		try {
			if (MusicService.localDataBase == null) return;
			// Density turns dp into pixels: at density 2.0 the 18 dp padding below becomes 36 px.
			final float d = c.getResources().getDisplayMetrics().density;
			// OR-ing in a full alpha byte makes the theme's primary colour opaque before it tints
			// switches and borders.
			final int gold = Constants.primaryColor | 0xff000000;
			// Theme value 0 selects the dark palette; any other value selects the light one.
			boolean dark = MusicService.localDataBase.getInt("main_theme_color") == 0;

			final int sheet = dark ? 0xFF1F1730 : 0xFFF2ECF7;
			final int rowCol = dark ? 0xFF2C2340 : 0xFFE7DCEF;
			final int titleCol = dark ? 0xFFF4EEF8 : 0xFF1C1424;
			final int subCol = dark ? 0xFFB6A9C6 : 0xFF5C4F6B;
			// Read once per show, so a change in entitlement while the dialog is open takes effect
			// only when it is reopened.
			final boolean gated = gated();

			// Created before the views so the paywall, close and fill listeners can capture it.
			final LovelyCustomDialog dialog = new LovelyCustomDialog(c, R.style.transLovelyDialog);

			ScrollView scroll = new ScrollView(c);
			scroll.setVerticalScrollBarEnabled(false);
			LinearLayout root = new LinearLayout(c);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundResource(R.drawable.bg_styled_popup);
			int pad = (int) (18 * d);
			root.setPadding(pad, pad, pad, pad);
			scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// ---- header: mark + title -----------------------------------
			LinearLayout header = new LinearLayout(c);
			header.setGravity(Gravity.CENTER_VERTICAL);
			ImageView mark = new ImageView(c);
			mark.setImageResource(R.drawable.ic_art_info);
			mark.setColorFilter(0xFFFFFFFF);
			// Decorative only.
			mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			int mw = (int) (22 * d);
			// The anonymous subclass's initializer sets the end margin inline.
			header.addView(mark, new LinearLayout.LayoutParams(mw, mw) {{
				setMarginEnd((int) (8 * d));
			}});
			TextView title = new TextView(c);
			title.setText(R.string.ai_title);
			title.setTextColor(0xFFFFFFFF);
			title.setTypeface(null, android.graphics.Typeface.BOLD);
			title.setTextSize(16);
			title.setAccessibilityHeading(true);
			// Zero width with weight 1 lets the title fill the row and pushes the header pill to
			// the end.
			header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			if (gated) header.addView(proPill(c, d, true));
			root.addView(header);

			// ---- hero ----------------------------------------------------
			ArtInfoHeroView hero = new ArtInfoHeroView(c);
			// -1 is MATCH_PARENT; the hero is 132 dp tall.
			LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(-1, (int) (132 * d));
			heroLp.topMargin = (int) (12 * d);
			root.addView(hero, heroLp);

			// ---- lede ----------------------------------------------------
			TextView lede = new TextView(c);
			lede.setText(R.string.ai_body);
			lede.setTextColor(0xFFFFFFFF);
			lede.setAlpha(0.72f);
			lede.setTextSize(12);
			lede.setLineSpacing(0, 1.15f);
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, the same values used by the later
			// layout params.
			LinearLayout.LayoutParams ledeLp = new LinearLayout.LayoutParams(-1, -2);
			ledeLp.topMargin = (int) (10 * d);
			ledeLp.bottomMargin = (int) (12 * d);
			root.addView(lede, ledeLp);

			// ---- one switchable row per kind ----------------------------
			// Real switches; the row is exposed to accessibility as the
			// switch and a tap on it toggles the switch. In gated mode a PRO
			// pill takes the switch's place and the row opens the paywall.
			final SwitchCompat[] switches = new SwitchCompat[KINDS.length];
			final View[] rows = new View[KINDS.length];
			// ColorStateList takes the first matching set, and the empty set matches every state,
			// so the checked entry has to come first.
			final int[][] stateSets = new int[][]{new int[]{android.R.attr.state_checked}, new int[0]};
			for (int i = 0; i < KINDS.length; i++) {
				// A final copy of the loop index that the lambda can capture.
				final int idx = i;
				LinearLayout row = new LinearLayout(c);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding((int) (12 * d), (int) (10 * d), (int) (8 * d), (int) (10 * d));

				View art = new View(c);
				// The loop index is passed as the kind number, which is why kindArt's branches
				// follow KINDS order.
				art.setBackground(kindArt(i, d));
				row.addView(art, new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d)));

				LinearLayout texts = new LinearLayout(c);
				texts.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0, -2, 1);
				textsLp.setMarginStart((int) (12 * d));
				row.addView(texts, textsLp);

				TextView t = new TextView(c);
				t.setText(TITLES[i]);
				t.setTextColor(titleCol);
				t.setTypeface(null, android.graphics.Typeface.BOLD);
				t.setTextSize(14);
				texts.addView(t);
				TextView s = new TextView(c);
				s.setText(SUBS[i]);
				s.setTextColor(subCol);
				s.setTextSize(12);
				texts.addView(s);

				if (gated) {
					// The whole row opens the paywall.
					row.addView(proPill(c, d, false));
					// The spoken description ends with PRO because the pill itself is hidden from
					// accessibility.
					row.setContentDescription(t.getText() + ", " + s.getText() + ", PRO");
					row.setOnClickListener(v -> openPaywall(c, dialog));
				} else {
					SwitchCompat sw = new SwitchCompat(c);
					sw.setThumbTintList(new android.content.res.ColorStateList(stateSets,
							new int[]{gold, 0xFFBDBDBD}));
					// The checked track keeps the gold RGB and sets the alpha byte to 0x80, about
					// half opacity.
					sw.setTrackTintList(new android.content.res.ColorStateList(stateSets,
							new int[]{(gold & 0x00FFFFFF) | 0x80000000,
									dark ? 0x55FFFFFF : 0x33000000}));
					// Removing the switch from focus and from accessibility leaves the row as the
					// only stop, so screen readers don't announce the switch twice.
					sw.setFocusable(false);
					sw.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					switches[idx] = sw;
					// Row described as a checkable widget; taps are routed to
					// the real switch.
					row.setContentDescription(t.getText() + ", " + s.getText());
					androidx.core.view.ViewCompat.setAccessibilityDelegate(row,
							new androidx.core.view.AccessibilityDelegateCompat() {
								@Override public void onInitializeAccessibilityNodeInfo(View host,
										androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
									super.onInitializeAccessibilityNodeInfo(host, info);
									info.setClassName(android.widget.Switch.class.getName());
									info.setCheckable(true);
									// The checked state is read each time node info is built, so
									// it follows the latest toggle.
									info.setChecked(sw.isChecked());
								}
							});
					row.addView(sw);
					// toggle fires the checked-change listener attached further down, which stores
					// the value and repaints.
					row.setOnClickListener(v -> sw.toggle());
				}

				LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
				rowLp.bottomMargin = (int) (8 * d);
				root.addView(row, rowLp);
				rows[i] = row;
			}

			if (gated) {
				// PRO card explaining the gate.
				LinearLayout note = new LinearLayout(c);
				note.setOrientation(LinearLayout.VERTICAL);
				note.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
				GradientDrawable noteBg = new GradientDrawable(
						GradientDrawable.Orientation.TL_BR,
						new int[]{(GOLD & 0x00FFFFFF) | 0x2E000000, (GOLD & 0x00FFFFFF) | 0x10000000});
				noteBg.setCornerRadius(14 * d);
				// A stroke of (int) d pixels is one dp wide.
				noteBg.setStroke((int) d, (GOLD & 0x00FFFFFF) | 0x73000000);
				note.setBackground(noteBg);

				TextView nTitle = new TextView(c);
				nTitle.setText(R.string.ai_pro_card_title);
				nTitle.setTextColor(0xFFF7DFA0);
				nTitle.setTypeface(null, android.graphics.Typeface.BOLD);
				nTitle.setTextSize(13);
				note.addView(nTitle);

				TextView nBody = new TextView(c);
				nBody.setText(R.string.ai_pro_card_body);
				nBody.setTextColor(0xFFD9C8A0);
				nBody.setTextSize(12);
				nBody.setPadding(0, (int) (3 * d), 0, 0);
				note.addView(nBody);

				LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(-1, -2);
				noteLp.topMargin = (int) (4 * d);
				root.addView(note, noteLp);
			} else {
				// Short note under the rows.
				TextView free = new TextView(c);
				free.setText(R.string.ai_free_note);
				free.setTextColor(0x99FFFFFF);
				free.setTextSize(11);
				LinearLayout.LayoutParams freeLp = new LinearLayout.LayoutParams(-1, -2);
				freeLp.topMargin = (int) (2 * d);
				root.addView(free, freeLp);
			}

			// ---- footer: Close + fill button (skins footer layout) ------
			View footer = LayoutInflater.from(c).inflate(R.layout.view_skins_footer, root, false);
			LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(-1, -2);
			footerLp.topMargin = (int) (12 * d);
			root.addView(footer, footerLp);
			// The skins footer ids are reused: skins_reset becomes Close and skins_close becomes
			// the fill button.
			final TextView lookLess = footer.findViewById(R.id.skins_reset);
			final TextView fillBtn = footer.findViewById(R.id.skins_close);

			lookLess.setText(R.string.close);
			lookLess.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_close, 0, 0, 0);
			// Theming happens before the first refresh, so the gated background and text colour
			// that refresh sets replace it.
			ExtraViewThemeHandler.applyButtonGroupTheming(lookLess, null, fillBtn, true);
			lookLess.setOnClickListener(v -> dialog.dismiss());

			// A null or empty value adds no line.
			String lastRun = MusicService.localDataBase.getString(KEY_LAST_RUN);
			if (lastRun != null && !lastRun.isEmpty()) {
				TextView lr = new TextView(c);
				lr.setText(c.getString(R.string.ai_last_run, lastRun));
				lr.setTextColor(0x8CFFFFFF);
				lr.setTextSize(11);
				lr.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams lrLp = new LinearLayout.LayoutParams(-1, -2);
				lrLp.topMargin = (int) (8 * d);
				root.addView(lr, lrLp);
			}

			// ---- state application --------------------------------------
			final boolean[] busy = {false};
			final Runnable refresh = () -> {
				ArtFill.Store s = store();
				busy[0] = true;
				for (int i = 0; i < KINDS.length; i++) {
					// Gated rows display as on, so the border logic below treats them as not
					// highlighted.
					boolean on = gated || ArtFill.on(s, KINDS[i]);
					// Gated rows show as on; the stored choice isn't touched.
					if (switches[i] != null) switches[i].setChecked(on);
					GradientDrawable bg = new GradientDrawable();
					bg.setCornerRadius(14 * d);
					bg.setColor(sheet);
					// A switched-on row gets a 1.5 dp gold border and any other row a 1 dp border
					// in rowCol; at density 2 that is 3 px against 2 px.
					bg.setStroke((int) ((on && !gated ? 1.5f : 1f) * d), on && !gated ? gold : rowCol);
					rows[i].setBackground(bg);
				}
				busy[0] = false;
				// The hero dims only for entitled users with every kind off.
				hero.setDimmed(!gated && ArtFill.onCount(s) == 0);

				// Queried on each refresh, so the label moves between fill-now and filling only
				// when a switch change or the initial call repaints it.
				boolean running = ArtFillMonitor.progress().anyRunning();
				fillBtn.setText(gated ? R.string.ai_fill_pro
						: running ? R.string.ai_filling : R.string.ai_fill_now);
				if (gated) {
					GradientDrawable proBtn = new GradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT,
							new int[]{0xFFE5A93A, GOLD});
					proBtn.setCornerRadius(14 * d);
					fillBtn.setBackground(proBtn);
					fillBtn.setTextColor(0xFF2A1704);
					androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(fillBtn,
							android.content.res.ColorStateList.valueOf(0xFF2A1704));
				}
				// Sparkle only while the button offers to start a fill.
				fillBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
						!gated && !running ? R.drawable.ic_suggest_sparkle : 0, 0, 0, 0);
			};

			for (int i = 0; i < KINDS.length; i++) {
				final SwitchCompat sw = switches[i];
				// Gated popups have no switches, so no listeners are attached.
				if (sw == null) continue;
				final ArtFill.Kind kind = KINDS[i];
				sw.setOnCheckedChangeListener((b, checked) -> {
					// The busy guard also covers the initial refresh.run below, which checks the
					// switches after these listeners already exist.
					if (busy[0]) return;
					// The stored key is the OFF flag, so it takes the
					// inverse of the switch.
					MusicService.localDataBase.putBoolean(ArtFill.keyOff(kind), !checked);
					refresh.run();
					if (onChanged != null) onChanged.run();
				});
			}
			// The button has three paths: paywall when gated, the progress sheet while running,
			// and otherwise a new fill.
			fillBtn.setOnClickListener(v -> {
				if (gated) {
					openPaywall(c, dialog);
					return;
				}
				if (ArtFillMonitor.progress().anyRunning()) {
					// Already filling: close the popup and open the progress sheet.
					dialog.dismiss();
					ArtFillSheet.show(c);
					return;
				}
				// The popup stays open when startFill returns false, so the user sees its toast
				// and can change the switches.
				if (startFill(c)) dialog.dismiss();
			});
			// The first paint runs after the listeners are attached so the busy guard keeps it
			// from writing flags.
			refresh.run();

			dialog.setView(scroll);
			dialog.setCancelable(true);
			// show may return null or a dialog without a window; only when both exist is the
			// background replaced with a transparent inset giving padding_medium side margins.
			Dialog shown = dialog.show();
			if (shown != null && shown.getWindow() != null) {
				int inset = c.getResources().getDimensionPixelSize(R.dimen.padding_medium);
				shown.getWindow().setBackgroundDrawable(
						new android.graphics.drawable.InsetDrawable(new android.graphics.drawable.ColorDrawable(0x00000000), inset, 0, inset, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Preview swatch per kind: COVERS a gradient tile, PHOTOS a radial disc,
	 *  GENRES a 2×2 mosaic, BIOS a card with three text lines. */
	private static Drawable kindArt(int kind, float d) {
		// The int follows the KINDS index, so 3 is the genres row.
		if (kind == 3) {  // GENRES — equal quadrants + hairline seams
			int[][] p = {{0xFF2DD4BF, 0xFF0F766E}, {0xFFF26B5B, 0xFF8E2D6E},
					{0xFFC4B5FD, 0xFF4C1D95}, {0xFFF2C14E, 0xFFB45309}};
			Drawable[] sl = new Drawable[4];
			for (int i = 0; i < 4; i++) {
				GradientDrawable s = new GradientDrawable(
						GradientDrawable.Orientation.TL_BR, p[i]);
				s.setCornerRadius(4 * d);
				sl[i] = s;
			}
			LayerDrawable m = new LayerDrawable(sl);
			// Seam width is at least one pixel; at density 2, size is 80, half 40 and w 2.
			int size = (int) (40 * d), half = size / 2, w = Math.max(1, (int) d);
			for (int i = 0; i < 4; i++) {
				int x0 = (i % 2) * half;
				int y0 = (i / 2) * half;
				// At density 2, quadrant 0 gets insets 0, 0, 42, 42 and quadrant 3 gets 42, 42, 0,
				// 0, leaving a 4 px seam between neighbours.
				m.setLayerInset(i, x0 + (i % 2 == 1 ? w : 0), y0 + (i / 2 == 1 ? w : 0),
						size - x0 - half + (i % 2 == 0 ? w : 0), size - y0 - half + (i / 2 == 0 ? w : 0));
			}
			return m;
		}
		if (kind == 0) {  // COVERS — gold gradient tile
			GradientDrawable g = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR, new int[]{0xFFF2C14E, 0xFFB45309});
			g.setCornerRadius(8 * d);
			return g;
		} else if (kind == 1) {  // PHOTOS — radial disc
			GradientDrawable g = new GradientDrawable();
			g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			g.setColors(new int[]{0xFFE9D5C2, 0xFF7A5A48});
			// The radius is in pixels, so it scales with density like the 40 dp tile.
			g.setGradientRadius(26 * d);
			g.setGradientCenter(0.4f, 0.35f);
			g.setShape(GradientDrawable.OVAL);
			return g;
		}
		GradientDrawable base = new GradientDrawable();  // BIOS — notes card
		base.setColor(0xFF2A2532);
		base.setCornerRadius(8 * d);
		GradientDrawable l1 = new GradientDrawable(), l2 = new GradientDrawable(), l3 = new GradientDrawable();
		for (GradientDrawable s : new GradientDrawable[]{l1, l2, l3}) {
			s.setColor(0xFF6E6680);
			s.setCornerRadius(3 * d);
		}
		LayerDrawable card = new LayerDrawable(new Drawable[]{base, l1, l2, l3});
		// Lines share an 8 dp left inset, and their right insets of 8, 12 and 16 dp make each line
		// shorter than the one above.
		int in = (int) (8 * d);
		int lineH = (int) (4 * d), full = (int) (40 * d);
		int top1 = (int) (11 * d), top2 = (int) (18 * d), top3 = (int) (25 * d);
		// The bottom inset is full minus top minus height, so each line is lineH tall: at density
		// 1, line one has top 11 and bottom 25, giving 4 px.
		card.setLayerInset(1, in, top1, in, full - top1 - lineH);
		card.setLayerInset(2, in, top2, (int) (12 * d), full - top2 - lineH);
		card.setLayerInset(3, in, top3, (int) (16 * d), full - top3 - lineH);
		return card;
	}

	private static void openPaywall(Context c, LovelyCustomDialog dialog) {
		try {
			// The dialog is always dismissed, but the subscription view opens only when the
			// context is Main with a non-null extraViewContainer.
			dialog.dismiss();
			if (c instanceof Main && ((Main) c).extraViewContainer != null) {
				((Main) c).extraViewContainer.initSubscriptionView("art_info");
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/** PRO pill: solid for the header, outlined for the rows. */
	private static TextView proPill(Context c, float d, boolean solid) {
		// Hidden from accessibility; gated rows say PRO in their own description.
		TextView pill = new TextView(c);
		pill.setText("PRO");
		pill.setTextSize(10);
		pill.setTypeface(null, android.graphics.Typeface.BOLD);
		pill.setLetterSpacing(0.06f);
		pill.setTextColor(solid ? 0xFF2A1704 : GOLD);
		int ph = (int) (8 * d), pv = (int) (2 * d);
		pill.setPadding(ph, pv, ph, pv);
		GradientDrawable pbg = new GradientDrawable();
		pbg.setCornerRadius(10 * d);
		if (solid) pbg.setColor(GOLD);
		else pbg.setStroke((int) d, (GOLD & 0x00FFFFFF) | 0x99000000);
		pill.setBackground(pbg);
		pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return pill;
	}
}
