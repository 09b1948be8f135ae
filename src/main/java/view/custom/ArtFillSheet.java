/*
 * Shows a bottom-sheet dialog that follows a background art fill across three kinds (covers,
 * artist photos and bios, genres) and then sums up what it found. The static entry points `show`
 * and `onPassSaved` build at most one mounted sheet, tracked in `current` and checked by `live()`.
 * Each sheet then builds either the progress page (`showProgress`, refreshed by `render` on every
 * monitor callback and on taps) or the done page (`buildDone`). The done page consumes the
 * progress, stores a one-line summary, and on dismiss may clear caches and recreate the activity.
 * The fields `closed`, `donePage` and a null `heroArt` decide whether later callbacks still touch
 * the views.
 */
package view.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managers.UI.ArtInfoPopup;
import managers.UI.Design;
import managers.background.ArtFillMonitor;
import managers.data.StorageHelper;

import objects.ArtFill;
import objects.DesignPalette;

/**
 * The background art fill sheet. While a fill runs it listens to
 * {@link ArtFillMonitor} and shows the live progress; once the fill is done it
 * shows an end screen with what was found.
 * <p>
 * {@link #onPassSaved} raises the end screen after a pass has been saved, once
 * the saved covers match the fill.
 */
public final class ArtFillSheet implements ArtFillMonitor.Listener {

    /**
     * These values double as indexes into the `has` array and the tab label array in `render`, so
     * their order must stay covers, artists, genres.
     */
    private static final int TAB_COVERS = 0, TAB_ARTISTS = 1, TAB_GENRES = 2;

    /** One sheet at a time; a new open is ignored while one is mounted. */
    private static WeakReference<ArtFillSheet> current;

    /**
     * Every view, string and Glide load uses this activity. Once it is finishing or destroyed, the
     * sheet closes itself in `live()` and `onArtFill`.
     */
    private final Activity host;
    /**
     * Every way out (the close button, the background button, the done buttons) goes through
     * `dialog.dismiss()`, so the dismiss listener set in the constructor is the single teardown
     * path.
     */
    private final Dialog dialog;
    /** The sheet surface, reused between the progress page and the done page. */
    private final FrameLayout frame;
    /**
     * Read once here, so the colours stay fixed for the life of the sheet even if the palette
     * changes.
     */
    private final DesignPalette palette = Design.palette();
    /**
     * `dpi` is the pixel count for one dp as an int, and every size in this class is a whole-dp
     * multiple of it. The four inks colour the run bars, tab labels and chips for each kind.
     */
    private final int dpi, coverInk, artistInk, genreInk, foundInk;

    /**
     * `closed` is set when the dialog is dismissed or the host dies. `donePage` stops `render` and
     * makes `finish()` run on dismiss. `saveIntoFiles` is set only by the save card.
     * `reloadOnClose` gates `finish()`. `stopping` stays true after Stop is tapped.
     */
    private boolean closed, donePage, saveIntoFiles, reloadOnClose, stopping;
    /**
     * The selected tab; `render` moves it to a kind that actually has a run.
     */
    private int tab = TAB_COVERS;
    /**
     * The adapter's backing list; `render` clears and refills it from the selected feed on every
     * pass.
     */
    private final List<ArtFill.Entry> rows = new ArrayList<>();

    // Progress page views
    private ImageView heroArt;
    /**
     * The hero views are replaced on every `showProgress`, and `heroArt` is nulled by `buildDone`
     * to mark the progress page as gone.
     */
    private TextView heroLabel, heroTitle, heroSub, heroBio;
    /**
     * `runs` and `tabs` are emptied and rebuilt on each render; `list` and `stop` keep their
     * identity across renders.
     */
    private LinearLayout runs, tabs;
    private RecyclerView list;
    private TextView stop;

    /** Placeholder gradient pairs, picked by a hash of the name. */
    private static final int[][] GRADIENTS = {
            {-868018, -4959479}, {-890021, -7459474}, {-13773633, -14796150},
            {-6035915, -15309516}, {-3885571, -11788907}, {-137590, -7192562},
    };

    /**
     * Builds only the dialog and an empty surface; a caller must fill it with `showProgress` or
     * `showDone` and then call `open()`.
     */
    private ArtFillSheet(Activity host) {
        this.host = host;
        dpi = Design.dpi(host, 1f);
        // Keeps the cover ink readable against the sheet: on a dark palette a primary with
        // luminance below 0.30 is blended 45% toward white, and on a light palette one above 0.45
        // is blended 45% toward black. For example, a dark palette whose primary has luminance 0.2
        // gets `blendARGB(primary, white, 0.45)`; any other primary is used as is, then made
        // opaque.
        coverInk = DesignPalette.opaque(palette.dark
                ? (ColorUtils.calculateLuminance(palette.primary) < 0.30
                        ? ColorUtils.blendARGB(palette.primary, 0xFFFFFFFF, 0.45f) : palette.primary)
                : (ColorUtils.calculateLuminance(palette.primary) > 0.45
                        ? ColorUtils.blendARGB(palette.primary, 0xFF000000, 0.45f) : palette.primary));
        // Fixed ink pairs, the first used on a dark palette and the second on a light one.
        artistInk = palette.dark ? -1455704 : -7710148;
        genreInk = palette.dark ? -8531008 : -15763858;
        foundInk = palette.dark ? -7934036 : -15368131;

        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        frame = new FrameLayout(host);
        GradientDrawable bg = new GradientDrawable();
        float r = 28 * dpi;
        // The radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top two corners are rounded, at 28 dp, for a sheet that sits on the bottom edge.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        bg.setColor(palette.sheet);
        frame.setBackground(bg);
        dialog.setContentView(frame);
        // Order matters here. Marking `closed` first makes any late monitor callback skip
        // rendering. `current` is cleared only if it still points at this sheet, so a newer sheet
        // is not dropped. Only a done page calls `finish()`, so dismissing the progress page never
        // reloads the activity.
        dialog.setOnDismissListener(df -> {
            closed = true;
            ArtFillMonitor.removeListener(this);
            if (current != null && current.get() == this) current = null;
            if (donePage) finish();
        });
    }

