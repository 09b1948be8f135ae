/*
 * Shows a full-screen dialog that lists songs with edits held in the app, lets the user pick which
 * parts to write, and writes them into the audio files. show opens a Sheet whose open method scans
 * on the thread pool and posts the result back to the UI thread. showFound takes a result the
 * caller already has. The result fills the shared EditSelection, and rebuild turns found, sel, the
 * opened-song set and the folded-section set into a flat list of Row entries. The Adapter builds
 * each row's views fresh on every bind, and every tap changes one of those sets and calls rebuild
 * again. start turns the chosen parts into TagWriter jobs and replaces the list with a centred
 * progress and result view. The closed flag keeps late async callbacks off the views after the
 * dialog is dismissed.
 */
package view.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import managers.UI.Design;
import managers.background.LyricsScraper;
import managers.background.ThreadPoolManager;
import managers.data.AppEdits;
import managers.data.TagWriter;

import objects.DesignPalette;
import objects.EditSelection;
import objects.TagWritePlan;

import view.pulse.PulseFlowLayout;

/**
 * <p>A full-screen dialog that lists edits made in the app that are not yet
 * in the audio files, and lets the user write chosen parts into the files.</p>
 *
 * <p>Songs ready to write and songs kept out of writing are shown in separate
 * sections, save progress is shown inside the sheet, and a note counts the
 * songs whose files already hold the edits.</p>
 *
 * <h3>Selection</h3><p>A whole song is ALL, NONE, or SOME from its parts.
 * Each part is on or off. The song rows, change rows, section select-all and
 * footer use the same selection object.</p>
 */
public final class AppEditsSheet {

    /**
     * Never instantiated; the class only exposes static entry points and holds the nested sheet.
     */
    private AppEditsSheet() { }

    /** Opens the sheet, scanning in the background. Does nothing when
     *  batch writing is unavailable. */
    public static void show(Activity a, Collection<String> ids) {
        // When TagWriter reports batch writing unavailable, the method returns before any dialog
        // is built, so nothing appears.
        if (!TagWriter.batchAvailable()) return;
        // The constructor builds every view, then open shows the checking state and starts the
        // background scan.
        new Sheet(a).open(ids);
    }

    /** Opens the sheet with a scan result the caller already holds. */
    public static void showFound(Activity a, AppEdits.Found found,
                                 Set<String> openSongs) {
        // This path never calls open, so no scan runs; the supplied result is used as it stands.
        Sheet sheet = new Sheet(a);
        // Pre-opens these songs so their change rows appear on the first rebuild; an id that
        // matches no item stays in the set without producing a row.
        for (String id : openSongs) sheet.sheet.add(id);
        sheet.dialog.show();
        Window window = sheet.dialog.getWindow();
        // getWindow can return null, hence the check before the window is stretched to fill the
        // screen.
        if (window != null) window.setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
        // found must be set before showList, because rebuild reads found.items, found.kept and
        // found.inFiles without a null check.
        sheet.found = found;
        // Registers each song's pending parts in the selection; the row checkboxes, tallies and
        // footer totals all read from sel afterwards.
        for (AppEdits.Item item : found.items)
            sheet.sel.add(item.song.getId(), item.pending);
        sheet.subtitle.setText(a.getResources().getQuantityString(
                R.plurals.app_edits_found_short, found.items.size(),
                found.items.size()));
        // Unlike open, this shows the list and footer even when found.items is empty; rebuild then
        // emits only the how card, any kept section and the note, and Go stays disabled because no
        // file is chosen.
        sheet.showList();
        sheet.footer.setVisibility(View.VISIBLE);
    }

    // ── row model ───────────────────────────────────────────────────────

    private static final int T_HOW = 0, T_SUMMARY = 1, T_SECTION = 2,
            T_SONG = 3, T_CHANGE = 4, T_KEPT = 5, T_NOTE = 6;

    /**
     * One entry of the flat list the adapter binds; type picks the builder, and only the fields
     * that builder needs are filled. A change row carries the song id in key, its part name and
     * the item; a kept row carries only key and kept; the how, summary and note rows carry
     * nothing.
     */
    private static final class Row {
        final int type;
        final String key;       // section key or song id
        final String part;      // part of a change row
        final AppEdits.Item item;       final AppEdits.Kept kept;
        Row(int type, String key, String part,
            AppEdits.Item item, AppEdits.Kept kept) {
            this.type = type; this.key = key; this.part = part;
            this.item = item; this.kept = kept;
        }
    }

    /**
     * Section keys; each is stored in the folded set and passed as the key of its section row.
     */
    private static final String SEC_READY = "ready", SEC_KEPT = "kept";

    // ── the sheet ───────────────────────────────────────────────────────

    private static final class Sheet {

        final Activity a;
        final Dialog dialog;
        /**
         * Read once when the sheet is built; every view below takes its colours from this
         * instance.
         */
        final DesignPalette p = Design.palette();
        /**
         * Result of Design.dpi(a, 1), used as the multiplier for every pixel size in the sheet,
         * e.g. 16 * d for a 16-unit padding.
         */
        final int d;

        /** The raw p.media accent; ink is its blend toward better contrast
         *  when it is too dark or too light for the sheet. */
        final int accent;       // raw — used for tinted backgrounds
        final int ink;          // readable — text and icon tint

