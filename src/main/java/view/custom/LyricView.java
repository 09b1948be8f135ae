/*
 * Parses lyric text into time-sorted lines, wraps each one into a StaticLayout and draws them
 * scrolled so that the current line's centre sits at a fixed fraction of the view height.
 * loadLyrics fills mLines. buildLayouts then gives every line a top and height, once the view has
 * a width. Playback calls such as setCurrentTimeMillis pick the active index with findLineForTime
 * and move mScrollY, either through animateScrollTo or directly; onDraw only reads that shared
 * state. A touch sets mUserTouching, which stops time updates from scrolling until mResumeAutoSync
 * runs 2.5 s after release. Lyrics may be loaded before the view has a width; onSizeChanged then
 * builds the layouts.
 */
package view.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;

import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import objects.Constants;

/**
 * Animated lyric viewer.
 *
 * <p>Scrolls LRC-style lyrics (multiple timestamps per line, fractional seconds, metadata tags,
 * untimed text). Renders with text wrapping, an active-line highlight that glides between lines,
 * an edge fade, an intro pulse before the first line, and a hint when empty. Lines can be tapped
 * and flash when selected.
 */
public class LyricView extends View {

    /* ---- xml-attr constants ---- */

    public static final int LEFT = 0;
    /**
     * mTextAlign holds one of these three values. alignmentForFlag turns them into a layout
     * alignment and treats any other value as centred, while onDraw and drawIntroDots use them to
     * choose the scale pivot and the dot position.
     */
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    /* ---- tunables ---- */

    /** Fraction of the view height where the active line sits. */
    private static final float ACTIVE_LINE_ANCHOR = 0.36f;
    /**
     * Shared by the scroll glide and the active-line colour and scale blend, so the two animations
     * finish together.
     */
    private static final int SCROLL_ANIM_MS = 380;
    /** How long manual scrolling blocks auto-follow. */
    private static final long AUTO_SYNC_RESUME_DELAY_MS = 2500;
    private static final int DEFAULT_TEXT_SIZE_SP = 20;
    private static final int HORIZONTAL_PADDING_DP = 12;
    private static final int VERTICAL_PADDING_DP = 8;
    private static final int FADE_EDGE_HEIGHT_DP = 24;
    /**
     * The active line grows from 1x to this scale as mActiveProgress goes from 0 to 1, while the
     * previously active line shrinks back over the same span.
     */
    private static final float ACTIVE_SCALE = 1.05f;
    private static final int DEFAULT_LINE_SPACE_DP = 12;
    /**
     * Delay in scrollFromTopToTime between showing the top of the lyrics and starting the glide to
     * the target line.
     */
    private static final int FROM_TOP_PAUSE_MS = 350;

    /** A first line at least this far into the song gets an intro pulse. */
    private static final long INTRO_MIN_MS = 4_000;

    private static final int DEFAULT_HINT_COLOR = Color.parseColor("#B3FFFFFF");
    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#CCFFFFFF");
    /**
     * Used only when Constants.primaryColor is zero; an XML highlight colour overrides both.
     */
    private static final int DEFAULT_HIGHLIGHT_COLOR = Color.parseColor("#FF69B4");

