/*
 * Shows the tips library: a featured tip on top, then the rest as rows with a state badge.
 * Progress is stored per tip as an int under "tip_state_<id>" in the shared MusicService database,
 * and static helpers let other screens read and advance it. The activity snapshots those states
 * once in onCreate, and render draws from that snapshot. Choosing a tip marks it done and either
 * stays on the page or returns the tip's action to a Main caller as the activity result. onPause
 * marks every listed tip as seen.
 */
package view.tips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import managers.data.RemovableVolumesHelper;
import managers.data.database.LocalDataBase;

import objects.TipsCatalog;
import objects.VisualizerStyle;

/** The Tips library: a featured tip, then the full list. */
public class TipsActivity extends AppCompatActivity {

    /**
     * Result extra key; its value is the Action enum's name() so the caller can map it back.
     */
    public static final String EXTRA_ACTION = "tip_action";
    /**
     * Request code used only when the caller is Main, which is the only caller that gets the
     * action back.
     */
    public static final int REQUEST_CODE = 4322;

    /** Opens the library; when opened from Main, a tip's action comes back as an activity result. */
    public static void open(Activity activity) {
        Intent intent = new Intent(activity, TipsActivity.class);
        if (activity instanceof Main) activity.startActivityForResult(intent, REQUEST_CODE);
        else activity.startActivity(intent);
    }

    /** Current progress per tip id; in-use features read as [DONE] without touching storage. */
    public static Map<String, Integer> states() {
        Map<String, Integer> states = new HashMap<>();
        try {
            // Without a database the map stays empty, and render then reads every tip as 0 through
            // getOrDefault.
            if (MusicService.localDataBase == null) return states;
            for (TipsCatalog.Tip tip : TipsCatalog.ALL)
                states.put(tip.id, MusicService.localDataBase.getInt("tip_state_" + tip.id));
            // Features already switched on override the stored value with DONE's stored code,
            // whatever progress was recorded.
            for (String id : featuresInUse()) states.put(id, TipsCatalog.store(TipsCatalog.State.DONE));
        } catch (Exception e) { /* keeps whatever was read so far */ }
        return states;
    }

    /** Features the user already has on, from the existing prefs (null-safe). */
    public static Set<String> featuresInUse() {
        boolean hq = false, favourites = false, flow = false;
        // Each pref is read in its own try, so one failure, including a null database, leaves only
        // that flag false.
        try { hq = MusicService.localDataBase.getBoolean("audio_hq_pitch"); } catch (Exception ignored) {}
        try {
            java.util.List<?> stations = MusicService.localDataBase.getList("favourite_radio_stations");
            favourites = stations != null && !stations.isEmpty();
        } catch (Exception ignored) {}
        // Counts as in use when the sanitized visualiser style is anything but 0.
        try { flow = VisualizerStyle.sanitize(MusicService.localDataBase.getInt("visualiser_style"))
                != 0; } catch (Exception ignored) {}
        return TipsCatalog.inUse(hq, favourites, flow);
    }

    /** Advances a tip's progress and persists it; failures are ignored. */
    public static void mark(String id, TipsCatalog.State action) {
        try {
            if (MusicService.localDataBase == null) return;
            String key = "tip_state_" + id;
            // Reads the current stored int and lets TipsCatalog.advance combine it with the action
            // before writing it back.
            MusicService.localDataBase.putInt(key,
                    TipsCatalog.advance(MusicService.localDataBase.getInt(key), action));
        } catch (Exception e) { }
    }

    /** Master switch from the library's toggle. */
    public static boolean showTips() {
        // The stored flag is inverted ("off"), so a missing key or a failing read both mean tips
        // are shown.
        try { return !MusicService.localDataBase.getBoolean("tips_show_off"); }
        catch (Exception e) { return true; }
    }

    /** Whether a removable volume is present. */
    public static boolean usbFound() {
        try { return !RemovableVolumesHelper.getExtras().isEmpty(); }
        catch (Exception e) { return false; }
    }

