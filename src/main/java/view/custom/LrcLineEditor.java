package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.data.MusicEventsManager;

import objects.DesignPalette;
import objects.LrcDocument;

/**
 * Custom LRC editor. Each line is one row: a time pill, a bound lyric field, and a play button that
 * jumps the player to that line. Lines are addressed via {@link LrcDocument} (the model is the source
 * of truth); the view exposes {@link #text()} for the {@code .lrc} body.
 *
 * Interactions:
 * <ul>
 *   <li>Tap the time pill → menu (set now / earlier / later / clear / insert below / delete).</li>
 *   <li>Play button → jump to that line's timestamp and start playback; on the active line while
 *       playing it toggles pause. Disabled while the line has no valid timestamp.</li>
 *   <li>Enter in a line → splits it, pushing the rest into a newly inserted line below.</li>
 *   <li>Backspace on an empty line → deletes it and moves focus to the end of the previous line.</li>
 *   <li>A ticker tracks the active line and strong-tints it; the transport shows
 *       jump back / play-pause / jump forward and a clock (MusicService.player.getPositionMs is the
 *       clock source); only the active and play-iconed rows are restyled per tick.</li>
 * </ul>
 */
public class LrcLineEditor extends LinearLayout {

    /** Interval of the live position ticker while shown. */
    private static final long TICK_MS  = 100L;
    /** Jump / nudge step for the transport buttons and line menu. */
    private static final long JUMP_MS  = 2000L;
    private static final long NUDGE_MS = 100L;

    /** Notified whenever the document text changes. */
    public interface OnChange { void onChanged(String text); }