    /** Matches [mm:ss.xx] / [m:ss] / [mm:ss:xx] — one or more per line. */
    private static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]");

    private static final String TAG = "LyricView";

    /* ---- data ---- */

    private static final class Line implements Comparable<Line> {
        /**
         * Milliseconds from parseTimeMs, a synthetic 2500 ms step for unsynced text, or the
         * preceding timed line's time for untimed lines.
         */
        final long time;
        final String text;
        /**
         * Stays null until buildLayouts runs with a nonzero width; onDraw, findLineAtViewY and
         * scrollYForLine skip or fall back on null.
         */
        StaticLayout layout;
        float top;    // y position of this line when scroll == 0
        float height; // wrapped text height + line spacing
        /**
         * Marks text without a tag of its own, which findLineForTime never selects as the active
         * line.
         */
        boolean untimed;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }

        /**
         * Ordering uses time only. Collections.sort is stable, so lines with equal times keep
         * their input order. For example, "[00:10]Hello" followed by an untagged "Bonjour" both
         * get 10000 ms, and the untagged line still sorts after its timed line.
         */
        @Override public int compareTo(Line o) { return Long.compare(time, o.time); }
    }

    /* ---- paints ---- */

    private final TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * Paints the edge fades with DST_OUT, which erases the layer's content instead of drawing over
     * it.
     */
    private final Paint mFadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the tap pill on each frame so that onDraw allocates no rectangle.
     */
    private final RectF mTmpRect = new RectF();

    private Typeface mRegularTypeface;
    private Typeface mBoldTypeface;

    /* ---- state ---- */

    private final List<Line> mLines = new ArrayList<>();
    /**
     * Content-space y that maps to the anchor; a line is drawn at top - mScrollY + anchorY, so a
     * larger value moves the lyrics up.
     */
    private float mScrollY = 0;
    /**
     * -1 means no active line, either before the first line during an intro or while nothing is
     * loaded.
     */
    private int mActiveLine = -1;
    private float mTextSizePx;
    private float mLineSpacePx;
    private int mTextAlign = CENTER;
    private int mTouchSlop;
    private int mContentHeight;
    private int mDefaultColor = DEFAULT_TEXT_COLOR;
    private int mHintColor = DEFAULT_HINT_COLOR;
    private int mHighlightColor = DEFAULT_HIGHLIGHT_COLOR;
    /**
     * Drawn by drawHint when no lines are loaded.
     */
    private String mDefaultHint;
    /**
     * Loaded at construction only in edit mode, and replaced through setText.
     */
    private String mDefaultText;
    private OnPlayerClickListener mClickListener;

    private ValueAnimator mScrollAnimator;
    private ValueAnimator mActiveAnimator;
    /**
     * Runs from 0 to 1 after each setActive and drives both the highlight colour blend and the
     * scale; a value of 1 means the transition is complete.
     */
    private float mActiveProgress = 1f;
    /**
     * Line that shrinks back while mActiveProgress rises; snapActive sets it to -1 so that no line
     * animates out.
     */
    private int mPreviousActive = -1;

    /// The manual touch/drag scrolling state.
    private boolean mUserTouching = false;
    private float mDownX;
    private float mDownY;
    /**
     * Scroll offset at touch-down. A drag sets the scroll to this value minus the finger's travel,
     * so dragging 100 px down lowers the scroll by 100 and shows earlier lines.
     */
    private float mDownScrollY;
    private long mDownTimeMs;

    /// Resumes auto-follow after the user has scrolled manually.
    private final Runnable mResumeAutoSync = new Runnable() {
        // Clears the touch flag before re-aligning, because alignToActive itself ignores the flag
        // but later time updates check it.
        @Override public void run() {
            mUserTouching = false;
            alignToActive(true);
        }
    };

    /// Visual flash to indicate a tap target.
    private int mTappedLine = -1;
    private float mTapFlashAlpha = 0f;
    private ValueAnimator mTapFlashAnimator;

    /**
     * -1 means no playback time has been received yet; inIntro and drawIntroDots treat that as not
     * started.
     */
    private long mNowMs = -1;
    /**
     * Uptime at which mNowMs was last set, so drawIntroDots can extrapolate the position between
     * time updates.
     */
    private long mNowAtUptime;
    private boolean mPlaying = true;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /* ---- constructors ---- */

    public LyricView(Context context) { super(context); init(context, null); }

    public LyricView(Context context, AttributeSet attrs) { super(context, attrs); init(context, attrs); }

    public LyricView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Built-in defaults come first, then Constants.primaryColor, then XML attributes, so any
     * attribute given in XML wins.
     */
    private void init(Context context, AttributeSet attrs) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTextSizePx = sp(DEFAULT_TEXT_SIZE_SP);
        mLineSpacePx = dp(DEFAULT_LINE_SPACE_DP);
        // Resource string shown when the view is empty, unless XML supplies a hint.
        mDefaultHint = getResources().getString(R.string.lyrics);

        if (Constants.primaryColor != 0) mHighlightColor = Constants.primaryColor;

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LyricView);
            try {
                mDefaultText = ta.getString(6);
                String hint = ta.getString(2);
                if (hint != null) mDefaultHint = hint;
                mHintColor = ta.getColor(3, mHintColor);
                mDefaultColor = ta.getColor(8, mDefaultColor);
                mHighlightColor = ta.getColor(1, mHighlightColor);
                // The fallbacks truncate the current pixel sizes to int, because
                // getDimensionPixelSize takes an int default.
                mTextSizePx = ta.getDimensionPixelSize(9, (int) mTextSizePx);
                mTextAlign = ta.getInt(7, CENTER);
                mLineSpacePx = ta.getDimensionPixelSize(4, (int) mLineSpacePx);
            } finally {
                // Recycling sits in finally so that the TypedArray is returned even if reading an
                // attribute throws.
                ta.recycle();
            }
        }

        mRegularTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        mBoldTypeface = mRegularTypeface;

        mTextPaint.setSubpixelText(true);
        mTextPaint.setTextSize(mTextSizePx);
        mTextPaint.setTypeface(mRegularTypeface);
        mTextPaint.setColor(mDefaultColor);

        mHighlightBgPaint.setStyle(Paint.Style.FILL);

        // In the layout editor the XML default text is parsed, so the preview shows lyrics rather
        // than the hint.
        if (isInEditMode() && mDefaultText != null && !mDefaultText.isEmpty()) {
            loadLyrics(mDefaultText);
        }
    }

    /* ---- public API ---- */

    /** Loads LRC-style lyrics ({@code [mm:ss.xx]} style tags, one or more per line). */
    public void loadLyrics(String lyrics) {
        // Clears the previous lines and the scroll before parsing, so a reload always starts from
        // the top with no active line.
        mLines.clear();
        mScrollY = 0;
        mActiveLine = -1;
        cancelScroll();
        // Null or empty input leaves the list empty, so onDraw shows the hint.
        if (lyrics == null || lyrics.isEmpty()) {
            invalidate();
            return;
        }

        // Decided once for the whole text. If any tag exists, every line takes the timed path and
        // untagged lines become untimed; otherwise all lines get synthetic times.
        boolean hasTimestamps = TIMESTAMP_PATTERN.matcher(lyrics).find();
        // Handles both LF and CRLF line endings.
        String[] rawLines = lyrics.split("\\r?\\n");
        long lastTime = 0;
        for (String raw : rawLines) {
            if (raw == null) continue;
            String line = raw.trim();
            // Lines are trimmed before the metadata check, so indented metadata tags are dropped
            // too.
            if (line.isEmpty() || isMetadataLine(line)) continue;

            if (hasTimestamps) {
                // Collects every tag on the line. Text starts after the last tag, so
                // "[00:12.50][01:30.00]Chorus" yields times 12500 and 90000, both with the text
                // "Chorus".
                Matcher m = TIMESTAMP_PATTERN.matcher(line);
                List<Long> stamps = new ArrayList<>(2);
                int textStart = 0;
                while (m.find()) {
                    stamps.add(parseTimeMs(m.group(1), m.group(2), m.group(3)));
                    textStart = m.end();
                }
                String text = stamps.isEmpty() ? line : line.substring(textStart).trim();
                // When nothing follows the last tag, as in "Hello [00:05.00]", each tag becomes a
                // space and runs of whitespace collapse, which leaves "Hello".
                if (!stamps.isEmpty() && text.isEmpty()) {
                    // reversed layout: [text][mm:ss.xx]
                    text = TIMESTAMP_PATTERN.matcher(line).replaceAll(" ").replaceAll("\\s+", " ").trim();
                }
                // Lines made only of tags add nothing.
                if (text.isEmpty()) continue;
                if (stamps.isEmpty()) {
                    // Untimed line (e.g. translation): attach to the previous timestamp, never make
                    // it the active line.
                    Line line2 = new Line(lastTime, text);
                    line2.untimed = true;
                    mLines.add(line2);
                } else {
                    // A line with several tags is duplicated once per tag. lastTime ends at the
                    // line's last tag, not its largest.
                    for (long time : stamps) {
                        mLines.add(new Line(time, text));
                        lastTime = time;
                    }
                }
            } else {
                // Unsynced fallback: synthesize a steady timeline (~2.5s/line) so scrolling works.
                long fake = mLines.size() * 2500L;
                mLines.add(new Line(fake, line));
            }
        }

        // Sorting is required: findLineForTime, onDraw's culling and clampScroll all assume lines
        // in time order.
        Collections.sort(mLines);
        // With no width yet, onSizeChanged builds the layouts later.
        if (getWidth() > 0) buildLayouts();
        invalidate();
    }

    /** Updates the playback position and moves the highlight to the matching line. */
    public void setCurrentTimeMillis(long time) {
        if (mLines.isEmpty()) return;
        // Captured before mNowMs changes, so the update that leaves the intro still triggers a
        // redraw and the dots can fade out.
        boolean wasIntro = inIntro();
        mNowMs = time;
        mNowAtUptime = SystemClock.uptimeMillis();
        int idx = findLineForTime(time);

        // Same line: only the intro dots need another frame; otherwise nothing changes.
        if (idx == mActiveLine) {
            if (wasIntro || inIntro()) invalidate(); // keep intro dots animating
            return;
        }
        setActive(idx);
        // The highlight moves even while the user is touching, but the scroll position is left to
        // the finger.
        if (!mUserTouching) alignToActive(true);
        invalidate();
    }

    /** Tells the view the player state so the intro animation breathes only while playing. */
    public void setPlaying(boolean playing) {
        // Ignores repeated calls so that mNowAtUptime is not reset needlessly.
        if (playing == mPlaying) return;
        mPlaying = playing;
        // Restarts the extrapolation base, so the intro does not jump by the time spent paused.
        mNowAtUptime = SystemClock.uptimeMillis();
        if (inIntro()) invalidate();
    }

    /**
     * Moves the highlight with no blend: the line is fully highlighted at once and no previous
     * line shrinks.
     */
    private void snapActive(int idx) {
        if (mActiveAnimator != null) mActiveAnimator.cancel();
        mActiveLine = idx;
        mPreviousActive = -1;
        mActiveProgress = 1f;
    }

    private void setActive(int idx) {
        // The old index has to be saved before it is overwritten, or onDraw could not shrink the
        // previous line.
        mPreviousActive = mActiveLine;
        mActiveLine = idx;
        if (mActiveAnimator != null) mActiveAnimator.cancel();
        // Set before the animator starts, so the next frame already shows the transition's
        // starting state.
        mActiveProgress = 0f;
        mActiveAnimator = ValueAnimator.ofFloat(0f, 1f);
        mActiveAnimator.setDuration(SCROLL_ANIM_MS);
        mActiveAnimator.setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f)); // smooth-out
        mActiveAnimator.addUpdateListener(a -> {
            mActiveProgress = (float) a.getAnimatedValue();
            invalidate();
        });
        mActiveAnimator.start();
    }

    /** Jumps to the line for the given time without animation. */
    public void forceScrollToTime(long time) {
        if (mLines.isEmpty()) return;
        cancelScroll();
        mNowMs = time;
        mNowAtUptime = SystemClock.uptimeMillis();
        snapActive(findLineForTime(time));
        // Jumps without animation or clamping; during a touch only the highlight changes.
        if (!mUserTouching) mScrollY = scrollYForLine(mActiveLine);
        invalidate();
    }

    /** Starts at the top, pauses briefly, then glides to the line for the given time. */
    public void scrollFromTopToTime(final long time) {
        if (mLines.isEmpty()) return;
        cancelScroll();
        // Shows the top first; the delayed runnable below then glides to the target.
        mScrollY = 0;
        mNowMs = time;
        mNowAtUptime = SystemClock.uptimeMillis();
        snapActive(findLineForTime(time));
        invalidate();
        postDelayed(new Runnable() {
            @Override public void run() {
                // Checks mUserTouching again when it fires, so a touch that starts during the
                // pause keeps control of the scroll.
                if (!mUserTouching) animateScrollTo(scrollYForLine(findLineForTime(time)));
            }
        }, FROM_TOP_PAUSE_MS);
    }

    /** Clears lyrics together with scroll, touch and tap state. */
    public void reset() {
        // Stops the scroll, tap flash and pending resume before clearing, so no callback redraws
        // stale state.
        cancelScroll();
        if (mTapFlashAnimator != null) mTapFlashAnimator.cancel();
        removeCallbacks(mResumeAutoSync);
        mLines.clear();
        mActiveLine = -1;
        mPreviousActive = -1;
        mNowMs = -1;
        mScrollY = 0;
        mUserTouching = false;
        mTapFlashAlpha = 0f;
        mTappedLine = -1;
        invalidate();
    }

    /**
     * These two hooks and pauseLyricLoop do nothing; stopLyricLoop clears everything through
     * reset.
     */
    public void pause() {}
    public void resume() {}

    public void pauseLyricLoop() {}
    public void stopLyricLoop() { reset(); }
    public void setOnPlayerClickListener(OnPlayerClickListener l) { mClickListener = l; }

    /**
     * Null or empty text only updates mDefaultText and leaves the current lines loaded.
     */
    public void setText(String text) {
        mDefaultText = text;
        if (text != null && !text.isEmpty()) loadLyrics(text);
    }

    public void setHighlightColor(int color) {
        mHighlightColor = color;
        invalidate();
    }

    public void setNormalTextColor(int color) {
        mDefaultColor = color;
        // The paint colour is set here as well, since drawHint and the per-line colours start from
        // mTextPaint.
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * A single line counts as synced when its time is above zero. Otherwise the sorted list is
     * synced when its last time exceeds its first, so two or more lines with synthetic fallback
     * times also count.
     */
    public boolean isSynced() {
        if (mLines.size() < 2) return mLines.size() == 1 && mLines.get(0).time > 0;
        return mLines.get(mLines.size() - 1).time > mLines.get(0).time;
    }

    /* ---- layout ---- */

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Wrapping depends only on width, so a height-only change keeps the existing layouts.
        if (w <= 0 || w == oldw) return;
        buildLayouts();
        // Re-centres on the active line, or on the intro dots when the intro applies, because
        // every line's top may have moved.
        if (mActiveLine >= 0 || hasIntro()) mScrollY = clampScroll(scrollYForLine(mActiveLine));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken as given, whatever the width mode is.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                h = MeasureSpec.getSize(heightMeasureSpec);
                // An AT_MOST bound of zero falls back to fourteen text heights.
                if (h <= 0) h = (int) (mTextSizePx * 14);
                break;
            default:
                // Unspecified height: half the screen height or fourteen text heights, whichever
                // is larger.
                h = Math.max(Resources.getSystem().getDisplayMetrics().heightPixels / 2,
                        (int) (mTextSizePx * 14));
                break;
        }
        // Minimum of four text heights; at 60 px text that gives at least 240 px.
        h = Math.max(h, (int) (mTextSizePx * 4));
        setMeasuredDimension(w, h);
    }

    private void buildLayouts() {
        int w = getWidth();
        if (w <= 0) return;
        // Horizontal padding comes off both sides, with a floor of 1 so StaticLayout never gets a
        // zero width.
        int textWidth = Math.max(1, w - (int) dp(HORIZONTAL_PADDING_DP) * 2);
        Layout.Alignment align = alignmentForFlag(mTextAlign);
        mTextPaint.setTextSize(mTextSizePx);
        mTextPaint.setTypeface(mRegularTypeface);

        // When an intro applies, room is reserved above the first line for the dots.
        float y = dp(VERTICAL_PADDING_DP) + (hasIntro() ? introRoom() : 0);
        // Re-wrap every line at the current width.
        for (Line line : mLines) {
            line.layout = makeLayout(line.text, mTextPaint, textWidth, align);
            line.top = y;
            // Each line's height includes the spacing below it, so every top is the running sum of
            // the heights before it.
            line.height = line.layout.getHeight() + mLineSpacePx;
            y += line.height;
        }
        // Adds the vertical padding at the bottom to match the top.
        mContentHeight = (int) (y + dp(VERTICAL_PADDING_DP));
    }

    private StaticLayout makeLayout(String text, TextPaint paint, int width,
                                    Layout.Alignment align) {
        // Each line wraps to at most four rows; anything beyond that is cut with an ellipsis at
        // the end.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(align)
                .setLineSpacing(0f, 1.05f)
                .setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setMaxLines(4)
                .build();
    }

    /* ---- draw ---- */

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty view draws only the hint and skips the offscreen layer.
        if (mLines.isEmpty()) {
            drawHint(canvas);
            return;
        }

        // Offscreen layer, so the DST_OUT edge fades erase only this view's own pixels.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        float anchorY = getHeight() * ACTIVE_LINE_ANCHOR + 0f;
        float scrollY = mScrollY;

        if (hasIntro()) drawIntroDots(canvas, anchorY, scrollY);

        // Tapped-line flash highlight pill (drawn under the text)
        if (mTappedLine >= 0 && mTappedLine < mLines.size() && mTapFlashAlpha > 0.01f) {
            Line line = mLines.get(mTappedLine);
            float top = line.top - scrollY + anchorY;
            mTmpRect.set(dp(8), top - dp(4), getWidth() - dp(8),
                    top + line.layout.getHeight() + dp(4));
            mHighlightBgPaint.setColor(mHighlightColor);
            mHighlightBgPaint.setAlpha((int) (60 * mTapFlashAlpha));
            float radius = dp(14);
            canvas.drawRoundRect(mTmpRect, radius, radius, mHighlightBgPaint);
        }

        for (int i = 0; i < mLines.size(); i++) {
            Line line = mLines.get(i);
            // Layouts are missing until the first width is known.
            if (line.layout == null) continue;

            float y = line.top - scrollY + anchorY;
            // Lines above the view are skipped. The first line below the bottom ends the loop,
            // since tops increase with the index.
            if (y + line.layout.getHeight() < 0) continue;
            if (y > getHeight()) break;

            boolean isActive = i == mActiveLine;
            // With no active line, distance grows with the index from 1 up to 4, so the early
            // lines are brightest.
            int distance = mActiveLine >= 0 ? Math.abs(i - mActiveLine) : Math.min(i + 1, 4);

            float scale = 1f;
            // At progress 0.5 the new line is at 1.025x, and the previous line is at the same
            // 1.025x on its way down.
            if (isActive) scale = 1f + (ACTIVE_SCALE - 1f) * mActiveProgress;
            else if (i == mPreviousActive) scale = ACTIVE_SCALE - (ACTIVE_SCALE - 1f) * mActiveProgress;

            // The blend starts at least 35% toward the highlight, so the new line stands out from
            // the first frame.
            if (isActive) {
                // Highlight colour blends in with the animation; the shadow gives a lift.
                mTextPaint.setColor(ColorUtils.blendARGB(mDefaultColor, mHighlightColor,
                        Math.max(0.35f, mActiveProgress)));
                mTextPaint.setTypeface(mBoldTypeface);
                mTextPaint.setShadowLayer(8, 0, 1, 0x66000000);
                mTextPaint.setAlpha(255);
            } else {
                // Example: distance 1 gives 0.82 opacity, 3 gives 0.62, and 5 would give 0.42 but
                // is floored at 0.45.
                float opacity = Math.max(0.45f, 0.92f - (distance * 0.1f));
                mTextPaint.setColor(mDefaultColor);
                mTextPaint.setTypeface(mRegularTypeface);
                mTextPaint.setShadowLayer(2, 0, 1, 0x55000000);
                // Alpha is applied after setColor because setColor replaces the paint's alpha.
                mTextPaint.setAlpha((int) (opacity * 255));
            }

            canvas.save();
            canvas.translate(dp(HORIZONTAL_PADDING_DP), y);
            if (scale != 1f) {
                // Scales about the text's aligned edge and its vertical middle, so left- or
                // right-aligned text grows away from its margin.
                float pivotX = mTextAlign == LEFT ? 0
                        : (mTextAlign == RIGHT ? line.layout.getWidth() : line.layout.getWidth() * 0.5f);
                canvas.scale(scale, scale, pivotX, line.layout.getHeight() * 0.5f);
            }
            line.layout.draw(canvas);
            canvas.restore();
        }

        // Reset paint
        mTextPaint.setShadowLayer(0, 0, 0, 0);
        // mTextPaint is shared with drawHint and later frames, so the per-line shadow, alpha and
        // typeface must not carry over.
        mTextPaint.setAlpha(255);
        mTextPaint.setTypeface(mRegularTypeface);

        // Fades are applied inside the layer, before it is composited.
        drawEdgeFades(canvas);
        canvas.restoreToCount(saveCount);
    }

    // Intro: pulsing dots shown while the song has room before the first lyric.

    private boolean hasIntro() {
        // Needs synced timing and a first line at least 4 s in; synthetic fallback times start at
        // 0, so they never get an intro.
        return !mLines.isEmpty() && isSynced() && mLines.get(0).time >= INTRO_MIN_MS;
    }

    private boolean inIntro() {
        // True only between the first time update and the first line's time.
        return hasIntro() && mNowMs >= 0 && mNowMs < mLines.get(0).time;
    }

    /**
     * Band of 2.6 text heights reserved above the first line by buildLayouts.
     */
    private float introRoom() { return mTextSizePx * 2.6f; }

    /**
     * Middle of that reserved band; scrollYForLine(-1) centres this point on the anchor.
     */
    private float introCenter() { return mLines.get(0).top - introRoom() * 0.5f; }

    private void drawIntroDots(Canvas canvas, float anchorY, float scrollY) {
        long firstTime = mLines.get(0).time;
        long nowMs = mNowMs;
        // While playing, the last known time is extrapolated by the uptime elapsed since it was
        // set, capped at 1 s.
        if (nowMs >= 0 && mPlaying) nowMs += Math.min(1000, SystemClock.uptimeMillis() - mNowAtUptime);
        float fade = 1f;
        if (nowMs >= 0 && nowMs >= firstTime) {
            // The dots fade over 400 ms after the first line's time; 200 ms past it they are at
            // half strength.
            fade = Math.max(0f, 1f - (nowMs - firstTime) / 400f); // ease out once the lyric lands
        }
        if (fade <= 0f) return;

        // Fraction of the intro elapsed, for example 4500 ms into a 9000 ms intro gives 0.5.
        float progress = nowMs <= 0 ? 0f : Math.min(1f, nowMs / (float) firstTime);
        float y = introCenter() - scrollY + anchorY;
        if (y < -dp(20) || y > getHeight() + dp(20)) return;
        float radius = dp(5.5f);
        float gap = dp(20);
        float centerX = mTextAlign == LEFT
                ? (dp(HORIZONTAL_PADDING_DP) + gap)
                : (mTextAlign == RIGHT
                        ? (getWidth() - dp(HORIZONTAL_PADDING_DP) - gap)
                        : getWidth() * 0.5f);

        // gentle shared pulse — time-based, so it stays smooth at any frame rate
        double t = SystemClock.uptimeMillis() / 1000.0;
        float pulse;
        // Pulses with a 1.6 s period and 14% amplitude, only within 1.5 s of the last time update
        // while playing.
        if (mPlaying && SystemClock.uptimeMillis() - mNowAtUptime < 1500) {
            pulse = 1f + 0.14f * (float) Math.sin(t * 2.0 * Math.PI / 1.6);
        } else {
            pulse = 1f;
        }

        for (int i = 0; i < 3; i++) {
            // Each dot fills over its third of the intro. At progress 0.5 the first dot is full,
            // the second half-filled and the third empty.
            float local = Math.max(0f, Math.min(1f, progress * 3f - i));
            float grow = 0.85f + 0.15f * local;
            mDotPaint.setColor(ColorUtils.blendARGB(mDefaultColor, mHighlightColor, local));
            mDotPaint.setAlpha((int) (255 * fade * (0.32f + 0.68f * local)));
            // Dots sit at centerX - gap, centerX and centerX + gap.
            canvas.drawCircle(centerX + (i - 1) * gap, y, radius * pulse * grow, mDotPaint);
        }

        // keep the dot animation alive only while it is actually animating
        if (mPlaying && SystemClock.uptimeMillis() - mNowAtUptime < 1500
                && nowMs < firstTime + 400) {
            // Schedules its own next frame only while animating. Once updates stall or the fade
            // ends, further frames come from setCurrentTimeMillis or setPlaying.
            postInvalidateOnAnimation();
        }
    }

    private void drawHint(Canvas canvas) {
        if (mDefaultHint == null) return;
        mTextPaint.setColor(mHintColor);
        mTextPaint.setAlpha(220);
        mTextPaint.setShadowLayer(0, 0, 0, 0);
        mTextPaint.setTypeface(mRegularTypeface);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Offsets the baseline by half the text size, so the text sits roughly in the vertical
        // centre.
        float y = (getHeight() + mTextPaint.getTextSize()) * 0.5f;
        canvas.drawText(mDefaultHint, getWidth() * 0.5f, y, mTextPaint);
        // The shared paint goes back to left alignment before the line layouts draw with it again.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawEdgeFades(Canvas canvas) {
        float fade = dp(FADE_EDGE_HEIGHT_DP);
        // Skipped when the view is shorter than 2.5 fade heights, so the two fades never overlap.
        if (getHeight() < fade * 2.5f) return;
        // DST_OUT removes the destination in proportion to the gradient's alpha: fully at the
        // outer edge, not at all 24 dp inward.
        mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mFadePaint.setShader(new LinearGradient(0, 0, 0, fade,
                Color.BLACK, 0x00000000, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), fade, mFadePaint);
        mFadePaint.setShader(new LinearGradient(0, getHeight() - fade, 0, getHeight(),
                0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, getHeight() - fade, getWidth(), getHeight(), mFadePaint);
        // The mode and shader are cleared so that the fade paint carries no state into the next
        // frame.
        mFadePaint.setXfermode(null);
        mFadePaint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no lyrics the base View handles touches, so the hint view does not swallow them.
        if (mLines.isEmpty()) return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touch-down stops any glide and any pending resume, and asks the parent not to
                // intercept, so a scrolling container cannot take over the drag.
                mUserTouching = true;
                mDownX = event.getX();
                mDownY = event.getY();
                mDownScrollY = mScrollY;
                mDownTimeMs = event.getEventTime();
                cancelScroll();
                removeCallbacks(mResumeAutoSync);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE: {
                float dy = event.getY() - mDownY;
                // Moves within the touch slop are ignored. Past it, the scroll follows the full
                // distance from the down point, including the slop.
                if (Math.abs(dy) > mTouchSlop) {
                    mScrollY = clampScroll(mDownScrollY - dy);
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                float dx = event.getX() - mDownX;
                float dyUp = event.getY() - mDownY;
                long duration = event.getEventTime() - mDownTimeMs;
                // A tap needs little movement in both axes, less than the long-press timeout and a
                // real ACTION_UP; a cancel never counts as a tap.
                if (Math.abs(dx) <= mTouchSlop
                        && Math.abs(dyUp) <= mTouchSlop
                        && duration < ViewConfiguration.getLongPressTimeout()
                        && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    handleTap(event.getY());
                }
                // Return to auto-follow after a calm delay.
                postDelayed(mResumeAutoSync, AUTO_SYNC_RESUME_DELAY_MS);
                // mUserTouching stays true until mResumeAutoSync runs, so time updates only move
                // the highlight during that delay.
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void handleTap(float y) {
        // Uses the same mapping as drawing, so the line under the finger is the one picked.
        int line = findLineAtViewY(y);
        if (line < 0 || line >= mLines.size()) return;
        Line tapped = mLines.get(line);
        animateTapFlash(line);
        // The tapped line becomes active at once, without a blend; the next time update may move
        // it again.
        snapActive(line);
        animateScrollTo(scrollYForLine(line));
        // The listener gets the line's own time, which for an untimed line is the time inherited
        // from the line before it.
        if (mClickListener != null) mClickListener.onPlayerClicked(tapped.time, tapped.text);
        invalidate();
    }

    /** Maps a view-space Y coordinate to the nearest rendered line index. */
    private int findLineAtViewY(float y) {
        if (mLines.isEmpty()) return -1;
        // Uses the same anchor as onDraw, so hit areas match what is on screen.
        float anchorY = getHeight() * ACTIVE_LINE_ANCHOR;
        for (int i = 0; i < mLines.size(); i++) {
            Line line = mLines.get(i);
            if (line.layout == null) continue;
            float top = line.top - mScrollY + anchorY;
            float bottom = top + line.layout.getHeight();
            // Direct hits cover only the text height; the spacing between lines is left to the
            // midpoint search below.
            if (y >= top && y <= bottom) return i;
        }
        // Gap between lines: choose nearest line midpoint.
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mLines.size(); i++) {
            Line line = mLines.get(i);
            if (line.layout == null) continue;
            float midpoint = line.top - mScrollY + anchorY + line.layout.getHeight() * 0.5f;
            float distance = Math.abs(y - midpoint);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /* ---- scrolling ---- */

    /** Scroll offset that places the line's vertical center at the anchor line. */
    private float scrollYForLine(int lineIndex) {
        // With no active line, centres the intro dots when they exist and layouts are built;
        // otherwise it returns 0.
        if (lineIndex < 0) return hasIntro() && mLines.get(0).layout != null ? introCenter() : 0;
        if (lineIndex >= mLines.size()) return 0;
        Line line = mLines.get(lineIndex);
        if (line.layout == null) return 0;
        // A line with top 300 and text height 60 gives 330, which puts its centre on the anchor.
        return line.top + line.layout.getHeight() * 0.5f;
    }

    private float clampScroll(float y) {
        if (mLines.isEmpty()) return 0;
        Line first = mLines.get(0);
        Line last = mLines.get(mLines.size() - 1);
        // Keep the first line's top just below the anchor line — scroll can't go further back.
        float topLimit = (hasIntro() ? introCenter() : first.top) - dp(8);
        // And so far forward that the last line's center can reach the anchor.
        float bottomLimit = last.top + (last.layout != null ? last.layout.getHeight() * 0.5f : 0) + dp(8);
        // Both limits leave 8 dp of slack beyond the first and last positions.
        if (y < topLimit) return topLimit;
        if (y > bottomLimit) return bottomLimit;
        return y;
    }

    private void alignToActive(boolean animate) {
        // Index -1 is aligned only when an intro exists; in that case scrollYForLine returns the
        // dot centre.
        if (mActiveLine < mLines.size() && (mActiveLine >= 0 || hasIntro())) {
            float target = scrollYForLine(mActiveLine);
            if (animate) animateScrollTo(target);
            else { mScrollY = target; invalidate(); }
        }
    }

    private void animateScrollTo(float targetScrollY) {
        cancelScroll();
        // The target is clamped before the distance check, so a request beyond the ends only
        // glides as far as allowed.
        float target = clampScroll(targetScrollY);
        // Moves under half a pixel are skipped, so repeated alignment does not start idle
        // animations.
        if (Math.abs(target - mScrollY) < 0.5f) return;
        // Starts from the current offset, so an interrupted glide carries on from where it
        // stopped.
        mScrollAnimator = ValueAnimator.ofFloat(mScrollY, target);
        mScrollAnimator.setDuration(SCROLL_ANIM_MS);
        mScrollAnimator.setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f)); // smooth-out
        mScrollAnimator.addUpdateListener(a -> {
            mScrollY = (float) a.getAnimatedValue();
            invalidate();
        });
        mScrollAnimator.start();
    }

    private void cancelScroll() {
        if (mScrollAnimator != null) {
            // The reference is nulled so later calls see that no glide is running.
            mScrollAnimator.cancel();
            mScrollAnimator = null;
        }
    }

    /* ---- tap feedback ---- */

    private void animateTapFlash(int line) {
        // Only one flash runs at a time; a new tap replaces the previous animator.
        mTappedLine = line;
        if (mTapFlashAnimator != null) mTapFlashAnimator.cancel();
        mTapFlashAnimator = ValueAnimator.ofFloat(1f, 0f);
        mTapFlashAnimator.setDuration(420);
        mTapFlashAnimator.addUpdateListener(a -> {
            mTapFlashAlpha = (float) a.getAnimatedValue();
            invalidate();
        });
        mTapFlashAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                mTappedLine = -1;
                invalidate();
            }
        });
        mTapFlashAnimator.start();
    }

    /* ---- helpers ---- */

    private int findLineForTime(long time) {
        // Empty input returns -1, which callers treat as having no active line.
        if (mLines.isEmpty()) return -1;
        int best = -1;
        for (int i = 0; i < mLines.size(); i++) {
            Line line = mLines.get(i);
            // Untimed lines are skipped, so a time inside a translation's span still resolves to
            // the timed line above it.
            if (line.untimed) continue; // untimed translations never own a timeline segment
            // Stopping at the first later line relies on the list being sorted by time.
            if (line.time > time) break;
            best = i;
        }
        // Before the first line: -1 when an intro exists so the dots show, otherwise 0 so the
        // first line is highlighted.
        return best >= 0 ? best : (hasIntro() ? -1 : 0);
    }

    private static long parseTimeMs(String min, String sec, String frac) {
        try {
            // "[01:02.5]" gives 60000 + 2000 + 500 = 62500 ms, and "[00:03.07]" gives 3070 ms.
            long minutes = Long.parseLong(min);
            long seconds = Long.parseLong(sec);
            long ms = 0;
            if (frac != null && !frac.isEmpty()) {
                ms = Long.parseLong(frac);
                // One fractional digit means tenths and two mean hundredths; both are scaled to
                // milliseconds.
                switch (frac.length()) {
                    case 1: ms *= 100; break;
                    case 2: ms *= 10; break;
                    default: break; // 3 digits are already ms
                }
            }
            return minutes * 60_000L + seconds * 1_000L + ms;
        } catch (NumberFormatException e) {
            // A NumberFormatException yields time 0.
            return 0;
        }
    }

    private static boolean isMetadataLine(String line) {
        // Only these lowercase prefixes are dropped; a bracketed line not matched here or by the
        // timestamp pattern is kept as text.
        return line.startsWith("[ti:") || line.startsWith("[ar:") || line.startsWith("[al:")
                || line.startsWith("[au:") || line.startsWith("[by:") || line.startsWith("[offset:")
                || line.startsWith("[re:") || line.startsWith("[ve:") || line.startsWith("[length:")
                || line.startsWith("[lang:") || line.startsWith("[id:");
    }

    /**
     * Anything other than LEFT or RIGHT is centred.
     */
    private static Layout.Alignment alignmentForFlag(int flag) {
        switch (flag) {
            case LEFT: return Layout.Alignment.ALIGN_NORMAL;
            case RIGHT: return Layout.Alignment.ALIGN_OPPOSITE;
            default: return Layout.Alignment.ALIGN_CENTER;
        }
    }

    private float dp(float value) {
        // Converts density-independent pixels to pixels using the current display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        // Same conversion for scaled pixels, which also follows the user's font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the running animators and the pending resume, so none of them redraws a detached
        // view.
        cancelScroll();
        if (mTapFlashAnimator != null) mTapFlashAnimator.cancel();
        if (mActiveAnimator != null) mActiveAnimator.cancel();
        removeCallbacks(mResumeAutoSync);
    }

    /* ---- listener ---- */

    public interface OnPlayerClickListener {
        /**
         * Called on a tap with the tapped line's time in milliseconds and its text.
         */
        void onPlayerClicked(long timeMs, String content);
    }
}
