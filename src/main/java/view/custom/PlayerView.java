/*
 * Hosts the bottom mini/full music player: it inflates R.layout.view_player into itself, binds its
 * widgets to fields, tints them from Design.palette() and the Constants colors, and routes every
 * tap to MusicEventsManager, CastEngine or the hosting Main activity. Its state is shared with the
 * rest of the app through statics (Constants.selectedSongToPlay, isShuffle, isRepeat,
 * MusicService.player, MusicService.localDataBase), so most methods re-read that state rather than
 * keep their own. init must bind the views before anything else runs, because the color, click and
 * layout helpers dereference those fields. decidePlayerHeight switches between mini and full
 * layout from MiniPlayerRule and the "mini_player" preference. Each resulting layout pass runs
 * updatePlayerToPanel, which pushes a changed height to Main's sliding panel.
 */
package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.cast.engine.CastEngine;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.TimeUtilities;

import objects.Constants;
import objects.DesignPalette;
import objects.MiniPlayerRule;
import objects.PanelHintLogic;
import objects.Song;

import org.adw.samples.discreteseekbar.DiscreteSeekBar;

import view.containers.ExtraViewContainer;
import view.containers.SlidingUpPanelLayout;

/**
 * Its own onGlobalLayout does the same work as the anonymous listener registered in init: it
 * forwards to updatePlayerToPanel.
 */
