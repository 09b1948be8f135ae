package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.util.EnumMap;
import java.util.Map;

import managers.pulse.PulseTracker;

import objects.Constants;
import objects.RadioSuggestSettings;

import view.custom.SuggestPreviewView;

/**
 * Popup to pick which of the four suggestion sources (Discover, Playing, Search, The Pulse) feed
 * "For You", plus a master on/off switch.
 * <p>
 * Every choice is saved right away under the {@link RadioSuggestSettings} keys and the "For You"
 * row is refreshed.
 */
public final class StationSuggestionsPopup {

    private StationSuggestionsPopup() {}

    /**
     * KINDS, TITLES and SUBS are parallel arrays matched by index, so all three must keep the same
     * order and length.
     */
    private static final RadioSuggestSettings.Kind[] KINDS = {
            RadioSuggestSettings.Kind.DISCOVER, RadioSuggestSettings.Kind.PLAYING,
            RadioSuggestSettings.Kind.SEARCH, RadioSuggestSettings.Kind.PULSE };
    private static final int[] TITLES = {
            R.string.suggest_kind_discover, R.string.suggest_kind_playing,
            R.string.suggest_kind_search, R.string.suggest_kind_pulse };
    private static final int[] SUBS = {
            R.string.suggest_kind_discover_sub, R.string.suggest_kind_playing_sub,
            R.string.suggest_kind_search_sub, R.string.suggest_kind_pulse_sub };

    /** Reads the toggles from the app's preference store; false while it isn't ready. */
    public static RadioSuggestSettings.Store store() {
        // Each call returns a fresh lambda that reads live preferences. It gives false for every
        // key until localDataBase exists.
        return key -> MusicService.localDataBase != null
                && MusicService.localDataBase.getBoolean(key);
    }

    /** True when the user hasn't opted out of the community; false if that can't be read. */
    public static boolean inThePulse() {
        // Any failure reading the opt-out counts as not in the community, so the Pulse subtitle
        // falls back to the "needs" text.
        try { return !PulseTracker.communityOptOut(); }
        catch (Exception ignored) { return false; }
    }

    // Short summary of how many suggestion sources are on.
    public static String tip(Context ctx) {
        int on = RadioSuggestSettings.onCount(store());
        if (on == 0) return ctx.getString(R.string.suggest_menu_off);
        // With all four on, this reads the all-on string. With two on, it gives the some-on string
        // with (2, 4).
        if (on == KINDS.length) return ctx.getString(R.string.suggest_menu_all_on, KINDS.length);
        return ctx.getString(R.string.suggest_menu_some_on, on, KINDS.length);
    }