        /**
         * The single selection shared by song checkboxes, change checkboxes, the section
         * select-all, the footer totals and start; every change to it is followed by rebuild.
         */
        final EditSelection sel = new EditSelection();

        /**
         * Null until the scan finishes or showFound sets it; rebuild, summary, section, note and
         * start all read it, so none of them may run earlier.
         */
        AppEdits.Found found;

        /** Songs opened, by id. */
        private final Set<String> sheet = new HashSet<>();
        /** Folded sections; the kept list starts folded. */
        private final Set<String> folded = new HashSet<>();

        /**
         * Cleared and refilled on every rebuild; the adapter reads it by position.
         */
        private final List<Row> rows = new ArrayList<>();
        private final Adapter adapter = new Adapter();
        /**
         * Whether the how card shows its detail lines; it starts expanded and flips when the card
         * is tapped.
         */
        private boolean howOpen = true;

        /** A write is running. */
        boolean running = false;
        /** The sheet is gone. Async callbacks check this before they
         *  touch a view. */
        private boolean closed = false;

        // views
        private final TextView subtitle, footerText, save;
        /**
         * Reassigned by each showCenter call; start's callbacks write to whichever instances the
         * latest call created.
         */
        private TextView centerText, centerNote, centerButton;
        private final LinearLayout footer;
        private final FrameLayout body;
        private final RecyclerView list;

        Sheet(Activity a) {
            this.a = a;
            d = Design.dpi(a, 1);

            // Luminance runs from 0 for black to 1 for white. On a dark palette an accent at 0.20
            // is below 0.30, so it is blended 45% toward white. On a light palette one at 0.60 is
            // above 0.45, so it is blended 45% toward black. Anything in between is used
            // unchanged.
            accent = p.media;
            int scheme  = accent;
            double lum  = ColorUtils.calculateLuminance(accent);
            if (p.dark && lum < 0.30)
                scheme  = ColorUtils.blendARGB(accent, 0xFFFFFFFF, 0.45f);
            else if (!p.dark && lum > 0.45)
                scheme  = ColorUtils.blendARGB(accent, 0xFF000000, 0.45f);
            // The blended or unchanged colour goes through DesignPalette.opaque before it is used
            // for text and icon tints.
            ink = DesignPalette.opaque(scheme);

            // The kept section starts folded, so its song rows appear only after its header is
            // tapped.
            folded.add(SEC_KEPT);

            dialog = new Dialog(a);
            // Android requires window features to be requested before setContentView, which runs
            // at the end of the constructor.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(p.sheet);

            LinearLayout header = new LinearLayout(a);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(8 * d, 10 * d, 16 * d, 10 * d);

            ImageView close = new ImageView(a);
            close.setImageResource(R.drawable.ms_close);
            close.setImageTintList(ColorStateList.valueOf(p.fg2));
            close.setPadding(10 * d, 10 * d, 10 * d, 10 * d);
            close.setBackground(Design.pressable(Design.pill(a, Color.TRANSPARENT), p));
            close.setContentDescription(a.getString(android.R.string.cancel));
            // Dismissing triggers the dismiss listener set below, which marks the sheet closed.
            close.setOnClickListener(v -> dialog.dismiss());
            header.addView(close, new LinearLayout.LayoutParams(44 * d, 44 * d));

            LinearLayout titles = new LinearLayout(a);
            titles.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(a.getString(R.string.app_edits_title), p.fg, 18);
            title.setTypeface(Design.bold());
            ViewCompat.setAccessibilityHeading(title, true);
            titles.addView(title);
            subtitle = text(a.getString(R.string.app_edits_checking), p.fg3, 12.5f);
            titles.addView(subtitle);
            // Zero width with weight 1 lets the titles take whatever width the close button
            // leaves.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMarginStart(6 * d);
            header.addView(titles, tlp);
            root.addView(header);

            body = new FrameLayout(a);
            // Created once; showCenter removes it from body and showList adds the same instance
            // back, so the adapter and its state survive the swap.
            list = new RecyclerView(a);
            list.setLayoutManager(new LinearLayoutManager(a));
            list.setAdapter(adapter);
            list.setClipToPadding(false);
            list.setPadding(12 * d, 0, 12 * d, 16 * d);
            // With no item animator, the full notify on each rebuild swaps rows without the
            // default change animations.
            list.setItemAnimator(null);
            body.addView(list, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Zero height with weight 1 makes the body fill the space between header and footer.
            root.addView(body, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            footer = new LinearLayout(a);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            footer.setPadding(20 * d, 12 * d, 16 * d, 16 * d);
            footer.setBackgroundColor(p.sheet);
            footer.setElevation(8 * d);
            footerText = text("", p.fg2, 13.5f);
            footer.addView(footerText, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            save = new TextView(a);
            save.setText(R.string.app_edits_go);
            save.setGravity(Gravity.CENTER);
            save.setPadding(22 * d, 0, 22 * d, 0);
            save.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            save.setTypeface(Design.bold());
            Design.styleConfirm(save);
            // start ignores the tap itself while a write runs or nothing is chosen.
            save.setOnClickListener(v -> start());
            footer.addView(save, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 46 * d));
            // Hidden until a scan finds items or showFound runs; start hides it again for the
            // write.
            footer.setVisibility(View.GONE);
            root.addView(footer);

            dialog.setContentView(root);
            // Any dismissal (close icon, Done button, back) sets closed, and every async callback
            // checks it before touching a view.
            dialog.setOnDismissListener(x -> closed = true);
        }

        void open(Collection<String> ids) {
            // Shows the checking message with an indeterminate bar while the scan runs.
            showCenter(a.getString(R.string.app_edits_checking), true);
            dialog.show();
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(p.sheet));
                w.setLayout(
                        android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.MATCH_PARENT);
            }
            // The scan runs on a pool thread; every view update from it is posted back with
            // runOnUiThread.
            ThreadPoolManager.getThreadPoolManager().runTask(() -> {
                AppEdits.Found found = AppEdits.scan(a.getApplicationContext(),
                        ids, (done, total) ->
                        a.runOnUiThread(() -> {
                            // A progress post can arrive after dismissal; this check stops it
                            // writing to the subtitle.
                            if (closed) return;
                            subtitle.setText(a.getString(
                                    R.string.app_edits_saving_check, done, total));
                        }));
                a.runOnUiThread(() -> {
                    if (closed) return;
                    // found is stored and sel filled on the UI thread, so taps and rebuilds never
                    // see a half-filled selection.
                    this.found = found;
                    for (AppEdits.Item item : found.items)
                        sel.add(item.song.getId(), item.pending);
                    // With no items the footer stays hidden. The "none" centre message stays only
                    // when there are also no kept songs and no in-files count; otherwise showList
                    // replaces it with the list.
                    if (found.items.isEmpty()) {
                        subtitle.setText(R.string.app_edits_none);
                        showCenter(a.getString(R.string.app_edits_none), false);
                        // Still list kept songs and the in-files note when there are any.
                        if (!found.kept.isEmpty() || found.inFiles > 0)
                            showList();
                        return;
                    }
                    subtitle.setText(a.getResources().getQuantityString(
                            R.plurals.app_edits_found_short, found.items.size(),
                            found.items.size()));
                    showList();
                    // On the open path, the footer appears only here, once at least one item
                    // exists.
                    footer.setVisibility(View.VISIBLE);
                });
            });
        }