public class PlayerView extends RelativeLayout implements
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Used as the log tag and also passed as the tag argument to the MusicPlayingHelper radio and
     * playback checks.
     */
    private String TAG = PlayerView.class.getName();

    // THE RELATIVE LAYOUT THAT IS GENERAL
    private LinearLayout player_layout;
    private LinearLayout playerRegularLayout;

    // SOME DISPLAY VIEWS THAT WE ALWAYS HAVE
    public ImageView albumCover;
    public TextView songLabel;
    public TextView albumName;
    /** Mini-player cast bar, shown while a cast session is active, with a
     *  Stop action. */
    private LinearLayout miniCastBar;
    private TextView miniCastLabel;
    private TextView miniCastStop;
    public DiscreteSeekBar songProgressBar;
    public TextView lyrics;
    // OTHER DETAILS
    public TextView songCurrentDurationLabel;
    public TextView songTotalDurationLabel;
    public TextView rate;
    public TextView kbps;
    public AppCompatTextView bypass;
    // THE LAYOUT FOR THE DETAILS
    // merged layout - the name of the song and info details
    private LinearLayout songDetailsContainer;
    // merged layout - ONLY THE NAME OF THE SONG
    private LinearLayout songNameContainer;
    // BUTTONS IN THE FIRST PANEL
    public ImageButton btnPlaylist;
    public ImageButton btnRepeat;
    public ImageButton btnPrevious;
    public ImageButton btnPlay;
    public ImageButton btnNext;
    public ImageButton btnShuffle;
    // MINIMIZE icon
    public ImageView hidePlayerDetails;
    // SECOND - A RADIO VIEW FOR LOADING PURPOSES
    public ProgressBar radioProgressBar;
    /**
     * Last non-zero measured height that was pushed to the sliding panel; updatePlayerToPanel
     * compares new heights against it.
     */
    public int height;
    public int width;

    /**
     * Null until setExtraViewContainer is called; the playlist button hands it to
     * AlertHelper.createEmptyPlayList.
     */
    private ExtraViewContainer extraViewContainer;
    /**
     * Created at most once, in setPlayingText, and only while pro or subscription is active.
     */
    private MediaActionHelper mediaActionHelper;

    /**
     * Every constructor funnels into init, so views are bound the same way whether the view is
     * built in code or from XML.
     */
    public PlayerView(Context context) {
        super(context);
        init();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();


    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();


    }

    /**
     * Order matters: initFirstButtonsLayout applies color filters first, and applyDesign (reached
     * through initRoundedBackDesign) then clears and retints the minimize arrow, so the arrow ends
     * with Design.tint rather than the fg3 color filter.
     */
    public void initPlayerColor() {
        initFirstButtonsLayout();

        // DESIGN THE SEEK BAR
        initProgressDesign();
        // DESIGN THE LAYOUT ITSELF
        initRoundedBackDesign();
    }



    private void init() {
        // Attaches the layout as children of this view, which is what lets the findViewById
        // lookups below resolve.
        inflate(getContext(), R.layout.view_player, this);

        // Each lookup is null-guarded, so a field already set is kept; any id missing from the
        // layout leaves its field null.
        if (player_layout == null)
            player_layout = (LinearLayout) this
                    .findViewById(R.id.player_layout);
        if (albumCover == null) {
            albumCover = (ImageView) this.findViewById(R.id.albumCover);
        }
        if (this.songLabel == null) {
            songLabel = (TextView) this.findViewById(R.id.songName);
        }
        if (this.albumName == null) {
            albumName = (TextView) this.findViewById(R.id.album_name);
        }
        // The three cast widgets are looked up together; the Stop wiring below only runs when the
        // stop label exists.
        if (miniCastBar == null) {
            miniCastBar = (LinearLayout) this.findViewById(R.id.mini_cast_bar);
            miniCastLabel = (TextView) this.findViewById(R.id.mini_cast_label);
            miniCastStop = (TextView) this.findViewById(R.id.mini_cast_stop);
        }
        // Stop ends the session when an engine instance already exists, without creating one, and
        // then refreshes the bar so it hides once the session is gone.
        if (miniCastStop != null) {
            miniCastStop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        CastEngine engine = CastEngine.peekInstance();
                        if (engine != null) {
                            engine.stopCasting();
                        }
                        handleMiniCastUi();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Also runs once at construction so a cast session already in progress shows its bar
            // immediately.
            handleMiniCastUi();
        }
        if (songProgressBar == null) {
            songProgressBar = (DiscreteSeekBar) this
                    .findViewById(R.id.songProgressBar);
        }
        if (lyrics == null) {
            lyrics = (TextView) this.findViewById(R.id.lyrics);
        }
        if (songCurrentDurationLabel == null) {
            songCurrentDurationLabel = (TextView) this
                    .findViewById(R.id.songCurrentDurationLabel);
        }
        if (songTotalDurationLabel == null) {
            songTotalDurationLabel = (TextView) this
                    .findViewById(R.id.songTotalDurationLabel);
        }
        if (bypass == null) {
            bypass = (AppCompatTextView) this.findViewById(R.id.bypass);
        }
        if (songDetailsContainer == null) {
            songDetailsContainer = (LinearLayout) this
                    .findViewById(R.id.songDetails_ll);
        }
        if (songNameContainer == null) {
            songNameContainer = (LinearLayout) this
                    .findViewById(R.id.song_name_ll);
        }
        if (hidePlayerDetails == null) {
            hidePlayerDetails = (ImageView) this
                    .findViewById(R.id.player_minimize);
        }
        if (btnPlay == null) {
            btnPlay = (ImageButton) this.findViewById(R.id.btnPlay);
        }
        if (btnNext == null) {
            btnNext = (ImageButton) this.findViewById(R.id.btnNext);
        }
        if (btnPrevious == null) {
            btnPrevious = (ImageButton) this.findViewById(R.id.btnPrevious);
        }
        if (btnRepeat == null) {
            btnRepeat = (ImageButton) this.findViewById(R.id.btnRepeat);
        }
        if (btnShuffle == null) {
            btnShuffle = (ImageButton) this.findViewById(R.id.btnShuffle);
        }
        if (btnPlaylist == null) {
            btnPlaylist = (ImageButton) this.findViewById(R.id.btnPlaylist);
        }
        if (playerRegularLayout == null) {
            playerRegularLayout = (LinearLayout) this
                    .findViewById(R.id.playerRegularLayout);

        }
        if (rate == null) {
            rate = (TextView) this.findViewById(R.id.rate);
        }
        if (kbps == null) {
            kbps = (TextView) this.findViewById(R.id.kbps);
        }

        // First-run default for mini-player mode. Runs before
        // decidePlayerHeight so fresh installs paint in mini mode on the
        // first frame. Guarded by both containsBoolean (don't clobber
        // existing prefs) and firstInstallTime==lastUpdateTime (only fire
        // for fresh installs, never for updates).
        seedFirstRunMiniDefault();

        // Hides the minimize arrow up front when radio is active, before the height decision at
        // the end of init reads the layout.
        decideMinimizeArrowVisibility();

        // radioProgressBar starts hidden with a 0..100 range.
        initRadio();

        // SETTING UP THE BUTTONS OF THE CARD VIEW AND PROGRESS BAR
        initPlayerColor();

        // LISTENERS FOR THE MEDIA CONTROLS
        initMediaControllersOnClicks();
        // SHOW HIDE PLAYER OR STUFF FOR RADIO
        showHideButtonsLayout();

        // KEEP THE SLIDING PANEL IN SYNC WITH THE PLAYER HEIGHT
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {
                            // Runs on every layout pass for the life of the view;
                            // updatePlayerToPanel does nothing unless the measured height actually
                            // changed.
                            updatePlayerToPanel();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Runs last so the mini or full layout is applied after colors, listeners and button
        // visibility are in place; false is passed as the showRegularPlayer argument to
        // MiniPlayerRule.
        decidePlayerHeight(false);
    }

    /** One-time first-run seed: if the user has never interacted with the mini
     *  preference and this is evidently a fresh install (firstInstallTime ==
     *  lastUpdateTime, which is false for upgrades), default to mini mode.
     *  Subsequent updates leave the prefs untouched — existing users keep state. */
    private void seedFirstRunMiniDefault() {
        try {
            // When the database is not ready yet the preference stays unset, so the seed is tried
            // again the next time a PlayerView is constructed.
            if (MusicService.localDataBase == null) return;
            if (MusicService.localDataBase.containsBoolean("mini_player")) return;

            PackageInfo info = getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            if (info.firstInstallTime == info.lastUpdateTime) {
                Log.d(TAG, "seedFirstRunMiniDefault - fresh install, defaulting to mini");
                MusicService.localDataBase.putBoolean("mini_player", true);
            }
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing, is swallowed and leaves the
            // preference unset.
            e.printStackTrace();
        }
    }

    /**
     * Null-guarded so it can be called from any refresh path, even if the arrow view was not
     * found.
     */
    public void decideMinimizeArrowVisibility() {
        try {
            if (hidePlayerDetails == null) {
                return;
            }

            boolean playingRadio = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);

            //do not show this button when radio is playing
            hidePlayerDetails.setVisibility(playingRadio ? GONE : VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates straight to applyDesign; kept as the entry point that initPlayerColor calls.
     */
    public void initRoundedBackDesign() {
        applyDesign();
    }

    /** Apply the active theme's DesignPalette to every static widget in this
     *  player. */
    public void applyDesign() {
        // The whole theming pass shares one try, so one failing widget stops the rest of the pass
        // from being styled.
        try {
            DesignPalette p = Design.palette();

            // Transparent parent so the card's rounded top is the only panel
            // surface.
            setBackgroundColor(Color.TRANSPARENT);

            if (player_layout != null) {
                // Hairline border so the mini-player card reads as a card.
                // Clipped so the cover image doesn't square off the rounded edge.
                player_layout.setBackground(Design.outlined(
                        getContext(), DesignPalette.alpha(p.sheet, 0.97f), p.line, 18, 1));
                player_layout.setClipToOutline(true);
            }

            View handle = findViewById(R.id.player_handle);
            if (handle != null) handle.setBackground(Design.pill(getContext(), p.fg3));

            Design.text(songLabel, p.fg);
            Design.text(albumName, p.fg3);
            Design.text((TextView) findViewById(R.id.radioSongLabel), p.fg);
            Design.text((TextView) findViewById(R.id.radioAlbumName), p.fg3);

            Design.text(miniCastLabel, p.fg2);
            Design.text(miniCastStop, p.primaryText);

            if (hidePlayerDetails != null) {
                hidePlayerDetails.clearColorFilter();
                Design.tint(hidePlayerDetails, p.fg3);
            }

            ImageButton miniPlay = (ImageButton) findViewById(R.id.btn_play_mini);
            if (miniPlay != null) {
                miniPlay.clearColorFilter();
                Design.tint(miniPlay, p.fg);
            }
            ProgressBar mini = (ProgressBar) findViewById(R.id.mini_progress);
            if (mini != null) {
                mini.setProgressTintList(ColorStateList.valueOf(p.fg));
                mini.setProgressBackgroundTintList(ColorStateList.valueOf(p.s3));
            }
            // Only seeds the chip when no chip state has been stored under tag_tuning_chip_state,
            // so a state set elsewhere is not overwritten on a theme refresh. The second argument
            // is true when pitch is not bypassed, and the label is chosen to match.
            if (bypass != null && bypass.getTag(R.id.tag_tuning_chip_state) == null) {
                boolean bypassed = MusicService.player != null
                        && MusicService.player.isBypassedPitch();
                PlayerUiHelper.applyTuningChip(bypass, !bypassed,
                        bypassed
                                ? PlayerUiHelper.getBypassedTuningLabel(getContext())
                                : PlayerUiHelper.getActiveTuningLabel(getContext()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRadio() {
        radioProgressBar = (ProgressBar) findViewById(R.id.progressBar2);
        // Range 0..100, hidden until radio loading makes it visible.
        radioProgressBar.setMax(100);
        radioProgressBar.setVisibility(INVISIBLE);
    }

    /**
     * Chooses primaryBottomColor when it is non-zero, otherwise primaryColor, and passes it to the
     * overload.
     */
    public void initFirstButtonsLayout() {
        int mainColor = Constants.primaryColor;
        if (Constants.primaryBottomColor != 0) {
            mainColor = Constants.primaryBottomColor;
        }
        initFirstButtonsLayout(mainColor);
    }

    /**
     * Tints come from the active palette: play uses the media color, next and previous use fg, and
     * repeat and shuffle use media when on and fg2 when off (repeat counts as off only when
     * isRepeat is 0). Playlist uses fg2 and the arrow fg3. The fields must already be bound, or
     * the first dereference throws.
     */
    public void initFirstButtonsLayout(int mainColor) {
        DesignPalette p = Design.palette();
        btnPlay.setColorFilter(p.media);
        btnNext.setColorFilter(p.fg);
        btnPrevious.setColorFilter(p.fg);
        //if no repeat make this button gray
        btnRepeat.setColorFilter((Constants.isRepeat == 0) ? p.fg2 : p.media);
        //if no shuffle make this button gray
        btnShuffle.setColorFilter(Constants.isShuffle ? p.media : p.fg2);
        btnPlaylist.setColorFilter(p.fg2);
        hidePlayerDetails.setColorFilter(p.fg3);
    }

    /**
     * Blends the base color 75% toward white when main_theme_color is 0, else 75% toward black.
     * For example, pure red 0xFFFF0000 blended toward white gives 0xFFFFBFBF. The same shade is
     * used for thumb and scrubber, and the track uses the platform light or dark background.
     */
    public void initProgressDesign() {
        try {
            int seekBarColor = Constants.primaryColor;
            if (Constants.primaryBottomColor != 0) {
                seekBarColor = Constants.primaryBottomColor;
            }
            int darkerShade = 0;
            // A null localDataBase throws here and is caught, leaving the seek bar with its layout
            // defaults.
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                darkerShade = ColorUtils.blendARGB(seekBarColor, Color.WHITE, 0.75f);
                //lighter
            } else {
                darkerShade = ColorUtils.blendARGB(seekBarColor, Color.BLACK, 0.75f);
                //darker
            }

            // Turns off the value bubble while dragging, since positions are shown in the duration
            // labels instead.
            songProgressBar.setIndicatorPopupEnabled(false);
            songProgressBar.setThumbColor(darkerShade, darkerShade);
            if (MusicService.localDataBase.getInt("main_theme_color") == 0) {
                songProgressBar.setScrubberColor(darkerShade);
                songProgressBar.setTrackColor(ContextCompat
                        .getColor(getContext(), android.R.color.background_light));
            } else {
                songProgressBar.setScrubberColor(darkerShade);
                songProgressBar.setTrackColor(ContextCompat
                        .getColor(getContext(), android.R.color.background_dark));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Portrait asks MiniPlayerRule whether to collapse. Any other result from
     * getScreenOrientation, including SQUARE, takes the landscape branch and always shows the full
     * layout.
     */
    public void decidePlayerHeight(boolean showRegularPlayer) {
        try {

            Log.d(TAG, "decidePlayerHeight: " + showRegularPlayer);
            if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                //PORTRAIT - collapse to mini if needed
                boolean shouldCollapse = MiniPlayerRule.mini(
                        true, showRegularPlayer, false,
                        MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG),
                        MusicService.localDataBase.getBoolean("mini_player"));
                if (shouldCollapse) {
                    // Collapsed state: the arrow is flipped, the name row is hidden and the mini
                    // play button is shown. Hiding the name row is also what lets
                    // updateMiniProgress show its line.
                    hidePlayerDetails.setRotation(180);
                    findViewById(R.id.general_name_rl).setVisibility(GONE);
                    findViewById(R.id.btn_play_mini).setVisibility(VISIBLE);
                    // The mini button just forwards to btnPlay, so both buttons share one
                    // play/pause decision path; the listener is replaced on each collapse.
                    findViewById(R.id.btn_play_mini).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                if (getContext() != null) {
                                    btnPlay.performClick();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    {
                        hidePlayerDetails.setRotation(0);
                        findViewById(R.id.general_name_rl).setVisibility(VISIBLE);
                        findViewById(R.id.btn_play_mini).setVisibility(GONE);
                        hideMiniProgress();
                    }
                }

            } else {
                //LANDSCAPE MODE
                hideMiniProgress();
                hidePlayerDetails.setRotation(0);
                findViewById(R.id.general_name_rl).setVisibility(VISIBLE);
                findViewById(R.id.btn_play_mini).setVisibility(GONE);
            }
            // The new layout pass fires the global layout listener, which is how the sliding panel
            // learns the new player height.
            requestLayout();
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in priority order: anything playing shows pause; radio active and paused shows
     * play; an existing, unpaused local player shows pause; every remaining case shows play.
     * forcePlayButton reaches the same icon as the final branch.
     */
    public void handlePlayerPlayButtonUi(boolean forcePlayButton) {
        //SOMETHING HAS CHANGED, UPDATE THE UI TO RELFECT THE OPPOSITE OPERATION
        try {
            Log.d(TAG, "handlePlayerPlayButtonUi: " + forcePlayButton);
            boolean isRadioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean isRadioPaused = MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
            boolean isPlayerActive = false;
            boolean isPlayerPaused = false;
            if (MusicService.player != null) {
                isPlayerActive = true;
            }

            if (MusicService.player != null && MusicService.player.isPlayerPaused()) {
                isPlayerPaused = true;
            }

            Log.d(TAG, "Radio active: " + isRadioActive);
            Log.d(TAG, "Radio paused: " + isRadioPaused);
            Log.d(TAG, "Player active: " + isPlayerActive);
            Log.d(TAG, "Player paused: " + isPlayerPaused);
            // The mini play button gets the same icon as btnPlay so both stay in step whichever
            // layout is showing.
            ImageButton btnPlay2 = (ImageButton) findViewById(R.id.btn_play_mini);
            if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                //show PAUSE because something is playing
                Log.d(TAG, "btn_pause");
                btnPlay.setImageResource(R.drawable.ms_pause_fill);
                btnPlay2.setImageResource(R.drawable.ms_pause_fill);
            } else {
                if (isRadioActive && isRadioPaused) {
                    btnPlay.setImageResource(R.drawable.ms_play_arrow_fill);
                    btnPlay2.setImageResource(R.drawable.ms_play_arrow_fill);
                    Log.d(TAG, "btn_play");
                } else if (isPlayerActive && !isPlayerPaused) {
                    //change button to pause button if it just played
                    Log.d(TAG, "btn_pause");
                    btnPlay.setImageResource(R.drawable.ms_pause_fill);
                    btnPlay2.setImageResource(R.drawable.ms_pause_fill);
                } else if (forcePlayButton) {
                    Log.d(TAG, "btn_play");
                    btnPlay.setImageResource(R.drawable.ms_play_arrow_fill);
                    btnPlay2.setImageResource(R.drawable.ms_play_arrow_fill);
                } else {
                    Log.d(TAG, "btn_play");
                    btnPlay.setImageResource(R.drawable.ms_play_arrow_fill);
                    btnPlay2.setImageResource(R.drawable.ms_play_arrow_fill);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Static, so the count is shared by every PlayerView instance and lasts for the whole process;
     * only maybeShowPanelHint increments it.
     */
    private static int panelHintsShownThisSession = 0;

    /** Tap-mechanic hint: run a short glow on the drag handle while
     *  PanelHintLogic allows it (panel not opened yet, hint count for this
     *  session, player visible). */
    public void maybeShowPanelHint() {
        try {
            // PanelHintLogic gets whether the panel was ever opened, how many hints this session
            // already showed, and whether the player is visible, and returns false to skip the
            // hint.
            if (!PanelHintLogic.shouldAnimateHandleHint(
                    MusicService.localDataBase.getBoolean("panel_opened_once"),
                    panelHintsShownThisSession,
                    getVisibility() == VISIBLE)) return;
            // Counted before the animation starts, so a missing handle still uses up one of the
            // session's hints.
            panelHintsShownThisSession++;
            View handle = findViewById(R.id.player_handle);
            if (handle != null)
                handle.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.three_times_glow));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMediaControllersOnClicks() {
        try {
            // All expand paths end at songNameContainer's click, which sets Main's sliding panel
            // to EXPANDED, so expand behavior lives in one listener.
            OnClickListener expandListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    songNameContainer.performClick();
                }
            };


            // click the player, kbps and rate to expand the big player
            View playerLayout = this.findViewById(R.id.player_layout);
            if (playerLayout != null) {
                playerLayout.setOnClickListener(expandListener);
            }

            View kbpsLayout = this.findViewById(R.id.kbps);
            if (kbpsLayout != null) {
                kbpsLayout.setOnClickListener(expandListener);
            }
            View rateLayout = this.findViewById(R.id.rate);
            if (rateLayout != null) {
                rateLayout.setOnClickListener(expandListener);
            }

            // click the handle to expand the big player
            this.findViewById(R.id.player_handle).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    songNameContainer.performClick();
                }
            });

            songDetailsContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    songNameContainer.performClick();
                }
            });

            songNameContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "songNameContainer onPanelAnchored set expanded because we have song");
                    ((Main) getContext()).slidingLayout
                            .setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            });

            //open the lyrics of the big player
            lyrics.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) getContext()).bigPlayerView.lyricsBig.performClick();
                }
            });

            albumCover.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {


                    //go to the album that the song is on
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        //opening station from radio
                        PlayerUiHelper.goSelectedRadioStation(
                                new WeakReference<Main>((Main) getContext()), null);
                    } else {
                        if (Constants.selectedSongToPlay != null) {
                            PlayerUiHelper.goSelectedSongAlbum(
                                    new WeakReference<Main>((Main) getContext()),
                                    Constants.selectedSongToPlay, true);
                        }
                    }

                }
            });

            //toggle between mini and full player
            hidePlayerDetails.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Only flips the stored preference; decidePlayerHeight then re-applies
                        // MiniPlayerRule, which can still keep the full layout, for example in
                        // landscape.
                        if (MusicService.localDataBase.getBoolean("mini_player")) {
                            //expand the player
                            MusicService.localDataBase.putBoolean("mini_player", false);
                        } else {
                            //collapse to mini
                            MusicService.localDataBase.putBoolean("mini_player", true);
                        }
                        decidePlayerHeight(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            btnPlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.d(TAG, "Play in player");

                    final CastEngine engine = CastEngine.peekInstance();
                    // The remote playing and paused flags are read only when a session is active,
                    // which also keeps a null engine from being dereferenced.
                    final boolean castActive = engine != null && engine.isSessionActive();
                    final CastTransportDecision.TapAction action =
                            CastTransportDecision.decideTapAction(
                                    MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG),
                                    MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay),
                                    castActive,
                                    castActive && engine.isRemotePlaying(),
                                    castActive && engine.isRemotePaused(),
                                    MusicService.player != null,
                                    MusicService.player != null && MusicService.player.isPlayerPaused(),
                                    MusicService.player != null && MusicService.player.isPlayerPlaying());

                    // Maps the decided action to radio start or stop, or to local play or pause;
                    // an action matching none of these four does nothing on this tap.
                    if (action == CastTransportDecision.TapAction.RADIO_START) {
                        ((Main) getContext()).radioPage.startRadioByService(false);
                    } else if (action == CastTransportDecision.TapAction.RADIO_STOP) {
                        ((Main) getContext()).radioPage.stopRadioByService();
                    } else if (action == CastTransportDecision.TapAction.PLAY_PLAYBACK) {
                        MusicEventsManager.playEvent(getContext(), true);
                    } else if (action == CastTransportDecision.TapAction.PAUSE_PLAYBACK) {
                        MusicEventsManager.pauseEvent(getContext(), true, false);
                    }
                }
            });

            btnNext.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MusicEventsManager.nextEvent(getContext());
                }
            });

            btnPrevious.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    MusicEventsManager.previousEvent(getContext());
                }
            });

            btnRepeat.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    MusicEventsManager.repeatEvent(getContext(), true);
                }
            });
            btnShuffle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The text reflects the state about to be set: with shuffle currently on the
                    // toast says OFF, because shuffleEvent toggles it right after.
                    String text = "Shuffle is ON";
                    if (Constants.isShuffle) {
                        text = "Shuffle is OFF";
                    }
                    PlayerUiHelper.showSpecialToast(getContext(), text,
                            Toast.LENGTH_SHORT);
                    MusicEventsManager.shuffleEvent(getContext(), true);
                }
            });
            bypass.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // TOGGLE 432Hz / BYPASSED
                    try {
                        // This return leaves onClick entirely, so with no song or no player
                        // neither the toast, the bypass toggle nor the adapter refresh happens.
                        if (Constants.selectedSongToPlay == null ||
                                MusicService.player == null) {
                            return;
                        }

                        // Read before bypassEvent runs, so the toast describes the song's override
                        // flag as it was before the toggle.
                        boolean override = Constants.selectedSongToPlay.isOverride432();
                        String tuningLabel = PlayerUiHelper.getActiveTuningLabel(getContext());
                        PlayerUiHelper.showSpecialToast(getContext(), getContext().getString(
                                override ? R.string.tuning_toast_on : R.string.tuning_toast_off,
                                tuningLabel), Toast.LENGTH_SHORT);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // TOGGLE THE BYPASS
                    MusicEventsManager.bypassEvent(getContext(), true);

                    // UPDATE THE ADAPTERS
                    PlayerUiHelper.notifyAdaptersSpecific(
                            new WeakReference<Main>((Main) getContext()));

                }
            });
            bypass.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        Main main = (Main) getContext();
                        if (main != null && main.menuView != null) {
                            main.menuView.openTargetFrequencyDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes the long press, so the short-click toggle does not
                    // also fire.
                    return true;
                }
            });

            btnPlaylist.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    AlertHelper.createEmptyPlayList(getContext(), extraViewContainer, true);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPlayingText(String name, String album) {
        if (Constants.proActivated || Constants.subscriptionActivated) {
            // Built once and reused; without pro or subscription the field stays null.
            if (this.mediaActionHelper == null) {
                mediaActionHelper = new MediaActionHelper(btnNext, btnPrevious);
            }
        }

        //set the marquee text
        songLabel.setText(name);
        try {
            // Marquee setup waits for the next layout so the label has a measured width; the text
            // itself is set right away.
            songLabel.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Pins the width to the measured width minus one pixel, for
                                // example 300 becomes 299, so the label keeps a fixed width for
                                // the marquee.
                                int widthView = songLabel.getMeasuredWidth() - 1;
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) songLabel
                                        .getLayoutParams();
                                layoutParams.width = widthView;
                                songLabel.setLayoutParams(layoutParams);
                                // A TextView marquee only scrolls while selected; a repeat limit
                                // of -1 makes it loop without end.
                                songLabel.setSelected(true);
                                songLabel
                                        .setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                songLabel.setSingleLine(true);
                                songLabel.setMarqueeRepeatLimit(-1);
                                // Removes itself after one run, so each setPlayingText call
                                // configures the marquee once.
                                songLabel.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);

                                //ADDRESS CHANGE OF FOCUS
                                songLabel.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Title and album taps forward to the details container,
                                        // which then forwards to songNameContainer and expands the
                                        // panel.
                                        songDetailsContainer.performClick();
                                    }
                                });

                                //ADDRESS THE CHANGE OF FOCUS
                                albumName.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        songDetailsContainer.performClick();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        albumName.setText(album);
    }

    public void initDurations(long maxDuration, long currentPosition) {
        try {
            // Both values are narrowed to int for the seek bar; the labels are built from the full
            // long values.
            songProgressBar.setMax((int) maxDuration);
            songProgressBar.setProgress((int) currentPosition);
            // UPDATING THE TOTAL DURATION LABEL
            songTotalDurationLabel.setText(""
                    + TimeUtilities.microSecondsToTimer(maxDuration));
            // UPDATING THE CURRENT DURATION LABEL
            songCurrentDurationLabel.setText(""
                    + TimeUtilities.microSecondsToTimer(currentPosition));
            // Keeps the mini line in step with the same position values as the seek bar.
            updateMiniProgress(maxDuration, currentPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideMiniProgress() {
        View mp = findViewById(R.id.mini_progress);
        if (mp != null) mp.setVisibility(GONE);
    }

    /** Keep the mini-player's thin progress line in step with playback. The
     *  bar is only VISIBLE while collapsed to mini with a non-radio item of
     *  known length; progress is a 0..1000 fraction of the total. */
    private void updateMiniProgress(long maxDuration, long currentPosition) {
        try {
            ProgressBar mp = (ProgressBar) findViewById(R.id.mini_progress);
            if (mp == null) return;
            // Shows the line only with a positive length, while the name row is not VISIBLE
            // (collapsed mode) and no radio is active. The length check also keeps the division
            // below from dividing by zero.
            boolean show = maxDuration > 0
                    && findViewById(R.id.general_name_rl).getVisibility() != VISIBLE
                    && !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            mp.setVisibility(show ? VISIBLE : GONE);
            if (!show) return;
            // Long math avoids int overflow, and the result is capped at 1000. For example, 50000
            // of 200000 gives 50000*1000/200000 = 250, and a position past the end still gives
            // 1000.
            int fraction = (int) Math.min(1000L, (currentPosition * 1000L) / maxDuration);
            mp.setProgress(fraction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each branch acts only on a state change, read from btnNext's visibility, so repeated calls
     * do not redo the layout. Radio hides the controls, a selected song shows them, an active
     * radio only re-decides height if the name row or arrow is still visible, and no selection
     * hides everything.
     */
    public void showHideButtonsLayout() {
        //set the buttons to gone for the radio, else they are visible


        //when radio is playing hide the buttons and the seek bar
        if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                btnNext.getVisibility() != INVISIBLE) {

            // INVISIBLE rather than GONE keeps the controls' space, so the layout does not jump
            // when radio starts or stops.
            btnNext.setVisibility(INVISIBLE);
            btnPrevious.setVisibility(INVISIBLE);
            btnRepeat.setVisibility(INVISIBLE);
            btnShuffle.setVisibility(INVISIBLE);

            songProgressBar.setVisibility(INVISIBLE);
            songCurrentDurationLabel.setVisibility(INVISIBLE);
            songTotalDurationLabel.setVisibility(INVISIBLE);

            decideMinimizeArrowVisibility();
            hideMiniProgress();
            // Passes true as showRegularPlayer, so the height decision gets the radio case.
            decidePlayerHeight(true);
        } else if ((Constants.selectedSongToPlay != null)
                && !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)
                && btnNext.getVisibility() != View.VISIBLE) {
            btnNext.setVisibility(VISIBLE);
            btnPrevious.setVisibility(VISIBLE);
            btnRepeat.setVisibility(VISIBLE);
            btnShuffle.setVisibility(VISIBLE);
            songProgressBar.setVisibility(VISIBLE);
            songCurrentDurationLabel.setVisibility(VISIBLE);
            songTotalDurationLabel.setVisibility(VISIBLE);

            decideMinimizeArrowVisibility();
            decidePlayerHeight(false);
        } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
            View gen = findViewById(R.id.general_name_rl);
            if (gen != null && gen.getVisibility() == View.VISIBLE ||
                    hidePlayerDetails != null && hidePlayerDetails.getVisibility() == View.VISIBLE) {
                decideMinimizeArrowVisibility();
                decidePlayerHeight(true);
            }
        } else if (Constants.selectedSongToPlay == null &&
                btnNext.getVisibility() == VISIBLE) {
            //nothing selected - hide the controls

            btnNext.setVisibility(INVISIBLE);
            btnPrevious.setVisibility(INVISIBLE);
            btnRepeat.setVisibility(INVISIBLE);
            btnShuffle.setVisibility(INVISIBLE);

            // With nothing selected, the progress row collapses entirely (GONE), unlike the radio
            // branch which only hides it.
            songProgressBar.setVisibility(GONE);
            songCurrentDurationLabel.setVisibility(GONE);
            songTotalDurationLabel.setVisibility(GONE);
        }
    }

    /**
     * The radio uses the line for the stream name
     */
    public void updateRadio(Song currentPlaying) {

        // A null item leaves the current labels as they are.
        if (currentPlaying == null) {
            return;
        }
        Log.d(TAG, "updateRadio - " + currentPlaying.getTitle());

        showHideButtonsLayout();

        String songName = currentPlaying.getTitle();
        // An empty title falls back to the radio title string, and an empty or null album falls
        // back to the same string as the station line.
        if (currentPlaying.getTitle().length() <= 0) {
            songName = getStringByVersion(R.string.radio_playing_title);
        }
        String stationName = getStringByVersion(R.string.radio_playing_title);
        if (currentPlaying.getAlbum() != null &&
                currentPlaying.getAlbum().length() > 0) {
            stationName = currentPlaying.getAlbum();
        }
        setPlayingText(songName, stationName);
    }

    public void setExtraViewContainer(ExtraViewContainer extraViewContainer) {
        // Must be set before the playlist button is tapped, or AlertHelper receives null.
        this.extraViewContainer = extraViewContainer;

    }

    /**
     * Only applies an actual change of visibility, then syncs the sliding
     * panel with the player height.
     */

    @Override
    public void setVisibility(final int visibility) {

        // Swallows failures so a visibility change never throws to the caller.
        try {
            Log.i(TAG, "new visibility: " + visibility);
            Log.i(TAG, "PlayerView.this.getVisibility(): " + this.getVisibility());

            // An unchanged visibility also skips the panel sync below.
            if (this.getVisibility() == visibility) {
                Log.i(TAG, "Animate not needed");
                return;
            }
            super.setVisibility(visibility);
            updatePlayerToPanel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updatePlayerToPanel() {
        try {
            // A zero height, as before the first layout or while GONE, never reaches the panel.
            // For example, with height 180 cached as 180 but the panel reporting 0, the sync still
            // runs.
            final int updatedHeight = this.getHeight();
            if (updatedHeight > 0 &&
                    (this.height != updatedHeight ||
                            ((Main) this.getContext()).slidingLayout.getPanelHeight()
                                    != updatedHeight)) {
                Log.d(TAG, "updatedHeight: " + updatedHeight);
                // Cached before setFullPlayer is called, so the same height is not pushed again on
                // the next layout pass.
                this.height = updatedHeight;
                ((Main) this.getContext()).setFullPlayer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the string based on the version installed
     * Replace 432 with 528 if love
     */
    private String getStringByVersion(int stringResource) {
        // replaceAll changes every "432" in the string, for example "432 Hz radio" becomes "528 Hz
        // radio", but only when the LOVE pitch is selected.
        String string = this.getContext().getString(stringResource);
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue() &&
                Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
            string = string.replaceAll("432", "528");
        }
        return string;
    }

    /**
     * Compares the default display's width and height: equal gives SQUARE, narrower gives
     * PORTRAIT, wider gives LANDSCAPE. A null or non-Main context, or any failure, falls back to
     * PORTRAIT.
     */
    public int getScreenOrientation() {
        try {
            Activity activity = (Main) this.getContext();
            if (activity == null) {
                return Configuration.ORIENTATION_PORTRAIT;
            }
            Display getOrient = activity.getWindowManager()
                    .getDefaultDisplay();
            int orientation = Configuration.ORIENTATION_UNDEFINED;
            if (getOrient.getWidth() == getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_SQUARE;
            } else {
                if (getOrient.getWidth() < getOrient.getHeight()) {
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
            return orientation;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Same sync as the listener registered in init.
     */
    @Override
    public void onGlobalLayout() {
        updatePlayerToPanel();
    }

    /** Show/hide the mini-player cast bar and refresh its labels; safe to
     *  call any time. */
    public void handleMiniCastUi() {
        // Hides the bar unless an engine exists, its session is active and a device is known;
        // callable before or after the cast widgets exist.
        try {
            if (miniCastBar == null) return;
            CastEngine engine = CastEngine.peekInstance();
            if (engine == null || !engine.isSessionActive() || engine.getActiveDevice() == null) {
                miniCastBar.setVisibility(View.GONE);
                return;
            }
            // The device line joins the device name and the target Hz label with a middle dot.
            // When a now-playing label exists the casting_to_media format is used; otherwise
            // casting_to is followed by the device line.
            String device = engine.getActiveDevice().name + " \u00b7 " + CastSheetView.targetHzLabel();
            String media = BigPlayerView.castNowPlayingLabel();
            miniCastLabel.setText(media != null
                    ? getContext().getString(R.string.casting_to_media, device, media)
                    : getContext().getString(R.string.casting_to) + " " + device);
            miniCastBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