    private LrcDocument doc = new LrcDocument();
    private final List<Row> rows = new ArrayList<>();
    /** -2 = unknown (force repaint), -1 = none active, otherwise the active row index. */
    private int playing = -2;
    /** Next line awaiting a tap during live sync (first line without a time). */
    private int cursor = 0;
    private boolean rebuilding;
    private OnChange onChange;
    private DesignPalette palette;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Set by {@link #stop()}; blocks {@link #resume()} until {@link #start()} is called again. */
    private boolean stopped;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refreshPosition();
            // Keep ticking only while attached, window-visible and not stopped.
            if (LrcLineEditor.this.isAttachedToWindow()
                    && LrcLineEditor.this.getWindowVisibility() == VISIBLE
                    && !stopped) {
                // Tick less often while the view itself isn't shown.
                handler.postDelayed(this, LrcLineEditor.this.isShown() ? TICK_MS : 500L);
            }
        }
    };

    public LrcLineEditor(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Palette used for styling; falls back to {@link Design#palette()} when unset. */
    public void setPalette(DesignPalette value) { palette = value; }

    private DesignPalette pal() { return palette != null ? palette : Design.palette(); }

    public void setOnChange(OnChange callback) { onChange = callback; }

    /** Parse {@code text} (an LRC body) into rows and start the position ticker. */
    public void load(String text) {
        doc = LrcDocument.parse(text);
        // The editor always shows at least one row, so an empty or unparseable body gives one
        // untimed, empty line.
        if (doc.lines.isEmpty()) doc.lines.add(new LrcDocument.Line(-1, ""));
        // Starting the search at 0 points the cursor at the first untimed line, or wherever
        // nextToSync reports none.
        cursor = doc.nextToSync(0);
        rebuild();
        start();
    }

    /** The current document as a serialized {@code .lrc} body. */
    public String text() { return doc.format(); }

    public void start() {
        stopped = false;
        // Removing any pending tick first keeps only one tick loop running, even when start is
        // called again.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** Restart the tick loop unless the editor was stopped. */
    private void resume() {
        // Attach and visibility events must not restart a loop that was stopped on purpose; only
        // start clears the flag.
        if (stopped) return;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() { stopped = true; handler.removeCallbacks(tick); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); resume(); }
    /**
     * Pending ticks are dropped on detach so the handler does not keep a reference to a detached
     * view; stopped is left as it is, so reattaching resumes.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacks(tick); super.onDetachedFromWindow(); }

    // Resume ticking when shown again.
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) resume();
    }
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) resume();
    }

    // ------------------------------------------------------------------- rows

    private void rebuild() {
        rebuilding = true;
        removeAllViews(); rows.clear();
        for (int i = 0; i < doc.lines.size(); i++) addRowView(i);
        // -2 makes the following refreshPosition treat this as a first paint and restyle every
        // row, even when the active index stays the same.
        playing = -2;
        // The new rows all start with the play icon, so no row carries the pause icon yet.
        iconRow = -1;
        rebuilding = false;
        refreshPosition();
    }

    private void addRowView(int index) {
        final Context c = getContext();
        final DesignPalette p = pal();

        final LinearLayout row = new LinearLayout(c);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(c, 56));

        // time pill — tap for the menu
        final TextView pill = new TextView(c);
        pill.setGravity(Gravity.CENTER);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        pill.setTypeface(Typeface.create(Design.medium(), Typeface.NORMAL));
        pill.setFontFeatureSettings("tnum");
        pill.setCompoundDrawablePadding(dp(c, 2));
        pill.setPadding(dp(c, 4), dp(c, 6), dp(c, 4), dp(c, 6));
        pill.setBackground(Design.pressable(Design.rounded(c, Color.TRANSPARENT, 12), p));
        pill.setContentDescription(c.getString(R.string.lyrics_line_time_cd));
        row.addView(pill, new LayoutParams(dp(c, 78), LayoutParams.MATCH_PARENT));

        // thin rule between the time pill and lyric text
        View divider = new View(c);
        divider.setBackgroundColor(p.line);
        LayoutParams ruleLp = new LayoutParams(dp(c, 1), LayoutParams.MATCH_PARENT);
        ruleLp.setMargins(0, dp(c, 10), 0, dp(c, 10));
        row.addView(divider, ruleLp);

        // lyric text
        final EditText field = new EditText(c);
        field.setBackground(null);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        field.setTextColor(p.fg);
        field.setHintTextColor(p.fg3);
        field.setHint(R.string.lyrics_line_hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field.setPadding(dp(c, 12), dp(c, 10), dp(c, 6), dp(c, 10));
        row.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // play button — start playback from this line
        final ImageView play = new ImageView(c);
        play.setImageResource(R.drawable.ms_play_arrow_fill);
        play.setImageTintList(ColorStateList.valueOf(p.fg2));
        int arrowPad = dp(c, 10);
        play.setPadding(arrowPad, arrowPad, arrowPad, arrowPad);
        play.setBackground(Design.iconRipple(p));
        play.setContentDescription(c.getString(R.string.lyrics_line_play_cd));
        row.addView(play, new LayoutParams(dp(c, 44), dp(c, 44)));

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(c, 8);
        addView(row, index, lp);

        final Row holder = new Row(row, pill, field, play);
        // Rows and doc.lines must stay index-aligned; every insert and delete updates both lists
        // at the same position.
        rows.add(index, holder);

        field.setText(doc.lines.get(index).text);
        bindTime(holder);

        // Listeners look up the holder's index on each click, because inserts and deletes above it
        // shift positions after the row is built.
        pill.setOnClickListener(v -> lineMenu(rows.indexOf(holder)));

        play.setOnClickListener(v -> {
            int i = rows.indexOf(holder);
            // Only the row that is active while the player is running toggles pause; every other
            // row, including the active one when paused, seeks to its timestamp first.
            if (i == playing && isPlaying()) togglePlay();   // active line: toggle pause / resume
            else playFrom(i);                                // inactive: jump here and start
        });

        // Enter inserts "\n" into the text; split the line there.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Ignores text set while rows are being built or a split is being written back, so
                // loading never writes back into the document or fires OnChange.
                if (rebuilding) return;
                int i = rows.indexOf(holder);
                // A row already removed by deleteLine may still deliver a late callback; index -1
                // means it no longer belongs to the document.
                if (i < 0) return;
                String value = s.toString();
                int nl = value.indexOf('\n');
                if (nl >= 0) {
                    String before = value.substring(0, nl);
                    // Only the first newline splits; any later ones, for example from a multi-line
                    // paste, become spaces so that one edit adds at most one line.
                    String after = value.substring(nl + 1).replace("\n", " ");
                    doc.lines.get(i).text = before;
                    // The rebuilding flag makes this setText skip the watcher; without it the line
                    // would be rewritten again and the change reported twice before the split
                    // finishes.
                    rebuilding = true; field.setText(before); rebuilding = false;
                    // The new row is added before the cursor shift, so a cursor below the split
                    // point follows its line down by one.
                    insertLine(i + 1, after, true);
                    return;
                }
                doc.lines.get(i).text = value;
                changed();
            }
        });

        // Backspace on an empty line deletes it and jumps to the end of the previous line.
        field.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && field.length() == 0 && rows.size() > 1) {
                int i = rows.indexOf(holder);
                deleteLine(i);
                // After deleting row 0 the next row moves up to index 0, so focus lands at the end
                // of that row instead of a previous one.
                Row prev = rows.get(Math.max(0, i - 1));
                prev.field.requestFocus();
                prev.field.setSelection(prev.field.length());
                return true;
            }
            return false;
        });

        styleRow(holder, false);
    }

    private void bindTime(Row row) {
        int index = rows.indexOf(row);
        long t = doc.lines.get(index).time;
        DesignPalette p = pal();
        boolean synced = t >= 0;
        // An untimed line on the cursor is labeled as next, other untimed lines as tap to time; a
        // timed line shows its timestamp no matter where the cursor is.
        boolean isCursor = (index == cursor);
        row.pill.setText(synced ? LrcDocument.label(t)
                : getContext().getString(isCursor ? R.string.lyrics_line_next : R.string.lyrics_tap_to_time));
        row.pill.setTextColor(synced ? p.fg : p.confirmEnd);
        row.pill.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ms_timer, 0, 0);
        TextViewCompat.setCompoundDrawableTintList(row.pill,
                ColorStateList.valueOf(synced ? p.fg2 : p.confirmEnd));
        // Dim and disable the play button while there's no timestamp to jump to.
        row.play.setAlpha(synced ? 1f : 0.35f);
        // Disabling the button keeps clicks from reaching playFrom; playFrom still checks for a
        // missing time on its own.
        row.play.setEnabled(synced);
    }

    /** Paint one row's background from its current state (playing / next / rest). */
    private void styleRow(Row row, boolean playingRow) {
        Context c = getContext();
        DesignPalette p = pal();
        // The next-line outline follows the cursor, so every place that moves the cursor also
        // restyles the rows.
        boolean isNext = (rows.indexOf(row) == cursor);
        // Playing gets a tinted fill; playing and next get a stronger outline.
        int fill = playingRow ? DesignPalette.alpha(p.media, 0.16f) : p.s1;
        int border = playingRow ? p.media
                : (isNext ? DesignPalette.alpha(p.confirmEnd, 0.55f) : p.line);
        float stroke = (playingRow || isNext) ? 1.5f : 1f;
        GradientDrawable bg = Design.outlined(c, fill, border, 14, stroke);
        row.root.setBackground(bg);
    }

    // ------------------------------------------------------------------- actions

    private void insertLine(int at, String text, boolean focus) {
        doc.lines.add(at, new LrcDocument.Line(-1, text));
        addRowView(at);
        // A cursor on the insertion index stays put and so now names the new untimed line; only a
        // cursor past it shifts.
        if (cursor > at) cursor++;
        restyleAll();
        if (focus) {
            Row row = rows.get(at);
            row.field.requestFocus();
            row.field.setSelection(0);
        }
        changed();
    }

    private void deleteLine(int index) {
        if (index < 0 || index >= rows.size() || rows.size() <= 1) return;
        doc.lines.remove(index);
        removeView(rows.get(index).root); rows.remove(index);
        if (cursor > index) cursor--;
        else if (cursor == index) cursor = doc.nextToSync(index);
        // Any cursor that is not a valid row index is folded to -1, meaning no line is waiting to
        // be synced.
        if (cursor >= rows.size()) cursor = -1;
        // The active index may now point at a different line, so -2 makes the next refresh repaint
        // every row.
        playing = -2;
        restyleAll();
        changed();
    }

    private void restyleAll() {
        for (int i = 0; i < rows.size(); i++) {
            styleRow(rows.get(i), i == playing);
            bindTime(rows.get(i));   // refresh the pill (next label moves with the cursor)
        }
    }

    private void changed() { if (onChange != null) onChange.onChanged(doc.format()); }

    // ------------------------------------------------------------------- position / play

    /** Current player position in ms, or -1 when unavailable. */
    private static long now() {
        try {
            // Any exception from the player is reported as -1, the same value as no player, so
            // callers only check for a negative result.
            return MusicService.player != null ? MusicService.player.getPositionMs() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** When false, the player isn't queried and timing actions are refused. */
    private boolean live = true;

    public void setLive(boolean value) { live = value; refreshPosition(); }

    private BooleanSupplier liveCheck;

    /** Provide a live check; it is re-evaluated on every position refresh. */
    public void setLiveCheck(BooleanSupplier check) {
        liveCheck = check;
        if (check != null) setLive(check.getAsBoolean());
    }

    /** Timing requires a live player — warn and refuse if there is none. */
    private boolean canTime() {
        // A negative position means no player or a failed query; the action is refused with a
        // toast.
        if (!live || now() < 0) {
            PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(R.string.lyrics_sync_play_first), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    private static boolean isPlaying() {
        try {
            return MusicService.player != null && !MusicService.player.isPlayerPaused();
        } catch (Exception e) { return false; }
    }

    /** Set a line's timestamp to the current position and advance the live-sync cursor. */
    private void stampRow(int index) {
        if (index < 0 || index >= rows.size() || !canTime()) return;
        doc.lines.get(index).time = now();
        bindTime(rows.get(index));
        // The cursor is moved before restyleAll so the next-line label and outline are drawn on
        // the new cursor row.
        cursor = doc.afterStamp(index);
        // Force the active line to repaint even if the active index didn't change.
        playing = -2;
        refreshPosition();
        restyleAll();
        changed();
    }

    /** Advance the live-sync cursor: stamp the next untimed line, or tell the user it's done. */
    public void syncNext() {
        int target = cursor;
        // A cursor that is invalid or past the end falls back to scanning from the top, so lines
        // left untimed above it are still reached.
        if (target < 0 || target >= rows.size()) {
            // first line without a time
            target = -1;
            for (int i = 0; i < doc.lines.size(); i++) {
                if (doc.lines.get(i).time < 0) { target = i; break; }
            }
            if (target < 0) {
                PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(R.string.lyrics_sync_done), Toast.LENGTH_SHORT);
                return;
            }
        }
        stampRow(target);
        // After the last untimed line is stamped the cursor can be -1; the view then stays on the
        // line just stamped.
        scrollTo(cursor >= 0 ? cursor : target);   // follow the cursor to the next line
    }

    /** Jump to this row's timestamp and start playback from there. No-op while the line has no timestamp. */
    private void playFrom(int index) {
        if (index < 0 || index >= doc.lines.size() || doc.lines.get(index).time < 0 || !canTime()) return;
        seek(doc.lines.get(index).time);
        // Playback starts only if the player is paused; a player already running just jumps to the
        // line's time.
        if (!isPlaying()) togglePlay();
    }

    /** Seek the real player to {@code ms} (clamped at 0) and refresh the clock/active line. */
    private void seek(long ms) {
        // When not live or the position is unknown, seeking is skipped silently, unlike canTime,
        // which shows a toast.
        if (!live || now() < 0) return;   // player not available — don't poke it
        // Negative targets are clamped, so a −2s jump at 1.5 s seeks to 0 instead of -0.5 s.
        try { if (MusicService.player != null) MusicService.player.seekTo(Math.max(0, ms), true); }
        catch (Exception e) { e.printStackTrace(); }
        refreshPosition();
    }

    /** Play/pause via MusicEventsManager, then re-sample the state shortly after to update the icons. */
    private void togglePlay() {
        if (!canTime()) return;
        try {
            if (isPlaying()) MusicEventsManager.pauseEvent(getContext(), true, false);
            else MusicEventsManager.playEvent(getContext(), true);
        } catch (Exception e) { e.printStackTrace(); }
        // The play state changes asynchronously through the event manager, so it is sampled twice,
        // after 150 ms and 600 ms, to catch the icon update.
        handler.postDelayed(this::refreshPosition, 150);
        handler.postDelayed(this::refreshPosition, 600);
    }

    /** Menu for a line: set now / nudge earlier↔later / clear, insert below, delete. */
    private void lineMenu(int index) {
        if (index < 0 || index >= rows.size()) return;
        Context c = getContext();
        boolean timed = doc.lines.get(index).time >= 0;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(c.getString(R.string.lyrics_line_set_now)); actions.add(() -> stampRow(index));
        if (timed) {
            labels.add(c.getString(R.string.lyrics_line_earlier)); actions.add(() -> nudge(index, -NUDGE_MS));
            labels.add(c.getString(R.string.lyrics_line_later));   actions.add(() -> nudge(index, NUDGE_MS));
            labels.add(c.getString(R.string.lyrics_line_clear_time)); actions.add(() -> {
                // Clearing the time sets -1, the untimed marker; the cursor is not changed, so
                // this line is not made the next one to sync.
                doc.lines.get(index).time = -1; bindTime(rows.get(index)); playing = -2; refreshPosition(); changed();
            });
        }
        labels.add(c.getString(R.string.lyrics_line_add)); actions.add(() -> insertLine(index + 1, "", true));
        // Delete is offered only while there is more than one line, matching the deleteLine guard
        // that keeps at least one row.
        if (rows.size() > 1) { labels.add(c.getString(R.string.lyrics_line_delete)); actions.add(() -> deleteLine(index)); }

        AlertHelper.showListActionsMenu(c,
                doc.lines.get(index).text.isEmpty() ? c.getString(R.string.lyrics) : doc.lines.get(index).text, null,
                labels, (which, label) -> {
                    // The index bound guards against a position the menu reports that is outside
                    // the list of actions.
                    if (which >= 0 && which < actions.size()) actions.get(which).run();
                });
    }

    private void nudge(int index, long delta) {
        doc.lines.get(index).time = LrcDocument.nudge(doc.lines.get(index).time, delta);
        bindTime(rows.get(index));
        playing = -2; // force a full repaint
        refreshPosition();
        changed();
    }

    /** Re-resolve the active line, repaint only what changed, and update the transport. */
    private void refreshPosition() {
        // The live check is re-read on every tick; an exception keeps the last known value rather
        // than switching live off.
        if (liveCheck != null) { try { live = liveCheck.getAsBoolean(); } catch (Exception ignored) {} }
        long now = live ? now() : -1;   // not live ⇒ no position, never touch the player
        int active = (now >= 0) ? doc.lineAt(now) : -1;
        if (active != playing) {
            int prev = playing;
            playing = active;
            if (prev >= 0 && prev < rows.size()) styleRow(rows.get(prev), false);
            if (active >= 0 && active < rows.size()) styleRow(rows.get(active), true);
            // prev is -2 only after a rebuild or a forced repaint; restyleAll runs after the
            // playing index has already been updated, so the active row keeps its tint.
            if (prev == -2) restyleAll();          // first paint / forced repaint of every row
        }
        if (clock != null) clock.setText(now < 0 ? "–:––.––" : LrcDocument.label(now));
        // Only flip the play/pause icon on actual state change.
        boolean playingNow = isPlaying();
        // A null drawable means the icon was never set, which happens right after buildTransport
        // creates the button.
        if (playPause != null && (playingNow != wasPlaying || playPause.getDrawable() == null)) {
            playPause.setImageResource(playingNow ? R.drawable.ms_pause_fill : R.drawable.ms_play_arrow_fill);
        }
        // The active row shows the pause icon while playing; cleared when paused.
        int desiredPlayRow = playingNow ? active : -1;
        // Only the old and new icon rows are changed, so each tick touches at most two row
        // buttons.
        if (playingNow != wasPlaying || desiredPlayRow != iconRow) {
            if (iconRow >= 0 && iconRow < rows.size())
                rows.get(iconRow).play.setImageResource(R.drawable.ms_play_arrow_fill);
            iconRow = desiredPlayRow;
            if (iconRow >= 0 && iconRow < rows.size())
                rows.get(iconRow).play.setImageResource(R.drawable.ms_pause_fill);
            wasPlaying = playingNow;
        }
    }

    /** Row currently carrying the pause icon, and the play/pause state it was last painted for. */
    private int iconRow = -1;
    private boolean wasPlaying;

    /** Scroll the given row to about a third from the top of the enclosing NestedScrollView. */
    private void scrollTo(int index) {
        if (index < 0 || index >= rows.size()) return;
        View row = rows.get(index).root;
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof NestedScrollView)) parent = parent.getParent();
        if (parent == null) return;
        final NestedScrollView scroller = (NestedScrollView) parent;
        // Defer so the row is laid out and has coordinates.
        scroller.post(() -> {
            int[] rowAt = new int[2], scrAt = new int[2];
            row.getLocationInWindow(rowAt);
            scroller.getLocationInWindow(scrAt);
            int delta = rowAt[1] - scrAt[1];
            // The target is the row's offset inside the scroller, minus a third of the scroller's
            // height, so the row ends up about one third from the top; negative values are clamped
            // to 0.
            int target = scroller.getScrollY() + delta - (scroller.getHeight() / 3);
            scroller.smoothScrollTo(0, Math.max(0, target));
        });
    }

    // ------------------------------------------------------- transport (⏪ / play-pause / ⏩ / clock)

    private ImageView playPause;
    private TextView clock;

    /**
     * Build the transport bar (⏪  ⏯  ⏩ + clock + sync-next) for this editor. {@link #refreshPosition}
     * keeps its play/pause icon and clock in sync.
     */
    public View buildTransport() {
        Context c = getContext();
        DesignPalette p = pal();
        LinearLayout bar = new LinearLayout(c);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(c, 12);
        bar.setPadding(pad, dp(c, 6), pad, dp(c, 2));

        // ⏪  ⏯  ⏩
        bar.addView(jumpButton(c, p, "−2s", -JUMP_MS), new LayoutParams(dp(c, 48), dp(c, 40)));

        // Creating the transport sets playPause and clock, which refreshPosition updates; before
        // this is called both are null and are skipped.
        playPause = new ImageView(c);
        int arrowPad = dp(c, 8);
        playPause.setPadding(arrowPad, arrowPad, arrowPad, arrowPad);
        playPause.setImageTintList(ColorStateList.valueOf(p.fg));
        playPause.setBackground(Design.pressable(Design.rounded(c, p.s2, 12), p));
        playPause.setContentDescription(c.getString(R.string.lyrics_play_pause_cd));
        playPause.setOnClickListener(v -> togglePlay());
        LayoutParams playLp = new LayoutParams(dp(c, 48), dp(c, 40));
        playLp.setMarginStart(dp(c, 6));
        playLp.setMarginEnd(dp(c, 6));
        bar.addView(playPause, playLp);

        bar.addView(jumpButton(c, p, "+2s", JUMP_MS), new LayoutParams(dp(c, 48), dp(c, 40)));

        // clock
        clock = new TextView(c);
        clock.setTextColor(p.fg2);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        clock.setMaxLines(1);
        clock.setFontFeatureSettings("tnum");
        clock.setGravity(Gravity.CENTER);
        bar.addView(clock, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // sync-next button — stamp the next line and move on
        TextView next = new TextView(c);
        next.setText(R.string.lyrics_sync_next);
        next.setGravity(Gravity.CENTER);
        next.setMaxLines(1);
        next.setTypeface(Design.bold());
        next.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        next.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        next.setTextColor(p.confirmEnd);
        next.setBackground(Design.pressable(
                Design.outlined(c, DesignPalette.alpha(p.confirmStart, 0.12f), p.confirmEnd, 12, 1.5f), p));
        next.setOnClickListener(v -> syncNext());
        bar.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(c, 36)));

        refreshPosition();
        return bar;
    }

    private TextView jumpButton(Context c, DesignPalette p, String label, long delta) {
        TextView b = new TextView(c);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(p.fg);
        b.setTypeface(Design.bold());
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setBackground(Design.pressable(Design.rounded(c, p.s2, 12), p));
        b.setContentDescription(label);
        // The target is now() plus delta; if the position is unknown, seek refuses on its own, so
        // the -1 never reaches the player.
        b.setOnClickListener(v -> seek(now() + delta));
        return b;
    }

    // ------------------------------------------------------------------- helpers

    private static int dp(Context c, int value) {
        return Design.dpi(c, value);
    }

    /** One on-screen line: its container, the tappable time pill, the bound text, and the play button. */
    private final class Row {
        final LinearLayout root;
        final TextView pill;
        final EditText field;
        final ImageView play;

        Row(LinearLayout root, TextView pill, EditText field, ImageView play) {
            this.root = root; this.pill = pill; this.field = field; this.play = play;
        }
    }
}
