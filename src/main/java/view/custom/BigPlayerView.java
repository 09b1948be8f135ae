/*
 * Drives the expanded now-playing panel: inflates view_big_player, caches its children and
 * repaints titles, artwork, colours, lyrics, seek position and cast or Bluetooth banners from
 * shared state in Constants and MusicService. Repeat, play, shuffle and bypass click the mini
 * player supplied by setSmallPlayerView, which must be set before initDetails or any handler runs.
 * Whether the layout contains np_tuning selects a redesigned or legacy look throughout. In the
 * redesign, a layout listener on the art slot sizes the cover and picks a squeeze level that
 * applySqueeze applies and level 0 undoes. Cast and audio-output listeners live only while
 * attached.
 */
package view.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.ImageQualityHelper;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.ThreadPoolManager;
import managers.cast.engine.CastDevice432;
import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.StorageHelper;
import managers.data.TabsManager;
import managers.data.TimeUtilities;
import managers.stream.RadioApiHelper;

import objects.ArtSqueeze;
import objects.Constants;
import objects.DesignPalette;
import objects.PlayingFrom;
import objects.RadioApiMetadata;
import objects.Song;
import objects.StreamingPlaylistItem;

import org.adw.samples.discreteseekbar.DiscreteSeekBar;

import view.containers.InnerContainerView;
import view.containers.SlidingUpPanelLayout;
import view.pages.RadioPage;

/**
 * Every constructor funnels into init, so the view is built the same way whether it is inflated
 * from XML or created in code.
 */
public class BigPlayerView extends RelativeLayout {

    /**
     * Log tag, also passed as the second argument to MusicPlayingHelper.isRadioActive and
     * isSomethingPlaying.
     */
    private static String TAG = "view.custom.BigPlayerView";

    /**
     * Up-next queue container; showUpNext fills its adapter before showing it, and its recycler is
     * the panel's scrollable view whenever the details column is not wrapped in detailsScroll.
     */
    public InnerContainerView bigInnerContainerView;

    /**
     * Large seek bar; SeekListener copies user moves between it and playerView.songProgressBar, so
     * a drag on either bar shows on both.
     */
    public DiscreteSeekBar bigSeekBar;

    /**
     * Its parent, not the container itself, is hidden for radio and shown for local songs in
     * showHideButtonsLayout.
     */
    private RelativeLayout playerBigSeekContainer;
    /**
     * The mini player this panel mirrors, supplied through setSmallPlayerView; several buttons
     * click its buttons and many refresh methods write to its views, so it must be set before they
     * run.
     */
    private PlayerView playerView;

    public SquareImageView songCover;

    /**
     * Next-song preview; its parent is hidden for radio, while radio is paused, or when no player
     * exists, and decideNextSong fills it otherwise.
     */
    public NextSongView nextSongView;

    /**
     * Two bass visualizers, of which applyBigPlayerVisualizer shows at most one, chosen by the
     * stored visualiser_select setting.
     */
    private BassVisualizer bigPlayerVisualizerSmall;
    private BassVisualizer bigPlayerVisualizerFull;

    /**
     * Shows the "playing from" source that setFrom builds.
     */
    private TextView carFromText;

    /**
     * Keep-screen-on toggle; its image is resynced from Constants.isKeepScreen on every
     * initDetails run.
     */
    private ImageView keepScreenBig;
    private TextView carSongText;
    private TextView carSongText2;
    private TextView carAlbumText;
    private TextView carAlbumText2;
    private TextView carTagsText;
    private TextView carTagsText2;
    public TextView carRate;
    public TextView carKbps;
    public TextView carExtension;
    private TextView carTimeText;
    private TextView carDurationText;

    /**
     * Tuning chip: a click forwards to the mini player's bypass, a long press opens the
     * target-frequency dialog, and handleBigPlayerBypassButton relabels it.
     */
    private AppCompatTextView bypassBig;

    /**
     * Created the first time landscape wraps the details column, then reused; when it is null or
     * detached, the details view sits directly in its original parent.
     */
    private NestedScrollView detailsScroll;

    /**
     * Lyrics renderer inside lyricsCard; its load callback recolours the lyrics button.
     */
    public LyricsView songLyricsView;
    /**
     * The card's visibility is the only record of whether the lyrics overlay is open, as read by
     * isLyricsOverlayVisible.
     */
    private View lyricsCard;
    /**
     * True while the portrait card is stretched down over the art; set and cleared by
     * expandLyricsCard and reset by arrangeForOrientation, and fitExpandedLyrics and lyricsFollow
     * do nothing while it is false.
     */
    private boolean lyricsExpanded;
    /**
     * Layout listener added to the details container at most once, on the first portrait
     * expansion, so later expansions don't stack duplicate listeners.
     */
    private View.OnLayoutChangeListener lyricsFollow;
    public AppCompatTextView lyricsBig;

    /**
     * Full-size backdrop image behind the panel; blurred with a RenderEffect on Android 12 and
     * later when the layout has np_shade.
     */
    private ImageView songBigCover;

    private View mRootView;
    private View carDetailsContainer;

    private ImageButton previousBig;
    private ImageButton repeatBig;
    private ImageButton playBig;
    private ImageButton shuffleBig;
    private ImageView nextBig;
    private ImageView songEdit;
    private ImageView bioBig;
    private ImageView songFavorites;
    private ImageView songAddToPlaylist;
    private View songEqualizer;

    /**
     * Built once, on the first initDetails run, from the next and previous buttons.
     */
    private MediaActionHelper mediaActionHelper;

    /**
     * Art object last sent to Glide by setOneTimeViewAlbumCover; an equal value on the next call
     * skips every reload.
     */
    private Object lastAlbumCover;

    public BigPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BigPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BigPlayerView(Context context) {
        super(context);
        init();
    }