    /** Open the sheet, or open straight onto the end screen if a fill has just
     *  finished. Walks up the context to its activity, and is a no-op with none,
     *  while the activity is finishing, or while a sheet is already open. */
    public static void show(Context c) {
        // A context with no activity in its wrapper chain returns null here and ends the call.
        Activity a = activity(c);
        if (a == null || a.isFinishing()) return;
        // `live()` also releases a sheet whose activity or dialog is gone, so a stale entry does
        // not block a new open.
        if (live() != null) return;
        ArtFillSheet s = new ArtFillSheet(a);
        // `current` is set before content is built and the dialog shown, so any `show` or
        // `onPassSaved` that runs afterwards finds this sheet through `live()`.
        current = new WeakReference<>(s);
        ArtFill.Progress p = ArtFillMonitor.progress();
        // These are the same three checks `onPassSaved` makes. `showDone` can still fall back to
        // the progress page if some kind is running.
        if (p.done() && !p.consumed() && savedEnough(p)) s.showDone();
        else s.showProgress();
        // Shown only after the content exists; `open()` subscribes to the monitor unless the done
        // page was built.
        s.open();
    }

    /**
     * A pass just finished saving. When {@code covers} is set the saved covers are
     * marked first. After a short delay the end screen is raised if the fill is
     * done, not yet consumed and saved; any failure is only logged.
     */
    public static void onPassSaved(final Main main, boolean covers) {
        // With no activity there is nowhere to show the sheet, so even the cover mark is skipped.
        if (main == null) return;
        // Marking happens before the delayed check, so `savedEnough` can already see this fill's
        // covers as saved.
        if (covers) ArtFillMonitor.markCoversSaved();
        // The check runs 1200 ms later on the decor view's queue, so the activity state is re-read
        // inside the runnable rather than trusted from now.
        main.getWindow().getDecorView().postDelayed(() -> {
            try {
                if (main.isFinishing() || main.isDestroyed()) return;
                ArtFill.Progress p = ArtFillMonitor.progress();
                // It leaves unless the fill is done, the end screen has not yet been consumed, and
                // the covers, if any finished, are saved.
                if (!p.done() || p.consumed() || !savedEnough(p)) return;
                ArtFillSheet s = live();
                // An open sheet switches to the done page in place instead of stacking a second
                // dialog.
                if (s != null) { s.showDone(); return; }
                ArtFillSheet mine = new ArtFillSheet(main);
                current = new WeakReference<>(mine);
                mine.showDone();
                mine.open();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1200);
    }

    /** The mounted sheet, if it is still showing on a live activity. A sheet whose
     *  activity or dialog is gone is released here. */
    private static ArtFillSheet live() {
        // A cleared weak reference or a sheet already marked closed both count as no sheet.
        ArtFillSheet s = current != null ? current.get() : null;
        if (s == null || s.closed) return null;
        // A sheet whose dialog is no longer showing is treated like one on a dead activity: it is
        // marked closed and unsubscribed so the monitor stops calling it.
        if (s.host.isFinishing() || s.host.isDestroyed() || !s.dialog.isShowing()) {
            s.closed = true;
            ArtFillMonitor.removeListener(s);
            current = null;
            return null;
        }
        return s;
    }

    /** True when no covers run finished, or when the saved covers belong to this fill. */
    private static boolean savedEnough(ArtFill.Progress p) {
        // The fill is compared with `==`. If a covers run finished but `markCoversSaved` has not
        // recorded this fill, the result is false and the end screen waits for the next
        // `onPassSaved` with covers set.
        return !p.covers.finished || ArtFillMonitor.coversSavedFill() == p.fill;
    }

    /**
     * Unwraps `getBaseContext()` one layer at a time and stops at the first activity. It returns
     * null as soon as a context is not a `ContextWrapper`.
     */
    private static Activity activity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * The window is configured after `show()` because that is when its decor exists. The
     * transparent background lets the frame's rounded corners show, and `-1, -2` makes the sheet
     * full width with wrapped height, docked at the bottom.
     */
    private void open() {
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
        }
        // The done page does not follow progress.
        if (!donePage) ArtFillMonitor.addListener(this);
    }

    /**
     * A monitor callback can arrive after the host has died without the dialog being dismissed;
     * that case unsubscribes here and draws nothing.
     */
    @Override public void onArtFill(ArtFill.Progress p) {
        if (!closed && (host.isFinishing() || host.isDestroyed())) {
            closed = true;
            ArtFillMonitor.removeListener(this);
            return;
        }
        // The done page is static, so progress updates are ignored once it is built.
        if (!closed && !donePage) render(p);
    }

    // Progress page

    private void showProgress() {
        // Resetting `donePage` keeps `render` running if this page replaces a done page.
        donePage = false;
        frame.removeAllViews();
        // Fixed at a share of the screen height; the feed scrolls inside it.
        LinearLayout col = column();
        // Gives the column a fixed height, for example 2400 px × 0.82 = 1968 px, so the list's
        // weight can take whatever the header, hero, runs, tabs and actions leave over.
        int cap = (int) (host.getResources().getDisplayMetrics().heightPixels * 0.82f);
        frame.addView(col, new FrameLayout.LayoutParams(-1, cap));

        header(col);

        // The hero: the art of the newest entry, its kind label, title, subtitle
        // and, for artists, a line of biography.
        LinearLayout hero = new LinearLayout(host);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        heroArt = new ImageView(host);
        heroArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroArt.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        heroArt.setElevation(10 * dpi);
        // A 108 dp square, clipped later by `art()` to a round rect or a circle.
        hero.addView(heroArt, new LinearLayout.LayoutParams(108 * dpi, 108 * dpi));

        LinearLayout htxt = new LinearLayout(host);
        htxt.setOrientation(LinearLayout.VERTICAL);
        heroLabel = text("", coverInk, 11);
        heroLabel.setTypeface(Design.bold());
        heroLabel.setLetterSpacing(0.08f);
        htxt.addView(heroLabel);
        heroTitle = text("", palette.fg, 20);
        heroTitle.setTypeface(Design.bold());
        heroTitle.setMaxLines(2);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        htxt.addView(heroTitle, top(4));
        heroSub = text("", palette.fg2, 14);
        heroSub.setSingleLine(true);
        heroSub.setEllipsize(TextUtils.TruncateAt.END);
        htxt.addView(heroSub, top(2));
        heroBio = text("", palette.fg2, 12.5f);
        heroBio.setMaxLines(3);
        heroBio.setEllipsize(TextUtils.TruncateAt.END);
        heroBio.setLineSpacing(0, 1.12f);
        // Hidden until `render` finds an artist hero with a usable biography.
        heroBio.setVisibility(View.GONE);
        htxt.addView(heroBio, top(6));
        // Zero width with weight 1 lets the text column take all the width left after the art.
        LinearLayout.LayoutParams htlp = new LinearLayout.LayoutParams(0, -2, 1f);
        htlp.setMarginStart(14 * dpi);
        hero.addView(htxt, htlp);
        col.addView(hero, top(14));

        // One progress line per kind that is running or finished.
        runs = new LinearLayout(host);
        runs.setOrientation(LinearLayout.VERTICAL);
        col.addView(runs, top(16));

        // Tabs — shown only when more than one kind is running or finished.
        tabs = new LinearLayout(host);
        col.addView(tabs, top(14));

        // The live feed of the selected tab.
        list = new RecyclerView(host);
        // Animations are off because every render replaces the whole data set with
        // `notifyDataSetChanged`.
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setItemAnimator(null);
        list.setAdapter(new Rows());
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Zero height with weight 1 makes the feed fill the rest of the fixed-height column and
        // scroll inside it.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, 0, 1f);
        rlp.topMargin = 8 * dpi;
        col.addView(list, rlp);

        // Actions — Stop, or keep running in the background.
        LinearLayout actions = new LinearLayout(host);
        stop = button(host.getString(R.string.ai_stop), false);
        // Rendering at once disables the button right away instead of waiting for the next monitor
        // callback.
        stop.setOnClickListener(v -> {
            stopping = true;
            ArtFillMonitor.requestStop();
            renderNow();
        });
        TextView bg = button(host.getString(R.string.ai_background), true);
        // This only dismisses; unlike Stop it never calls `requestStop`, so the fill keeps going
        // without the sheet.
        bg.setOnClickListener(v -> dialog.dismiss());
        // Equal weights split the row in half between the two buttons, with a 10 dp gap before the
        // second.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, 44 * dpi, 1f);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, 44 * dpi, 1f);
        blp.setMarginStart(10 * dpi);
        actions.addView(stop, slp);
        actions.addView(bg, blp);
        col.addView(actions, top(12));

        // The first paint comes straight from the current progress, so the page is not blank until
        // the next callback.
        renderNow();
    }

    private void renderNow() {
        ArtFill.Progress p = ArtFillMonitor.progress();
        // Rendering holds the progress object's lock, the same lock `showDone` takes, so the runs
        // and feeds are read as one state.
        synchronized (p) { render(p); }
    }

    private void render(ArtFill.Progress p) {
        // With no progress views (before `showProgress` or after `buildDone`) there is nothing to
        // update.
        if (heroArt == null) return;
        // One flag per tab index: a kind counts once its run has started, finished or not.
        boolean[] has = {p.covers.running || p.covers.finished,
                p.artists.running || p.artists.finished,
                p.genres.running || p.genres.finished};
        // Falls back to covers if present, then artists, then genres. For example, with covers
        // absent and artists and genres present, the tab becomes artists. If nothing is present it
        // stays on covers with an empty feed.
        if (!has[tab]) {
            tab = !has[TAB_COVERS]
                    ? (has[TAB_ARTISTS] ? TAB_ARTISTS : has[TAB_GENRES] ? TAB_GENRES : TAB_COVERS)
                    : TAB_COVERS;
        }

        // Hero — the newest find, else the newest entry looked at.
        ArtFill.Entry hero = newest(p, true);
        boolean fresh = hero != null;
        // A found entry wins the hero; otherwise the newest entry merely looked at is shown, and
        // `fresh` picks the label accordingly.
        if (hero == null) hero = newest(p, false);
        if (hero == null) {
            // Nothing has been looked at yet, so the hero shows the starting text and a
            // placeholder seeded from an empty name.
            heroLabel.setText(R.string.ai_looking);
            heroLabel.setTextColor(coverInk);
            heroTitle.setText(R.string.ai_banner_starting);
            heroSub.setText("");
            heroBio.setVisibility(View.GONE);
            art(heroArt, null, false, "", 14);
        } else {
            heroLabel.setText(fresh ? R.string.ai_just_found : R.string.ai_looking);
            // Genre is checked before artist, both for the ink here and for the subtitle below.
            heroLabel.setTextColor(hero.genre ? genreInk : hero.artist ? artistInk : coverInk);
            heroTitle.setText(hero.title);
            // Genres get the generic genres label, artists get the verdict from `sub()`, and
            // covers use the entry's own subtitle.
            heroSub.setText(hero.genre ? host.getString(R.string.ai_genres)
                    : hero.artist ? sub(hero) : hero.sub);
            String bio = hero.artist ? bioLine(hero.detail) : null;
            heroBio.setText(bio);
            heroBio.setVisibility(bio != null ? View.VISIBLE : View.GONE);
            // Artist entries that arrived with a photo are clipped to a circle; everything else
            // gets a 14 dp rounded rect.
            art(heroArt, hero.art, photo(hero), hero.title, 14);
        }

        // One line is rebuilt per present kind, in the fixed order covers, artists, genres.
        runs.removeAllViews();
        if (has[TAB_COVERS])
            run(p.covers, host.getString(R.string.ai_covers), coverInk);
        if (has[TAB_ARTISTS])
            run(p.artists, host.getString(R.string.ai_banner_artists), artistInk);
        if (has[TAB_GENRES])
            run(p.genres, host.getString(R.string.ai_genres), genreInk);

        tabs.removeAllViews();
        // Counts the present kinds, because a single kind needs no tabs.
        int shown = (has[0] ? 1 : 0) + (has[1] ? 1 : 0) + (has[2] ? 1 : 0);
        tabs.setVisibility(shown > 1 ? View.VISIBLE : View.GONE);
        if (shown > 1) {
            int[] labels = {R.string.ai_tab_covers, R.string.ai_tab_artists, R.string.ai_tab_genres};
            for (int t = 0; t < 3; t++) {
                if (!has[t]) continue;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, 32 * dpi);
                // Only tabs after the first get a start margin, so the row begins flush.
                if (tabs.getChildCount() > 0) lp.setMarginStart(6 * dpi);
                tabs.addView(tab(host.getString(labels[t]), tab == t, t), lp);
            }
        }

        rows.clear();
        // Each kind has its own feed.
        rows.addAll(tab == TAB_GENRES ? p.feedGenres() : p.feed(tab == TAB_ARTISTS));
        list.getAdapter().notifyDataSetChanged();

        boolean anyRunning = p.anyRunning();
        // The local value is true only while a stop was tapped and something is still running.
        // After the run ends the label returns to Stop, but the button stays disabled and half
        // transparent because the field stays true.
        boolean stopping = this.stopping && anyRunning;
        stop.setText(stopping ? R.string.ai_stopping : R.string.ai_stop);
        stop.setEnabled(anyRunning && !this.stopping);
        stop.setAlpha(anyRunning && !this.stopping ? 1f : 0.5f);
    }