    /**
     * Snapshot of progress taken in onCreate; later mark calls write storage, so this map is
     * edited by hand to match.
     */
    private Map<String, Integer> shownStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static helpers below all read this database, so it must exist before states() runs.
        if (MusicService.localDataBase == null) {
            MusicService.localDataBase = new LocalDataBase(getApplicationContext());
        }
        setContentView(R.layout.activity_tips);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Page padding folds into insets so scrolling content clears the bars.
        View page = findViewById(R.id.tips_page);
        // Base padding is captured once so repeated inset passes add the bar sizes to it instead
        // of piling up.
        final int baseTop = page.getPaddingTop(), baseBottom = page.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.tips_root), (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            page.setPadding(page.getPaddingLeft(), baseTop + bars.top,
                    page.getPaddingRight(), baseBottom + bars.bottom);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        findViewById(R.id.tips_back).setOnClickListener(v -> finish());

        SwitchCompat show = findViewById(R.id.tips_show);
        show.setChecked(showTips());
        show.setOnCheckedChangeListener((btn, on) -> {
            try { MusicService.localDataBase.putBoolean("tips_show_off", !on); }
            catch (Exception e) { }
            // Re-render so the featured tip appears or disappears with the switch, since render
            // asks showTips() again.
            render();
        });

        shownStates = states();
        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Everything listed stops showing as [NEW].
        for (TipsCatalog.Tip tip : TipsCatalog.ordered(false, shownStates, usbFound()))
            mark(tip.id, TipsCatalog.State.SEEN);
    }

    private void render() {
        boolean offlineUsed = usbFound();
        List<TipsCatalog.Tip> ordered = TipsCatalog.ordered(false, shownStates, offlineUsed);
        // With tips turned off there is no featured tip and every tip drops into the list.
        TipsCatalog.Tip hotPick = showTips() ? TipsCatalog.featured(ordered, shownStates) : null;

        // Featured tip, hidden when there is none.
        View promo = findViewById(R.id.tips_featured);
        promo.setVisibility(hotPick == null ? View.GONE : View.VISIBLE);
        if (hotPick != null) {
            TipThumbView art = findViewById(R.id.tips_featured_art);
            art.setThumb(hotPick.thumb);
            // The art is drawn with square corners; clipping to the card's outline does any
            // rounding.
            float corner = 0f;
            art.setCorner(corner);
            promo.setClipToOutline(true);
            ((TextView) findViewById(R.id.tips_featured_title)).setText(getText(hotPick, "title"));
            ((TextView) findViewById(R.id.tips_featured_text)).setText(getText(hotPick, "text"));
            TextView cta = findViewById(R.id.tips_featured_cta);
            cta.setText(getText(hotPick, "cta"));
            final TipsCatalog.Tip pick = hotPick;
            cta.setOnClickListener(v -> use(pick));
            findViewById(R.id.tips_featured_later).setOnClickListener(v -> {
                mark(pick.id, TipsCatalog.State.SEEN);
                // Keeps the snapshot in step with the SEEN write; Math.max keeps a higher value
                // such as 2 rather than lowering it to 1.
                shownStates.put(pick.id, Math.max(1, shownStates.getOrDefault(pick.id, 0)));
                render();
            });
        }

        // The remaining tips.
        LinearLayout list = findViewById(R.id.tips_list);
        // render runs again after every change, so rows are rebuilt from scratch rather than
        // updated.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (TipsCatalog.Tip tip : ordered) {
            // The featured tip is not repeated in the list.
            if (hotPick != null && tip.id.equals(hotPick.id)) continue;
            View row = inflater.inflate(R.layout.item_tip, list, false);
            ((TipThumbView) row.findViewById(R.id.tip_thumb)).setThumb(tip.thumb);
            ((TextView) row.findViewById(R.id.tip_title)).setText(getText(tip, "title"));
            ((TextView) row.findViewById(R.id.tip_text)).setText(getText(tip, "text"));
            TipsCatalog.State state = TipsCatalog.stateOf(shownStates.getOrDefault(tip.id, 0));
            TextView pill = row.findViewById(R.id.tip_state);
            stylePill(pill, state);
            // Screen readers get title, text and badge label in one phrase, e.g. "Title. Text.
            // <badge label>".
            row.setContentDescription(getText(tip, "title") + ". " + getText(tip, "text")
                    + ". " + pill.getText());
            row.setOnClickListener(v -> showTip(tip));
            list.addView(row);
        }
    }

    /** The rounded state badge. */
    static void stylePill(TextView pill, TipsCatalog.State state) {
        int textRes, bg, fg;
        if (state == TipsCatalog.State.NEW) {
            // Each branch picks the badge label plus fixed background and text colours; any state
            // other than NEW or DONE uses the SEEN style.
            textRes = R.string.tips_state_new; bg = 0xFF4A1F3C; fg = 0xFFFBCFE8;
        } else if (state == TipsCatalog.State.DONE) {
            textRes = R.string.tips_state_done; bg = 0xFF1F3326; fg = 0xFFBBF7D0;
        } else {
            textRes = R.string.tips_state_seen; bg = 0xFF2C2236; fg = 0xFFC9B9CF;
        }
        pill.setText(textRes);
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        shape.setColor(bg);
        // A radius far larger than the badge height gives it fully rounded ends.
        shape.setCornerRadius(999f);
        pill.setBackground(shape);
        pill.setTextColor(fg);
    }

    private void showTip(final TipsCatalog.Tip tip) {
        // TipPopup.show returns whether a popup appeared; its first callback runs use, its second
        // turns tips off.
        boolean under = TipPopup.show(this, tip,
                TipsCatalog.stateOf(shownStates.getOrDefault(tip.id, 0)), this::use,
                () -> {
                    ((SwitchCompat) findViewById(R.id.tips_show)).setChecked(false);
                    render();
                });
        if (!under) use(tip); // no popup shown: the tap still means "use the thing"
    }

    /** Marks the tip done; tips with an action return it to the caller and close. */
    private void use(TipsCatalog.Tip tip) {
        mark(tip.id, TipsCatalog.State.DONE);
        // Tips with no action stay on the page, with the snapshot set to 2 so the row's badge
        // reads done.
        if (tip.action == TipsCatalog.Action.NONE) {
            shownStates.put(tip.id, 2); // [DONE], stays in list
            render();
            return;
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_ACTION, tip.action.name());
        // The result is set even when the caller did not ask for one; in that case it is simply
        // unused.
        setResult(RESULT_OK, result);
        finish();
    }

    private String getText(TipsCatalog.Tip tip, String suffix) {
        // Builds the string resource name, e.g. tip id abc with suffix "title" gives
        // "tips_abc_title".
        String key = "tips_" + tip.id + "_" + suffix;
        int res = getResources().getIdentifier(key, "string", getPackageName());
        // getIdentifier returns 0 for a missing name, which becomes an empty string rather than an
        // exception.
        return res == 0 ? "" : getString(res);
    }
}