    /** Opens the popup; every choice is saved right away and "For You" refreshed.
     * @param onChanged run after each saved choice, e.g. to refresh the summary. Nullable. */
    public static void show(final Context ctx, final Runnable onChanged) {
        try {
            // Nothing is shown until the preference store exists, because save writes to it
            // without a null check.
            if (MusicService.localDataBase == null) return;
            final float d = ctx.getResources().getDisplayMetrics().density;
            // OR-ing in 0xFF000000 forces full alpha on the accent.
            final int pri = Constants.primaryColor | 0xFF000000;

            // Skin-adaptive chrome — dark skins get light text; light skins get dark text.
            final boolean darkSkin = MusicService.localDataBase
                    .getInt("main_theme_color") == 0;
            final int rowBg      = darkSkin ? 0xFF1F1730 : 0xFFF2ECF7;
            final int rowStroke  = darkSkin ? 0xFF2C2340 : 0xFFE7DCEF;
            final int fgTitle    = darkSkin ? 0xFFF4EEF8 : 0xFF1C1424;
            final int fgSub      = darkSkin ? 0xFFB6A9C6 : 0xFF5C4F6B;

            // Working copy of the toggle state; every edit is saved to prefs right away.
            final RadioSuggestSettings.Store s0 = store();
            final boolean entryOn = RadioSuggestSettings.mainOn(s0);
            // A one-element array is used so the lambdas can change the master state they capture.
            final boolean[] mainOn = { entryOn };
            final Map<RadioSuggestSettings.Kind, Boolean> kindOn =
                    new EnumMap<>(RadioSuggestSettings.Kind.class);
            // Seeds the working copy from the stored values, so the first refresh shows the saved
            // state.
            for (RadioSuggestSettings.Kind k : KINDS) kindOn.put(k, RadioSuggestSettings.kindOn(s0, k));
            final boolean inThePulse = inThePulse();

            LovelyCustomDialog dlg = new LovelyCustomDialog(ctx, R.style.transLovelyDialog);
            ScrollView scroll = new ScrollView(ctx);
            scroll.setVerticalScrollBarEnabled(false);

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.bg_styled_popup);
            // Sizes are dp times density and truncated to int, so 18dp at density 2.75 gives 49px.
            int pad = (int) (18 * d);
            root.setPadding(pad, pad, pad, pad);
            scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // ── header: icon + title + master switch ─────
            LinearLayout header = new LinearLayout(ctx);
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView ico = new ImageView(ctx);
            ico.setImageResource(R.drawable.ic_suggest_sparkle);
            ico.setColorFilter(Color.WHITE);
            ico.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int ic = (int) (22 * d);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ic, ic);
            ilp.setMarginEnd((int) (8 * d));
            header.addView(ico, ilp);
            TextView hTitle = new TextView(ctx);
            hTitle.setText(R.string.suggest_settings_title);
            hTitle.setTextColor(0xFFFFFFFF);
            hTitle.setTypeface(null, Typeface.BOLD);
            hTitle.setTextSize(16);
            hTitle.setAccessibilityHeading(true);
            header.addView(hTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // Thumb and track take the accent when on and a grey when off.
            final SwitchCompat masterSwitch = new SwitchCompat(ctx);
            masterSwitch.setContentDescription(ctx.getString(R.string.suggest_settings_title));
            // The empty state set {} matches everything, so it must stay last. Otherwise the
            // checked colour would never apply.
            int[][] swStates = { {android.R.attr.state_checked}, {} };
            masterSwitch.setThumbTintList(new ColorStateList(swStates, new int[] { pri, 0xFFBDBDBD }));
            masterSwitch.setTrackTintList(new ColorStateList(swStates,
                    new int[] { ColorUtils.setAlphaComponent(pri, 128), 0x55FFFFFF }));
            header.addView(masterSwitch);
            root.addView(header);

            TextView sub = new TextView(ctx);
            // Subtitle followed by the data-collection note.
            sub.setText(ctx.getString(R.string.suggest_settings_sub)
                    + ". " + ctx.getString(R.string.suggest_settings_note));
            sub.setTextColor(0xFFFFFFFF);
            sub.setAlpha(0.72f);
            sub.setTextSize(12);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.topMargin = (int) (6 * d);
            slp.bottomMargin = (int) (12 * d);
            root.addView(sub, slp);

            // ── 2×2 grid of tiles. A checkbox per index INSIDE a tappable tile. ──
            final View[]              tiles = new View[KINDS.length];
            final CheckBox[]          def   = new CheckBox[KINDS.length];
            final SuggestPreviewView[] prev = new SuggestPreviewView[KINDS.length];
            LinearLayout row = null;
            for (int i = 0; i < KINDS.length; i++) {
                // Even indexes start a new row, which makes the four kinds a 2×2 grid. An odd
                // KINDS length would leave the last row with one tile.
                if (i % 2 == 0) {
                    row = new LinearLayout(ctx);
                    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rlp.bottomMargin = (int) (10 * d);
                    root.addView(row, rlp);
                }
                LinearLayout tile = new LinearLayout(ctx);   // whole tile is the tap target
                tile.setOrientation(LinearLayout.VERTICAL);
                int p = (int) (10 * d);
                tile.setPadding(p, p, p, p);

                // per-item preview (purely visual) — dimmed when the index is OFF
                // so it doubles as an on/off cue.
                SuggestPreviewView preview = new SuggestPreviewView(ctx);
                preview.setKind(KINDS[i]);
                preview.setAccent(pri);
                tile.addView(preview, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (96 * d)));
                prev[i] = preview;

                LinearLayout tRow = new LinearLayout(ctx);
                tRow.setGravity(Gravity.CENTER_VERTICAL);
                tRow.setPadding(0, (int) (8 * d), 0, 0);
                LinearLayout texts = new LinearLayout(ctx);
                texts.setOrientation(LinearLayout.VERTICAL);
                tRow.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                TextView tt = new TextView(ctx);
                tt.setText(TITLES[i]);
                tt.setTextColor(fgTitle);
                tt.setTypeface(null, Typeface.BOLD);
                tt.setTextSize(14);
                texts.addView(tt);
                TextView ts = new TextView(ctx);
                // Without community membership, the Pulse tile explains what it needs instead of
                // showing its normal subtitle.
                ts.setText(KINDS[i] == RadioSuggestSettings.Kind.PULSE && !inThePulse
                        ? R.string.suggest_kind_pulse_needs : SUBS[i]);
                ts.setTextColor(fgSub);
                ts.setTextSize(12);
                texts.addView(ts);
                // The checkbox shows the on/off state, in the accent when ticked. Kept untappable
                // (not clickable / hidden from a11y) so the WHOLE-TILE listener below remains the
                // single activation point.
                CheckBox cb = new CheckBox(ctx);
                cb.setButtonTintList(new ColorStateList(swStates, new int[] { pri, ts.getCurrentTextColor() }));
                tRow.addView(cb, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tile.addView(tRow);

                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                // The 5dp margins sit only on the inner edges, which gives a 10dp gap between the
                // two tiles in a row.
                tlp.setMarginStart((int) ((i % 2 == 0 ? 0 : 5) * d));
                tlp.setMarginEnd((int)   ((i % 2 == 0 ? 5 : 0) * d));
                row.addView(tile, tlp);

                // a11y: ONE role=checkbox on the whole TILE. The inner CheckBox is untappable and
                // hidden from a11y, so nested selectable views don't fight for role="checkbox".
                cb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                cb.setFocusable(false);
                cb.setClickable(false);
                tile.setContentDescription(tt.getText() + ", " + ts.getText());
                tile.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(CheckBox.class.getName());
                        info.setCheckable(true);
                        // Reads the inner checkbox each time, so the announced state follows
                        // refreshTiles.
                        info.setChecked(cb.isChecked());
                    }
                });
                tiles[i] = tile; def[i] = cb;
            }

            // Final aliases for the listener lambdas (which need effectively-final captures).
            final SwitchCompat F_master = masterSwitch;
            final View[]              F_tiles = tiles;
            final CheckBox[]          F_def   = def;
            final SuggestPreviewView[] F_prev = prev;

            // re-paint the switch and every tile from the current state; the flag keeps the
            // switch listener from reacting to this.
            final boolean[] updatingListener = { false };
            final Runnable refreshTiles = () -> {
                updatingListener[0] = true;
                F_master.setChecked(mainOn[0]);
                for (int i = 0; i < KINDS.length; i++) {
                    boolean on = Boolean.TRUE.equals(kindOn.get(KINDS[i]));
                    F_def[i].setChecked(on);
                    // With the master switch off, every tile is disabled and dimmed, but each
                    // kind's own choice is kept.
                    F_tiles[i].setEnabled(mainOn[0]);
                    styleTile(F_tiles[i], mainOn[0] && on, rowBg, rowStroke, pri, d);
                    F_prev[i].setDimmed(!mainOn[0] || !on);   // greyed when OFF
                    F_tiles[i].setAlpha(mainOn[0] ? 1f : 0.55f);
                }
                updatingListener[0] = false;
            };

            final Runnable save = () -> {
                try {
                    // Preferences hold "off" flags, so each stored value is the inverse of the on
                    // state.
                    MusicService.localDataBase.putBoolean("radio_suggest_off", !mainOn[0]);
                    for (RadioSuggestSettings.Kind k : KINDS) {
                        MusicService.localDataBase.putBoolean(
                                RadioSuggestSettings.keyOff(k), !Boolean.TRUE.equals(kindOn.get(k)));
                    }
                    // commit this edit and refresh the "For You" row right away.
                    if (ctx instanceof Main && ((Main) ctx).radioPage != null)
                        ((Main) ctx).radioPage.refreshSuggestions();
                    if (onChanged != null) onChanged.run();   // refresh the summary
                } catch (Exception e) { e.printStackTrace(); }
                // The repaint runs even if saving threw, so the UI always reflects the working
                // copy.
                refreshTiles.run();
            };

            // alias of the shared state cell the lambdas write, so the live save uses the latest value.
            final boolean[] mainOnRef = mainOn;

            F_master.setOnCheckedChangeListener((b, isChecked) -> {
                if (updatingListener[0]) return;
                mainOnRef[0] = isChecked; save.run();
            });
            for (int i = 0; i < KINDS.length; i++) {
                final RadioSuggestSettings.Kind k = KINDS[i];
                final View tile = tiles[i];
                // whole-tile tap toggles the matching index.
                tile.setOnClickListener(v -> {
                    // A missing map entry reads as off, so the first tap would turn it on.
                    kindOn.put(k, !Boolean.TRUE.equals(kindOn.get(k)));
                    save.run();
                });
            }

            refreshTiles.run();

            // ── footer: Reset + Close, reusing the skins menu footer. ──
            View footer = LayoutInflater.from(ctx).inflate(R.layout.view_skins_footer, root, false);
            LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fLp.topMargin = (int) (6 * d);
            root.addView(footer, fLp);
            TextView back  = footer.findViewById(R.id.skins_reset);
            TextView close = footer.findViewById(R.id.skins_close);
            back.setText(R.string.skins_reset);
            close.setText(R.string.close);
            ExtraViewThemeHandler.applyButtonGroupTheming(back, null, close, true);
            final Map<RadioSuggestSettings.Kind, Boolean> kOnReset = kindOn;
            back.setOnClickListener(v -> {
                // Reset turns the master switch and all four kinds back on, and saves at once.
                mainOn[0] = true;
                for (RadioSuggestSettings.Kind k : KINDS) kOnReset.put(k, true);
                save.run();
            });
            close.setOnClickListener(v -> dlg.dismiss());

            dlg.setView(scroll);
            dlg.setCancelable(true);
            Dialog shown = dlg.show();
            if (shown != null && shown.getWindow() != null) {
                int m = ctx.getResources().getDimensionPixelSize(R.dimen.padding_medium);
                shown.getWindow().setBackgroundDrawable(
                        new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), m, 0, m, 0));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static void styleTile(View v, boolean accent, int rowBg, int rowStroke, int pri, float d) {
        GradientDrawable gd = new GradientDrawable();
        // The accent border is 1.5dp in the primary colour. The normal border is 1dp in rowStroke.
        gd.setCornerRadius(14 * d);
        gd.setColor(rowBg);
        gd.setStroke((int) ((accent ? 1.5f : 1f) * d), accent ? pri : rowStroke);
        v.setBackground(gd);
    }
}
