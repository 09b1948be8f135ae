/*
 * Shows live progress for three background runs (covers, artists and genres) as stacked dark
 * cards, each visible only while its run is active. While attached, the view listens to
 * ArtFillMonitor and replays the current progress once. Every update goes through onArtFill, which
 * decides which runs are active, binds each card, and hides the whole banner when none is active.
 * Each Card shows a thumbnail, a title, the current item, done/total and found counts, and a
 * chevron, with a thin progress line underneath. Tapping any card opens ArtFillSheet.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import managers.UI.Design;
import managers.background.ArtFillMonitor;

import objects.ArtFill;
import objects.Constants;
import objects.DesignPalette;

public class ArtFillBannerView extends LinearLayout implements ArtFillMonitor.Listener {

    /**
     * These are fixed colours, independent of the palette, because every card sits on the same
     * dark INK background. The ON_INK values shade primary, secondary and tertiary text;
     * ARTIST_INK and GENRE_INK are accents.
     */
    private static final int INK = 0xFF15121A;
    private static final int ON_INK = 0xFFF6F3F9;
    private static final int ON_INK_2 = 0xFFA79FB2;
    private static final int ON_INK_3 = 0xFF8A8198;
    private static final int ARTIST_INK = 0xFFE9C9A8;
    private static final int GENRE_INK = 0xFF7DD3C0;

    public ArtFillBannerView(Context c) { this(c, null); }
    public ArtFillBannerView(Context c, AttributeSet a) {
        super(c, a);
        setOrientation(VERTICAL);
        // Only horizontal padding is set; each card supplies its own 8dp bottom margin for
        // vertical spacing.
        int p = dp(12);
        setPadding(p, 0, p, 0);
        // The (artist, genre) flags choose the card kind. The order of addView fixes the on-screen
        // order as covers, then artists, then genres.
        covers = new Card(false, false);
        artists = new Card(true, false);
        genres = new Card(false, true);
        addView(covers.root);
        addView(artists.root);
        addView(genres.root);
    }

    private final Card covers, artists, genres;

    /**
     * The one-dp value is already an int, so its rounding is multiplied by v instead of being
     * applied once to v dp.
     */
    private int dp(int v) {
        return Design.dpi(getContext(), 1) * v;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering first and then binding the current progress shows the state at attach time
        // instead of waiting for the next update.
        ArtFillMonitor.addListener(this);
        ArtFill.Progress p = ArtFillMonitor.progress();
        // The replay reads the progress object while holding its lock.
        synchronized (p) {
            onArtFill(p);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Unregistering stops a detached banner from receiving updates.
        ArtFillMonitor.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override public void onArtFill(ArtFill.Progress p) {
        // The cover card also counts as running while Constants.searchingAlbums is set, even if
        // the cover run itself is not flagged as running.
        boolean coverRunning = p.covers.running || Constants.searchingAlbums;
        boolean artistRunning = p.artists.running;
        boolean genreRunning = p.genres.running;
        covers.bind(p.covers, coverRunning);
        artists.bind(p.artists, artistRunning);
        genres.bind(p.genres, genreRunning);
        // For example, if only the artist run is active, the banner stays visible and shows the
        // artist card alone.
        setVisibility((coverRunning || artistRunning || genreRunning)
                ? VISIBLE : GONE);
    }

    /**
     * One progress card. shown remembers the art value last applied to the thumbnail, so repeated
     * updates with the same art do not restart an image load.
     */
    private final class Card {
        final boolean artist, genre;
        final int titleRes, ink;
        final LinearLayout root;
        final ImageView thumb;
        final TextView now, count, found;
        final View line;
        String shown;

        Card(boolean artist, boolean genre) {
            this.artist = artist;
            this.genre = genre;
            titleRes = genre ? R.string.ai_banner_genres
                    : (artist ? R.string.ai_banner_artists
                              : R.string.ai_banner_covers);
            Context c = getContext();
            float d = Design.dpi(c,1);
            int brand = Design.palette().primary;
            // very dark brand colours are lightened so the accent stays visible on the dark card
            if (ColorUtils.calculateLuminance(brand) < 0.3) brand = ColorUtils.blendARGB(brand, 0xFFFFFFFF, 0.45f);
            // The cover card takes the palette primary, made opaque; the artist and genre cards
            // use their fixed inks.
            ink = genre ? GENRE_INK : (artist ? ARTIST_INK : DesignPalette.opaque(brand));

            root = new LinearLayout(c);
            root.setOrientation(VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(INK);
            bg.setCornerRadius(16 * d);
            bg.setStroke(dp(1), 0x14FFFFFF);
            root.setBackground(Design.pressable(bg, 0x22FFFFFF));
            // The rounded outline plus clipping makes children, including the 3dp progress track
            // at the bottom, follow the 16dp corners.
            root.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 16 * d);
                }
            });
            root.setClipToOutline(true);
            root.setOnClickListener(v -> ArtFillSheet.show(getContext()));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    -1, -2);
            rlp.bottomMargin = dp(8);
            root.setLayoutParams(rlp);

            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(10), dp(10));
            thumb = new ImageView(c);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            thumb.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    // Artist thumbnails are clipped to a circle; the others get 8dp rounded
                    // corners.
                    if (artist) {
                        o.setOval(0, 0, v.getWidth(), v.getHeight());
                    } else {
                        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 8 * d);
                    }
                }
            });
            thumb.setClipToOutline(true);
            row.addView(thumb, new LinearLayout.LayoutParams(dp(38), dp(38)));

            LinearLayout text = new LinearLayout(c);
            text.setOrientation(VERTICAL);
            TextView head = text(c.getString(titleRes), ON_INK, 13);
            head.setTypeface(Design.bold());
            head.setSingleLine(true);
            head.setEllipsize(android.text.TextUtils.TruncateAt.END);
            text.addView(head);
            now = text("", ON_INK_2, 12);
            now.setSingleLine(true);
            now.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                    -1, -2);
            nlp.topMargin = dp(2);
            text.addView(now, nlp);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    0, -2, 1f);
            tlp.setMarginStart(dp(12));
            tlp.setMarginEnd(dp(8));
            row.addView(text, tlp);

            LinearLayout stats = new LinearLayout(c);
            stats.setOrientation(VERTICAL);
            stats.setGravity(Gravity.END);
            count = text("", ink, 13);
            count.setTypeface(Design.bold());
            count.setSingleLine(true);
            stats.addView(count, new LinearLayout.LayoutParams(-2, -2));
            found = text("", ON_INK_3, 11);
            found.setSingleLine(true);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                    -2, -2);
            flp.topMargin = dp(2);
            stats.addView(found, flp);
            row.addView(stats);

            ImageView chev = new ImageView(c);
            chev.setImageResource(R.drawable.ms_chevron_right);
            chev.setImageTintList(ColorStateList.valueOf(ON_INK_3));
            chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    dp(18), dp(18));
            clp.setMarginStart(dp(6));
            row.addView(chev, clp);
            root.addView(row);

            FrameLayout track = new FrameLayout(c);
            track.setBackgroundColor(0x14FFFFFF);
            line = new View(c);
            line.setBackgroundColor(ink);
            // The line starts at zero width and full track height; bind sets its width.
            track.addView(line, new FrameLayout.LayoutParams(0, -1));
            root.addView(track, new LinearLayout.LayoutParams(-1, dp(3)));
        }

        /**
         * An inactive card is hidden and returns early, so its text, progress and thumbnail keep
         * the values from its last active bind.
         */
        void bind(ArtFill.Run run, boolean active) {
            root.setVisibility(active ? VISIBLE : GONE);
            if (!active) return;
            Context c = getContext();
            // A run counts as starting only when total and done are both 0. It then shows the
            // starting text and blank counts.
            boolean starting = (run.total == 0 && run.done == 0);
            ArtFill.Entry last = run.last;
            if (starting || last == null) {
                now.setText(R.string.ai_banner_starting);
            } else {
                // Cover entries show "title · sub" when sub is non-empty; artist and genre entries
                // always show just the title.
                now.setText((artist || genre) || android.text.TextUtils.isEmpty(last.sub)
                        ? last.title
                        : last.title + " · " + last.sub);
            }
            count.setText(starting ? "" : c.getString(R.string.ai_banner_count,
                    run.done, run.total));
            found.setText(starting ? ""
                    : c.getString(R.string.ai_banner_found, run.found));

            // The width is parentWidth * pct / 100, multiplying before dividing so integer
            // division keeps precision; for example, a 320px track at 45 gives 144px. Posting
            // defers this until the parent has been laid out, because before that its width reads
            // as 0.
            int pct = run.percent();
            line.post(() -> {
                View p = (View) line.getParent();
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) line.getLayoutParams();
                lp.width = p.getWidth() * pct / 100;
                line.setLayoutParams(lp);
            });

            String art = run.lastFound != null
                    ? run.lastFound.art : null;
            // This is a null-safe inequality check: the thumbnail changes only when art differs
            // from shown, and null following null counts as unchanged.
            if (art == null ? shown != null : !art.equals(shown)) {
                shown = art;
                // The fallback fades from the ink at 55% alpha to 18% alpha. It serves as the
                // placeholder, the error image and the image used when there is no art.
                GradientDrawable fb = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR, new int[] {
                        DesignPalette.alpha(ink, 0.55f),
                        DesignPalette.alpha(ink, 0.18f)});
                if (art == null) {
                    // Clearing thumb cancels any pending load, so an older request cannot
                    // overwrite the fallback later.
                    Glide.with(c.getApplicationContext()).clear(thumb);
                    thumb.setImageDrawable(fb);
                } else {
                    // The application context ties the request to the app's lifecycle rather than
                    // to a screen's.
                    Glide.with(c.getApplicationContext()).load(art)
                            .centerCrop().placeholder(fb).error(fb).into(thumb);
                }
            } else if (art == null && thumb.getDrawable() == null) {
                // On the first bind without art, shown and art are both null, so the branch above
                // is skipped; this fills the empty thumbnail with the fallback.
                thumb.setImageDrawable(new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR, new int[] {
                        DesignPalette.alpha(ink, 0.55f),
                        DesignPalette.alpha(ink, 0.18f)}));
            }
            // The description is built from the rendered text: the title, the current item, and
            // the counts only once the run has started.
            root.setContentDescription(c.getString(titleRes) + ", "
                    + now.getText()
                    + (starting ? "" : ", " + count.getText() + ", " + found.getText()));
        }

        private TextView text(String s, int color, float sp) {
            TextView t = new TextView(getContext());
            t.setText(s);
            t.setTextColor(color);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            return t;
        }
    }
}