    /** Plain-text biography lines, keyed by the raw biography; cleared past 200 entries. */
    private static final java.util.Map<String, String> bioCache = new java.util.HashMap<>();

    /**
     * Results are memoized, null ones included since `containsKey` is checked rather than the
     * value. Once more than 200 entries are held, the map is emptied before the next new key, so
     * it never grows past 201. The map is static and shared by the hero and every list row.
     */
    static String bioLine(String s) {
        if (s == null) return null;
        if (bioCache.containsKey(s)) return bioCache.get(s);
        if (bioCache.size() > 200) bioCache.clear();
        String out = bioText(s);
        bioCache.put(s, out);
        return out;
    }

    /** Strips the markup and the Last.fm trailer; null when nothing is left. */
    private static String bioText(String s) {

        // Converts HTML to plain text, removes the trailer phrase, turns newlines into spaces,
        // collapses runs of whitespace and trims. For example, `<p>Hi\n  there</p>` becomes `Hi
        // there`.
        String text = HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_COMPACT)
                .toString()
                .replace("Read more on Last.fm", "")
                .replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        // An empty result or a placeholder "No Bio" in any case returns null, which callers treat
        // as no biography line.
        return text.isEmpty() || text.equalsIgnoreCase("No Bio") ? null : text;
    }

    /** The entry of the three runs that sits earliest in the feed. */
    private static ArtFill.Entry newest(ArtFill.Progress p, boolean found) {

        // Each run offers either its last found entry or its last entry looked at, depending on
        // `found`.
        ArtFill.Entry covers = found ? p.covers.lastFound : p.covers.last;
        ArtFill.Entry artists = found ? p.artists.lastFound : p.artists.last;
        ArtFill.Entry genres = found ? p.genres.lastFound : p.genres.last;
        ArtFill.Entry best = null;
        int at = Integer.MAX_VALUE;
        // The lowest feed index wins. For example, a covers candidate at index 5 and an artists
        // candidate at 2 give artists. On a tie the earlier candidate stays, because the
        // comparison is strict.
        for (ArtFill.Entry e : new ArtFill.Entry[]{covers, artists, genres}) {
            if (e == null) continue;
            int i = p.feed.indexOf(e);
            // An entry that is no longer in the feed still beats having no hero, but it loses to
            // any entry that is.
            if (i < 0) i = Integer.MAX_VALUE - 1;
            if (best == null || i < at) { best = e; at = i; }
        }
        return best;
    }

    private void run(ArtFill.Run r, String name, int color) {
        LinearLayout one = new LinearLayout(host);
        one.setOrientation(LinearLayout.VERTICAL);
        LinearLayout line = new LinearLayout(host);
        TextView n = text(name, palette.fg, 13);
        n.setTypeface(Design.bold());
        line.addView(n, new LinearLayout.LayoutParams(0, -2, 1f));
        // A run that has started but reports no totals yet shows the starting text instead of "0
        // of 0".
        String detail = r.running && r.total == 0 && r.done == 0
                ? host.getString(R.string.ai_banner_starting)
                : host.getString(R.string.ai_run_line, r.done, r.total, r.found);
        line.addView(text(detail, palette.fg2, 13));
        one.addView(line);
        // A finished run always draws a full bar, whatever its last percent was.
        one.addView(bar(r.finished ? 100 : r.percent(), color, 6), sized(top(6), 6));
        // The bar is hidden from accessibility, so the row's description carries the name and
        // counts.
        one.setContentDescription(name + ", " + detail);
        // Only the first run line goes without a top margin.
        runs.addView(one, runs.getChildCount() == 0
                ? new LinearLayout.LayoutParams(-1, -2) : top(10));
    }

    private View bar(int percent, int ink, int hDp) {
        FrameLayout box = new FrameLayout(host);
        box.setBackground(Design.rounded(host, palette.s2, hDp / 2f));
        View fill = new View(host);
        fill.setBackground(Design.rounded(host, ink, hDp / 2f));
        box.addView(fill, new FrameLayout.LayoutParams(0, -1));
        // Size the fill from the track's laid-out width; the change is posted so
        // it lands after this layout pass.
        box.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // The fill is the track's width times percent/100, but at least as wide as the bar is
            // tall once the percent is above zero. For example, a 300 px track at 1% with `dpi` 3
            // gives max(18, 3) = 18 px, and 0% gives 0.
            int width = Math.max(percent > 0 ? hDp * dpi : 0, (r - l) * percent / 100);
            ViewGroup.LayoutParams lp = fill.getLayoutParams();
            // The width is only posted when it changes, because the posted `setLayoutParams`
            // triggers another layout and another call here. That second call finds an equal width
            // and stops.
            if (lp.width != width) {
                lp.width = width;
                fill.post(() -> fill.setLayoutParams(lp));
            }
        });
        box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return box;
    }

    private TextView tab(String name, boolean on, int idx) {
        // The selected tab uses primary colours and a bold face, the others a neutral pill and a
        // medium face.
        TextView t = text(name, on ? palette.onPrimary : palette.fg, 13);
        t.setTypeface(on ? Design.bold() : Design.medium());
        t.setGravity(Gravity.CENTER);
        t.setPadding(14 * dpi, 0, 14 * dpi, 0);
        t.setBackground(Design.pressable(Design.pill(host, on ? palette.primary : palette.s2), palette));
        t.setSelected(on);
        // A tap re-renders from the current progress, which refills the feed for the new tab.
        t.setOnClickListener(v -> { tab = idx; renderNow(); });
        // These params are replaced by the ones `render` passes to `addView`.
        t.setLayoutParams(new LinearLayout.LayoutParams(-2, 32 * dpi));
        return t;
    }

    // Done page

    private void showDone() {
        // Read the progress under its lock.
        ArtFill.Progress p = ArtFillMonitor.progress();
        synchronized (p) {
            // A kind still running keeps the live view and subscribes again, since the progress
            // page follows updates.
            if (p.anyRunning()) {
                // A kind is still running — stay on the live view.
                showProgress();
                if (!closed) ArtFillMonitor.addListener(this);
                return;
            }
            buildDone(p);
        }
    }

    private void buildDone(ArtFill.Progress p) {
        // Consuming marks the end screen as shown, so `show` and `onPassSaved` will not raise it
        // again for this fill. Unsubscribing first keeps callbacks off the views about to be
        // replaced.
        donePage = true;
        ArtFillMonitor.removeListener(this);
        ArtFillMonitor.consume();

        // Reload on close only when a covers run found something.
        reloadOnClose = p.covers.finished && p.covers.found > 0;

        // Drop the progress views so render() stops.
        heroArt = null;
        // Both pages share `frame`, so the progress views are removed before the done page is
        // added.
        frame.removeAllViews();
        // The done page wraps its content.
        ScrollView scroll = new ScrollView(host);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout wrap = column();
        scroll.addView(wrap, new ViewGroup.LayoutParams(-1, -2));
        frame.addView(scroll, new FrameLayout.LayoutParams(-1, -2));

        // A kind that did not finish, for example because it was stopped, counts zero in the
        // title, chips and summary.
        int covers = p.covers.finished ? p.covers.found : 0;
        int photos = p.artists.finished ? p.photos : 0;
        int bios = p.artists.finished ? p.bios : 0;
        int genres = p.genres.finished ? p.genres.found : 0;
        boolean any = covers + photos + bios + genres > 0;
        // The summary is stored as soon as the page is built, whether or not the user later taps
        // anything.
        writeLastRun(covers, photos, bios, genres, p);

        // The mosaic: found art in feed order.
        List<ArtFill.Entry> full = new ArrayList<>();
        List<ArtFill.Entry> photoes = new ArrayList<>();
        List<ArtFill.Entry> genresC = new ArrayList<>();
        // Only found entries with art are kept, and artist entries only when a photo arrived.
        // Genre art is appended after the covers, so covers fill the tiles first.
        for (ArtFill.Entry e : p.feed) {
            if (e.found && e.art != null && (!e.artist || photo(e))) {
                (e.genre ? genresC : e.artist ? photoes : full).add(e);
            }
        }
        full.addAll(genresC);

        // Covers and genre art fill the grid, with artist photos in slots 3 and 6;
        // eight tiles, four, or none at all.
        List<ArtFill.Entry> pick = new ArrayList<>();
        // Slots 3 and 6 take artist photos while any remain, and every other slot takes covers or
        // genres, falling back to photos. With 10 covers and 2 photos the slots read C C C P C C P
        // C. With 1 cover and 5 photos, six tiles are picked.
        for (int i = 0, f = 0, ph = 0; i < 8; i++) {
            if ((i == 3 || i == 6) && ph < photoes.size()) pick.add(photoes.get(ph++));
            else if (f < full.size()) pick.add(full.get(f++));
            else if (ph < photoes.size()) pick.add(photoes.get(ph++));
        }
        // A partial row is not drawn: 4 to 7 picks show the first four, and fewer than four show
        // the hero instead. For example, six picks show four tiles.
        int n = pick.size() >= 8 ? 8 : pick.size() >= 4 ? 4 : 0;
        if (n > 0) {
            GridLayout g = new GridLayout(host);
            g.setColumnCount(4);
            // Screen width minus the column's 18 dp side paddings (36 dp) and three 8 dp
            // inter-tile gaps (24 dp), split four ways. For example, 1080 px at `dpi` 3 gives
            // (1080 − 108 − 72) / 4 = 225 px.
            int w = (host.getResources().getDisplayMetrics().widthPixels - 36 * dpi - 24 * dpi) / 4;
            for (int i = 0; i < n; i++) {
                ImageView iv = new ImageView(host);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = w;
                lp.height = w;
                // Only the second row gets a top gap. Outer columns have no outer margin, and each
                // inner gap is 4 + 4 dp.
                lp.topMargin = i >= 4 ? 8 * dpi : 0;
                lp.setMarginStart(i % 4 == 0 ? 0 : 4 * dpi);
                lp.setMarginEnd(i % 4 == 3 ? 0 : 4 * dpi);
                g.addView(iv, lp);
                art(iv, pick.get(i).art, photo(pick.get(i)), pick.get(i).title, 10);
            }
            wrap.addView(g, top(12));
        } else {
            ArtInfoHeroView hero = new ArtInfoHeroView(host);
            // The hero is dimmed only when nothing at all was found, not when there were merely
            // too few tiles.
            hero.setDimmed(!any);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 120 * dpi);
            lp.topMargin = 12 * dpi;
            wrap.addView(hero, lp);
        }

        TextView title = text(host.getString(any ? R.string.ai_done_title : R.string.ai_done_nothing_title),
                palette.fg, 22);
        title.setTypeface(Design.bold());
        ViewCompat.setAccessibilityHeading(title, true);
        wrap.addView(title, top(16));
        TextView body = text(host.getString(any ? R.string.ai_done_body : R.string.ai_done_nothing_body),
                palette.fg2, 13);
        body.setLineSpacing(0, 1.15f);
        wrap.addView(body, top(4));

        // Chips appear only when something was found. A finished kind still gets a chip even when
        // its own count is zero.
        if (any) {
            LinearLayout chips = new LinearLayout(host);
            if (p.covers.finished)
                chips.addView(chip(host.getResources().getQuantityString(R.plurals.ai_chip_covers, covers, covers), coverInk));
            // Photos and bios only when those kinds are switched on.
            if (p.artists.finished && ArtFill.on(ArtInfoPopup.store(), ArtFill.Kind.PHOTOS))
                chips.addView(chip(host.getResources().getQuantityString(R.plurals.ai_chip_photos, photos, photos), artistInk));
            if (p.artists.finished && ArtFill.on(ArtInfoPopup.store(), ArtFill.Kind.BIOS))
                chips.addView(chip(host.getResources().getQuantityString(R.plurals.ai_chip_bios, bios, bios), artistInk));
            if (p.genres.finished)
                chips.addView(chip(host.getResources().getQuantityString(R.plurals.ai_chip_genres, genres, genres), genreInk));
            wrap.addView(chipsRow(chips), top(14));
        }

        // The save card: shown when covers were found, on Android 11 and up.
        boolean showSave = covers > 0 && Build.VERSION.SDK_INT >= 30;
        if (showSave) {
            LinearLayout card = new LinearLayout(host);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(14 * dpi, 14 * dpi, 14 * dpi, 14 * dpi);
            GradientDrawable cbg = new GradientDrawable();
            cbg.setCornerRadius(16 * dpi);
            cbg.setColor(palette.s1);
            cbg.setStroke(dpi, palette.line);
            card.setBackground(cbg);
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView mark = new ImageView(host);
            mark.setImageResource(R.drawable.ms_library_music);
            mark.setImageTintList(ColorStateList.valueOf(coverInk));
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(mark, new LinearLayout.LayoutParams(26 * dpi, 26 * dpi));
            LinearLayout words = new LinearLayout(host);
            words.setOrientation(LinearLayout.VERTICAL);
            TextView st = text(host.getString(R.string.ai_save_title), palette.fg, 15);
            st.setTypeface(Design.bold());
            words.addView(st);
            TextView sb = text(host.getString(R.string.ai_save_body), palette.fg2, 12);
            sb.setLineSpacing(0, 1.15f);
            words.addView(sb, top(2));
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, -2, 1f);
            wp.setMarginStart(12 * dpi);
            row.addView(words, wp);
            card.addView(row);
            TextView go = button(host.getString(R.string.app_edits_go), true);
            // The flag is set before dismissing because the dismiss listener runs `finish()`,
            // which reads it.
            go.setOnClickListener(v -> { saveIntoFiles = true; dialog.dismiss(); });
            LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(-1, 44 * dpi);
            gl.topMargin = 12 * dpi;
            card.addView(go, gl);
            wrap.addView(card, top(16));
        }

        // The count of covers not found.
        int missed = p.covers.finished ? p.covers.missed() : 0;
        if (missed > 0) {
            TextView note = text(host.getResources().getQuantityString(R.plurals.ai_not_found_line, missed, missed),
                    palette.fg3, 12);
            note.setLineSpacing(0, 1.15f);
            wrap.addView(note, top(14));
        }

        // Done is the primary button only when the save card is absent, so there is only one
        // primary action.
        TextView done = button(host.getString(R.string.app_edits_done), !showSave);
        done.setOnClickListener(v -> dialog.dismiss());
        // Reuses `top` params and then sets a 44 dp height on them.
        wrap.addView(done, sized(top(18), 44));
    }

    private void finish() {
        // Without covers found, closing the done page leaves the activity as it is.
        if (!reloadOnClose) return;
        try {
            // Ask the recreated activity to open the app edits.
            if (saveIntoFiles) {
                // The flag is written before `recreate()` so the new activity instance can read
                // it.
                MusicService.localDataBase.putBoolean(
                        "open_app_edits_after_recreate", true);
            }
            // Clear the caches so the reloaded library shows the new art.
            StorageHelper.deleteCache(host);
            // Caches are deleted before the recreate, so the reloaded library does not show old
            // art. Any failure is only logged and the sheet stays dismissed.
            host.recreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores a one-line summary of this run — the date and the counts of the
     *  finished kinds — for later display. */
    private void writeLastRun(int covers, int photos, int bios, int genres, ArtFill.Progress p) {
        try {
            // With no local database there is nowhere to store the summary, so nothing is written.
            if (MusicService.localDataBase == null) return;
            // The result reads as an abbreviated date and then, after " · ", the comma-separated
            // counts. The same gating as the chips is used, so stored and shown counts match.
            StringBuilder sb = new StringBuilder(
                    DateUtils.formatDateTime(host, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            java.util.List<String> parts = new java.util.ArrayList<>();
            if (p.covers.finished)
                parts.add(host.getResources().getQuantityString(R.plurals.ai_chip_covers, covers, covers));
            ArtFill.Store store = ArtInfoPopup.store();
            if (p.artists.finished && ArtFill.on(store, ArtFill.Kind.PHOTOS))
                parts.add(host.getResources().getQuantityString(R.plurals.ai_chip_photos, photos, photos));
            if (p.artists.finished && ArtFill.on(store, ArtFill.Kind.BIOS))
                parts.add(host.getResources().getQuantityString(R.plurals.ai_chip_bios, bios, bios));
            if (p.genres.finished)
                parts.add(host.getResources().getQuantityString(R.plurals.ai_chip_genres, genres, genres));
            if (!parts.isEmpty()) sb.append(" · ").append(TextUtils.join(", ", parts));
            MusicService.localDataBase.putString("art_fill_last_run", sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Chrome

    private LinearLayout column() {
        LinearLayout col = new LinearLayout(host);
        col.setOrientation(LinearLayout.VERTICAL);
        // Shared by both pages: 18 dp side padding around a 40 × 4 dp drag handle centred at the
        // top.
        col.setPadding(18 * dpi, 10 * dpi, 18 * dpi, 18 * dpi);
        View handle = new View(host);
        handle.setBackground(Design.pill(host, palette.s3));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(40 * dpi, 4 * dpi);
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        hlp.bottomMargin = 12 * dpi;
        col.addView(handle, hlp);
        return col;
    }

    private void header(LinearLayout col) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tx = new LinearLayout(host);
        tx.setOrientation(LinearLayout.VERTICAL);
        // The title is marked as an accessibility heading and sits above a smaller subtitle; the
        // close pill on the right dismisses.
        TextView t = text(host.getString(R.string.ai_sheet_title), palette.fg, 18);
        t.setTypeface(Design.bold());
        ViewCompat.setAccessibilityHeading(t, true);
        tx.addView(t);
        tx.addView(text(host.getString(R.string.ai_sheet_sub), palette.fg2, 12), top(2));
        row.addView(tx, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView close = new ImageView(host);
        close.setImageResource(R.drawable.ms_close);
        close.setImageTintList(ColorStateList.valueOf(palette.fg));
        close.setPadding(9 * dpi, 9 * dpi, 9 * dpi, 9 * dpi);
        close.setBackground(Design.pressable(Design.pill(host, palette.s2), palette));
        close.setContentDescription(host.getString(R.string.close));
        close.setOnClickListener(v -> dialog.dismiss());
        row.addView(close, new LinearLayout.LayoutParams(36 * dpi, 36 * dpi));
        col.addView(row);
    }

    private TextView chip(String s, int ink) {
        TextView t = text(s, ink, 13);
        t.setTypeface(Design.bold());
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(12 * dpi, 0, 12 * dpi, 0);
        // The chip background is the ink at 16% alpha, so each kind's chip is a light tint of its
        // text colour.
        t.setBackground(Design.pill(host, DesignPalette.alpha(ink, 0.16f)));
        return t;
    }

    private TextView button(String s, boolean primary) {
        TextView b = text(s, palette.fg, 14);
        b.setTypeface(Design.bold());
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setPadding(12 * dpi, 0, 12 * dpi, 0);
        // A primary button takes the shared confirm style; others get a neutral pressable rounded
        // background.
        if (primary) Design.styleConfirm(b);
        else b.setBackground(Design.pressable(Design.rounded(host, palette.s2, 14), palette));
        return b;
    }

    private void art(ImageView iv, String uri, boolean circle, String seedFrom, int radiusDp) {
        final float r = radiusDp * dpi;
        // The outline is read from the view's current size, so the clip follows the view however
        // it is later laid out.
        iv.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                if (circle) o.setOval(0, 0, view.getWidth(), view.getHeight());
                else o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        iv.setClipToOutline(true);
        GradientDrawable ph = placeholder(seedFrom, circle);
        // With no art, clearing the view cancels any earlier Glide load, so a recycled row cannot
        // later receive an old image over the placeholder.
        if (uri == null || uri.isEmpty()) {
            Glide.with(host).clear(iv);
            iv.setImageDrawable(ph);
            return;
        }
        // The same placeholder is used while loading and on error, so a failed load looks like
        // missing art.
        Glide.with(host).load(uri).centerCrop()
                .placeholder(ph)
                .error(ph)
                .into(iv);
    }

    private GradientDrawable placeholder(String seedFrom, boolean circle) {
        // The remainder is taken before `abs`, so it lies in −5..5 and the index is 0..5. For
        // example, a hash of −7 gives −7 % 6 = −1, which is index 1. A null name uses index 0, and
        // the same name always gets the same gradient.
        int[] g = GRADIENTS[Math.abs((seedFrom == null ? 0 : seedFrom.hashCode()) % GRADIENTS.length)];
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                DesignPalette.alpha(g[0], 0.55f), DesignPalette.alpha(g[1], 0.55f)});
        if (circle) d.setShape(GradientDrawable.OVAL);
        return d;
    }

    private TextView text(String s, int color, float sp) {
        TextView t = new TextView(host);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    private LinearLayout.LayoutParams top(int d) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = d * dpi;
        return lp;
    }

    /**
     * This changes the params passed in and returns that same object.
     */
    private LinearLayout.LayoutParams sized(LinearLayout.LayoutParams lp, int h) {
        lp.height = h * dpi;
        return lp;
    }

    private View chipsRow(LinearLayout chips) {
        HorizontalScrollView s = new HorizontalScrollView(host);
        s.setHorizontalScrollBarEnabled(false);
        // Each chip is re-laid as wrap width, 30 dp tall, with an 8 dp gap after the first.
        for (int i = 0; i < chips.getChildCount(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, 30 * dpi);
            if (i > 0) lp.setMarginStart(8 * dpi);
            chips.getChildAt(i).setLayoutParams(lp);
        }
        s.addView(chips);
        return s;
    }

    // List

    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Views are tagged with framework ids so `onBindViewHolder` can find them without a
            // holder subclass.
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 6 * dpi, 0, 6 * dpi);
            ImageView plate = new ImageView(host);
            plate.setId(android.R.id.icon);
            plate.setScaleType(ImageView.ScaleType.CENTER_CROP);
            plate.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(plate, new LinearLayout.LayoutParams(40 * dpi, 40 * dpi));

            LinearLayout tx = new LinearLayout(host);
            tx.setOrientation(LinearLayout.VERTICAL);
            TextView name = text("", palette.fg, 14);
            name.setId(android.R.id.text1);
            name.setTypeface(Design.medium());
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            tx.addView(name);
            TextView subline = text("", palette.fg2, 12);
            subline.setId(android.R.id.text2);
            subline.setSingleLine(true);
            subline.setEllipsize(TextUtils.TruncateAt.END);
            tx.addView(subline);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
            tlp.setMarginStart(12 * dpi);
            tlp.setMarginEnd(8 * dpi);
            row.addView(tx, tlp);

            TextView outcome = text("", foundInk, 12);
            outcome.setId(android.R.id.summary);
            row.addView(outcome);

            row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            // An empty anonymous subclass, because `RecyclerView.ViewHolder` is abstract.
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            ArtFill.Entry e = rows.get(pos);
            View v = h.itemView;
            ((TextView) v.findViewById(android.R.id.text1)).setText(e.title);
            TextView sub = v.findViewById(android.R.id.text2);
            // Artists show a line of their biography, covers their subtitle, genres nothing.
            String line = e.genre ? null : e.artist ? bioLine(e.detail) : e.sub;
            sub.setText(line);
            sub.setVisibility(line == null || line.isEmpty() ? View.GONE : View.VISIBLE);

            TextView outcome = v.findViewById(android.R.id.summary);
            // Found artists name what arrived; everything else is found or not found.
            String verdict = e.artist && e.found ? sub(e) : host.getString(e.found ? R.string.ai_found : R.string.ai_not_found);
            outcome.setText(verdict);
            outcome.setTextColor(e.found ? foundInk : palette.fg3);
            // Rows that were not found are faded and get no art, only the seeded placeholder.
            v.setAlpha(e.found ? 1f : 0.6f);
            art((ImageView) v.findViewById(android.R.id.icon),
                    e.found ? e.art : null, photo(e), e.title, 8);

            // Only cover rows add their subtitle to the spoken text; the outcome is read back from
            // the view so it matches what is shown.
            v.setContentDescription(e.title + (e.artist || e.genre ? "" : ", " + e.sub) + ", " + outcome.getText());
        }

        @Override public int getItemCount() { return rows.size(); }
    }

    private static boolean photo(ArtFill.Entry e) {
        // True for the subtitles `photo` and `photo+bio`, and for any other subtitle containing
        // `photo`.
        return e.artist && e.sub != null && e.sub.contains("photo");
    }

    /** An artist verdict from what arrived: photo, photo and bio, or bio. */
    private String sub(ArtFill.Entry e) {
        // A null subtitle reads as not found. Any value other than the two photo cases, `bio` or
        // something unknown, reads as bio.
        if (e.sub == null) return host.getString(R.string.ai_not_found);
        switch (e.sub) {
            case "photo":
                return host.getString(R.string.ai_photo);
            case "photo+bio":
                return host.getString(R.string.ai_photo_bio);
            default:
                return host.getString(R.string.ai_bio);
        }
    }
}