        /** Swaps the center slot out for the list. */
        void showList() {
            // Drops whatever showCenter put in the body, re-adds the existing list and rebuilds
            // its rows.
            body.removeAllViews();
            body.addView(list, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            rebuild();
        }

        // ── rows ─────────────────────────────────────────────────────────

        void rebuild() {
            rows.clear();
            // The how row is always at position 0; how's tap handler relies on this when it
            // refreshes only item 0.
            rows.add(new Row(T_HOW, null, null, null, null));

            // For example, two items with the first opened and parts [title, cover] give: how,
            // summary, ready header, song A, change A/title, change A/cover, song B. Change rows
            // follow sel.partsOf order, and a folded ready section keeps only its header.
            if (!found.items.isEmpty()) {
                rows.add(new Row(T_SUMMARY, null, null, null, null));
                rows.add(new Row(T_SECTION, SEC_READY, null, null, null));
                if (!folded.contains(SEC_READY))
                    for (AppEdits.Item item : found.items) {
                        rows.add(new Row(T_SONG, item.song.getId(), null, item, null));
                        if (sheet.contains(item.song.getId()))
                            for (String part : sel.partsOf(item.song.getId()))
                                rows.add(new Row(T_CHANGE, item.song.getId(), part, item, null));
                    }
            }
            // The kept header appears whenever kept songs exist; its rows appear only when the
            // section is unfolded.
            if (!found.kept.isEmpty()) {
                rows.add(new Row(T_SECTION, SEC_KEPT, null, null, null));
                if (!folded.contains(SEC_KEPT))
                    for (AppEdits.Kept k : found.kept)
                        rows.add(new Row(T_KEPT, k.song.getId(), null, null, k));
            }
            // The in-files note, when present, is always the last row.
            if (found.inFiles > 0)
                rows.add(new Row(T_NOTE, null, null, null, null));

            // A full notify is used because the whole list is rebuilt; the footer totals are
            // refreshed from the same selection.
            adapter.notifyDataSetChanged();
            refreshFooter();
        }

        /** The footer line: totals of chosen changes and files, and whether
         *  Go is enabled. */
        void refreshFooter() {
            // Both totals come from sel; e.g. changes 5 and files 2 pick the plural forms for 5
            // and 2, joined with " · ".
            int changes = sel.changes(), files = sel.files();
            footerText.setText(a.getResources().getQuantityString(
                    R.plurals.aes_changes, changes, changes) + " · "
                    + a.getResources().getQuantityString(
                    R.plurals.aes_files, files, files));
            // Go is active only with at least one file chosen and no write running; otherwise it
            // is dimmed to 0.45 alpha.
            save.setEnabled(files > 0 && !running);
            save.setAlpha(files > 0 && !running ? 1 : 0.45f);
        }

        // ── writing ──────────────────────────────────────────────────────

        /** Writes the chosen parts of each song into its file. */
        void start() {
            // Guards against a repeat tap or an empty selection even though the button is normally
            // disabled in both cases.
            if (running || sel.files() == 0) return;
            // Set before building jobs; section hides select-all and refreshFooter disables Go
            // while this is true.
            running = true;

            List<TagWriter.Job> jobs = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // One job per song with at least one chosen part, in found.items order; names is
            // filled in the same order so a progress index maps to a song name.
            for (AppEdits.Item item : found.items) {
                Set<String> chosen = sel.chosenOf(item.song.getId());
                if (chosen.isEmpty()) continue;
                jobs.add(new TagWriter.Job(item.song.getPath(),
                        AppEdits.editFor(item, chosen)));
                // Prefers the app's title and falls back to the song's own title.
                names.add(display(item.app.title, item.song.getTitle()));
            }

            // The body becomes the centred status; the returned bar is the one the progress
            // callback updates.
            ProgressBar bar = showCenter(a.getString(R.string.app_edits_asking), true);
            // Hiding the footer keeps the selection and Go out of reach during the write.
            footer.setVisibility(View.GONE);

            TagWriter.saveAll(a, jobs, new TagWriter.Progress() {
                @Override public void progress(int done, int total) {
                    if (closed) return;
                    // The first progress report switches the bar from indeterminate to a count,
                    // with max set to total.
                    bar.setIndeterminate(false);
                    bar.setMax(total);
                    bar.setProgress(done);
                    // Shows the name at index done, the song after those already finished; e.g.
                    // done 1 of 3 shows the second name. Once done reaches names.size() no name
                    // line is added.
                    String name = done < names.size() ? names.get(done) : "";
                    centerText.setText(a.getString(R.string.app_edits_saving,
                            done, total)
                            + (name.isEmpty() ? "" : "\n" + name));
                }

                @Override public void finished(int saved, int failed) {
                    // Reset before the closed check, so the flag clears even when the sheet was
                    // dismissed mid-write.
                    running = false;
                    if (closed) return;
                    bar.setVisibility(View.GONE);
                    String result;
                    // failed == -1 is shown as the busy message, 0 failures as the all-saved
                    // plural, and otherwise the partial plural with both counts, e.g. saved 4 and
                    // failed 1.
                    if (failed == -1)
                        result = a.getString(R.string.meta_write_busy);
                    else if (failed == 0)
                        result = a.getResources().getQuantityString(
                                R.plurals.app_edits_saved, saved, saved);
                    else
                        result = a.getResources().getQuantityString(
                                R.plurals.app_edits_saved_some, saved, saved, failed);
                    // The footer is not shown again; the result, the after-note and the Done
                    // button, which dismisses, end the sheet.
                    centerText.setText(result);
                    centerNote.setText(R.string.app_edits_after);
                    centerNote.setVisibility(View.VISIBLE);
                    centerButton.setVisibility(View.VISIBLE);
                    subtitle.setText(result);
                }
            });
        }

        // ── the page ─────────────────────────────────────────────────────

        /** Replaces the body with a centred status: a message, an optional
         *  progress bar, and a hidden note and Done button. Returns the bar. */
        ProgressBar showCenter(String message, boolean progress) {
            // Removes either the list or an earlier status view; the list itself stays in its
            // field for showList.
            body.removeAllViews();
            LinearLayout center = new LinearLayout(a);
            center.setOrientation(LinearLayout.VERTICAL);
            center.setGravity(Gravity.CENTER);
            center.setPadding(32 * d, 0, 32 * d, 48 * d);

            ImageView mark = new ImageView(a);
            mark.setImageResource(R.drawable.ms_library_music);
            mark.setImageTintList(ColorStateList.valueOf(ink));
            mark.setBackground(Design.pill(a, DesignPalette.alpha(accent, 0.16f)));
            mark.setPadding(16 * d, 16 * d, 16 * d, 16 * d);
            center.addView(mark, new LinearLayout.LayoutParams(72 * d, 72 * d));

            // Each call replaces centerText, centerNote and centerButton, so earlier references no
            // longer point at visible views.
            centerText = text(message, p.fg, 16);
            centerText.setGravity(Gravity.CENTER);
            centerText.setTypeface(Design.medium());
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = 18 * d;
            center.addView(centerText, tlp);

            ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            bar.setProgressTintList(ColorStateList.valueOf(ink));
            bar.setIndeterminateTintList(ColorStateList.valueOf(ink));
            // When progress is false, as for the "none" message, the bar exists but takes no
            // space.
            bar.setVisibility(progress ? View.VISIBLE : View.GONE);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(220 * d, 6 * d);
            blp.topMargin = 18 * d;
            center.addView(bar, blp);

            // The note and the Done button start hidden; only start's finished callback reveals
            // them.
            centerNote = text("", p.fg3, 13);
            centerNote.setGravity(Gravity.CENTER);
            centerNote.setVisibility(View.GONE);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            nlp.topMargin = 10 * d;
            center.addView(centerNote, nlp);

            centerButton = new TextView(a);
            centerButton.setText(R.string.app_edits_done);
            centerButton.setGravity(Gravity.CENTER);
            centerButton.setPadding(28 * d, 0, 28 * d, 0);
            centerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            centerButton.setTypeface(Design.bold());
            Design.styleConfirm(centerButton);
            centerButton.setVisibility(View.GONE);
            centerButton.setOnClickListener(v -> dialog.dismiss());
            LinearLayout.LayoutParams btlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 46 * d);
            btlp.topMargin = 22 * d;
            center.addView(centerButton, btlp);

            body.addView(center, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            return bar;
        }

        // ── rows ────────────────────────────────────────────────────────

        View how() {
            // The how card is bound at row 0 and rebuilt on every bind, so its content always
            // follows howOpen.
            LinearLayout card = card();
            LinearLayout head = new LinearLayout(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = text(a.getString(R.string.aes_how_title), p.fg, 14.5f);
            title.setTypeface(Design.medium());
            head.addView(title, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            head.addView(chevron(howOpen));
            card.addView(head);
            // Refreshing only item 0 is enough because rebuild always puts the how row first.
            card.setOnClickListener(v -> { howOpen = !howOpen; adapter.notifyItemChanged(0); });
            card.setContentDescription(a.getString(R.string.aes_how_title));

            // When expanded, the card adds the in-file line, the in-app line tinted with ink, and
            // the safety text.
            if (howOpen) {
                card.addView(place(R.drawable.ms_folder,
                        a.getString(R.string.aes_in_file), a.getString(R.string.aes_in_file_sub),
                        p.fg2), top(12));
                card.addView(place(R.drawable.ms_library_music,
                        a.getString(R.string.aes_in_app), a.getString(R.string.aes_in_app_sub),
                        ink), top(10));
                card.addView(text(a.getString(R.string.aes_safety), p.fg3, 12.5f), top(12));
            }
            return wrap(card, 4, 10);
        }

        /** One icon line with a name and its meaning for the how card. */
        View place(int icon, String name, String meaning, int tint) {
            LinearLayout r = new LinearLayout(a);
            r.setGravity(Gravity.CENTER_VERTICAL);
            ImageView m = new ImageView(a);
            m.setImageResource(icon);
            m.setImageTintList(ColorStateList.valueOf(tint));
            // The icon's rounded backing uses DesignPalette.alpha of the same tint, so each icon
            // and its backing match.
            m.setBackground(Design.rounded(a, DesignPalette.alpha(tint, 0.14f), 10));
            m.setPadding(7 * d, 7 * d, 7 * d, 7 * d);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(32 * d, 32 * d);
            mlp.setMarginEnd(12 * d);
            r.addView(m, mlp);

            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView n = text(name, p.fg, 14);
            n.setTypeface(Design.medium());
            col.addView(n);
            col.addView(text(meaning, p.fg3, 12.5f));
            r.addView(col, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            return r;
        }

        View summary() {
            PulseFlowLayout flow = new PulseFlowLayout(a);
            // Counts songs, not fields: a song with a cover and lyrics adds to both covers and
            // withLyrics, and details counts songs with any non-empty field list.
            int covers = 0, details = 0, withLyrics = 0;
            for (AppEdits.Item item : found.items) {
                if (item.pending.cover) covers++;
                if (!item.pending.fields.isEmpty()) details++;
                if (item.pending.lyrics) withLyrics++;
            }
            // The first chip, the total song count, is the accented one; the other chips appear
            // only when their count is above zero.
            flow.addView(chip(a.getResources().getQuantityString(R.plurals.app_edits_found_short,
                    found.items.size(), found.items.size()), true));
            if (covers > 0) flow.addView(chip(a.getResources().getQuantityString(
                    R.plurals.app_edits_covers, covers, covers), false));
            if (details > 0) flow.addView(chip(a.getResources().getQuantityString(
                    R.plurals.app_edits_details, details, details), false));
            if (withLyrics > 0) flow.addView(chip(a.getResources().getQuantityString(
                    R.plurals.app_edits_lyrics, withLyrics, withLyrics), false));
            return wrap(flow, 2, 8);
        }

        /**
         * The boolean parameter shadows the accent field, so the background reads this.accent
         * explicitly.
         */
        TextView chip(String text, boolean accent) {
            TextView t = text(text, accent ? ink : p.fg2, 12.5f);
            t.setTypeface(accent ? Design.bold() : Design.medium());
            t.setBackground(Design.pill(a,
                    accent ? DesignPalette.alpha(this.accent, 0.16f) : p.s1));
            t.setPadding(12 * d, 6 * d, 12 * d, 6 * d);
            return t;
        }

        View section(String key) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(4 * d, 14 * d, 0, 6 * d);
            boolean ready = SEC_READY.equals(key);
            // The badge shows the full size of the section's list whether it is folded or not.
            int count = (ready ? found.items : found.kept).size();
            TextView t = text((ready
                    ? a.getString(R.string.aes_ready) : a.getString(R.string.aes_kept))
                    .toUpperCase(Locale.getDefault()), p.fg3, 11.5f);
            t.setLetterSpacing(0.08f);
            t.setTypeface(Design.bold());
            ViewCompat.setAccessibilityHeading(t, true);
            row.addView(t);
            TextView num = text(String.valueOf(count), p.fg2, 11.5f);
            num.setTypeface(Design.bold());
            num.setBackground(Design.pill(a, p.s1));
            num.setPadding(8 * d, d, 8 * d, d);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
            nlp.setMarginStart(8 * d);
            row.addView(num, nlp);

            // A weighted spacer pushes select-all and the chevron to the row's end.
            row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
            // Select-all appears only on the ready section and not during a write. It reads
            // "select none" only when every part is chosen; with SOME or NONE it reads "select
            // all". Either way toggleAll runs and the list is rebuilt.
            if (ready && !running) {
                boolean all = sel.markAll() == EditSelection.Mark.ALL;
                TextView sall = text(a.getString(all
                        ? R.string.aes_select_none : R.string.aes_select_all), ink, 13);
                sall.setTypeface(Design.medium());
                sall.setPadding(10 * d, 6 * d, 10 * d, 6 * d);
                sall.setBackground(Design.pressable(Design.pill(a, Color.TRANSPARENT), p));
                sall.setOnClickListener(v -> { sel.toggleAll(); rebuild(); });
                row.addView(sall);
            }
            row.addView(chevron(!folded.contains(key)));
            row.setBackground(Design.pressable(Design.rounded(a, Color.TRANSPARENT, 12), p));
            row.setOnClickListener(v -> {
                // remove returns false when the key was not folded, so one line toggles the
                // section either way.
                if (!folded.remove(key)) folded.add(key);
                rebuild();
            });
            row.setContentDescription(t.getText() + ", " + count);
            return row;
        }

        View song(AppEdits.Item it) {
            String id = it.song.getId();
            // An open song has its change rows listed directly below it.
            boolean open = sheet.contains(id);

            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(4 * d, 8 * d, 10 * d, 8 * d);
            GradientDrawable card = new GradientDrawable();
            // Corner radii go top-left, top-right, bottom-right, bottom-left. An open song rounds
            // only its top and uses s2, so it joins its change rows into one card; a closed song
            // is fully rounded on s1.
            card.setColor(open ? p.s2 : p.s1);
            float r = 16 * d;
            card.setCornerRadii(open ? new float[]{r,r,r,r,0,0,0,0}
                    : new float[]{r,r,r,r,r,r,r,r});
            row.setBackground(Design.pressable(card, p));

            // The checkbox selects the song; tapping the row opens its changes.
            MaterialCheckBox cb = checkBox();
            EditSelection.Mark mark = sel.mark(id);
            // ALL maps to checked, SOME to indeterminate and NONE to unchecked.
            cb.setCheckedState(mark == EditSelection.Mark.ALL
                    ? MaterialCheckBox.STATE_CHECKED
                    : mark == EditSelection.Mark.SOME
                            ? MaterialCheckBox.STATE_INDETERMINATE
                            : MaterialCheckBox.STATE_UNCHECKED);
            cb.setContentDescription(it.song.getTitle());
            // The checkbox changes the selection only; opening and closing the song is left to the
            // row's own click.
            cb.setOnClickListener(v -> { sel.toggleSong(id); rebuild(); });
            row.addView(cb);

            // Shows the cover that would be written when one is pending.
            boolean pendingCover = it.pending.cover && it.coverPath != null;
            // Shows the cover that would be written only when a cover is pending and its path is
            // known; otherwise the song's current art.
            ImageView thumb = thumb(pendingCover ? it.coverPath
                    : it.song.getAlbumArtForDisplay(false), 44);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(44 * d, 44 * d);
            tlp.setMarginEnd(12 * d);
            row.addView(thumb, tlp);

            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView name = text(display(it.app.title, it.song.getTitle()), p.fg, 14.5f);
            name.setTypeface(Design.medium());
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(name);
            String artist = display(it.app.artist, it.song.getArtist());
            // Locale.ROOT keeps the extension's letters stable under locales with special case
            // rules, such as Turkish i.
            String exts = TagWritePlan.extension(it.song.getPath()).toUpperCase(Locale.ROOT);
            // With no artist, the line shows only the extension.
            TextView sub = text((artist.isEmpty() ? "" : artist + " · ") + exts,
                    p.fg3, 12.5f);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(sub);
            row.addView(col, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // Chosen/total parts of this song.
            int chosen = sel.chosenOf(id).size();
            int avail = sel.partsOf(id).size();
            // All chosen shows just the total, e.g. 3 of 3 shows "3" and 1 of 3 shows "1/3"; the
            // tally uses accent colours when at least one part is chosen.
            TextView tally = text(chosen == avail ? String.valueOf(avail)
                    : chosen + "/" + avail, chosen > 0 ? ink : p.fg3, 12);
            tally.setTypeface(Design.bold());
            tally.setBackground(Design.pill(a,
                    chosen > 0 ? DesignPalette.alpha(accent, 0.14f) : p.s2));
            tally.setPadding(8 * d, 2 * d, 8 * d, 2 * d);
            LinearLayout.LayoutParams tlp2 = new LinearLayout.LayoutParams(-2, -2);
            tlp2.setMarginStart(8 * d);
            tlp2.setMarginEnd(4 * d);
            row.addView(tally, tlp2);

            ImageView caret = chevron(open);
            row.addView(caret);

            row.setOnClickListener(v -> {
                if (!sheet.remove(id)) sheet.add(id);
                rebuild();
            });
            row.setContentDescription(name.getText() + ", " + sub.getText());
            // No bottom margin, so an open song's change rows sit flush under it.
            return wrap(row, 6, 0, 0);
        }

        View change(AppEdits.Item it, String part) {
            String id = it.song.getId();
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(4 * d, 4 * d, 12 * d, 10 * d);
            GradientDrawable card = new GradientDrawable();
            card.setColor(p.s2);
            List<String> parts = sel.partsOf(id);
            // Only the last part rounds its bottom corners and closes the card started by the song
            // row; e.g. with [title, cover], cover is the last.
            boolean last = parts.indexOf(part) == parts.size() - 1;
            float r = 16 * d;
            card.setCornerRadii(last ? new float[]{0,0,0,0,r,r,r,r} : new float[]{0,0,0,0,0,0,0,0});
            row.setBackground(card);

            MaterialCheckBox cb = checkBox();
            cb.setChecked(sel.isChosen(id, part));
            // Each toggle rebuilds so the song's tri-state checkbox, tally and footer follow.
            cb.setOnClickListener(v -> { sel.toggle(id, part); rebuild(); });
            row.addView(cb);

            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView name = text(label(part).toUpperCase(Locale.getDefault()), p.fg3, 10.5f);
            name.setLetterSpacing(0.08f);
            name.setTypeface(Design.bold());
            col.addView(name);

            // The cover line shows the file side as the empty text and the app side as a thumbnail
            // of coverPath; no value is read for the file's own cover.
            if ("cover".equals(part)) {
                LinearLayout pair = new LinearLayout(a);
                pair.setGravity(Gravity.CENTER_VERTICAL);
                pair.addView(tag(R.string.aes_tag_file, false));
                TextView none = text(a.getString(R.string.aes_empty), p.fg3, 13);
                LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
                nlp.setMarginStart(6 * d); nlp.setMarginEnd(10 * d);
                pair.addView(none, nlp);
                pair.addView(text("→", p.fg3, 14));
                TextView to = tag(R.string.aes_tag_app, true);
                LinearLayout.LayoutParams tplp = new LinearLayout.LayoutParams(-2, -2);
                tplp.setMarginStart(10 * d);
                pair.addView(to, tplp);
                ImageView art = thumb(it.coverPath, 40);
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(40 * d, 40 * d);
                alp.setMarginStart(8 * d);
                pair.addView(art, alp);
                col.addView(pair, top(4));
            } else {
                // Every other part shows the file value and then the app value that would be
                // written.
                col.addView(compare(R.string.aes_tag_file, fileValue(it, part), false), top(4));
                col.addView(compare(R.string.aes_tag_app, appValue(it, part), true), top(3));
            }
            row.addView(col, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // A tap anywhere on the row is routed through the checkbox, so both paths run the same
            // toggle.
            row.setOnClickListener(v -> cb.performClick());
            return wrap(row, 0, 0, 0);
        }

        View compare(int label, String value, boolean apply) {
            LinearLayout r = new LinearLayout(a);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.addView(tag(label, apply));
            // Null or blank values are shown as the localised empty text.
            String shown = value == null || value.trim().isEmpty()
                    ? a.getString(R.string.aes_empty) : value;
            TextView t = text(shown, apply ? p.fg : p.fg3, 13.5f);
            if (apply) t.setTypeface(Design.medium());
            // Long values such as multi-line text are cut to two lines with an ellipsis.
            t.setMaxLines(2);
            t.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            tlp.setMarginStart(8 * d);
            r.addView(t, tlp);
            return r;
        }

        TextView tag(int label, boolean apply) {
            // Tags on the written side use ink on an accent pill; the file side is muted.
            TextView t = text(a.getString(label), apply ? ink : p.fg3, 9.5f);
            t.setTypeface(Design.bold());
            t.setLetterSpacing(0.06f);
            t.setGravity(Gravity.CENTER);
            // The minimum width keeps short labels the same size, so the values beside them line
            // up.
            t.setMinWidth(36 * d);
            t.setBackground(Design.pill(a, apply ? DesignPalette.alpha(accent, 0.16f) : p.s1));
            t.setPadding(6 * d, d, 6 * d, d);
            return t;
        }

        /**
         * Kept songs have no checkbox and no tap action; they only show the song and the reason
         * with its format.
         */
        View kept(AppEdits.Kept k) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(12 * d, 8 * d, 12 * d, 8 * d);
            row.setBackground(Design.rounded(a, p.s1, 14));
            ImageView thumb = thumb(k.song.getAlbumArtForDisplay(false), 36);
            // Dimmed so kept rows read as inactive next to the writable songs.
            thumb.setAlpha(0.7f);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(36 * d, 36 * d);
            tlp.setMarginEnd(12 * d);
            row.addView(thumb, tlp);
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView name = text(k.song.getTitle(), p.fg2, 14);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(name);
            col.addView(text(a.getString(R.string.aes_kept_reason, k.format), p.fg3, 12));
            row.addView(col, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            return wrap(row, 0, 6);
        }

        View note() {
            // Uses the in-files count for both the plural choice and the number.
            TextView t = text(a.getResources().getQuantityString(R.plurals.aes_in_files,
                    found.inFiles, found.inFiles), p.fg3, 12.5f);
            t.setGravity(Gravity.CENTER);
            t.setPadding(16 * d, 14 * d, 16 * d, 6 * d);
            return t;
        }

        // ── field meanings ──────────────────────────────────────────────

        String label(String part) {
            // Any part not named here, lyrics included, gets the lyrics label.
            switch (part) {
                case "artist": return a.getString(R.string.meta_label_artist);
                case "album":  return a.getString(R.string.meta_label_album);
                case "cover":  return a.getString(R.string.meta_write_part_cover);
                case "genre":  return a.getString(R.string.meta_label_genre);
                case "title":  return a.getString(R.string.meta_label_title);
                case "track":  return a.getString(R.string.meta_label_track);
                default: return a.getString(R.string.meta_write_part_lyrics);
            }
        }

        String fileValue(AppEdits.Item it, String part) {
            return value(it.file, part, true);
        }

        String appValue(AppEdits.Item it, String part) {
            return value(it.app, part, false);
        }

        /**
         * Both sides use the same field names; cover never reaches here because change handles it
         * first.
         */
        String value(TagWritePlan.Side s, String part, boolean file) {
            switch (part) {
                case "artist": return s.artist;
                case "album":  return s.album;
                case "genre":  return s.genre;
                case "title":  return s.title;
                // Track numbers are shown through TagWritePlan.trackTag instead of the raw field.
                case "track":  return TagWritePlan.trackTag(s.track);
                // Lyrics and any unnamed part are shown as a short summary, not as the full text.
                default: return lyricsValue(s.lyrics);
            }
        }

        String lyricsValue(String lyrics) {
            // Null or blank lyrics give "", which compare then shows as the empty text.
            if (lyrics == null || lyrics.trim().isEmpty()) return "";
            int lines = 0;
            // Counts only non-blank lines; e.g. "a\n\nb" gives 2.
            for (String ln : lyrics.split("\n"))
                if (!ln.trim().isEmpty()) lines++;
            String n = a.getResources().getQuantityString(R.plurals.aes_lines, lines, lines);
            // Synced (LRC) lyrics are marked as such.
            return LyricsScraper.checkIfLRC(lyrics)
                    ? n + " · " + a.getString(R.string.aes_synced) : n;
        }

        /**
         * Returns v trimmed when it has text, else song, or "" when song is null; e.g. "  Song  "
         * gives "Song", and " " with song "X" gives "X". song itself is not trimmed.
         */
        static String display(String v, String song) {
            return v == null || v.trim().isEmpty() ? (song == null ? "" : song) : v.trim();
        }

        // ── widgets ─────────────────────────────────────────────────────

        MaterialCheckBox checkBox() {
            // Wraps the activity in AppTheme, with the theme applied to the checkbox's own
            // context.
            MaterialCheckBox cb = new MaterialCheckBox(new ContextThemeWrapper(a, R.style.AppTheme));
            int[][] states = {
                    {android.R.attr.state_checked},
                    {R.attr.state_indeterminate},
                    new int[0]
            };
            // ColorStateList takes the first matching state set, so checked and indeterminate come
            // first and the empty set is the fallback; both active states use ink and unchecked
            // uses fg3.
            cb.setButtonTintList(new ColorStateList(states,
                    new int[]{ink, ink, p.fg3}));
            return cb;
        }

        /**
         * image can be a path or whatever the song returns as display art; Glide accepts either
         * type.
         */
        ImageView thumb(Object image, int sizeDp) {
            ImageView v = new ImageView(a);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setBackground(Design.rounded(a, p.s3, 10));
            v.setClipToOutline(true);
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Any exception while setting up the load is swallowed, leaving only the rounded
            // background.
            try {
                Glide.with(a).load(image)
                        .placeholder(R.drawable.default_song_thumb)
                        .error(R.drawable.default_song_thumb)
                        .override(sizeDp * d * 2).into(v);
            } catch (Exception ignored) { }
            return v;
        }

        ImageView chevron(boolean open) {
            ImageView img = new ImageView(a);
            img.setImageResource(R.drawable.ms_expand_more);
            img.setImageTintList(ColorStateList.valueOf(p.fg3));
            // Turned 180 degrees to point up when the section or song is open.
            img.setRotation(open ? 180 : 0);
            img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            img.setLayoutParams(new LinearLayout.LayoutParams(24 * d, 24 * d));
            return img;
        }

        LinearLayout card() {
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(16 * d, 14 * d, 14 * d, 14 * d);
            // Rounded on s1 and pressable, because the how card reacts to taps.
            card.setBackground(Design.pressable(Design.rounded(a, p.s1, 18), p));
            return card;
        }

        View wrap(View child, int top, int bottom) {
            // Same as the four-argument form with start 0.
            return this.wrap(child, top, 0, bottom);
        }

        View wrap(View child, int top, int start, int bottom) {
            FrameLayout w = new FrameLayout(a);
            // The child gets full width with top and bottom margins in units of d; the frame also
            // spans the full width so the row fills the list.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = top * d; lp.bottomMargin = bottom * d;
            w.addView(child, lp);
            w.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            return w;
        }

        LinearLayout.LayoutParams top(int dp) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp * d;
            return lp;
        }

        TextView text(String s, int color, float sp) {
            TextView t = new TextView(a);
            t.setText(s);
            t.setTextColor(color);
            // Sizes are in sp, so the text follows the user's font scale.
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            t.setLineSpacing(0, 1.12f);
            return t;
        }

        // ── adapter ─────────────────────────────────────────────────────

        final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            /**
             * The view type is the row type, so RecyclerView keeps a separate holder pool for each
             * kind of row.
             */
            @Override public int getItemViewType(int position) { return rows.get(position).type; }
            @Override public int getItemCount() { return rows.size(); }

            @NonNull @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                // Every holder is an empty full-width frame; the content is built at bind time.
                FrameLayout frame = new FrameLayout(a);
                frame.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(frame) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
                FrameLayout frame = (FrameLayout) h.itemView;
                // The old content is cleared and rebuilt on each bind, so every bound row reflects
                // the current sel, opened songs, folded sections and howOpen.
                frame.removeAllViews();
                Row row = rows.get(position);
                View v;
                switch (row.type) {
                    case T_HOW:     v = how(); break;
                    case T_SUMMARY: v = summary(); break;
                    case T_SECTION: v = section(row.key); break;
                    case T_SONG:    v = song(row.item); break;
                    case T_CHANGE:  v = change(row.item, row.part); break;
                    case T_KEPT:    v = kept(row.kept); break;
                    // The default branch handles the note row.
                    default:        v = note(); break;
                }
                frame.addView(v);
            }
        }
    }
}