    /**
     * Finds every child once after inflating; one try wraps the whole method, so an exception
     * part-way leaves the remaining fields null and the later steps, such as setOnClicks, unrun.
     */
    private void init() {
        try {
            // Inflates into this view itself, so the findViewById calls below search the inflated
            // tree.
            View.inflate(getContext(), R.layout.view_big_player, this);
            carDetailsContainer = findViewById(R.id.details_container);

            songLyricsView = findViewById(R.id.lyrics_view);
            lyricsCard = findViewById(R.id.lyrics_card);
            carFromText = findViewById(R.id.car_from_text);
            carSongText = findViewById(R.id.carSong_Text);
            carSongText2 = findViewById(R.id.carSong2_Text);
            carAlbumText = findViewById(R.id.carArtist_Text);
            carAlbumText2 = findViewById(R.id.carArtist2_Text);
            carTagsText = findViewById(R.id.radio_tags);
            carTagsText2 = findViewById(R.id.radio2_tags);
            carRate = findViewById(R.id.big_rate);
            carKbps = findViewById(R.id.big_kbps);
            carExtension = findViewById(R.id.big_extension);
            carTimeText = findViewById(R.id.carTime_Text);
            carDurationText = findViewById(R.id.carDuration_Text);

            bypassBig = findViewById(R.id.carBypass_Indicator);

            bigPlayerVisualizerSmall = findViewById(R.id.big_player_visualizer_small);
            bigPlayerVisualizerFull = findViewById(R.id.big_player_visualizer_full);
            songBigCover = findViewById(R.id.carModeImage);
            songCover = findViewById(R.id.small_image);
            lyricsBig = findViewById(R.id.lyrics_button);
            keepScreenBig = findViewById(R.id.keep_screen_image);

            repeatBig = findViewById(R.id.carRepeat_Button);
            previousBig = findViewById(R.id.carPrevious_Button);
            playBig = findViewById(R.id.carPlay_Button);
            nextBig = findViewById(R.id.carNext_Button);
            shuffleBig = findViewById(R.id.carShuffle_Button);
            songEdit = findViewById(R.id.car_edit);
            bioBig = findViewById(R.id.car_bio);
            songFavorites = findViewById(R.id.car_favorites);
            songAddToPlaylist = findViewById(R.id.car_add_to_playlist);
            songEqualizer = findViewById(R.id.car_equalizer);
            playerBigSeekContainer = findViewById(R.id.wave_container);
            bigSeekBar = findViewById(R.id.song_big_progress);
            nextSongView = findViewById(R.id.next_song);
            bigInnerContainerView = findViewById(R.id.big_inner_container);
            // Assigned before initRedesignActions because that method ends in applyDesign, which
            // refreshes these segments.
            tuningSegments = findViewById(R.id.np_tuning);

            // Runs before the cast and Bluetooth bar fields below are assigned, so the applyDesign
            // inside it skips their backgrounds; later applyDesign calls from
            // decideSecondaryColorsAccordingToSong paint them.
            initRedesignActions();

            castBarContainer = findViewById(R.id.cast_bar_container);
            castBarLabel = findViewById(R.id.cast_bar_label);
            castBarStop = findViewById(R.id.cast_bar_stop);
            castBarStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Stops the cast session only when peekInstance returns an engine, then
                        // redraws the banners at once instead of waiting for the session callback.
                        CastEngine e = CastEngine.peekInstance();
                        if (e != null) e.stopCasting();
                        handleCastBarUi();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            btBarContainer = findViewById(R.id.bt_bar_container);
            btBarLabel = findViewById(R.id.bt_bar_label);
            // Tapping the Bluetooth banner opens the cast sheet.
            btBarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CastSheetView.show(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // First banner pass; onAttachedToWindow and initDetails repeat it once the cast
            // listener and outputs watcher are running.
            handleCastBarUi();

            // In portrait the lyrics button is made visible only for a selected non-radio song and
            // otherwise keeps its layout visibility; in landscape it is always removed.
            if (MusicPlayingHelper.getScreenOrientation(new WeakReference((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {
                if (Constants.selectedSongToPlay != null) {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        lyricsBig.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                lyricsBig.setVisibility(View.GONE);
            }

            // The redesigned layout gets a palette sheet of radius 28, clipped to its outline with
            // 12dp elevation; the legacy layout picks a darkening or lightening colour from
            // main_theme_color, where 0 selects the darkening one.
            if (findViewById(R.id.np_tuning) != null) {
                DesignPalette np = Design.palette();
                    bigInnerContainerView.setBackground(Design.sheet(getContext(), np.sheet, 28f));
                    bigInnerContainerView.setClipToOutline(true);
                    bigInnerContainerView.setElevation(Design.dp(getContext(), 12f));
            } else if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                bigInnerContainerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darken_screen));
            } else {
                bigInnerContainerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lighten_screen));
            }

            if (songLyricsView != null) {
                // When the lyrics view finishes loading, the button colour follows whether any
                // lyrics came back; the synced flag is ignored.
                songLyricsView.setOnLyricsLoadedListener(new LyricsView.OnLyricsLoadedListener() {
                    @Override
                    public void onLyricsLoaded(boolean hasLyrics, boolean isSynced) {
                        applyLyricsButtonState(hasLyrics);
                    }
                });
            }

            // Starts in the no-lyrics state; updateLyricsButtonState then checks the current song
            // in the background and upgrades the button if lyrics exist.
            applyLyricsButtonState(false);

            if (Constants.selectedSongToPlay != null) {
                updateLyricsButtonState(Constants.selectedSongToPlay);
            }

            // Listeners are attached only after every field is assigned, because they dereference
            // those fields; applyOrientationLayout then places the details column for the current
            // orientation.
            setOnClicks();

            applyOrientationLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last argument given to setNextLine, kept so resetSqueeze can show the line again after
     * squeezing hid it.
     */
    private Song lastNextLine;

    /**
     * Fills np_next_line with the upcoming song, or hides it when there is none or the squeeze
     * level hides it. Example: title "Song" and artist "Band" give "Song  ·  Band", formatted
     * through ds_next_line; an empty artist or "<unknown>" in any letter case leaves just the
     * title. Tapping the line acts like tapping np_upnext.
     */
    public void setNextLine(Song next) {
        lastNextLine = next;
        try {
            TextView tv = findViewById(R.id.np_next_line);
            if (tv == null) return;
            // Captured before hiding so a visible-to-gone change can trigger remeasureSqueeze: the
            // freed row may let the art grow and the squeeze level fall.
            boolean wasVisible = tv.getVisibility() == android.view.View.VISIBLE;
            if (next == null || next.getTitle() == null || next.getTitle().isEmpty()
                    || ArtSqueeze.hidesNextLine(squeezeLevel)) {
                tv.setVisibility(android.view.View.GONE);
                if (wasVisible) remeasureSqueeze();
                return;
            }
            String line = next.getTitle();
            if (next.getArtist() != null && !next.getArtist().isEmpty()
                    && !"<unknown>".equalsIgnoreCase(next.getArtist())) line = line + "  ·  " + next.getArtist();
            tv.setText(getContext().getString(R.string.ds_next_line, line));
            tv.setVisibility(android.view.View.VISIBLE);
            // The click listener is set again on every visible update and looks np_upnext up only
            // when clicked.
            tv.setOnClickListener(v -> {
                android.view.View up = findViewById(R.id.np_upnext);
                if (up != null) up.performClick();
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Keeps the square cover as large as its slot allows and moves squeezeLevel to match. On each
     * layout of np_art_area it takes the cap ds_big_art and a 16dp bottom pad, asks
     * ArtSqueeze.fitPx for a side, then asks ArtSqueeze.next for a level from the current level,
     * orientation, whether text or display size is enlarged, the side it got and the side it
     * wanted.
     */
    private void fitArtToArea(final android.view.View art) {
        final android.view.View slot = findViewById(R.id.np_art_area);
        if (slot == null) return;
        slot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            try {
                int cap = (int) getResources().getDimension(R.dimen.ds_big_art);
                int bottomPad = Design.dpi(getContext(), 16);
                // Parent height counts as 0 when the parent isn't a View; ArtSqueeze.measuresNow
                // decides from both heights whether this pass is worth measuring.
                android.view.View panel = getParent() instanceof android.view.View
                        ? (android.view.View) getParent() : null;
                int panelH = panel != null ? panel.getHeight() : 0;
                if (!ArtSqueeze.measuresNow(getHeight(), panelH)) return;
                int slotW = r - l;
                int slotH = b - t;
                int side = ArtSqueeze.fitPx(slotW, slotH, cap, bottomPad);
                // A side of 0 or less means no usable size, so neither the art nor the squeeze
                // level changes.
                if (side <= 0) return;
                android.view.ViewGroup.LayoutParams p = art.getLayoutParams();
                // A 1px tolerance keeps rounding differences from resetting the params, since each
                // reset requests another layout that would fire this listener again.
                if (Math.abs(p.width - side) > 1 || Math.abs(p.height - side) > 1) {
                    p.width = side;
                    p.height = side;
                    // Posted so the new size requests a layout after the current layout pass
                    // rather than during it.
                    art.post(() -> art.setLayoutParams(p));
                }
                boolean port = getResources().getConfiguration().orientation
                        != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                // The current densityDpi and fontScale are compared against the stable density
                // from stableDensityDpi so ArtSqueeze.userEnlarged can judge enlargement.
                boolean enlarged = ArtSqueeze.userEnlarged(getResources().getConfiguration().fontScale,
                        getResources().getDisplayMetrics().densityDpi, stableDensityDpi());
                int next = ArtSqueeze.next(squeezeLevel, port, enlarged, side,
                        ArtSqueeze.wantedPx(slotW, cap));
                // Only a changed level is stored and applied, and applySqueeze is posted so its
                // text and margin changes land after this layout pass.
                if (next != squeezeLevel) {
                    squeezeLevel = next;
                    post(() -> applySqueeze(squeezeLevel));
                }
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    /**
     * Current squeeze step; 0 is the unsqueezed layout, and for non-zero steps ArtSqueeze decides
     * whether text is capped, spacing tightened, the next line hidden and action labels dropped.
     */
    private int squeezeLevel = 0;
    /**
     * Original sizes per TextView as {px, px with font scaling removed}, recorded the first time
     * applySqueeze sees the view, so every level is computed from the unsqueezed size rather than
     * an already shrunk one.
     */
    private final java.util.HashMap<TextView, float[]> squeezeTextPx = new java.util.HashMap<>();
    /**
     * Original {top, bottom} margins per view, recorded on first sight so level 0 can restore
     * them.
     */
    private final java.util.HashMap<android.view.View, int[]> squeezeMargins = new java.util.HashMap<>();
    /**
     * Action labels blanked in icon-only mode; an entry exists exactly while its label is hidden.
     */
    private final java.util.HashMap<TextView, CharSequence> squeezeLabels = new java.util.HashMap<>();
    /**
     * Original compound-drawable padding of each action, restored when leaving icon-only mode.
     */
    private final java.util.HashMap<TextView, Integer> squeezePads = new java.util.HashMap<>();

    /**
     * Package-private override for DENSITY_DEVICE_STABLE; when non-null it replaces the system
     * value in stableDensityDpi.
     */
    static Integer stableDensityForTest;

    private static int stableDensityDpi() {
        Integer forced = stableDensityForTest;
        return forced != null ? forced : android.util.DisplayMetrics.DENSITY_DEVICE_STABLE;
    }

    /**
     * Returns to level 0 and restores everything applySqueeze changed. applySqueeze hides the
     * next-song line but never re-shows it, so in portrait setNextLine is replayed with the last
     * song.
     */
    private void resetSqueeze() {
        if (squeezeLevel == 0) return;
        squeezeLevel = 0;
        applySqueeze(0);
        if (getResources().getConfiguration().orientation
                != android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            setNextLine(lastNextLine);
        }
    }

    /**
     * Resets on the next frame instead of recomputing here; the reset requests a layout, after
     * which fitArtToArea can pick a new level from the freed space.
     */
    private void remeasureSqueeze() {
        if (squeezeLevel == 0) return;
        post(this::resetSqueeze);
    }

    /**
     * Applies squeeze step level to the redesigned details column and does nothing in the legacy
     * layout. Because every value is recomputed from the recorded originals, level 0 restores them
     * all.
     */
    private void applySqueeze(int level) {
        try {
            android.view.View details = findViewById(R.id.details_container);
            if (details == null || findViewById(R.id.np_tuning) == null) return;
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            java.util.ArrayList<TextView> texts = new java.util.ArrayList<>();
            collectTexts(details, texts);
            for (TextView tv : texts) {
                // On first sight the base size is recorded. On Android 14 and later
                // deriveDimension undoes non-linear font scaling; earlier, dividing by
                // scaledDensity does. Example: 48px at density 3 with scaledDensity 3.9 gives
                // about 12.3sp, so the base is {48, about 36.9}, the size the text would have at
                // font scale 1.
                float[] base = squeezeTextPx.get(tv);
                if (base == null) {
                    float px = tv.getTextSize();
                    float dp = android.os.Build.VERSION.SDK_INT >= 34
                            ? android.util.TypedValue.deriveDimension(
                                    android.util.TypedValue.COMPLEX_UNIT_SP, px, dm)
                            : px / dm.scaledDensity;
                    base = new float[]{px, dp * dm.density};
                    squeezeTextPx.put(tv, base);
                }
                // ArtSqueeze.capTextPx picks the size for this level from the original size and
                // the size without font scaling.
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        ArtSqueeze.capTextPx(base[0], base[1], level));
            }
            boolean tight = ArtSqueeze.tightSpacing(level);
            // Each row is {view id, top dp, bottom dp}, used only under tight spacing; -1 keeps
            // that side's original margin. Example: car_mode_time_footer gets a 6dp top margin
            // when tight and keeps its own bottom margin either way.
            final int[][] spaced = new int[][]{
                    {R.id.secondary_buttons, -1, 4},
                    {R.id.car_mode_time_footer, 6, -1},
                    {R.id.carModeButtons_ll, 2, -1},
                    {R.id.np_tuning, 8, -1},
                    {R.id.np_actions, 4, 4}
            };
            for (int[] sp : spaced) {
                android.view.View vCompact = findViewById(sp[0]);
                // Views absent from this layout or without margin params are skipped.
                if (vCompact == null || !(vCompact.getLayoutParams()
                        instanceof android.view.ViewGroup.MarginLayoutParams)) continue;
                android.view.ViewGroup.MarginLayoutParams m = (android.view.ViewGroup.MarginLayoutParams)
                        vCompact.getLayoutParams();
                if (!squeezeMargins.containsKey(vCompact)) {
                    squeezeMargins.put(vCompact, new int[]{m.topMargin, m.bottomMargin});
                }
                int[] base = squeezeMargins.get(vCompact);
                // Without tight spacing, or with -1 in the table, the margin recorded on first
                // sight comes back.
                m.topMargin = tight && sp[1] >= 0 ? Design.dpi(getContext(), sp[1]) : base[0];
                m.bottomMargin = tight && sp[2] >= 0 ? Design.dpi(getContext(), sp[2]) : base[1];
                vCompact.setLayoutParams(m);
            }
            android.view.View nlv = findViewById(R.id.np_next_line);
            // Only ever hides the line; showing it again is left to setNextLine through
            // resetSqueeze.
            if (nlv != null && ArtSqueeze.hidesNextLine(level)) nlv.setVisibility(android.view.View.GONE);
            android.view.ViewGroup acts = findViewById(R.id.np_actions);
            if (acts != null) {
                boolean compact = ArtSqueeze.iconOnlyActions(level);
                for (int i = 0; i < acts.getChildCount(); i++) {
                    if (!(acts.getChildAt(i) instanceof TextView)) continue;
                    TextView t = (TextView) acts.getChildAt(i);
                    // Entering icon-only mode saves the label once and copies it into the content
                    // description if that was empty, so accessibility still names the action.
                    if (compact && !squeezeLabels.containsKey(t)) {
                        squeezeLabels.put(t, t.getText());
                        if (t.getContentDescription() == null) t.setContentDescription(t.getText());
                        t.setText("");
                    } else if (!compact && squeezeLabels.containsKey(t)) {
                        // Leaving icon-only mode puts the saved label back and removes its map
                        // entry.
                        t.setText(squeezeLabels.remove(t));
                    }
                    // In icon-only mode the text size drops to 1px, so the empty text line takes
                    // almost no room.
                    if (compact) t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 1f);
                    // Padding is recorded once, zeroed in icon-only mode, and restored from the
                    // record otherwise.
                    if (!squeezePads.containsKey(t)) squeezePads.put(t, t.getCompoundDrawablePadding());
                    t.setCompoundDrawablePadding(compact ? 0 : squeezePads.get(t));
                }
            }
            // One layout request after all changes, so the new sizes are measured together.
            requestLayout();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Depth-first collection of every TextView under v; a TextView's own children are not
     * searched, and TextView subclasses such as buttons are collected too.
     */
    private static void collectTexts(android.view.View v, java.util.List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) collectTexts(vg.getChildAt(i), out);
        }
    }

    /**
     * Wires the redesign-only controls, each of which may be missing in the legacy layout and is
     * null-checked: collapse, up next, sleep timer and cast; then the backdrop blur, the rounded
     * art frame and the palette.
     */
    private void initRedesignActions() {
        try {
            final android.view.View collapse = findViewById(R.id.np_collapse);
            if (collapse != null) collapse.setOnClickListener(v -> {
                try {
                    // The context is cast to Main; any other context throws here and is caught.
                    Main m = (Main) getContext();
                    if (m.slidingLayout != null) {
                        m.slidingLayout.setPanelState(
                                view.containers.SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            });
            final android.view.View upnext = findViewById(R.id.np_upnext);
            if (upnext != null) upnext.setOnClickListener(v -> showUpNext());
            final android.view.View sleep = findViewById(R.id.np_sleep);
            if (sleep != null) sleep.setOnClickListener(v -> {
                try {
                    // The sleep-timer view is opened anchored to this button.
                    if (getExtraViewContainer() != null) getExtraViewContainer().initCountDownView(sleep);
                } catch (Exception e) { e.printStackTrace(); }
            });
            final android.view.View cast = findViewById(R.id.np_cast);
            if (cast != null) cast.setOnClickListener(v -> {
                try {
                    CastSheetView.show(getContext());
                } catch (Exception e) { e.printStackTrace(); }
            });
            applyBackdropBlur();
            final android.view.View art = findViewById(R.id.np_art_frame);
            if (art != null) {
                // Rounded with radius 26 and clipped to its outline so the cover's corners follow
                // the frame; fitArtToArea then keeps the art sized to its slot.
                art.setBackground(Design.rounded(getContext(), 0xFF141218, 26f));
                art.setClipToOutline(true);
                fitArtToArea(art);
            }
            applyDesign();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Blurs the backdrop only in the redesign and only from Android 12, where RenderEffect exists;
     * older versions get only the small decode size chosen in setOneTimeViewAlbumCover. Throwable
     * is caught so a rendering error can't escape.
     */
    private void applyBackdropBlur() {
        try {
            if (songBigCover == null || findViewById(R.id.np_shade) == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                float r = Design.dp(getContext(), 40f);
                songBigCover.setRenderEffect(RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showUpNext() {
        try {
            // Fills the up-next adapter before making the container visible, so the list has data
            // when it appears.
            if (bigInnerContainerView == null) return;
            bigInnerContainerView.setNextListAdapter();
            bigInnerContainerView.setVisibility(View.VISIBLE);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Repaints controls from Design.palette(): the play button becomes a pressable pill in the
     * palette's media colour with its icon tinted onMedia. The other backgrounds apply only in the
     * redesign and only to bars already assigned, as init explains.
     */
    public void applyDesign() {
        try {
            DesignPalette np = Design.palette();
            if (playBig != null) {
                playBig.setBackground(Design.pressable(Design.pill(getContext(), np.media), np));
                playBig.clearColorFilter();
                playBig.setColorFilter(np.onMedia);
            }
            final android.view.View secondary = findViewById(R.id.secondary_buttons);
            if (secondary != null && findViewById(R.id.np_tuning) != null) {
                secondary.setBackground(Design.rounded(getContext(), 0x24FFFFFF, 6f));
            }
            if (castBarContainer != null && findViewById(R.id.np_tuning) != null) {
                castBarContainer.setBackground(Design.pill(getContext(),
                        DesignPalette.alpha(np.primary, 0.55f)));
            }
            if (castBarStop != null && findViewById(R.id.np_tuning) != null) {
                castBarStop.setBackground(Design.pill(getContext(), 0x33FFFFFF));
            }
            if (btBarContainer != null && findViewById(R.id.np_tuning) != null) {
                btBarContainer.setBackground(Design.pill(getContext(), 0x1FFFFFFF));
            }
            // Lets the tuning segments redraw with the current palette.
            if (tuningSegments != null) tuningSegments.refresh();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private TuningSegmentView tuningSegments;

    /**
     * Places the details column for the redesign. Landscape moves it to the end side inside a
     * NestedScrollView below np_topbar, half the screen wide clamped to 320–520dp; portrait puts
     * it back full-width at the bottom. Example: 1600px wide at density 2.75 gives half 800px,
     * below the 880px minimum, so the column is 880px. Art and lyrics then sit to its start in
     * landscape or above it in portrait.
     */
    private void arrangeForOrientation(boolean landscape) {
        // Squeeze is reset first because its level was measured for the old arrangement.
        resetSqueeze();
        try {
            final android.view.View art = findViewById(R.id.np_art_area);
            final android.view.View details = findViewById(R.id.details_container);
            final android.view.View lyrics = findViewById(R.id.lyrics_card);
            if (art == null || details == null) return;
            final int detailsId;
            if (landscape) {
                int half = getResources().getDisplayMetrics().widthPixels / 2;
                RelativeLayout.LayoutParams dp = new RelativeLayout.LayoutParams(
                        Math.max(Design.dpi(getContext(), 320), Math.min(Design.dpi(getContext(), 520), half)),
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                dp.addRule(RelativeLayout.ALIGN_PARENT_END);
                dp.addRule(RelativeLayout.BELOW, R.id.np_topbar);
                dp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Wraps only once: the details view moves into the scroll view, which takes its
                // old index, so sibling order stays the same.
                if (details.getParent() != detailsScroll) {
                    android.view.ViewGroup parent = (android.view.ViewGroup) details.getParent();
                    int idx = parent.indexOfChild(details);
                    parent.removeView(details);
                    if (detailsScroll == null) {
                        detailsScroll = new NestedScrollView(getContext());
                        detailsScroll.setId(R.id.np_details_scroll);
                        detailsScroll.setFillViewport(true);
                        detailsScroll.setVerticalScrollBarEnabled(false);
                    }
                    // Full width and content height let the scroll view scroll the column when it
                    // is taller than the space; fillViewport stretches it when shorter.
                    detailsScroll.addView(details, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                    parent.addView(detailsScroll, idx, dp);
                } else {
                    // Already wrapped, so only the scroll view's width and anchoring rules are
                    // refreshed.
                    detailsScroll.setLayoutParams(dp);
                }
                ((LinearLayout) details).setGravity(Gravity.CENTER_VERTICAL);
                // Once the details are wrapped, art and lyrics must anchor to the scroll view's id
                // instead.
                detailsId = R.id.np_details_scroll;
            } else {
                RelativeLayout.LayoutParams fullW = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                fullW.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Unwraps only if currently wrapped, putting the details view back at the scroll
                // view's index; the scroll view instance is kept for the next landscape pass.
                if (detailsScroll != null && details.getParent() == detailsScroll) {
                    android.view.ViewGroup parent = (android.view.ViewGroup) detailsScroll.getParent();
                    int idx = parent.indexOfChild(detailsScroll);
                    detailsScroll.removeView(details);
                    parent.removeView(detailsScroll);
                    parent.addView(details, idx, fullW);
                } else {
                    details.setLayoutParams(fullW);
                }
                ((LinearLayout) details).setGravity(Gravity.NO_GRAVITY);
                detailsId = R.id.details_container;
            }

            // While lyrics are open the lyrics container stays the panel's scrollable view.
            if (!isLyricsOverlayVisible()) setPanelScrollable(panelScrollable());
            // Cleared before the tuning row is restored; since expandLyricsCard collapses only
            // while lyricsExpanded is true, the card's rules are reset by hand just below.
            lyricsExpanded = false;
            hideTuningUnderLyrics(false);
            if (lyrics != null) {
                RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) lyrics.getLayoutParams();
                cp.bottomMargin = 0;
                cp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lyrics.setLayoutParams(cp);
                lyrics.setElevation(0f);
                lyrics.setClickable(false);
                // In portrait an open overlay is expanded again on the next frame, after the new
                // rules have been laid out.
                if (!landscape && isLyricsOverlayVisible()) {
                    post(() -> expandLyricsCard(true));
                }
            }
            // Art and lyrics get the same anchoring; a missing lyrics card is skipped.
            for (android.view.View v : new android.view.View[]{art, lyrics}) {
                if (v == null) continue;
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
                if (landscape) {
                    p.removeRule(RelativeLayout.ABOVE);
                    p.addRule(RelativeLayout.START_OF, detailsId);
                    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    p.removeRule(RelativeLayout.START_OF);
                    p.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    p.addRule(RelativeLayout.ABOVE, R.id.details_container);
                }
                v.setLayoutParams(p);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Prefers the details scroll view while it is attached, otherwise the up-next recycler; null
     * when neither exists.
     */
    private android.view.View panelScrollable() {
        if (detailsScroll != null && detailsScroll.getParent() != null) return detailsScroll;
        return bigInnerContainerView != null ? bigInnerContainerView.recycler : null;
    }

    /**
     * Hands v to the sliding panel as its scrollable view; a null view, a non-Main context or a
     * missing panel leaves it unchanged.
     */
    private void setPanelScrollable(android.view.View v) {
        try {
            if (v != null && getContext() instanceof Main
                    && ((Main) getContext()).slidingLayout != null) {
                ((Main) getContext()).slidingLayout.setScrollableView(v);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * In the redesign, arrangeForOrientation handles orientation and isLandscape is forced false,
     * so infoCarMode_ll is always shown and infoCarMode2_ll hidden. The legacy layout shows one of
     * the two info blocks per orientation.
     */
    public void applyOrientationLayout() {
        try {
            LinearLayout infoCarMode_ll = findViewById(R.id.infoCarMode_ll);
            LinearLayout infoCarMode2_ll = findViewById(R.id.infoCarMode2_ll);
            int orientation = MusicPlayingHelper.getScreenOrientation(new WeakReference((Main) getContext()));
            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (findViewById(R.id.np_tuning) != null) {
                arrangeForOrientation(isLandscape);
                isLandscape = false;
            }
            if (infoCarMode_ll != null) infoCarMode_ll.setVisibility(isLandscape ? GONE : VISIBLE);
            if (infoCarMode2_ll != null) infoCarMode2_ll.setVisibility(!isLandscape ? GONE : VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before initDetails and before any button is clicked; see the playerView
     * field.
     */
    public void setSmallPlayerView(PlayerView playerView) {
        this.playerView = playerView;
    }

    /**
     * Sets the "playing from" label. Live radio shows the station name in the redesign or
     * radio_playing1 plus the path in the legacy layout. Otherwise the label is built from the
     * page when it owns the playing queue, else from the current song, and PlayingFrom.decide then
     * either records the page's labels against the queue or swaps in a label recorded earlier.
     */
    public void setFrom() {
        try {
            int playingFragment = Constants.whichFragment;
            Log.d(TAG, "playingFragment - " + playingFragment);
            // np_from_label marks the redesigned layout, which uses a short source name instead of
            // the legacy sentence.
            boolean redesign = findViewById(R.id.np_from_label) != null;

            if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                carFromText.setText(redesign
                        ? playingFromSource(playingFragment, Constants.selectedSongToPlay)
                        : getStringByVersion(R.string.radio_playing1) + " " + Constants.selectedSongToPlay.getPath());
                return;
            }

            LinkedList<String> ownQueue = MusicService.playingSongsList;
            boolean playingFromThisPage = pageOwnsPlayingList(playingFragment);
            // When the page owns the queue, the naming song comes from songNamingList, so the
            // label names the list even if the current song isn't in it.
            Song playingFromWhat = playingFromThisPage ? songNamingList(ownQueue) : Constants.selectedSongToPlay;
            String text = redesign ? playingFromSource(playingFragment, playingFromWhat)
                    : legacyFrom(playingFragment, playingFromWhat);

            PlayingFrom.Use use = PlayingFrom.decide(
                    playingFragment, playingFromThisPage, PlayingFrom.isRecorded(ownQueue));
            // Both label styles are recorded, so a later call in either layout can reuse them.
            if (use == PlayingFrom.Use.PAGE && playingFromThisPage) {
                PlayingFrom.record(ownQueue, legacyFrom(playingFragment, playingFromWhat),
                        playingFromSource(playingFragment, playingFromWhat));
            } else if (use == PlayingFrom.Use.RECORDED) {
                String recorded = PlayingFrom.recordedLabel(redesign);
                // A null or empty recorded label keeps the freshly built text.
                if (recorded != null && recorded.length() > 0) text = recorded;
            }
            carFromText.setText(text);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the current page's labels against the playing queue without changing the shown text;
     * skipped for live radio and when the page doesn't own the queue.
     */
    public void rememberPlayingFrom() {
        try {
            int playingFragment = Constants.whichFragment;
            if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) return;
            if (!pageOwnsPlayingList(playingFragment)) return;
            LinkedList<String> ownQueue = MusicService.playingSongsList;
            Song song = songNamingList(ownQueue);
            PlayingFrom.record(ownQueue, legacyFrom(playingFragment, song),
                    playingFromSource(playingFragment, song));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the service's playing list is the very same object as the current list and as
     * the list of the page named by playingFragment; == is used, so an equal copy does not count.
     * Other list pages must also have the inner container visible.
     */
    private boolean pageOwnsPlayingList(int playingFragment) {
        LinkedList<String> ownQueue = MusicService.playingSongsList;
        if (ownQueue == null || ownQueue != MusicService.currentSongsList
                || !(getContext() instanceof Main)) return false;
        Main main = (Main) getContext();
        if (playingFragment == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue())
            return main.mainPage != null && ownQueue == main.mainPage.localSongsList;
        if (playingFragment == Constants.TYPE_FRAGMENT.FOLDERS.getValue())
            return main.foldersPage != null && ownQueue == main.foldersPage.localSongsList;
        if (!PlayingFrom.isListPage(playingFragment)) return false;
        return main.innerContainerView != null
                && main.innerContainerView.getVisibility() == View.VISIBLE
                && ownQueue == main.innerContainerView.localSongsList;
    }

    /**
     * Picks the song whose album, artist or genre names the queue. Example: with queue [7, 9]
     * while song 3 plays, the song for id 7 is used; if song 9 plays it is kept. A failed lookup
     * keeps the current song.
     */
    private Song songNamingList(LinkedList<String> ownQueue) {
        Song song = Constants.selectedSongToPlay;
        if (ownQueue != null && !ownQueue.isEmpty()
                && (song == null || !ownQueue.contains(song.getId()))) {
            Song namer = ArrayHelper.getSongFromId(ownQueue.getFirst());
            if (namer != null) song = namer;
        }
        return song;
    }

    /**
     * Name of the open playlist, with the built-in favourites and recents ids replaced by
     * localized names, which the legacy label uppercases; null when no playlist is open.
     */
    private String playlistName(boolean legacyCasing) {
        if (Constants.currentlySelectedPlayList == null) return null;
        String name = Constants.currentlySelectedPlayList.getName();
        String plId = Constants.currentlySelectedPlayList.getId();
        if (String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue()).equals(plId)) {
            name = getContext().getString(R.string.favourites);
            if (legacyCasing) name = name.toUpperCase();
        }
        if (String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue()).equals(plId)) {
            name = getContext().getString(R.string.recent_playlist);
            if (legacyCasing) name = name.toUpperCase();
        }
        return name;
    }

    /**
     * Builds the legacy sentence, defaulting to playing_from_all when the song is null or the page
     * has no specific source. An artist page with an album selected (index above -1) names the
     * album instead of the artist.
     */
    private String legacyFrom(int playingFragment, Song song) {
        String txt = getStringByVersion(R.string.playing_from_all);
        if (song == null) return txt;
        try {
            if (playingFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                txt = getStringByVersion(R.string.playing_from_album) + " " + song.getAlbum();
            } else if (playingFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                txt = getStringByVersion(R.string.playing_from_artist) + " " + song.getArtist();
                if (Constants.currentlySelectedAlbumInArtist > -1)
                    txt = getStringByVersion(R.string.playing_from_album) + " " + song.getAlbum();
            } else if (playingFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                txt = getStringByVersion(R.string.playing_from_genre) + " " + song.getGenre();
            } else if (playingFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                String name = playlistName(true);
                if (name != null) txt = getStringByVersion(R.string.playing_from_playlist) + " " + name;
            } else if (playingFragment == Constants.TYPE_FRAGMENT.FOLDERS.getValue()
                    && Constants.currentFolder != null) {
                txt = getStringByVersion(R.string.playing_from_folder) + " " + Constants.currentFolder.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return txt;
    }

    /**
     * Short source name for the redesign. Live radio is checked on the selected song, not the
     * argument, and gives the streaming item's name or the radio header; album pages, and artist
     * pages with an album chosen, give the album; then artist, genre, playlist and folder pages;
     * anything else, or an exception, gives ds_all_songs.
     */
    private String playingFromSource(int playingFragment, Song song) {
        try {
            if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                try {
                    RadioPage frag = ((Main) getContext()).radioPage;
                    StreamingPlaylistItem st = frag.currentStreamingPlaylistItem;
                    if (st != null && st.getItemName() != null && st.getItemName().length() > 0) {
                        return st.getItemName();
                    }
                } catch (Exception ignored) {
                }
                return getStringByVersion(R.string.header_radio);
            }
            if (song != null
                    && (playingFragment == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()
                    || (playingFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()
                    && Constants.currentlySelectedAlbumInArtist > -1))) {
                return song.getAlbum();
            }
            if (song != null && playingFragment == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()) {
                return song.getArtist();
            }
            if (song != null && playingFragment == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                return song.getGenre();
            }
            if (playingFragment == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                String name = playlistName(false);
                if (name != null) return name;
            }
            if (playingFragment == Constants.TYPE_FRAGMENT.FOLDERS.getValue()
                    && Constants.currentFolder != null) {
                return Constants.currentFolder.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getContext().getString(R.string.ds_all_songs);
    }

    private void setOnClicks() {
        try {
            // Only this favourites listener sits inside the method's try; the listeners below are
            // attached outside it.
            songFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Log.d(TAG, "Save Remove Favorites");
                        if (Constants.selectedSongToPlay == null) return;
                        // Live radio toggles the station's stationuuid in the stored
                        // favourite_radio_stations list; a missing or empty list always leads to
                        // an add.
                        if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                            RadioPage frag = ((Main) getContext()).radioPage;
                            StreamingPlaylistItem st = frag.currentStreamingPlaylistItem;

                            if (MusicService.localDataBase.getList("favourite_radio_stations") != null &&
                                    !MusicService.localDataBase.getList("favourite_radio_stations").isEmpty()) {

                                LinkedList<String> list = new LinkedList<>(MusicService.localDataBase.getList("favourite_radio_stations"));

                                Log.d(TAG, "showRadioContextMenu");
                                Log.d(TAG, "favouriteStationPaths: " + list.size());

                                // Membership is tested with the stationuuid read from the item's
                                // JSON.
                                if (list.contains(st.getItemJson().optString("stationuuid"))) {
                                    Log.d(TAG, "favouriteStationPaths contains");
                                    StorageHelper.removeFavouriteRadioStation(getContext(), st, ((Main) getContext()).radioPage);
                                    PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.removed_radio_favorite), Toast.LENGTH_SHORT);
                                } else {
                                    Log.d(TAG, "favouriteStationPaths not contains");
                                    // The added toast appears only when putFavouriteRadioStation
                                    // returns true.
                                    if (StorageHelper.putFavouriteRadioStation(getContext(), st, ((Main) getContext()).radioPage)) {
                                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.added_radio_favorite), Toast.LENGTH_SHORT);
                                    }
                                }
                            } else {
                                if (StorageHelper.putFavouriteRadioStation(getContext(), st, ((Main) getContext()).radioPage)) {
                                    PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.added_radio_favorite), Toast.LENGTH_SHORT);
                                }
                            }
                        } else {
                            if (Constants.selectedSongToPlay != null) {
                                // Local songs toggle membership in the PITCHER_FAVORITES_PLAYLIST
                                // playlist.
                                if (PlayListsManager.isSongInFavorites(getContext(), Constants.selectedSongToPlay.getId())) {
                                    PlayListsManager.removeSongFromPlaylist(getContext(), "PITCHER_FAVORITES_PLAYLIST", Constants.selectedSongToPlay.getId());
                                    PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.removed_radio_favorite), Toast.LENGTH_SHORT);
                                    // After a removal the grid refresh is tried only when the
                                    // playlists page isn't the current fragment; after an insert
                                    // it is always tried, and refreshPlaylistsGridIfVisible still
                                    // checks that the grid is on screen.
                                    if (Constants.whichFragment != Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                                        refreshPlaylistsGridIfVisible();
                                    }
                                } else {
                                    PlayListsManager.insertSongToPlayList(getContext(), "PITCHER_FAVORITES_PLAYLIST", Constants.selectedSongToPlay.getId());
                                    PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.added_radio_favorite), Toast.LENGTH_SHORT);
                                    refreshPlaylistsGridIfVisible();
                                }
                                // Recolours the heart after a song toggle; the radio branch here
                                // leaves the icon unchanged.
                                initFavorites();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        lyricsBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d(TAG, "Show Lyrics");
                    // Toggles the overlay: radio uses the radio lyrics source, while local songs
                    // also need a selected song.
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        if (isLyricsOverlayVisible()) {
                            hideLyricsOverlay();
                        } else {
                            showRadioLyricsOverlay();
                        }
                    } else {
                        if (Constants.selectedSongToPlay != null) {
                            if (isLyricsOverlayVisible()) {
                                hideLyricsOverlay();
                            } else {
                                showLyricsOverlay(Constants.selectedSongToPlay);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        repeatBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Repeat, play, shuffle and bypass click the mini player's buttons, so their
                    // logic lives in one place and both players stay in step.
                    if (getContext() != null) playerView.btnRepeat.performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        keepScreenBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (Constants.isKeepScreen) {
                        // Show the "don't keep screen" icon
                        keepScreenBig.setImageResource(R.drawable.screen_dont_keep_light);

                        // Make the screen turn off when system default timeout passes
                        ((Main) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        Constants.isKeepScreen = false;

                        // Notify the user
                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.dont_keep_screen_on), Toast.LENGTH_SHORT);
                    } else {
                        // Show the "keep screen" icon
                        keepScreenBig.setImageResource(R.drawable.screen_keep);

                        // Make the screen always be on
                        ((Main) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        Constants.isKeepScreen = true;

                        // Notify the user
                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.keep_screen_on), Toast.LENGTH_SHORT);
                    }

                    // Put the boolean into the database
                    MusicService.localDataBase.putBoolean("keep_screen_on", Constants.isKeepScreen);
                    Log.w(TAG, "keepScreenBig: " + Constants.isKeepScreen);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        nextBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous go through MusicEventsManager instead of the mini player.
                MusicEventsManager.nextEvent(getContext());
            }
        });

        playBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (getContext() != null) playerView.btnPlay.performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        previousBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicEventsManager.previousEvent(getContext());
            }
        });

        shuffleBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) playerView.btnShuffle.performClick();
            }
        });

        bypassBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null) playerView.bypass.performClick();
            }
        });

        bypassBig.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Main main = (Main) getContext();
                    if (main != null && main.menuView != null) main.menuView.openTargetFrequencyDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        songEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the context menu for the currently selected song.
                    AlertHelper.showSongContextMenu(new WeakReference<>((Main) getContext()), Constants.selectedSongToPlay, null, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        bioBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The bio opens only for radio; showHideButtonsLayout shows this button only
                    // when radio metadata has an artist.
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        AlertHelper.showRadioArtistBio(getContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        songAddToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A one-item list is built because the playlist dialog takes a list of ids;
                    // live radio is excluded.
                    if (Constants.selectedSongToPlay != null && !MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                        LinkedList<String> list = new LinkedList<>();
                        list.add(Constants.selectedSongToPlay.getId());
                        AlertHelper.showInsertSongsToPlayList(getContext(), list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        songEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The equalizer panel opens anchored to this button; a null container throws
                    // and is caught.
                    getExtraViewContainer().initEqualizerControlsView(songEqualizer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void initHeaderDesign(int color) {
        try {
            ColorUtils.blendARGB(color, Color.BLACK, 0.5f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing card counts as a closed overlay.
     */
    public boolean isLyricsOverlayVisible() {
        return lyricsCard != null && lyricsCard.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens lyrics for song: shows the card, fades the art and expands the card, loads the lyrics,
     * then makes the lyrics container the panel's scrollable view. Nothing happens for a null song
     * or without a lyrics view.
     */
    public void showLyricsOverlay(Song song) {
        try {
            if (song != null && songLyricsView != null) {
                if (lyricsCard != null) lyricsCard.setVisibility(View.VISIBLE);
                showArtBehindLyrics(false);
                songLyricsView.showLyrics(song, false);
                ((Main) getContext()).slidingLayout.setScrollableView(songLyricsView.lyricsInnerContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sequence as showLyricsOverlay, but loads radio lyrics and needs no song.
     */
    public void showRadioLyricsOverlay() {
        try {
            if (songLyricsView == null) return;
            if (lyricsCard != null) lyricsCard.setVisibility(View.VISIBLE);
            showArtBehindLyrics(false);
            songLyricsView.showRadioLyrics(false);
            ((Main) getContext()).slidingLayout.setScrollableView(songLyricsView.lyricsInnerContainer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the art in over 180ms or out over 140ms, and expands the lyrics card when the art goes
     * and collapses it when the art returns. The fade-out ends with INVISIBLE only if the overlay
     * is still open, so closing mid-fade doesn't hide art that is fading back in.
     */
    private void showArtBehindLyrics(boolean show) {
        expandLyricsCard(!show);
        try {
            android.view.View art = findViewById(R.id.np_art_area);
            if (art == null) return;
            // Cancelling first drops an earlier fade's end action, which runs only when an
            // animation ends without being cancelled.
            art.animate().cancel();
            if (show) {
                art.setVisibility(View.VISIBLE);
                art.animate().alpha(1f).setDuration(180).start();
            } else {
                art.animate().alpha(0f).setDuration(140).withEndAction(() -> {
                    if (isLyricsOverlayVisible()) art.setVisibility(View.INVISIBLE);
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Portrait only: moves the card from above the details to the bottom of its parent, raised
     * 24dp and clickable so touches on it don't reach the controls beneath, then fits its bottom
     * margin to the actions row. Collapsing runs only from the expanded state and restores the
     * ABOVE rule in portrait. Needs the card, details and actions views.
     */
    private void expandLyricsCard(boolean expanded) {
        try {
            android.view.View card = findViewById(R.id.lyrics_card);
            android.view.View details = findViewById(R.id.details_container);
            android.view.View actions = findViewById(R.id.np_actions);
            if (card == null || details == null || actions == null) return;
            boolean land = getResources().getConfiguration().orientation
                    == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) card.getLayoutParams();
            if (expanded && !land) {
                lyricsExpanded = true;
                hideTuningUnderLyrics(true);
                p.removeRule(RelativeLayout.ABOVE);
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                card.setLayoutParams(p);
                card.setElevation(Design.dp(getContext(), 24f));
                card.setClickable(true);
                if (lyricsFollow == null) {
                    lyricsFollow = (v, l, t, r, b, ol, ot, or, ob) -> {
                        // Refits after every later details layout while expanded, since the
                        // actions row can move.
                        if (lyricsExpanded) post(this::fitExpandedLyrics);
                    };
                    details.addOnLayoutChangeListener(lyricsFollow);
                }
                // Posted so the fit reads positions after the new rules have been laid out.
                post(this::fitExpandedLyrics);
            } else if (lyricsExpanded) {
                lyricsExpanded = false;
                hideTuningUnderLyrics(false);
                p.bottomMargin = 0;
                p.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (!land) p.addRule(RelativeLayout.ABOVE, R.id.details_container);
                card.setLayoutParams(p);
                card.setElevation(0f);
                card.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The tuning row's previous visibility is stashed in its own tag while hidden.
    private void hideTuningUnderLyrics(boolean hide) {
        // Only the first hide stashes, so a second hide can't overwrite the original with
        // INVISIBLE; restore happens only if the row is still INVISIBLE, leaving any visibility
        // set meanwhile alone. The tag key is the row's own id.
        android.view.View tuning = findViewById(R.id.np_tuning);
        if (tuning == null) return;
        if (hide) {
            if (tuning.getTag(R.id.np_tuning) == null) {
                tuning.setTag(R.id.np_tuning, tuning.getVisibility());
            }
            if (tuning.getVisibility() == android.view.View.VISIBLE) {
                tuning.setVisibility(android.view.View.INVISIBLE);
            }
        } else {
            Object stash = tuning.getTag(R.id.np_tuning);
            tuning.setTag(R.id.np_tuning, null);
            if (stash instanceof Integer && tuning.getVisibility() == android.view.View.INVISIBLE) {
                tuning.setVisibility((Integer) stash);
            }
        }
    }

    /**
     * Sets the card's bottom margin so its bottom edge lands 6dp above the actions row. Example:
     * parent 2000px tall, actions top 1700px into it, 6dp = 18px: reach = 2000 − 1700 + 18 = 318,
     * so the card ends at 1682px.
     */
    private void fitExpandedLyrics() {
        try {
            android.view.View card = findViewById(R.id.lyrics_card);
            android.view.View actions = findViewById(R.id.np_actions);
            if (!lyricsExpanded || card == null || actions == null
                    || !(card.getParent() instanceof android.view.View)) return;
            android.view.View stage = (android.view.View) card.getParent();
            int[] a = new int[2];
            int[] s = new int[2];
            actions.getLocationInWindow(a);
            stage.getLocationInWindow(s);
            int lift = a[1] - s[1];
            int reach = stage.getHeight() - lift + Design.dpi(getContext(), 6);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) card.getLayoutParams();
            // The positive check skips impossible margins, and the 1px tolerance avoids needless
            // resets, each of which requests a layout that can fire lyricsFollow again.
            if (reach > 0 && Math.abs(p.bottomMargin - reach) > 1) {
                p.bottomMargin = reach;
                card.setLayoutParams(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the overlay in reverse order of opening: stop the lyrics, hide the card, bring back
     * the art while collapsing the card, then return scrolling to panelScrollable.
     */
    public void hideLyricsOverlay() {
        try {
            if (songLyricsView != null) songLyricsView.hideLyrics();
            if (lyricsCard != null) lyricsCard.setVisibility(View.GONE);
            showArtBehindLyrics(true);
            if (((Main) getContext()).slidingLayout != null && bigInnerContainerView != null)
                ((Main) getContext()).slidingLayout.setScrollableView(panelScrollable());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initFooterDesign(int color) {
        try {
            ColorUtils.blendARGB(color, Color.BLACK, 0.5f);
            LinearLayout footer_container = findViewById(R.id.footer_container);
            LinearLayout infoCarMode_ll = findViewById(R.id.infoCarMode_ll);
            LinearLayout infoCarMode2_ll = findViewById(R.id.infoCarMode2_ll);

            // Only the legacy portrait layout gets the top-rounded background tinted with the
            // primary colour; the redesign and landscape keep their own.
            if (MusicPlayingHelper.getScreenOrientation(new WeakReference((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT
                    && findViewById(R.id.np_tuning) == null) {
                Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_top_rounded));
                DrawableCompat.setTint(drawable, Constants.primaryColor);
                infoCarMode_ll.setBackground(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs repeat and shuffle, then gives each seek bar its own SeekListener, flagged by which
     * bar it belongs to.
     */
    private void initPlayersAndButtons() {
        Log.d(TAG, "initPlayersAndButtons");
        handleSmallPlayerRepeatButtonUi();
        handleSmallPlayerShuffleUi();

        try {
            playerView.songProgressBar.setOnProgressChangeListener(new SeekListener(true));

            bigSeekBar.setOnProgressChangeListener(new SeekListener(false));
        } catch (Exception e) {

        }
    }

    /**
     * Delay after the last non-drag progress change before committing, so a burst of steps seeks
     * only once.
     */
    private static final long KEY_SEEK_SETTLE_MS = 180;

    /**
     * Target position waiting for commitSeek; -1 means none.
     */
    private int pendingSeekMs = -1;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch; while set, progress changes wait
     * for the stop instead of the settle timer.
     */
    private volatile boolean userDraggingSeek;

    // Commits the pending seek once non-drag input has settled.
    private final Runnable settledSeek = this::commitSeek;

    /**
     * Listener for one seek bar, with small true for the mini player's bar. User moves are copied
     * to the other bar and both time labels, and the position is queued for commitSeek.
     */
    private final class SeekListener implements DiscreteSeekBar.OnProgressChangeListener {

        private final boolean small;

        SeekListener(boolean small) {
            this.small = small;
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar s, int p, boolean fromUser) {
            // Programmatic updates are ignored, so mirroring into the other bar can't echo back
            // here.
            if (!fromUser) return;
            try {
                if (small) {
                    bigSeekBar.setProgress(p);
                } else {
                    playerView.songProgressBar.setProgress(p);
                }
                long ms = p;
                String label = TimeUtilities.microSecondsToTimer(ms);
                carTimeText.setText(label);
                playerView.songCurrentDurationLabel.setText(label);

                // Lyrics jump to the new time only for moves on the mini player's bar while the
                // overlay is open.
                if (small && songLyricsView != null && isLyricsOverlayVisible()
                        && songLyricsView.lyricsTextViewAdvanced != null) {
                    songLyricsView.lyricsTextViewAdvanced.forceScrollToTime(ms);
                }

                // Each change replaces the target and restarts the settle timer. Example: key
                // steps at 0, 100 and 200ms commit once, at 380ms, with the last value; during a
                // drag no timer is posted and the touch stop commits.
                pendingSeekMs = p;
                removeCallbacks(settledSeek);
                if (!userDraggingSeek) postDelayed(settledSeek, KEY_SEEK_SETTLE_MS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar s) {
            // A drag cancels any pending settle timer, so an earlier key step can't seek mid-drag.
            userDraggingSeek = true;
            removeCallbacks(settledSeek);
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar s) {
            userDraggingSeek = false;
            commitSeek();
        }
    }

    /**
     * Takes and clears the target before seeking, so the settle timer and a drag stop together
     * seek at most once; -1 means nothing to do. After seeking it puts the player into the play
     * state.
     */
    private void commitSeek() {
        removeCallbacks(settledSeek);
        int ms = pendingSeekMs;
        pendingSeekMs = -1;
        if (ms < 0) return;
        try {
            MusicService.player.seekTo(ms, true);
            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PLAY.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while dragging or while a seek waits to commit; renderRemoteTick checks it so remote
     * updates don't move the bars under the user.
     */
    public boolean isUserSeeking() {
        return userDraggingSeek || pendingSeekMs >= 0;
    }

    /**
     * Refreshes the whole panel for the selected song 200ms later on the main-thread delayed
     * executor; synchronized covers only the scheduling, not the delayed run. Nothing happens if
     * no song is selected by then.
     */
    public synchronized void initDetails() {
        Log.d(TAG, "initDetails");
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Constants.selectedSongToPlay == null) {
                            return;
                        }

                        if (carDetailsContainer != null && carDetailsContainer.getVisibility() != View.VISIBLE) {
                            carDetailsContainer.setVisibility(View.VISIBLE);
                        }

                        Log.d(TAG, "title: " + Constants.selectedSongToPlay.getTitle());
                        Log.d(TAG, "artist: " + Constants.selectedSongToPlay.getArtist());

                        // Order: seek listeners and repeat/shuffle, source label, lyrics, play,
                        // bypass, repeat, shuffle, artwork, control set, favourites, banners, then
                        // the keep-screen icon.
                        initPlayersAndButtons();

                        setFrom();

                        handleBigPlayerLyricsUI();

                        handleSmallPlayerPlayButtonUi(false);

                        handleSmallPlayerSongBypassUi(false, false);

                        handleSmallPlayerRepeatButtonUi();

                        handleSmallPlayerShuffleUi();

                        setOneTimeViewAlbumCover(Constants.selectedSongToPlay);

                        showHideButtonsLayout();

                        initFavorites();

                        handleCastBarUi();

                        Log.w(TAG, "isKeepScreen: " + Constants.isKeepScreen);
                        if (Constants.isKeepScreen)
                            keepScreenBig.setImageResource(R.drawable.screen_keep);
                        else keepScreenBig.setImageResource(R.drawable.screen_dont_keep_light);

                        if (mediaActionHelper == null) {
                            mediaActionHelper = new MediaActionHelper(nextBig, previousBig);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the playlists grid only when the context is Main, the page and pager exist, no
     * playlist is open, and TabsManager maps the pager's current tab to the playlists type.
     */
    private void refreshPlaylistsGridIfVisible() {
        try {
            if (!(getContext() instanceof Main)) {
                return;
            }

            Main activity = (Main) getContext();
            if (activity.playListPage == null || activity.viewPager == null) {
                return;
            }

            if (Constants.currentlySelectedPlayList != null) {
                return;
            }

            int index = activity.viewPager.getCurrentItem();
            if (TabsManager.getTypeForPosition(MusicService.localDataBase, index) == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
                activity.playListPage.initPlayLists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the filled heart tinted with the palette's media colour when the current station,
     * matched by stationuuid, or the current song is a favourite, else the outline heart tinted
     * background_light; alpha and old filters are reset every time.
     */
    public void initFavorites() {
        Log.d(TAG, "initFavorites");
        try {
            if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {

                RadioPage frag = ((Main) getContext()).radioPage;
                StreamingPlaylistItem st = frag.currentStreamingPlaylistItem;

                if (MusicService.localDataBase.getList("favourite_radio_stations") != null &&
                        MusicService.localDataBase.getList("favourite_radio_stations").size() > 0) {

                    Log.d(TAG, "initFavorites has favorites: " + MusicService.localDataBase.getList("favourite_radio_stations").size());

                    if (MusicService.localDataBase.getList("favourite_radio_stations").contains(st.getItemJson().optString("stationuuid"))) {
                        Log.d(TAG, "initFavorites contains");
                        songFavorites.setAlpha(1f);
                        songFavorites.clearColorFilter();
                        songFavorites.setImageResource(R.drawable.ms_favorite_fill);
                        songFavorites.setColorFilter(Design.palette().media);
                    } else {
                        Log.d(TAG, "initFavorites not contains");
                        songFavorites.setAlpha(1f);
                        songFavorites.clearColorFilter();
                        songFavorites.setImageResource(R.drawable.ms_favorite);
                        songFavorites.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                    }
                } else {
                    songFavorites.setAlpha(1f);
                    songFavorites.clearColorFilter();
                    songFavorites.setImageResource(R.drawable.ms_favorite);
                    songFavorites.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                }
            } else {

                if (Constants.selectedSongToPlay != null && PlayListsManager.isSongInFavorites(getContext(), Constants.selectedSongToPlay.getId())) {
                    songFavorites.setAlpha(1f);
                    songFavorites.clearColorFilter();
                    songFavorites.setImageResource(R.drawable.ms_favorite_fill);
                    songFavorites.setColorFilter(Design.palette().media);
                } else {
                    songFavorites.setAlpha(1f);
                    songFavorites.clearColorFilter();
                    songFavorites.setImageResource(R.drawable.ms_favorite);
                    songFavorites.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.background_light));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the control set between radio and local playback, then lets the mini player do the
     * same. Radio makes the transport buttons INVISIBLE, keeping the row's spacing, and removes
     * edit, add-to-playlist and equalizer.
     */
    private void showHideButtonsLayout() {
        try {
            Log.d(TAG, "showHideButtonsLayout: " + MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG));
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {

                nextBig.setVisibility(View.INVISIBLE);
                previousBig.setVisibility(View.INVISIBLE);
                repeatBig.setVisibility(View.INVISIBLE);
                shuffleBig.setVisibility(View.INVISIBLE);
                songEdit.setVisibility(View.GONE);
                songAddToPlaylist.setVisibility(View.GONE);
                songEqualizer.setVisibility(View.GONE);
                try {
                    // Radio lyrics show only in portrait with metadata carrying lyrics or a track,
                    // and the bio only with a non-empty artist; a metadata failure hides both.
                    RadioApiMetadata meta = RadioApiHelper.getCurrentMetadata();
                    boolean hasMeta = meta != null && (meta.hasLyrics() || meta.hasTrack());
                    boolean portrait = MusicPlayingHelper.getScreenOrientation(
                            new WeakReference((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT;
                    lyricsBig.setVisibility((portrait && hasMeta) ? VISIBLE : GONE);
                    boolean hasArtist = meta != null && meta.artist != null && meta.artist.length() > 0;
                    bioBig.setVisibility(hasArtist ? VISIBLE : GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    lyricsBig.setVisibility(GONE);
                    bioBig.setVisibility(GONE);
                }

                carTagsText.setVisibility(View.VISIBLE);
                carTagsText2.setVisibility(View.VISIBLE);

                android.view.View upnextBtn = findViewById(R.id.np_upnext);
                if (upnextBtn != null) upnextBtn.setVisibility(View.GONE);
                ((View) playerBigSeekContainer.getParent()).setVisibility(View.GONE);
                ((View) nextSongView.getParent()).setVisibility(View.GONE);
                setNextLine(null);
            } else {
                nextBig.setVisibility(View.VISIBLE);
                previousBig.setVisibility(View.VISIBLE);
                repeatBig.setVisibility(View.VISIBLE);
                shuffleBig.setVisibility(View.VISIBLE);
                songEdit.setVisibility(View.VISIBLE);
                // Add-to-playlist stays hidden in both modes here.
                songAddToPlaylist.setVisibility(View.GONE);
                songEqualizer.setVisibility(View.VISIBLE);
                bioBig.setVisibility(View.GONE);

                carTagsText.setVisibility(View.GONE);
                carTagsText2.setVisibility(View.GONE);

                android.view.View upnextBtn = findViewById(R.id.np_upnext);
                if (upnextBtn != null) upnextBtn.setVisibility(View.VISIBLE);
                ((View) playerBigSeekContainer.getParent()).setVisibility(View.VISIBLE);

                // Lyrics button visibility follows the same portrait rule as init.
                if (MusicPlayingHelper.getScreenOrientation(new WeakReference((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {
                    if (Constants.selectedSongToPlay != null) {
                        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            lyricsBig.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    lyricsBig.setVisibility(View.GONE);
                }

                // The next-song preview is decided only in portrait with a player; without a
                // selected song or player, it and the next line are hidden.
                if (Constants.selectedSongToPlay != null && MusicService.player != null) {
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        if (MusicPlayingHelper.getScreenOrientation(new WeakReference((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT) {
                            nextSongView.decideNextSong();
                        }
                    } else {
                        ((View) nextSongView.getParent()).setVisibility(View.GONE);
                        setNextLine(null);
                    }
                } else {
                    ((View) nextSongView.getParent()).setVisibility(View.GONE);
                    setNextLine(null);
                }
            }

            // playerView is dereferenced here, so setSmallPlayerView must have run.
            playerView.showHideButtonsLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Durations are cast to int for the seek bar, so values beyond int range wrap there, while the
     * labels use the full long values.
     */
    public void initDurations(long songDuration, long currentDuration) {
        try {
            bigSeekBar.setMax((int) songDuration);
            bigSeekBar.setProgress((int) currentDuration);

            carDurationText.setText(TimeUtilities.microSecondsToTimer(songDuration));

            carTimeText.setText(TimeUtilities.microSecondsToTimer(currentDuration));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads artwork into the backdrop and the mini player's cover 200ms later on the main thread,
     * then the foreground square through setSmallAlbumCover. An art object equal to the last one
     * returns early and skips all three loads.
     */
    public void setOneTimeViewAlbumCover(Song song) {
        Log.d(TAG, "setOneTimeViewAlbumCover");
        try {
            if (song == null) {
                Log.d(TAG, "song is null");
                return;
            }

            if (songBigCover == null) {
                Log.d(TAG, "songBigCover is null");
                return;
            }

            final Object albumArt = song.getAlbumArtForDisplay(false);

            if (lastAlbumCover != null && lastAlbumCover.equals(albumArt)) {
                Log.d(TAG, "songBigCover is same");
                return;
            }

            lastAlbumCover = albumArt;

            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clearing first cancels any earlier request still in flight for these
                        // views, so a slower older load can't land after this one.
                        Glide.with(getContext()).clear(songBigCover);
                        Glide.with(getContext()).clear(playerView.albumCover);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        // On error, radio falls back to the station placeholder and songs to the
                        // track placeholder.
                        int placeHolderImage = MusicPlayingHelper.isRadioActive(song, TAG) ? R.drawable.default_station_thumb : R.drawable.default_thumb;

                        Log.d(TAG, "setOneTimeViewAlbumCover: " + albumArt);

                        // The redesign backdrop is decoded small: 240×240 on Android 12 and later,
                        // where RenderEffect blurs it, and 36×36 before, where stretching so small
                        // an image softens it instead. The crossfade lasts 350ms.
                        if (findViewById(R.id.np_shade) != null) {
                            RequestBuilder<Drawable> request = Glide.with(getContext())
                                    .load(albumArt)
                                    .centerCrop()
                                    .error(placeHolderImage)
                                    .transition(DrawableTransitionOptions.withCrossFade(350));
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? request.override(240, 240)
                                    : request.override(36, 36))
                                    .into(songBigCover);
                        } else {
                            Glide.with(getContext())
                                    .load(albumArt)
                                    .apply(ImageQualityHelper.heroCoverOptions(getContext(), songBigCover, albumArt))
                                    .centerCrop()
                                    .error(placeHolderImage)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(songBigCover);
                        }

                        // The mini player's cover shows a half-size thumbnail first, then the full
                        // request.
                        Glide.with(getContext())
                                .load(albumArt)
                                .apply(ImageQualityHelper.squareCoverOptions(getContext(), playerView.albumCover, albumArt))
                                .centerCrop()
                                .thumbnail(0.5f)
                                .error(placeHolderImage)
                                .into(playerView.albumCover);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            setSmallAlbumCover(song);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the foreground square cover 200ms later on the main thread, dimmed to 0.3 alpha until
     * the request is issued. The redesign rounds by 26dp and sizes from ds_big_art; the legacy
     * layout rounds by margins_light_theme and sizes from the view.
     */
    public void setSmallAlbumCover(Song song) {
        Log.d(TAG, "setSmallAlbumCover");
        if (song == null) {
            Log.d(TAG, "song is null");
            return;
        }

        songCover.setAlpha(0.3f);
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int placeHolderImage = MusicPlayingHelper.isRadioActive(song, TAG) ? R.drawable.default_station_thumb : R.drawable.default_thumb;

                        int roundedPx = findViewById(R.id.np_art_frame) != null
                                ? Design.dpi(getContext(), 26)
                                : (int) getContext().getResources().getDimension(R.dimen.margins_light_theme);

                        // FitCenter, CenterCrop and RoundedCorners run in that order, so the
                        // corners are cut from the cropped square.
                        final MultiTransformation multiCenterCrop = new MultiTransformation(
                                new FitCenter(), new CenterCrop(), new RoundedCorners(roundedPx));

                        DrawableCrossFadeFactory factory =
                                new DrawableCrossFadeFactory.Builder()
                                        .setCrossFadeEnabled(true)
                                        .build();

                        final Object albumArt = song.getAlbumArtForDisplay(false);
                        Log.d(TAG, "setSmallAlbumCover: " + albumArt);

                        Glide.with(getContext())
                                .load(albumArt)
                                .apply(findViewById(R.id.np_art_frame) != null
                                        ? ImageQualityHelper.squareCoverOptions(getContext(),
                                        (int) getResources().getDimension(R.dimen.ds_big_art), albumArt)
                                        : ImageQualityHelper.squareCoverOptions(getContext(), songCover, albumArt))
                                .error(placeHolderImage)
                                .thumbnail(0.5f)
                                .transition(DrawableTransitionOptions.withCrossFade(factory))
                                .transform(multiCenterCrop)
                                .into(songCover);

                        // Alpha returns to 1 as soon as the request is started, not when the image
                        // arrives.
                        songCover.setAlpha(1.0f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The redesign ignores primaryColor and uses fixed white shades; the legacy layout tints
     * titles, albums and times with it.
     */
    public void decidePrimaryColorsAccordingToSong(int primaryColor) {
        Log.d(TAG, "decidePrimaryColorsAccordingToSong: " + primaryColor);

        try {
            if (findViewById(R.id.np_tuning) != null) {
                carAlbumText.setTextColor(0xB8FFFFFF);
                carAlbumText2.setTextColor(0xB8FFFFFF);
                carDurationText.setTextColor(0x80FFFFFF);
                carTimeText.setTextColor(0x80FFFFFF);
                carTagsText.setTextColor(0x80FFFFFF);
                carSongText.setTextColor(0xFFFFFFFF);
                carSongText2.setTextColor(0xFFFFFFFF);
                return;
            }

            carSongText.setTextColor(primaryColor);
            carSongText2.setTextColor(primaryColor);
            carAlbumText.setTextColor(primaryColor);
            carAlbumText2.setTextColor(primaryColor);
            carDurationText.setTextColor(primaryColor);
            carTimeText.setTextColor(primaryColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int secondaryColor;

    /**
     * Tints transport icons and the seek bar. The redesign forces white, refreshes the repeat and
     * shuffle tints and reapplies the palette; the legacy layout uses secondaryColor plus a 50%
     * blend with black for the thumb's second colour. Example: 0xFF4080C0 blends to 0xFF204060.
     */
    public void decideSecondaryColorsAccordingToSong(int secondaryColor) {
        Log.d(TAG, "decideSecondaryColorsAccordingToSong");

        try {
            if (findViewById(R.id.np_tuning) != null) {
                this.secondaryColor = Color.WHITE;
                nextBig.setColorFilter(Color.WHITE);
                previousBig.setColorFilter(Color.WHITE);
                handleBigPlayerRepeatButton();
                applyShuffleTint();
                bigSeekBar.setIndicatorPopupEnabled(false);
                bigSeekBar.setThumbColor(Color.WHITE, Color.WHITE);
                bigSeekBar.setScrubberColor(Color.WHITE);
                bigSeekBar.setTrackColor(0x33FFFFFF);
                applyDesign();
                return;
            }

            // Stored for initProgressDesign, which reads the field rather than a parameter.
            this.secondaryColor = secondaryColor;

            nextBig.setColorFilter(secondaryColor);

            nextBig.setColorFilter(secondaryColor);
            previousBig.setColorFilter(secondaryColor);
            repeatBig.setColorFilter(secondaryColor);
            shuffleBig.setColorFilter(secondaryColor);

            playBig.setColorFilter(secondaryColor);

            ((ImageView) nextSongView.findViewById(R.id.next_playlist)).setColorFilter(secondaryColor);

            int darkColor = ColorUtils.blendARGB(secondaryColor, Color.BLACK, 0.5f);

            initProgressDesign(darkColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thumb colours are secondaryColor moved 35% toward white, and darkColor; the track follows
     * main_theme_color, with 0 giving background_light and anything else background_dark.
     */
    private void initProgressDesign(int darkColor) {
        try {
            Log.d(TAG, "initProgressDesign");
            bigSeekBar.setIndicatorPopupEnabled(false);
            bigSeekBar.setThumbColor(ColorUtils.blendARGB(secondaryColor, Color.WHITE, 0.35f), darkColor);
            bigSeekBar.setScrubberColor(secondaryColor);
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                bigSeekBar.setTrackColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            } else {
                bigSeekBar.setTrackColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the panel for a starting station: closes lyrics, shows the pause icon, switches to
     * the radio control set, refreshes text, play state and artwork, and updates the mini player.
     */
    public void radioStartUI() {
        try {
            if (Constants.selectedSongToPlay != null) {
                Log.d(TAG, "radioStartUI");
                Log.d(TAG, "title:" + Constants.selectedSongToPlay.getTitle());
                Log.d(TAG, "artist:" + Constants.selectedSongToPlay.getArtist());
                Log.d(TAG, "link:" + Constants.selectedSongToPlay.getAlbumArtLink());
            }
            hideLyricsOverlay();
            animateBigPlay(R.drawable.ms_pause_fill);
            showHideButtonsLayout();
            handleSmallPlayerTextUI();
            handleSmallPlayerPlayButtonUi(false);
            setOneTimeViewAlbumCover(Constants.selectedSongToPlay);
            playerView.updateRadio(Constants.selectedSongToPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On stop only the control set and play icons are refreshed, with setPlay true passed to both
     * players.
     */
    public void radioStopUI() {
        try {
            Log.d(TAG, "radioStopUI");
            showHideButtonsLayout();
            handleSmallPlayerPlayButtonUi(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the lyrics button and, if the overlay is open, reloads it for the current song;
     * otherwise Constants.disableGestures is cleared. Then counts one play per distinct key for
     * listening stats and analytics.
     */
    public void handleBigPlayerLyricsUI() {
        try {
            updateLyricsButtonState(Constants.selectedSongToPlay);

            try {
                if (songLyricsView != null && isLyricsOverlayVisible()) {
                    showLyricsOverlay(Constants.selectedSongToPlay);
                } else {
                    Constants.disableGestures = false;
                }
            } catch (Exception e) {
                Log.d("Playing Button", e.toString());
            }

            try {
                String key = Constants.selectedSongToPlay.getPath();
                // The key is the path, or the title when the path is null or empty.
                if (key == null || key.isEmpty()) key = Constants.selectedSongToPlay.getTitle();
                // Repeated refreshes for the same song count once; a different song, or the same
                // one after another, counts again.
                if (key != null && !key.equals(lastLoggedPlayedKey)) {
                    lastLoggedPlayedKey = key;
                    ListeningStatsView.recordSongPlayed(getContext(), Constants.selectedSongToPlay);
                    managers.background.AnalyticsHelper.logSongPlayed(getContext(),
                            managers.cast.MusicServiceGate.resolveCurrentTargetHz());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key of the last song counted as played.
     */
    private String lastLoggedPlayedKey = null;

    /**
     * Id of the most recent lyrics lookup; results for any other id are dropped.
     */
    private String mLastLyricsCheckSongId = null;

    /**
     * Sets the button to no-lyrics at once, looks lyrics up on the thread pool, and applies the
     * answer on the main thread only if this song is still the latest lookup. Radio or a null song
     * stays no-lyrics, and a lookup failure counts as none.
     */
    private void updateLyricsButtonState(Song song) {
        try {
            if (lyricsBig == null) return;

            if (song == null || MusicPlayingHelper.isRadioActive(song, TAG)) {
                applyLyricsButtonState(false);
                return;
            }

            final String songId = song.getId();

            applyLyricsButtonState(false);
            mLastLyricsCheckSongId = songId;

            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    boolean has;
                    try {
                        String l = song.getLyrics(getContext());
                        has = (l != null && l.trim().length() > 0);
                    } catch (Exception e) {
                        Log.e(TAG, "lyrics availability lookup failed", e);
                        has = false;
                    }
                    final boolean hasLyrics = has;
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Ignore results for a song that is no longer current
                            if (songId != null && songId.equals(mLastLyricsCheckSongId)) {
                                applyLyricsButtonState(hasLyrics);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updateLyricsButtonState error", e);
        }
    }

    /**
     * Redesign (np_actions present): a 24dp lyrics icon on top with no background, tinted with the
     * media colour when lyrics exist. Legacy: a primary-tinted rounded background and an 18dp icon
     * at the start, a check when lyrics exist, tinted white at alpha 204. Both end the content
     * description with (available) or (none).
     */
    private void applyLyricsButtonState(boolean hasLyrics) {
        android.view.View actions = findViewById(R.id.np_actions);
        if (actions != null) {
            try {
                lyricsBig.setBackgroundResource(0);
                android.graphics.drawable.Drawable d = AppCompatResources.getDrawable(getContext(), R.drawable.ms_lyrics);
                if (d != null) {
                    // mutate keeps the tint from reaching other users of the same drawable.
                    d = d.mutate();
                    androidx.core.graphics.drawable.DrawableCompat.setTint(d, hasLyrics
                            ? Design.palette().media : -1);
                    int sz = Design.dpi(getContext(), 24);
                    d.setBounds(0, 0, sz, sz);
                }
                // The tint list is cleared so it doesn't override the tint set on the drawable
                // above.
                androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(lyricsBig, null);
                lyricsBig.setCompoundDrawablesRelative(null, d, null, null);
                lyricsBig.setContentDescription(getResources().getString(R.string.lyrics)
                        + (hasLyrics ? " (available)" : " (none)"));
            } catch (Exception e) {
                Log.e(TAG, "applyLyricsButtonState error", e);
            }
            return;
        }
        try {
            android.graphics.drawable.Drawable bg = DrawableCompat.wrap(
                    ContextCompat.getDrawable(getContext(), R.drawable.white_rounded));
            DrawableCompat.setTint(bg, Constants.primaryColor);
            lyricsBig.setBackground(bg);

            int tint = ColorUtils.setAlphaComponent(Color.WHITE, 204);
            int icon = hasLyrics ? R.drawable.ic_check : R.drawable.ic_lyrics;
            Drawable d = AppCompatResources.getDrawable(getContext(), icon);
            if (d != null) {
                d = d.mutate();
                DrawableCompat.setTint(d, tint);
                int sz = (int) (18 * getResources().getDisplayMetrics().density);
                d.setBounds(0, 0, sz, sz);
            }
            lyricsBig.setCompoundDrawablesRelative(d, null, null, null);
            lyricsBig.setCompoundDrawablePadding((int) (6 * getResources().getDisplayMetrics().density));
            lyricsBig.setContentDescription(getResources().getString(R.string.lyrics)
                    + (hasLyrics ? " (available)" : " (none)"));
        } catch (Exception e) {
            Log.e(TAG, "applyLyricsButtonState error", e);
        }
    }

    /**
     * Writes title and album into both text sets, sets up the title marquee after the next layout,
     * and for radio shows the station's tags.
     */
    public void handleBigPlayerTextUI() {
        try {
            carSongText.setText(Constants.selectedSongToPlay.getTitle());
            carSongText2.setText(Constants.selectedSongToPlay.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The listener removes itself after its first run, so each call configures the marquee
            // once: width fixed one pixel below the measured width, selected (TextView scrolls a
            // marquee only when selected or focused), single line, repeating forever.
            carSongText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        int width = carSongText.getMeasuredWidth() - 1;
                        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) carSongText.getLayoutParams());
                        params.width = width;
                        carSongText.setLayoutParams(params);

                        carSongText.setSelected(true);
                        carSongText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        carSongText.setSingleLine(true);
                        carSongText.setMarqueeRepeatLimit(-1);

                        carSongText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            carAlbumText.setText(Constants.selectedSongToPlay.getAlbum());
            carAlbumText2.setText(Constants.selectedSongToPlay.getAlbum());

            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                RadioPage frag = ((Main) getContext()).radioPage;
                StreamingPlaylistItem st = frag.currentStreamingPlaylistItem;

                carTagsText.setText(st.getItemTags());
                carTagsText2.setText(st.getItemTags());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the play or pause icon and keeps the lyric loop in step: anything playing, or an
     * unpaused local player, shows pause and runs the loop; paused radio and every other case show
     * play and pause it, so setPlay doesn't change the result. Finishes by updating the
     * visualizers.
     */
    public void handleBigPlayerPlayButtonUi(boolean setPlay) {
        try {
            Log.d(TAG, "handleBigPlayerPlayButtonUi setPlay " + setPlay);
            boolean isRadioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isRadioPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
            boolean isMusicActive = MusicService.player != null;
            boolean isMusicPaused = MusicService.player != null && MusicService.player.isPlayerPaused();

            Log.d(TAG, "Player paused: " + isMusicPaused);

            if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                animateBigPlay(R.drawable.ms_pause_fill);
                if (isLyricsOverlayVisible()) {
                    songLyricsView.lyricUpdateLoop();
                }
            } else if (isRadioActive && isRadioPaused) {
                animateBigPlay(R.drawable.ms_play_arrow_fill);
                if (isLyricsOverlayVisible()) {
                    songLyricsView.lyricPauseLoop();
                }
            } else if (isMusicActive && !isMusicPaused) {
                animateBigPlay(R.drawable.ms_pause_fill);
                if (isLyricsOverlayVisible()) {
                    songLyricsView.lyricUpdateLoop();
                }
            } else if (setPlay) {
                animateBigPlay(R.drawable.ms_play_arrow_fill);
                if (isLyricsOverlayVisible()) {
                    songLyricsView.lyricPauseLoop();
                }
            } else {
                animateBigPlay(R.drawable.ms_play_arrow_fill);
                if (isLyricsOverlayVisible()) {
                    songLyricsView.lyricPauseLoop();
                }
            }

            applyBigPlayerVisualizer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the small visualizer for setting 0 and the full one for 1; any other setting, or a
     * player not actually playing, hides both.
     */
    public void applyBigPlayerVisualizer() {
        try {
            int visualiserSelect = MusicService.localDataBase.getInt("visualiser_select");
            boolean isPlaying = MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)
                    && MusicService.player != null
                    && MusicService.player.isPlayerPlaying();

            if (isPlaying && visualiserSelect == 0) {
                showBigPlayerVisualizer(bigPlayerVisualizerSmall);
                hideBigPlayerVisualizer(bigPlayerVisualizerFull);
            } else if (isPlaying && visualiserSelect == 1) {
                hideBigPlayerVisualizer(bigPlayerVisualizerSmall);
                showBigPlayerVisualizer(bigPlayerVisualizerFull);
            } else {
                hideBigPlayerVisualizer(bigPlayerVisualizerSmall);
                hideBigPlayerVisualizer(bigPlayerVisualizerFull);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visibility and running state change together: shown then resumed here, paused then hidden
     * below.
     */
    private void showBigPlayerVisualizer(BassVisualizer visualizer) {
        if (visualizer != null) {
            try {
                visualizer.setVisibility(View.VISIBLE);
                visualizer.resume(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void hideBigPlayerVisualizer(BassVisualizer visualizer) {
        if (visualizer != null) {
            try {
                visualizer.pause(false);
                visualizer.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redesign: repeat-one icon for 1, plain repeat otherwise, tinted with the media colour unless
     * 0. Legacy: a separate icon for 1, for 2, and for any other value.
     */
    public void handleBigPlayerRepeatButton() {
        try {
            if (findViewById(R.id.np_tuning) != null) {
                repeatBig.setImageResource(Constants.isRepeat == 1 ? R.drawable.ms_repeat_one : R.drawable.ms_repeat);
                repeatBig.setColorFilter(Constants.isRepeat == 0 ? 0xB8FFFFFF : Design.palette().media);
                return;
            }
            if (Constants.isRepeat == 1) {
                repeatBig.setImageResource(R.drawable.img_btn_repeat_1);
            } else if (Constants.isRepeat == 2) {
                repeatBig.setImageResource(R.drawable.btn_repeat_focused);
            } else {
                repeatBig.setImageResource(R.drawable.btn_repeat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 200ms later on the main thread. Outside radio with the panel expanded or anchored, it
     * hands scrolling back when lyrics are closed and refreshes the next-song preview; otherwise
     * it hides the preview and next line. Then sets the shuffle icon for the layout.
     */
    public synchronized void handleBigPlayerShuffleButton() {
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadDelayedExecutor(200).execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "handleBigPlayerShuffleButton");
                    try {
                        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                                ((Main) getContext()).slidingLayout != null &&
                                (((Main) getContext()).slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                                        ((Main) getContext()).slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                            if (!isLyricsOverlayVisible()) {
                                ((Main) getContext()).slidingLayout.setScrollableView(panelScrollable());
                            }
                            nextSongView.decideNextSong();
                        } else {
                            ((View) nextSongView.getParent()).setVisibility(View.GONE);
                            setNextLine(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (findViewById(R.id.np_tuning) != null) {
                            applyShuffleTint();
                        } else if (Constants.isShuffle) {
                            shuffleBig.setImageResource(R.drawable.btn_shuffle_focused);
                        } else {
                            shuffleBig.setImageResource(R.drawable.btn_shuffle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On shuffle the icon takes the palette's media colour.
     */
    private void applyShuffleTint() {
        try {
            shuffleBig.setImageResource(R.drawable.ms_shuffle);
            shuffleBig.setColorFilter(Constants.isShuffle ? Design.palette().media : 0xB8FFFFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the tuning segments, then labels the big tuning chip as bypassed or active;
     * without a player or a selected song the chip keeps its text.
     */
    public void handleBigPlayerBypassButton() {
        if (tuningSegments != null) tuningSegments.refresh();
        String text;
        try {
            if (MusicService.player != null) {
                boolean bypassStatus = MusicService.player.isBypassedPitch();
                if (Constants.selectedSongToPlay != null) {
                    if (bypassStatus) {
                        text = PlayerUiHelper.getBypassedTuningLabel(getContext());
                        PlayerUiHelper.applyTuningChip(bypassBig, false, text);
                    } else {
                        text = PlayerUiHelper.getActiveTuningLabel(getContext());
                        PlayerUiHelper.applyTuningChip(bypassBig, true, text);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a selected song; a mini-player failure still lets the big text update.
     */
    public void handleSmallPlayerTextUI() {
        try {
            if (Constants.selectedSongToPlay != null) {

                try {
                    playerView.setPlayingText(Constants.selectedSongToPlay.getTitle(), Constants.selectedSongToPlay.getAlbum());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handleBigPlayerTextUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the next-song preview while radio is paused, then updates the mini and big play
     * buttons, in that order.
     */
    public void handleSmallPlayerPlayButtonUi(boolean setPlay) {
        try {
            Log.d(TAG, "handleSmallPlayerPlayButtonUi: " + setPlay);
            boolean isRadioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isRadioPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
            boolean isMusicActive = MusicService.player != null;
            boolean isMusicPaused = MusicService.player != null && MusicService.player.isPlayerPaused();

            Log.d(TAG, "Radio active: " + isRadioActive);
            Log.d(TAG, "Radio paused: " + isRadioPaused);
            Log.d(TAG, "Player active: " + isMusicActive);
            Log.d(TAG, "Player paused: " + isMusicPaused);

            if (isRadioActive && isRadioPaused) {
                Log.d(TAG, "btn_play");
                ((View) nextSongView.getParent()).setVisibility(View.GONE);
                setNextLine(null);
            }

            playerView.handlePlayerPlayButtonUi(setPlay);

            handleBigPlayerPlayButtonUi(setPlay);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads repeat from the stored "repeat" value into Constants.isRepeat before drawing; the
     * mini button shows repeat-one for 1 and the fg2 colour for 0.
     */
    public void handleSmallPlayerRepeatButtonUi() {
        try {
            Constants.isRepeat = MusicService.localDataBase.getInt("repeat");
            if (getContext() != null) {
                DesignPalette np = Design.palette();
                playerView.btnRepeat.setImageResource(Constants.isRepeat == 1 ? R.drawable.ms_repeat_one : R.drawable.ms_repeat);
                playerView.btnRepeat.setColorFilter(Constants.isRepeat == 0 ? np.fg2 : np.media);
            }
            handleBigPlayerRepeatButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With forceChangeUI, forcedBypassStatus is shown instead of the player's actual status.
     * Active tuning is bold and bypassed tuning normal. Nothing changes without a player, but
     * adapters are notified either way.
     */
    public void handleSmallPlayerSongBypassUi(boolean forceChangeUI, boolean forcedBypassStatus) {
        try {
            if (MusicService.player != null) {
                final boolean bypassStatus = MusicService.player.isBypassedPitch();
                Log.d(TAG, "handleSmallPlayerSongBypassUi: " + bypassStatus);
                String text;
                if (forceChangeUI) {
                    if (forcedBypassStatus) {
                        text = PlayerUiHelper.getBypassedTuningLabel(getContext());
                        PlayerUiHelper.applyTuningChip(playerView.bypass, false, text);
                        playerView.bypass.setTypeface(null, Typeface.NORMAL);
                    } else {
                        text = PlayerUiHelper.getActiveTuningLabel(getContext());
                        PlayerUiHelper.applyTuningChip(playerView.bypass, true, text);
                        playerView.bypass.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    if (bypassStatus) {
                        text = PlayerUiHelper.getBypassedTuningLabel(getContext());
                        PlayerUiHelper.applyTuningChip(playerView.bypass, false, text);
                        playerView.bypass.setTypeface(null, Typeface.NORMAL);
                    } else {
                        text = PlayerUiHelper.getActiveTuningLabel(getContext());
                        PlayerUiHelper.applyTuningChip(playerView.bypass, true, text);
                        playerView.bypass.setTypeface(null, Typeface.BOLD);
                    }
                }

                handleBigPlayerBypassButton();
            }

            PlayerUiHelper.notifyAllAdapters(new WeakReference<>((Main) getContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads shuffle from the stored "shuffle" flag and tints the mini button; the big button
     * follows 200ms later.
     */
    public void handleSmallPlayerShuffleUi() {
        try {
            Constants.isShuffle = MusicService.localDataBase.getBoolean("shuffle");
            playerView.btnShuffle.setImageResource(R.drawable.ms_shuffle);
            playerView.btnShuffle.setColorFilter(Constants.isShuffle ? Design.palette().media : Design.palette().fg2);
            handleBigPlayerShuffleButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The button's tag holds the last requested drawable id, so repeating a request does nothing.
     * The first call sets the static icon without animation; later changes play the morph drawable
     * and pop the button from 0.9 to full scale over 320ms with an overshoot. On failure the
     * requested drawable is set directly.
     */
    private void animateBigPlay(int state) {
        if (playBig.getTag() != null && playBig.getTag().equals(state)) {
            return;
        }
        boolean toPause = state == R.drawable.ms_pause_fill;
        boolean first = playBig.getTag() == null;
        playBig.setTag(state);
        try {
            if (first) {
                playBig.setImageResource(toPause ? R.drawable.vd_np_pause : R.drawable.vd_np_play);
                return;
            }
            int animRes = toPause ? R.drawable.avd_np_play_to_pause : R.drawable.avd_np_pause_to_play;
            Drawable anim = ContextCompat.getDrawable(getContext(), animRes);
            playBig.setImageDrawable(anim);
            if (anim instanceof Animatable) {
                ((Animatable) anim).start();
            }
            playBig.animate().cancel();
            playBig.setScaleX(0.9f);
            playBig.setScaleY(0.9f);
            playBig.animate().scaleX(1f).scaleY(1f).setDuration(320)
                    .setInterpolator(new OvershootInterpolator(2.2f)).start();
        } catch (Exception e) {
            e.printStackTrace();
            playBig.setImageResource(state);
        }
    }

    /**
     * Returns the string with every "432" replaced by "528" when whichPitch is the LOVE value;
     * NONE and other values leave it unchanged.
     */
    private String getStringByVersion(int stringId) {
        String toReturn = getContext().getString(stringId);

        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                toReturn = toReturn.replaceAll("432", "528");
            }
        }

        return toReturn;
    }

    /**
     * Cast and Bluetooth banner views, assigned in init after initRedesignActions; handleCastBarUi
     * returns early while castBarContainer is null.
     */
    private LinearLayout castBarContainer;
    private TextView castBarLabel;
    private TextView castBarStop;
    private LinearLayout btBarContainer;
    private TextView btBarLabel;

    /**
     * Each callback hops to the UI thread with post. A session change clears the tick and
     * audibility caches so the next tick repaints fully, then refreshes banners and play buttons.
     */
    private final CastEngine.Listener castEngineListener = new CastEngine.Listener() {
        @Override
        public void onSessionChanged(CastEngine.SessionState s, CastDevice432 d) {
            post(new Runnable() {
                @Override
                public void run() {
                    lastRemoteTickSecond = -1;
                    lastRemoteAudible = null;
                    handleCastBarUi();
                    handleSmallPlayerPlayButtonUi(false);
                }
            });
        }

        @Override
        public void onRemotePositionChanged(final long positionMs) {
            // shouldRenderRemoteTick compares with the last rendered tick before anything is
            // posted, so rejected positions cost no UI work.
            if (!CastSheetDiagnostics.shouldRenderRemoteTick(lastRemoteTickSecond, positionMs)) return;
            lastRemoteTickSecond = CastSheetDiagnostics.remoteTickSecond(positionMs);
            post(new Runnable() {
                @Override
                public void run() {
                    renderRemoteTick(positionMs);
                }
            });
        }

        @Override
        public void onDevicesChanged() {}
    };

    /**
     * Calls handleCastBarUi when audio outputs change; started on attach and stopped on detach.
     */
    private final managers.receivers.AudioOutputsWatcher outputsWatcher =
            new managers.receivers.AudioOutputsWatcher(this::handleCastBarUi);

    /**
     * Last rendered remote tick, -1 for none; volatile because the listener callback reads and
     * writes it before posting.
     */
    private volatile long lastRemoteTickSecond = -1;
    /**
     * Last known remote playing state; null forces a play-button refresh on the next tick.
     */
    private Boolean lastRemoteAudible;

    /**
     * Shows the cast bar with the device name, the target Hz label and, when available, the song
     * label from castNowPlayingLabel; shows the Bluetooth banner when decideBtBanner says so. If a
     * bar just disappeared, the squeeze is recomputed for the freed height. Then updates the mini
     * player's cast UI and the toolbar banner.
     */
    public void handleCastBarUi() {
        try {
            CastEngine e = CastEngine.peekInstance();
            boolean sessionActive = e != null && e.isSessionActive();
            if (castBarContainer == null) return;
            boolean barsWereOn = castBarContainer.getVisibility() == android.view.View.VISIBLE
                    || (btBarContainer != null && btBarContainer.getVisibility() == android.view.View.VISIBLE);
            if (sessionActive && e.getActiveDevice() != null) {
                String target = e.getActiveDevice().name + " · "
                        + CastSheetView.targetHzLabel();
                String media = castNowPlayingLabel();
                // Without a song label the text is casting_to followed by the target.
                castBarLabel.setText(media != null
                        ? getContext().getString(R.string.casting_to_media, target, media)
                        : getContext().getString(R.string.casting_to) + " " + target);
                castBarContainer.setVisibility(android.view.View.VISIBLE);
            } else {
                castBarContainer.setVisibility(android.view.View.GONE);
            }
            try {
                if (btBarContainer != null) {
                    CastSheetDiagnostics.BtBannerState bt = CastSheetDiagnostics.decideBtBanner(
                            CastSheetDiagnostics.bluetoothPlaysNow(getContext()),
                            sessionActive,
                            false,
                            CastSheetDiagnostics.sanitizeBtDeviceName(
                                    CastSheetDiagnostics.resolveBtDeviceName(getContext()),
                                    android.os.Build.MODEL,
                                    android.os.Build.MANUFACTURER),
                            CastSheetView.targetHzLabel());
                    if (bt.visible) {
                        btBarLabel.setText(getContext().getString(R.string.cast_bt_banner_label, bt.target));
                        btBarContainer.setVisibility(android.view.View.VISIBLE);
                    } else {
                        btBarContainer.setVisibility(android.view.View.GONE);
                    }
                }
            } catch (Exception btEx) {
                btEx.printStackTrace();
            }
            boolean nowOn = castBarContainer.getVisibility() == android.view.View.VISIBLE
                    || (btBarContainer != null
                    && btBarContainer.getVisibility() == android.view.View.VISIBLE);
            if (barsWereOn && !nowOn) remeasureSqueeze();
            if (playerView != null) playerView.handleMiniCastUi();
            try {
                ((Main) getContext()).toolbarHeaderView.decideCastBanner();
            } catch (Exception bannerEx) {
                bannerEx.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cast bar song label from the selected song's title and artist; null without a song or on
     * error.
     */
    static String castNowPlayingLabel() {
        try {
            if (Constants.selectedSongToPlay == null) return null;
            return CastEngine.icyTitleFor(
                    Constants.selectedSongToPlay.getTitle(),
                    Constants.selectedSongToPlay.getArtist());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies a remote position while casting: resyncs play buttons when the remote playing state
     * flips, skips radio, and maps position and duration into both seek bars and labels unless the
     * mapping is invalid or the user is seeking.
     */
    private void renderRemoteTick(long posMs) {
        try {
            CastEngine e = CastEngine.peekInstance();
            if (e == null || e.getState() != CastEngine.SessionState.CASTING) return;
            boolean playing = e.isRemotePlaying();
            if (lastRemoteAudible == null || lastRemoteAudible != playing) {
                lastRemoteAudible = playing;
                handleSmallPlayerPlayButtonUi(false);
            }
            boolean radio = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            if (radio) return;
            CastSheetDiagnostics.RemoteProgress p =
                    CastSheetDiagnostics.mapRemoteProgress(posMs, e.getRemoteDurationMs());
            if (!p.valid || isUserSeeking()) return;
            bigSeekBar.setMax(p.max);
            bigSeekBar.setProgress(p.progress);
            carTimeText.setText(p.positionLabel);
            carDurationText.setText(p.durationLabel);
            if (playerView != null) {
                playerView.songProgressBar.setMax(p.max);
                playerView.songProgressBar.setProgress(p.progress);
                playerView.songCurrentDurationLabel.setText(p.positionLabel);
                playerView.songTotalDurationLabel.setText(p.durationLabel);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Registers the listener and watcher, then repeats the banner pass, since state may have
     * changed while detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            CastEngine.getInstance(getContext()).addListener(castEngineListener);
            outputsWatcher.start(getContext());
            handleCastBarUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The watcher and listener are removed before the superclass detaches, so later callbacks
     * don't target this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        outputsWatcher.stop();
        try {
            CastEngine e = CastEngine.peekInstance();
            if (e != null) e.removeListener(castEngineListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Returns Main's extra container, or null when the context isn't Main.
     */
    public view.containers.ExtraViewContainer getExtraViewContainer() {
        try {
            return ((Main) getContext()).extraViewContainer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
