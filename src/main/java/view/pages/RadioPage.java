/*
 * Drives the radio screen. It builds station rails, a search field with recent-search and genre
 * pills, a featured strip and an offline card inside one scrolling column, and it starts or stops
 * streams. A play request can come from a rail tap, a pill, a search submit or a prev/next skip.
 * Each one lands in currentStreamingPlaylistItem, then in the play button's handler, then in
 * startPlayingRadio, which builds a radio Song for MediaActionHelper. Loaders report back through
 * continueLoad, whose view work runs on the main thread. Metadata reports re-arm a 10 s lookup
 * chain, and a static generation counter stops that chain for pages that have been replaced.
 */
package view.pages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.UI.RadioSortPopup;
import managers.audioFx.MediaActionHelper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.SongsQueryManager;
import managers.data.StorageHelper;
import managers.data.TabsManager;
import managers.other.IntentManager;
import managers.stream.RadioApiHelper;
import managers.stream.RadioSuggestions;
import managers.stream.StreamingHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.Constants;
import objects.DesignPalette;
import objects.RadioAccess;
import objects.RadioApiMetadata;
import objects.RadioArtRules;
import objects.RadioFeatured;
import objects.RadioSearchPills;
import objects.RadioSections;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.adapters.grid.RadioHistoryAdapter;
import view.adapters.grid.RadioStationsAdapter;
import view.containers.ExtraViewContainer;
import view.containers.SlidingUpPanelLayout;
import view.custom.RadioFeaturedCarousel;
import view.custom.RadioHorizontalRecyclerView;
import view.custom.RadioListeningStatsView;
import view.custom.RadioPillRow;
import view.custom.RadioStationView;
import view.custom.SubLabelView;

/**
 * Page that is also the MusicCallback it hands to StreamingHelper, StorageHelper and its own
 * rails. Search results, rail loads, votes and metadata changes therefore arrive through
 * continueLoad, and station taps arrive through onItemClick and onItemLongClick.
 */
public class RadioPage extends BasePage implements MusicCallback {

    /**
     * Log tag. It is also passed as the caller label to every MusicPlayingHelper.isRadioActive
     * check in this page.
     */
    String TAG = RadioPage.class.getName();
    // This page's generation, captured at construction. Every new page bumps pageGeneration, turning the
    // self-reposting Runnables of older instances inert (see isCurrentPage()). static = process-wide
    // counter shared across instances.
    private static final AtomicInteger pageGeneration = new AtomicInteger(0);
    private final int myGeneration = pageGeneration.incrementAndGet();

    /**
     * True only for the most recently built page. Example: page A is built and gets generation 1,
     * then page B is built and gets 2. The counter now reads 2, so A compares 1 with 2 and fails
     * while B passes. The metadata chain in continueLoad runs this test before loading again and
     * before re-arming.
     */
    private boolean isCurrentPage() {
        return myGeneration == pageGeneration.get();
    }

    public RadioStationView radioStationView;
    public RelativeLayout radioStationContainer;
    public RadioListeningStatsView radioListeningStatsView;
    /**
     * Station that the next start uses. Being static, it is shared by every page instance and
     * outlives a replaced page. playPlaylistItem, the search listener and startPlayingRadio set
     * it, a search submit clears it first, and cleanup nulls it for all instances at once.
     */
    public static StreamingPlaylistItem currentStreamingPlaylistItem;
    /**
     * Radio Song built by startPlayingRadio from the chosen station's name, icon, bitrate, votes
     * and format, and then passed to MediaActionHelper.playSong.
     */
    private Song currentPlayingRadioSong;
    /**
     * Title that startRadioUI last rendered. finishStreamMetaDataLoadingUI compares it with the
     * playing song's title to decide on a full repaint. startPlayingRadio nulls it, so the first
     * metadata report of a new station takes the repaint branch.
     */
    private String currentPlayingRadioTitle;
    // The cover URL last rendered into the big player — lets finishStreamMetaDataLoadingUI repaint only
    // when the cover actually changes.
    private volatile String shownRadioCover;
    private AppBarLayout appBarLayout;
    private SubLabelView searchPro;
    private SearchView streamURL;
    private LinearLayout radioSortContainer;
    private TextView radioSortByText;
    private TextView radioSortedByText;
    private ProgressBar searchProgressBar;
    private ProgressBar progressBar;
    private AppCompatImageView searchPlay;
    private ImageView playRadio;
    private ImageView stopRadio;
    private TextView subscriptionDescription;
    private RelativeLayout playStopContainer;
    public RadioHorizontalRecyclerView searchHorizontalRecyclerView;
    public RadioHorizontalRecyclerView favoritesHorizontalRecyclerView;
    public RadioHorizontalRecyclerView recentsHorizontalRecyclerView;
    public RadioHorizontalRecyclerView top100HorizontalRecyclerView;
    public RadioHorizontalRecyclerView topClickedHorizontalRecyclerView;
    public RadioHorizontalRecyclerView topNewHorizontalRecyclerView;
    public RadioHorizontalRecyclerView byCountryHorizontalRecyclerView;
    public RadioHorizontalRecyclerView byLanguageHorizontalRecyclerView;
    public RadioHorizontalRecyclerView byCodecHorizontalRecyclerView;
    private RadioHistoryAdapter radioHistoryAdapter;
    private LinearLayout radioHistoryContainer;
    private RecyclerView radioHistoryRecycler;
    private ImageView radioLyricsButton;
    private ImageView radioAboutButton;
    private android.view.View offlineCard;
    int indexInTopClicked = -1;
    int indexInTopNew = -1;
    int indexInByCountry = -1;
    int indexInByLanguage = -1;
    int indexInByCodec = -1;
    /**
     * Cover URL kept from the first startRadioUI after a start. It is only filled while null, and
     * startPlayingRadio and cleanup reset it. A non-null value is one of the conditions for the
     * default-cover repaint in finishStreamMetaDataLoadingUI.
     */
    private String currentPlayingRadioImageURL;
    private Runnable containerUIRunnable;
    /**
     * Runnable of the repeating metadata lookup, replaced on every RADIO_DATA_CHANGED. It is
     * volatile so that a write made by whichever thread delivers continueLoad is seen by cleanup
     * and by later reports.
     */
    private volatile Runnable metaRunnable;
    /**
     * Handle of the pending delayed task returned by ThreadPoolManager.runDelayedTask. The
     * metadata chain and scheduleTask share this one slot. startPlayingRadio, stopRadioUI (when
     * not casting) and cleanup cancel the pending lookup through it.
     */
    private volatile ScheduledFuture<?> scheduledFutureMetaRunnable;
    public RadioSuggestions suggestions; // "More like" / "Search for you" / "Search like" rows + listening folding
    private RadioPillRow searchPills, genreChips; // pill lanes: recent + suggested searches; genre quick-picks
    private RadioFeaturedCarousel featuredCarousel; // top-voted featured strip; tap = play, long-press = menu
    private android.widget.LinearLayout discoverTop; // hosts the genre row + featured strip
    private static final boolean SHOW_RADIO_HISTORY_RAIL = false;
    private static final long LISTEN_TICK_MS = 30_000L;
    Runnable radioListenTicker;
    long lastListenTickAt;
    /**
     * The live track-time ticker, or null when none runs. ensureRadioTimeTicker creates at most
     * one. The ticker compares itself with this field on each run, so an older copy ends once the
     * field is cleared or replaced.
     */
    private Runnable radioTimeTicker;
    /**
     * Wall-clock time of the last accepted prev/next skip. playAdjacentStation ignores any skip
     * that comes less than 600 ms after it.
     */
    private long lastStationSkipAt = 0L;

    /**
     * The three standard View constructors only hand their arguments to BasePage. Views are looked
     * up in init, not here.
     */
    public RadioPage(Context context) {
        super(context);
    }

    public RadioPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        // Attaches fragment_radio's views as children of this page, so it must run before every
        // findViewById below. The two posts that follow run after this whole pass. An offline card
        // added by the second one therefore lands at index 0, above the pills that
        // installDiscoverViews inserts there.
        inflate(getContext(), R.layout.fragment_radio, this);
        // Apply the current page's bottom-nav section as soon as the view is laid out.
        post(this::applyNavSection);
        // Seed the offline card for the network state at open.
        post(() -> setOffline(NetworkHelper.isNetworkOffline(getContext())));

        // One outer try covers the required views: if one is missing, a later call throws and the
        // rest of init is skipped. The inner try blocks let optional views (stats card, history
        // rail, filter rails, badges) fail alone.
        try {
            appBarLayout = findViewById(R.id.list_header_container);
            searchPro = findViewById(R.id.search_pro_radio);
            searchPlay = findViewById(R.id.play_search);
            streamURL = findViewById(R.id.stream_url);
            radioSortContainer = findViewById(R.id.radio_sort_ll);
            radioSortByText = findViewById(R.id.radio_sort_by);
            radioSortedByText = findViewById(R.id.radio_sorted_by);
            radioStationContainer = findViewById(R.id.radio_station_container);
            progressBar = findViewById(R.id.radio_progress);
            searchProgressBar = findViewById(R.id.radio_search_progress);
            radioStationView = findViewById(R.id.radio_station_view);
            playStopContainer = findViewById(R.id.play_stop_container);
            playRadio = findViewById(R.id.play_radio);
            stopRadio = findViewById(R.id.pause_radio);
            subscriptionDescription = findViewById(R.id.radio_subscribe_description);
            searchHorizontalRecyclerView = findViewById(R.id.search_radio_horizontal_recycler);
            favoritesHorizontalRecyclerView = findViewById(R.id.favourite_horizontal_recycler);
            recentsHorizontalRecyclerView = findViewById(R.id.recent_stations_horizontal_recycler);
            if (recentsHorizontalRecyclerView != null) {
                // Recents keeps true play-recency order instead of A-Z.
                recentsHorizontalRecyclerView.setKeepOrder(true);
            }
            top100HorizontalRecyclerView = findViewById(R.id.top_100_horizontal_recycler);
            topClickedHorizontalRecyclerView = findViewById(R.id.top_clicked_horizontal_recycler);
            topNewHorizontalRecyclerView = findViewById(R.id.top_new_horizontal_recycler);
            byCountryHorizontalRecyclerView = findViewById(R.id.by_country_horizontal_recycler);
            byLanguageHorizontalRecyclerView = findViewById(R.id.by_language_horizontal_recycler);
            byCodecHorizontalRecyclerView = findViewById(R.id.by_codec_horizontal_recycler);

            // The loading bar uses a 0 to 100 scale and stays hidden until startProgress shows it,
            // 200 ms after a play request.
            progressBar.setMax(100);
            progressBar.setVisibility(GONE);

            try {
                radioListeningStatsView = findViewById(R.id.radio_listening_stats);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                radioHistoryContainer = findViewById(R.id.radio_history_container);
                radioHistoryRecycler = findViewById(R.id.radio_history_recycler);
                radioLyricsButton = findViewById(R.id.radio_lyrics_button);
                radioAboutButton = findViewById(R.id.radio_about_button);
                // History items scroll sideways. The lyrics and bio buttons open AlertHelper
                // dialogs, but updateRadioApiUI keeps both buttons hidden.
                radioHistoryRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                radioLyricsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertHelper.showRadioLyrics(getContext());
                    }
                });
                radioAboutButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertHelper.showRadioArtistBio(getContext());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Park the filter rails.
            try {
                // A missing filter rail throws and skips only the hides after it in this block;
                // the rest of init goes on.
                topClickedHorizontalRecyclerView.setVisibility(GONE);
                topNewHorizontalRecyclerView.setVisibility(GONE);
                byCountryHorizontalRecyclerView.setVisibility(GONE);
                byLanguageHorizontalRecyclerView.setVisibility(GONE);
                byCodecHorizontalRecyclerView.setVisibility(GONE);
            } catch (Exception ignored) {
            }
            // While the filter rails are hidden, so are their section badges.
            try {
                findViewById(R.id.by_country_pro_radio).setVisibility(GONE);
                findViewById(R.id.by_language_pro_radio).setVisibility(GONE);
                findViewById(R.id.by_codec_pro_radio).setVisibility(GONE);
            } catch (Exception ignored) {
            }

            // Order matters here. The tints and container colours need the views found above.
            // installDiscoverViews needs the main scroll and the rails it sizes and inserts
            // around. The banner then starts from the current playback state instead of a loading
            // state.
            setVoteContainerColor();

            setStationsContainerColor();

            installDiscoverViews();

            updateNowPlayingBannerVisibility(false);
            updateRadioStatsCard();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does its work through the main-thread executor, so callers on any thread can use it. The
     * card is only ever hidden here, and when the card is absent there is nothing to do.
     */
    public void updateRadioStatsCard() {
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (radioListeningStatsView == null) return;
                        // The listening stats card stays hidden.
                        radioListeningStatsView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureRadioListenTicker() {
        // Intentionally empty: the page keeps no listening ticker.
    }

    /**
     * Removes the pending listen-ticker callback and forgets it; with no ticker it returns at
     * once.
     */
    private void stopRadioListenTicker(boolean creditRemainder) {
        try {
            if (radioListenTicker == null) return;
            removeCallbacks(radioListenTicker);
            radioListenTicker = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // On each resume, restartViews rewires the listeners, reapplies the bottom-nav section and
        // padding, refreshes the DNS list and resyncs the play state.
        restartViews();
    }


    // ── Bottom-nav split: show the chosen section of the radio page. ──
    public void showSection(int section) {
        // Entry point for an explicit section change. Unlike applyNavSection it scrolls to the
        // top, and for section 1 it focuses the search field and opens the keyboard.
        showSection(section, true);
    }

    // Scroll the favourites rail into view.
    public void scrollToFavorites() {
        // Posting delays the request until the rail has been laid out, so the rectangle uses its
        // measured width and height. requestRectangleOnScreen then asks the enclosing scroll to
        // bring that area into view; the immediate flag is off, so the scroll may animate. A
        // hidden or missing rail is left alone.
        try {
            final View favs = favoritesHorizontalRecyclerView;
            if (favs == null || favs.getVisibility() != View.VISIBLE) return;
            favs.post(() -> favs.requestRectangleOnScreen(
                    new Rect(0, 0, favs.getWidth(), favs.getHeight()), false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Show the current bottom-nav section (no scroll) AND give the scroll a bottom pad so the last rail
    // isn't hidden behind the floating nav while the player panel is hidden.
    public void applyNavSection() {
        // Runs at init and on every restartViews, and it never scrolls. Example: with the nav
        // active, tab 2 selected and the player panel HIDDEN, section 2 shows with a 68 dp bottom
        // pad. If the panel is showing, the pad is 0. A context that isn't Main, or an inactive
        // nav, gives section -1 and a pad of 0.
        try {
            Main m = (getContext() instanceof Main) ? (Main) getContext() : null;
            boolean radioActive = m != null && m.radioNavActive();
            // When the radio nav bar isn't showing, reveal every radio section (-1).
            int section = radioActive ? m.radioBottomNav.getSelected() : -1;
            showSection(section, false);
            boolean playerCollapsed = m != null && m.slidingLayout != null
                    && m.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN;
            View scroll = findViewById(R.id.main_scroll);
            if (scroll instanceof android.view.ViewGroup) {
                // 68dp clears the floating bottom nav.
                int pad = (radioActive && playerCollapsed) ? Design.dpi(getContext(), 68) : 0;
                // Only the bottom padding changes. Turning off clip-to-padding lets the rails
                // scroll through the padded strip instead of being cut off at its edge.
                scroll.setPadding(scroll.getPaddingLeft(), scroll.getPaddingTop(),
                        scroll.getPaddingRight(), pad);
                ((android.view.ViewGroup) scroll).setClipToPadding(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Show only the chosen section's groups and hide the rest (-1 => all visible).
    private void showSection(int section, boolean scrollTop) {
        // RadioSections decides, for each section, which of the four groups show. setGroupVisible
        // skips any group id the layout lacks.
        try {
            setGroupVisible(R.id.radio_group_results, RadioSections.results(section));
            setGroupVisible(R.id.radio_group_library, RadioSections.library(section));
            setGroupVisible(R.id.radio_group_discover, RadioSections.discover(section));
            setGroupVisible(R.id.radio_group_browse, RadioSections.browse(section));
            // The search input row is shown only where the section has one.
            View streamContainer = findViewById(R.id.stream_url_container);
            // The search row is managed only when the layout has the results group. A layout
            // without groups keeps the row as inflated.
            if (streamContainer != null && findViewById(R.id.radio_group_results) != null) {
                boolean onSearchRow = RadioSections.searchRow(section);
                streamContainer.setVisibility(onSearchRow ? VISIBLE : GONE);
                // The buttons beside the row travel with it.
                for (int btnId : new int[]{R.id.play_search, R.id.search_pro_radio}) {
                    // Both buttons are parked with the row, so the visibility they had before
                    // leaving is restored when the row returns.
                    parkWithSearchRow(findViewById(btnId), onSearchRow);
                }
                // The search spinner is hidden with the row.
                View searchBar = findViewById(R.id.radio_search_progress);
                // The spinner is hidden with the row but is not shown again on return; only
                // startSearchProgress shows it.
                if (searchBar != null && !onSearchRow) searchBar.setVisibility(GONE);
            }
            applyDiscoverViewsSection(section);
            View scroll = findViewById(R.id.main_scroll);
            if (scroll != null && scrollTop) scroll.scrollTo(0, 0);
            updateLibraryHint();
            // applyNavSection passes false, so attaching or resuming the page never moves focus or
            // opens the keyboard. Only an explicit section change reaches the focus code below.
            if (!scrollTop) return;
            // Section 1 is the search section, the same index that searchFromPill selects.
            if (section == 1 && streamURL != null) {
                // Open the search bar ready to type, with the listening stats folded out of the way.
                foldListeningForSearch();
                streamURL.setIconified(false);
                streamURL.requestFocus();
                android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The SearchView's focused inner child is preferred, because the keyboard has to
                // be requested for the view that holds focus; the SearchView itself is the
                // fallback.
                if (imm != null)
                    imm.showSoftInput(streamURL.findFocus() != null ? streamURL.findFocus() : streamURL, 0);
            } else if (streamURL != null) {
                streamURL.clearFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The empty-library hint: shown while the radio nav is active and there are no favourites yet,
    // hidden once the first favourite exists.
    public void updateLibraryHint() {
        // Recomputed whenever favourites load or change. Example: before RADIO_FAV_LOADED the
        // favourites rail may still be hidden, so hasFavorites is false and the hint shows while
        // the radio nav is active, even if stored favourites exist. Once the rail turns visible
        // with items, the hint hides. The hint is restyled on each call, so palette changes apply.
        try {
            TextView hint = findViewById(R.id.radio_library_hint);
            if (hint == null) return;
            Main m = (getContext() instanceof Main) ? (Main) getContext() : null;
            boolean showing = m != null && m.radioNavActive();
            RadioHorizontalRecyclerView fav = favoritesHorizontalRecyclerView;
            boolean hasFavorites = fav != null && fav.getVisibility() == VISIBLE
                    && fav.getRadioStations() != null
                    && fav.getRadioStations().getPlaylistItems() != null
                    && !fav.getRadioStations().getPlaylistItems().isEmpty();
            hint.setVisibility(showing && !hasFavorites ? VISIBLE : GONE);
            DesignPalette pal = Design.palette();
            hint.setBackground(Design.rounded(getContext(), pal.s1, 18));
            hint.setTextColor(pal.fg2);
            // Leading star icon in the primary text colour.
            android.graphics.drawable.Drawable star = androidx.core.content.ContextCompat.getDrawable(
                    getContext(), com.pelvinix.music_pitcher.R.drawable.ms_favorite);
            if (star != null) {
                // mutate gives this hint its own drawable state, so the tint and bounds don't
                // spread to other users of the shared favourite icon.
                star = star.mutate();
                star.setTint(pal.primaryText);
                int r = Design.dpi(getContext(), 22);
                star.setBounds(0, 0, r, r);
                hint.setCompoundDrawablesRelative(star, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOffline(boolean offline) {
        // Example: opening while online adds nothing. Going offline later builds the card once and
        // inserts it at index 0 of the scroll's content root. Coming back online only sets it
        // GONE, and later offline states reuse the same card. With no main scroll, or an empty
        // one, the call has no effect.
        try {
            View scrollView = findViewById(R.id.main_scroll);
            if (!(scrollView instanceof android.view.ViewGroup)
                    || ((android.view.ViewGroup) scrollView).getChildCount() == 0) return;
            // The offline card is added once at the top of the scroll's content root.
            android.view.ViewGroup container = (android.view.ViewGroup) ((android.view.ViewGroup) scrollView).getChildAt(0);
            if (offline && offlineCard == null) {
                offlineCard = buildOfflineCard();
                container.addView(offlineCard, 0);
            }
            if (offlineCard != null) offlineCard.setVisibility(offline ? VISIBLE : GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the card in code from the current Design palette: an icon disc, a bold title, body
     * text and a pill button, stacked and centred horizontally.
     */
    private android.view.View buildOfflineCard() {
        Context c = getContext();
        DesignPalette p = Design.palette();
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Design.dpi(c, 20);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(Design.rounded(c, p.s1, 22));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(Design.dpi(c, 4), Design.dpi(c, 8), Design.dpi(c, 4), Design.dpi(c, 8));
        card.setLayoutParams(cardLp);

        // No-signal glyph on a tinted primary disc.
        android.widget.ImageView icon = new android.widget.ImageView(c);
        icon.setImageResource(com.pelvinix.music_pitcher.R.drawable.ms_signal_disconnected);
        icon.setColorFilter(p.primaryText);
        int ip = Design.dpi(c, 12);
        icon.setPadding(ip, ip, ip, ip);
        // The disc is the primary colour at 22 % alpha, and the glyph on top is tinted in the
        // primary text colour.
        icon.setBackground(Design.pill(c, DesignPalette.alpha(p.primary, 0.22f)));
        card.addView(icon, new LinearLayout.LayoutParams(Design.dpi(c, 52), Design.dpi(c, 52)));

        TextView title = new TextView(c);
        title.setText(com.pelvinix.music_pitcher.R.string.ds_offline_title);
        title.setTextColor(p.fg);
        title.setTypeface(Design.bold());
        title.setTextSize(17);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Design.dpi(c, 12), 0, Design.dpi(c, 4));
        card.addView(title);

        TextView sub = new TextView(c);
        sub.setText(com.pelvinix.music_pitcher.R.string.ds_offline_body);
        sub.setTextColor(p.fg2);
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        card.addView(sub);

        TextView btn = new TextView(c);
        btn.setText(com.pelvinix.music_pitcher.R.string.ds_try_again);
        btn.setTextColor(p.onPrimary);
        btn.setTypeface(Design.medium());
        btn.setTextSize(14.5f);
        btn.setGravity(Gravity.CENTER);
        int bp = Design.dpi(c, 22);
        btn.setPadding(bp, 0, bp, 0);
        btn.setMinHeight(Design.dpi(c, 42));
        android.graphics.drawable.Drawable pill = Design.pill(c, p.primary);
        btn.setBackground(Design.pressable(pill, p));
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = Design.dpi(c, 14);
        btn.setLayoutParams(btnLp);
        // Retry asks Main to recheck connectivity, then reloads the page only if the network is
        // now reachable. The card's own visibility is left to setOffline.
        btn.setOnClickListener(v -> {
            try {
                if (getContext() instanceof Main) {
                    ((Main) getContext()).checkNetworkConnectivity();
                }
                if (!NetworkHelper.isNetworkOffline(getContext())) restartViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        card.addView(btn);
        return card;
    }

    // ── Top-of-list machinery: search pills, genre chips and the featured strip ──

    private void installDiscoverViews() {
        // Runs once, because the searchPills check makes every later call return at once. Views go
        // into the scroll's first child in this order: recent-search pills at index 0, then the
        // genre-and-featured block after the results group, then two suggestion rows above the
        // search rail.
        try {
            View scrollView = findViewById(R.id.main_scroll);
            if (!(scrollView instanceof ViewGroup) || ((ViewGroup) scrollView).getChildCount() == 0
                    || searchPills != null) return;
            ViewGroup container = (ViewGroup) ((ViewGroup) scrollView).getChildAt(0);
            Context c = getContext();
            ViewGroup.LayoutParams fullWidth = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            searchPills = new RadioPillRow(c);
            container.addView(searchPills, 0, new ViewGroup.LayoutParams(fullWidth));
            refreshSearchPills();

            discoverTop = new LinearLayout(c);
            discoverTop.setOrientation(LinearLayout.VERTICAL);
            genreChips = new RadioPillRow(c);
            genreChips.setContentDescription(c.getString(R.string.ds_browse_genres));
            List<RadioPillRow.Pill> genres = new ArrayList<>();
            for (final String tag : RadioSearchPills.TAGS) {
                genres.add(new RadioPillRow.Pill(RadioSearchPills.label(tag), 0, false, v -> searchFromPill(tag), null));
            }
            genreChips.setPills(genres);
            discoverTop.addView(genreChips, new ViewGroup.LayoutParams(fullWidth));

            featuredCarousel = new RadioFeaturedCarousel(c);
            featuredCarousel.setListener(new RadioFeaturedCarousel.Listener() {
                @Override
                public void onPlay(int position, StreamingPlaylistItem item) {
                    RadioPage.this.onItemClick(null, position, item);
                }

                @Override
                public void onMenu(int position, StreamingPlaylistItem item) {
                    RadioPage.this.onItemLongClick(null, position, item);
                }
            });
            discoverTop.addView(featuredCarousel, new ViewGroup.LayoutParams(fullWidth));

            // The discover block goes right after the results group (or the search rail).
            View anchor = findViewById(R.id.radio_group_results);
            if (anchor == null) anchor = findViewById(R.id.search_radio_horizontal_recycler);
            // If the anchor isn't a direct child of the content root, index 1 places the block
            // just below the pills. Example: with the results group at child 2 after the pills
            // went in, the block is inserted at index 3.
            int index = anchor != null && anchor.getParent() == container ? container.indexOfChild(anchor) + 1 : 1;
            container.addView(discoverTop, index, new ViewGroup.LayoutParams(fullWidth));

            suggestions = new RadioSuggestions(this, c);
            if (suggestions != null) {
                if (searchHorizontalRecyclerView != null
                        && searchHorizontalRecyclerView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) searchHorizontalRecyclerView.getParent();
                    int at = parent.indexOfChild(searchHorizontalRecyclerView);
                    // Both rows are inserted at the same index, so the second insertion pushes the
                    // first one down. The final order is searchForYou, then searchLike, then the
                    // search rail.
                    parent.addView(suggestions.searchLike, at, new ViewGroup.LayoutParams(fullWidth));
                    parent.addView(suggestions.searchForYou, at, new ViewGroup.LayoutParams(fullWidth));
                }
                // The directory tiles are resized and a suggestions refresh is queued only after
                // the suggestion rows are in place.
                applyTileSizes();
                suggestions.refreshSoon();
            }
            // On a rebuilt page the Top 100 list may already be loaded, so the strip is seeded
            // now. Otherwise continueLoad's RADIO_TOP branch seeds it when the list arrives.
            if (top100HorizontalRecyclerView != null && top100HorizontalRecyclerView.getRadioStations() != null) {
                updateFeatured(top100HorizontalRecyclerView.getRadioStations());
            }
            applyDiscoverViewsSection(currentNavSection());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void repaintDiscoverViews() {
        // Rebuilds the pills and genre chips so new palette colours take effect, refreshes every
        // suggestion row, rebinds the featured strip, and then reapplies section visibility.
        try {
            refreshSearchPills();
            if (genreChips != null) {
                List<RadioPillRow.Pill> genres = new ArrayList<>();
                for (final String tag : RadioSearchPills.TAGS) {
                    genres.add(new RadioPillRow.Pill(RadioSearchPills.label(tag), 0, false, v -> searchFromPill(tag), null));
                }
                genreChips.setPills(genres);
            }
            if (suggestions != null) {
                suggestions.moreLike.refresh();
                suggestions.picked.refresh();
                suggestions.pulseRow.refresh();
                suggestions.searchForYou.refresh();
                suggestions.searchLike.refresh();
            }
            if (featuredCarousel != null && featuredCarousel.getAdapter() != null) {
                // Rebind the featured strip so its cards pick up the current colours.
                featuredCarousel.getRecycledViewPool().clear();
                // Clearing the pool drops the cached card views. Setting the same adapter again
                // then forces every card to be created and bound afresh.
                featuredCarousel.setAdapter(featuredCarousel.getAdapter());
            }
            applyDiscoverViewsSection(currentNavSection());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshSuggestions() {
        // suggestions is null until installDiscoverViews builds it; until then this call does
        // nothing.
        if (suggestions != null) suggestions.refresh();
    }

    /**
     * While the more-like row shows, the three top rails fold and the featured strip hides. The
     * strip also stays hidden whenever it has no cards. Without an adapter, the strip's visibility
     * is left untouched.
     */
    public void onSuggestionsChanged(boolean moreLikeShowing) {
        try {
            for (RadioHorizontalRecyclerView rail : new RadioHorizontalRecyclerView[]{
                    top100HorizontalRecyclerView, topClickedHorizontalRecyclerView, topNewHorizontalRecyclerView}) {
                if (rail != null) rail.foldForNow(moreLikeShowing);
            }
            if (featuredCarousel != null && featuredCarousel.getAdapter() != null) {
                featuredCarousel.setVisibility(moreLikeShowing || featuredCarousel.getAdapter().getItemCount() == 0
                        ? GONE : VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shrink the directory rails' station tiles to 80% of the default size.
    private void applyTileSizes() {
        try {
            // The dimension is truncated to whole pixels before scaling. Example: 60.5 px becomes
            // 60, and 60 × 0.8 rounds to 48. Only the Top 100 rail and the three filter rails are
            // resized.
            int tileSize = Math.round((int) getResources().getDimension(R.dimen.button_onright_size) * 0.8f);
            for (RadioHorizontalRecyclerView rail : new RadioHorizontalRecyclerView[]{
                    top100HorizontalRecyclerView, byCountryHorizontalRecyclerView,
                    byLanguageHorizontalRecyclerView, byCodecHorizontalRecyclerView}) {
                if (rail != null) rail.setTileSize(tileSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int currentNavSection() {
        Main m = (getContext() instanceof Main) ? (Main) getContext() : null;
        // Same rule as applyNavSection: the selected tab while the radio nav is active, otherwise
        // -1.
        return m != null && m.radioNavActive() ? m.radioBottomNav.getSelected() : -1;
    }

    private void applyDiscoverViewsSection(int section) {
        // A layout without section groups keeps both the pills and the discover block visible. The
        // genre chips show only in section 0, so with -1 (nav inactive) they hide even when the
        // rest of the discover block shows.
        boolean hasGroups = findViewById(R.id.radio_group_results) != null;
        if (searchPills != null) {
            searchPills.setVisibility(hasGroups && !RadioSections.searchRow(section) ? GONE : VISIBLE);
        }
        if (discoverTop != null) {
            discoverTop.setVisibility(hasGroups && !RadioSections.discover(section) ? GONE : VISIBLE);
        }
        if (genreChips != null) {
            genreChips.setVisibility(section != 0 ? GONE : VISIBLE);
        }
    }

    // Seed the featured strip with the top-voted stations of the given playlist.
    private void updateFeatured(StreamingPlaylist playlist) {
        // votes stays index-aligned with items, and null items contribute null votes. That way the
        // indices RadioFeatured.pick returns (it is asked with a count of 6) map straight back to
        // stations. A picked null item is skipped together with its position.
        try {
            if (featuredCarousel == null || playlist == null || playlist.getPlaylistItems() == null) return;
            List<StreamingPlaylistItem> items = playlist.getPlaylistItems();
            List<String> votes = new ArrayList<>();
            for (StreamingPlaylistItem item : items) {
                votes.add(item != null ? item.getItemVotes() : null);
            }
            List<Integer> picked = RadioFeatured.pick(votes, 6);
            List<StreamingPlaylistItem> stations = new ArrayList<>();
            List<Integer> positions = new ArrayList<>();
            // positions keeps each card's place in the Top 100 list. The carousel's onPlay and
            // onMenu pass that place to onItemClick and onItemLongClick, where RadioAccess.canPlay
            // checks it.
            for (Integer position : picked) {
                if (items.get(position) == null) continue;
                stations.add(items.get(position));
                positions.add(position);
            }
            featuredCarousel.setStations(stations, positions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> searchHistory() {
        // Never returns null: a missing list, or any storage exception, gives an empty list.
        try {
            ArrayList<String> list = MusicService.localDataBase.getList("radio_search_history");
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void rememberSearch(String query) {
        // RadioSearchPills.push decides how the query joins the stored history. Its result is
        // copied into an ArrayList for the database, and then the pill row is rebuilt.
        try {
            MusicService.localDataBase.putList(
                    "radio_search_history",
                    new ArrayList<>(RadioSearchPills.push(searchHistory(), query))
            );
            refreshSearchPills();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSearchPills() {
        try {
            if (searchPills == null) return;
            // Pill order is recent searches, then the clear pill when any recent searches exist,
            // then tags suggested from the history (the helper is asked for 12). With an empty
            // history only tag pills remain.
            final java.util.List<String> history = searchHistory();
            java.util.List<RadioPillRow.Pill> pills = new java.util.ArrayList<>();
            // Recent searches: tap runs the search again, long-press removes it.
            for (final String q : history) {
                pills.add(new RadioPillRow.Pill(q, com.pelvinix.music_pitcher.R.drawable.ms_history, false,
                        v -> searchFromPill(q),
                        v -> {
                            // Removal re-reads the stored history at long-press time instead of
                            // using the list captured when the pills were built, so it removes
                            // from the current list.
                            MusicService.localDataBase.putList("radio_search_history",
                                    new ArrayList<>(RadioSearchPills.without(searchHistory(), q)));
                            PlayerUiHelper.showSpecialToast(getContext(),
                                    getContext().getString(com.pelvinix.music_pitcher.R.string.ds_search_removed),
                                    Toast.LENGTH_SHORT);
                            refreshSearchPills();
                            return true;
                        }));
            }
            if (!history.isEmpty()) {
                pills.add(new RadioPillRow.Pill(getContext().getString(com.pelvinix.music_pitcher.R.string.ds_clear_searches),
                        0, true, v -> {
                    MusicService.localDataBase.putList("radio_search_history", new ArrayList<>());
                    refreshSearchPills();
                }, null));
            }
            // Tag pills suggested from the search history.
            for (final String tag : RadioSearchPills.tags(history, 12)) {
                pills.add(new RadioPillRow.Pill(RadioSearchPills.label(tag),
                        0, false, v -> searchFromPill(tag), null));
            }
            searchPills.setPills(pills);
            // Posted so the reset happens after the new pills are laid out; the row would
            // otherwise keep its old scroll offset.
            searchPills.post(() -> searchPills.scrollTo(0, 0)); // keep the row scrolled to its start
            applyDiscoverViewsSection(currentNavSection());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A search is a fresh directory: fold the listening stats and collapse the app bar on any search
    // surface — the search bar, a recent chip, or a genre chip.
    public void foldListeningForSearch() {
        // Used by the search field's focus listener, a submit, pill taps and section 1. Collapsing
        // the stats card and smoothly collapsing the app bar leave room for results.
        try {
            if (radioListeningStatsView != null) radioListeningStatsView.collapse();
            if (appBarLayout != null) appBarLayout.setExpanded(false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void searchFromPill(String query) {
        // Does nothing before init has found the search field. The flow is: fold the stats,
        // silently switch to the search section if the radio nav sits on another tab, submit the
        // text so the listener installed by implementSearch runs, then drop focus and hide the
        // keyboard so the results aren't covered.
        try {
            if (streamURL == null) return;
            foldListeningForSearch();
            // A chip tap belongs to the search section: switch to it first.
            com.pelvinix.music_pitcher.Main m = (getContext() instanceof com.pelvinix.music_pitcher.Main)
                    ? (com.pelvinix.music_pitcher.Main) getContext() : null;
            if (m != null && m.radioNavActive() && m.radioBottomNav.getSelected() != 1) {
                m.radioBottomNav.select(1, false); // silent switch: the caller runs the search
                showSection(1, false);
                View scroll = findViewById(R.id.main_scroll);
                if (scroll != null) scroll.scrollTo(0, 0);
            }
            streamURL.setQuery(query, true); // submit → the regular search path runs
            streamURL.clearFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(streamURL.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Parks a button together with the search row: the visibility it had before parking is kept under
    // a view tag and restored when the row comes back.
    private static void parkWithSearchRow(View v, boolean onSearchRow) {
        // Example: play_search is VISIBLE. Leaving the row saves VISIBLE under the tag and hides
        // the button. Leaving again keeps that first saved value. Returning restores VISIBLE and
        // clears the tag. A return with no saved value leaves the view as it is.
        if (v == null) return;
        final int LOCK_TAG = R.id.stream_url_container; // any unique id doubles as the tag key
        Object saved = v.getTag(LOCK_TAG);
        if (!onSearchRow) {
            if (saved == null) v.setTag(LOCK_TAG, v.getVisibility()); // first park wins
            v.setVisibility(GONE);
        } else if (saved instanceof Integer) {
            v.setVisibility((Integer) saved);
            v.setTag(LOCK_TAG, null);
        }
    }

    private void setGroupVisible(int groupId, boolean visible) {
        // Ids missing from the current layout are ignored.
        View g = findViewById(groupId);
        if (g != null) g.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void restartViews() {
        // The steps run in order inside one try, so an exception in any step skips the steps after
        // it, including the final play-state sync.
        try {
            initializeUIElements();
            updateRadioStatsCard();
            applyNavSection(); // (re)show + pad for the current bottom-nav section on every attach
            Log.d(TAG, "Radio Fragment Visible");
            // Passes the Top 100 stations, which may still be null before their first load, to
            // StreamingHelper.updateDnsList, with this page as the callback.
            StreamingHelper.updateDnsList(getContext(), this, top100HorizontalRecyclerView.getRadioStations());
            makeSureRadioPlayUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStationsContainerColor() {
        // Factors step down the page from 0.85 to 0.25, and the three filter rails share the
        // lowest. A missing rail throws and silently skips the rails after it.
        try {
            searchHorizontalRecyclerView.setContainerColor(0.85f); // Search
            favoritesHorizontalRecyclerView.setContainerColor(0.75f); // Favourites
            recentsHorizontalRecyclerView.setContainerColor(0.65f); // Recents
            top100HorizontalRecyclerView.setContainerColor(0.55f); // Top 100
            topClickedHorizontalRecyclerView.setContainerColor(0.45f); // Top Clicked
            topNewHorizontalRecyclerView.setContainerColor(0.35f); // Top New
            byCountryHorizontalRecyclerView.setContainerColor(0.25f); // By Country
            byLanguageHorizontalRecyclerView.setContainerColor(0.25f); // By Language
            byCodecHorizontalRecyclerView.setContainerColor(0.25f); // By Codec
        } catch (Exception ignored) {
        }
    }

    /**
     * Tints the sort pill, the play and stop controls, and the subscribe button with
     * Constants.primaryColor. Each group has its own try, so one failure does not skip the others.
     */
    public void setVoteContainerColor() {
        // Tint the sort pill with the primary colour.
        try {
            // wrap lets DrawableCompat tint the drawable on every API level. A missing drawable or
            // sort container throws here and leaves the pill untinted.
            Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_end_rounded));
            DrawableCompat.setTint(d, Constants.primaryColor);
            radioSortContainer.setBackground(d);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tint the play/stop controls.
        try {
            if (playStopContainer != null && playStopContainer.getBackground() != null) {
                playStopContainer.getBackground().setTint(Constants.primaryColor);
            }
            if (playRadio != null && playRadio.getBackground() != null) {
                playRadio.getBackground().setTint(Constants.primaryColor);
            }
            if (stopRadio != null && stopRadio.getBackground() != null) {
                stopRadio.getBackground().setTint(Constants.primaryColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tint the subscribe button.
        try {
            View subscribeRadio = findViewById(R.id.subscribe_radio);
            if (subscribeRadio != null && subscribeRadio.getBackground() != null) {
                subscribeRadio.getBackground().setTint(Constants.primaryColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void makeSubscribed() {
        // Wires the search field at once through implementSearch. After 2000 ms on a pool thread,
        // it posts the entitlement pass to the main thread. Both branches hide the pro badge, the
        // description, the subscribe button and the filter badges, and call disable(false) on the
        // filter rails. The unsubscribed branch also writes the price into the subscribe button.
        // initializeUIElements calls this on each restartViews, so every resume schedules one
        // pass.
        Log.d(TAG, "makeSubscribed?");

        implementSearch();
        // Apply the entitlement UI two seconds later, on the main thread.
        ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Constants.subscriptionActivated) {
                                Log.d(TAG, "makeSubscribed");
                                searchPro.setVisibility(GONE);
                                subscriptionDescription.setVisibility(GONE);

                                try {
                                    findViewById(R.id.subscribe_radio).setVisibility(GONE);
                                    findViewById(R.id.by_country_pro_radio).setVisibility(GONE);
                                    findViewById(R.id.by_language_pro_radio).setVisibility(GONE);
                                    findViewById(R.id.by_codec_pro_radio).setVisibility(GONE);
                                } catch (Exception ignored) {}

                                try {
                                    byCountryHorizontalRecyclerView.disable(false);
                                    byLanguageHorizontalRecyclerView.disable(false);
                                    byCodecHorizontalRecyclerView.disable(false);
                                } catch (Exception ignore) {}

                            } else {
                                searchPro.setVisibility(GONE);
                                subscriptionDescription.setVisibility(GONE);
                                findViewById(R.id.subscribe_radio).setVisibility(GONE);

                                // Show the price on the subscribe CTA.
                                try {
                                    android.view.View sv = findViewById(R.id.subscribe_radio);
                                    if (sv instanceof android.widget.TextView)
                                        ((android.widget.TextView) sv).setText(AlertHelper.subscribeCtaWithPrice(getContext(), getStringByVersion(R.string.subscribe)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    findViewById(R.id.by_country_pro_radio).setVisibility(GONE);
                                    findViewById(R.id.by_language_pro_radio).setVisibility(GONE);
                                    findViewById(R.id.by_codec_pro_radio).setVisibility(GONE);
                                } catch (Exception ignored) {}

                                try {
                                    byCountryHorizontalRecyclerView.disable(false);
                                    byLanguageHorizontalRecyclerView.disable(false);
                                    byCodecHorizontalRecyclerView.disable(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                // Favourites and recents load if needed before every rail adapter
                                // is refreshed and the rail badges are reapplied.
                                StreamingHelper.initFavouritesIfNeeded(favoritesHorizontalRecyclerView, RadioPage.this);
                                StreamingHelper.initRecentsIfNeeded(recentsHorizontalRecyclerView, RadioPage.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            refreshAllAdapters();
                            applyRailsEntitlement();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 2000);
    }


    private void initializeUIElements() {
        try {
            // First the station view is brought in line with current playback. Then the search
            // rail shows only when a query is typed and results exist.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) startRadioUI(false);
            else stopRadioUI();

            if (streamURL.getQuery().length() > 0 && searchHorizontalRecyclerView.getRadioStations() != null) {
                searchHorizontalRecyclerView.setVisibility(VISIBLE);
            } else {
                searchHorizontalRecyclerView.setVisibility(GONE);
            }

            // Every listener below replaces the previous one, so repeated calls don't stack
            // handlers. The play handler is the single start path. When offline it shows a toast
            // and stops. Otherwise it marks a stream load, pauses a playing local song, builds a
            // station from a typed stream address when none is chosen, stops any current stream
            // and starts the new one.
            playRadio.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Log.d(TAG, "playRadio clicked");
                        // Never start a stream while offline.
                        if (NetworkHelper.isNetworkOffline(getContext())) {
                            PlayerUiHelper.showSpecialToast(getContext(), "Network Offline..", android.widget.Toast.LENGTH_SHORT);
                            return;
                        }
                        MediaActionHelper.beginStreamLoad();
                        // Pause a playing local song before the stream starts.
                        if (Constants.selectedSongToPlay != null && !MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                            MusicEventsManager.pauseEvent(getContext(), false, false);
                        }
                        if (currentStreamingPlaylistItem == null && (MusicPlayingHelper.isLiveRadioPath(streamURL.getQuery().toString()))) {
                            Log.d(TAG, "No Query, Play Directly");
                            currentStreamingPlaylistItem = StreamingPlaylistsManager.createDummyStreamingPlaylistItem(getContext(), streamURL.getQuery().toString());
                        }

                        MediaActionHelper.stopStreaming(getContext(), false);

                        if (getContext() != null) {
                            // With the selected song cleared, startPlayingRadio's fallback to the
                            // playing song's path does not apply. The path then comes from the
                            // chosen station or from the first streamable rail.
                            Constants.selectedSongToPlay = null;
                            startPlayingRadio();
                        } else if (getContext() != null) {
                            Toast.makeText(getContext(), "Network Offline...", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            stopRadio.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The loading flag is cleared before the stop broadcast, so the
                        // now-playing banner no longer counts the stream as loading.
                        AudioPlayer432.isLoading = false;
                        MediaBroadcastManager.stopRadio(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            searchPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the subscription view with the source tag radio_search. The locked
                    // subscribe button and refused station taps and long presses also reach it by
                    // clicking this view.
                    getExtraViewContainer().initSubscriptionView("radio_search");
                }
            });

            searchPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts as a toggle: a radio that is active and not paused is stopped; anything
                    // else, including a paused radio, goes through the play path.
                    if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                        stopRadio.performClick();
                    } else {
                        playRadio.performClick();
                    }
                }
            });

            // Tapping the sort pill opens RadioSortPopup; refreshAllAdapters writes the sort
            // labels.
            radioSortContainer.setOnClickListener(view -> RadioSortPopup.show(getContext()));

            makeSubscribed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void implementSearch() {
        try {
            // Search is locked unless RadioAccess allows it or a subscription is active. When
            // locked, only the subscribe button is wired, to the same subscription view as
            // searchPro, and no query listener is installed.
            if (!RadioAccess.canSearch() && !Constants.subscriptionActivated) {

                View sv = findViewById(R.id.subscribe_radio);

                try {
                    if (sv instanceof android.widget.TextView)
                        ((android.widget.TextView) sv).setText(AlertHelper.subscribeCtaWithPrice(getContext(), getStringByVersion(R.string.subscribe)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            searchPro.performClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {

                // Unlocked: the search controls are tinted and the field made editable. The
                // listener is cleared before the new one is set, so only the new one stays
                // attached.
                searchPlay.setColorFilter(Constants.primaryColor);
                searchProgressBar.setProgressTintList(ColorStateList.valueOf(Constants.primaryColor));

                streamURL.setEnabled(true);
                streamURL.setFocusableInTouchMode(true);
                streamURL.setFocusable(true);
                streamURL.setAlpha(1.0f);
                // Focusing the search field folds the listening stats out of the way.
                streamURL.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) foldListeningForSearch();
                });
                streamURL.setOnQueryTextListener(null);

                streamURL.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String query) {
                        try {

                            // Typing reacts to two cases only. Empty text restores the suggestion
                            // rails and hides the search rail and play button. A direct audio file
                            // or stream address prepares a station from the text and shows the
                            // play button. Ordinary words wait for submit. Returning false leaves
                            // the SearchView's own handling in place.
                            int total = query.length();

                            if (total <= 0) {
                                Log.d(TAG, "No Query");

                                if (suggestions != null) suggestions.onSearch(null, null); // search cleared → rails back

                                searchHorizontalRecyclerView.setTitle("");
                                searchHorizontalRecyclerView.setVisibility(GONE);
                                searchPlay.setVisibility(GONE);
                                searchPlay.setImageResource(R.drawable.btn_play);

                                stopSearchProgress();
                            } else if (StreamingPlaylistsManager.checkIfAudio(query) || (MusicPlayingHelper.isLiveRadioPath(query))) {
                                Log.d(TAG, "No Query, Prepare Play Directly");
                                if (suggestions != null) suggestions.onSearch(null, null); // a direct URL hides the search rail
                                searchHorizontalRecyclerView.setVisibility(GONE);
                                currentStreamingPlaylistItem = StreamingPlaylistsManager.createDummyStreamingPlaylistItem(getContext(), query);
                                searchPlay.setVisibility(VISIBLE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        try {

                            // Submit drops the chosen station first, so a query never plays an old
                            // selection. A direct address is played at once through the play
                            // button. Other text is saved to the history and searched. Empty text
                            // resets things the same way clearing the field does.
                            int total = query.length();

                            if (total > 0) {
                                Log.d(TAG, "Start Query: " + query);
                                foldListeningForSearch();
                                currentStreamingPlaylistItem = null;
                                if (StreamingPlaylistsManager.checkIfAudio(query) || (MusicPlayingHelper.isLiveRadioPath(query))) {
                                    Log.d(TAG, "No Query, Play Directly");
                                    if (suggestions != null) suggestions.onSearch(null, null); // a direct URL hides the search rail
                                    searchHorizontalRecyclerView.setVisibility(GONE);
                                    currentStreamingPlaylistItem = StreamingPlaylistsManager.createDummyStreamingPlaylistItem(getContext(), query);
                                    searchPlay.setVisibility(VISIBLE);
                                    playRadio.performClick();
                                } else {
                                    Log.d(TAG, "Query, Search for Query");
                                    rememberSearch(query);

                                    // The title shows the query after the results label;
                                    // continueLoad's RADIO_SEARCH branch later replaces it with
                                    // the label alone.
                                    searchHorizontalRecyclerView.setTitle(getContext().getString(R.string.search_radio_results) + " " + query);
                                    searchHorizontalRecyclerView.setVisibility(VISIBLE);
                                    searchPlay.setVisibility(GONE);

                                    StreamingPlaylist streamingPlaylist;
                                    RecyclerView.Adapter a = null;

                                    // The previous results are passed to StreamingHelper, but an
                                    // empty results adapter counts as no results. Example:
                                    // resubmitting jazz while the rail still holds the list named
                                    // jazz skips the spinner; a new query, or an empty rail, shows
                                    // it.
                                    streamingPlaylist = searchHorizontalRecyclerView.getRadioStations();
                                    if (searchHorizontalRecyclerView.getRadioStationsRecycler() != null) {
                                        a = searchHorizontalRecyclerView.getRadioStationsRecycler().getAdapter();
                                    }

                                    if (a != null && a.getItemCount() == 0) {
                                        streamingPlaylist = null;
                                    }

                                    if (streamingPlaylist == null || !query.equals(streamingPlaylist.getPlaylistName())) {
                                        startSearchProgress();
                                    }

                                    StreamingHelper.searchRadioStations(getContext(), RadioPage.this, streamingPlaylist, query);
                                }
                            } else {
                                Log.d(TAG, "No Query");

                                if (suggestions != null) suggestions.onSearch(null, null); // search cleared → rails back

                                searchHorizontalRecyclerView.setTitle("");
                                searchHorizontalRecyclerView.setVisibility(GONE);
                                searchPlay.setVisibility(GONE);

                                stopSearchProgress();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startPlayingRadio() {
        Log.d(TAG, "Start Playing Radio");
        // Progress and the banner come up before anything is resolved. A play exception further
        // down stops the progress again.
        startProgress();

        String currentStreamFullPath = null;

        try {
            // Switches the pager to the radio tab without animation; the context must be Main
            // here.
            int position = TabsManager.getPositionForType(MusicService.localDataBase, Constants.TYPE_FRAGMENT.RADIO.getValue());
            if (((Main) getContext()).viewPager != null) {
                if (((Main) getContext()).viewPager.getCurrentItem() != position) {
                    ((Main) getContext()).viewPager.setCurrentItem(position, false);
                }
            }

            if (currentStreamingPlaylistItem != null && currentStreamingPlaylistItem.getItemUrl() != null) {
                Log.d(TAG, "currentStreamingPlaylistItem url: " + currentStreamingPlaylistItem.getItemUrl());
            }

            try {
                // Path resolution order: the chosen station if it can stream; else the playing
                // song if it is live radio; else the first station of the first streamable rail,
                // from Top 100 down to the codec rail. If none applies and no station is chosen,
                // nothing plays.
                if (StreamingHelper.isStreamingPossibleForItem(getContext(), currentStreamingPlaylistItem)) {
                    currentStreamFullPath = currentStreamingPlaylistItem.getItemUrl();
                    Log.d(TAG, "currentStreamFullPath from currentStreamingPlaylistItem");
                } else if (MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                    currentStreamFullPath = Constants.selectedSongToPlay.getPath();
                    Log.d(TAG, "currentStreamFullPath from selectedSongToPlay");
                } else if (StreamingHelper.isStreamingPossible(null, top100HorizontalRecyclerView.getRadioStations())) {
                    currentStreamFullPath = top100HorizontalRecyclerView.getRadioStations().getPlaylistItems().get(0).getItemUrl();
                    Log.d(TAG, "currentStreamFullPath from getPlaylistItems");
                } else if (StreamingHelper.isStreamingPossible(null, topClickedHorizontalRecyclerView.getRadioStations())) {
                    currentStreamFullPath = topClickedHorizontalRecyclerView.getRadioStations().getPlaylistItems().get(0).getItemUrl();
                    Log.d(TAG, "currentStreamFullPath from getPlaylistItems");
                } else if (StreamingHelper.isStreamingPossible(null, topNewHorizontalRecyclerView.getRadioStations())) {
                    currentStreamFullPath = topNewHorizontalRecyclerView.getRadioStations().getPlaylistItems().get(0).getItemUrl();
                    Log.d(TAG, "currentStreamFullPath from getPlaylistItems");
                } else if (StreamingHelper.isStreamingPossible(null, byCountryHorizontalRecyclerView.getRadioStations())) {
                    currentStreamFullPath = byCountryHorizontalRecyclerView.getRadioStations().getPlaylistItems().get(0).getItemUrl();
                    Log.d(TAG, "currentStreamFullPath from getPlaylistItems");
                } else if (StreamingHelper.isStreamingPossible(null, byLanguageHorizontalRecyclerView.getRadioStations())) {
                    currentStreamFullPath = byLanguageHorizontalRecyclerView.getRadioStations().getPlaylistItems().get(0).getItemUrl();
                    Log.d(TAG, "currentStreamFullPath from getPlaylistItems");
                } else if (StreamingHelper.isStreamingPossible(null, byCodecHorizontalRecyclerView.getRadioStations())) {
                    currentStreamFullPath = byCodecHorizontalRecyclerView.getRadioStations().getPlaylistItems().get(0).getItemUrl();
                    Log.d(TAG, "currentStreamFullPath from getPlaylistItems");
                } else if (currentStreamingPlaylistItem == null) {
                    Log.d(TAG, "currentStreamFullPath from NONE");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "currentStreamFullPath: " + currentStreamFullPath);

            // When only a path is known, the station is looked up in the rails or created as a
            // dummy. It is then recorded in recents before playback starts.
            recreatePlaylistItemIfNeeded(currentStreamFullPath);

            if (currentStreamingPlaylistItem == null) return;

            StorageHelper.putRecentRadioStation(getContext(), currentStreamingPlaylistItem, this);

            currentPlayingRadioSong = SongsQueryManager.createRadioSong(getContext(), currentStreamFullPath);
            // The station id becomes the song id, which lets the rails match the playing song by
            // id.
            currentPlayingRadioSong.setId(String.valueOf(currentStreamingPlaylistItem.getId()));

            // force https
            currentPlayingRadioSong.setAlbumArtLink(currentStreamingPlaylistItem.getItemIcon().replace("http:", "https:"));

            // Every http: in the icon URL is turned into https: before the link is stored as album
            // art. The name, bitrate, votes and format are copied from the station.
            currentPlayingRadioSong.setTitle(currentStreamingPlaylistItem.getItemName());
            currentPlayingRadioSong.setBitrate(currentStreamingPlaylistItem.getItemBitRate());
            currentPlayingRadioSong.setVotes(currentStreamingPlaylistItem.getItemVotes());
            currentPlayingRadioSong.setFormat(currentStreamingPlaylistItem.getItemExtension());
            // Display art starts null, which finishStreamMetaDataLoadingUI counts as a
            // still-default cover worth repainting once metadata arrives.
            currentPlayingRadioSong.setAlbumArtForDisplay(null);

            Log.d(TAG, "start from: " + currentPlayingRadioSong.getPath());
            Log.d(TAG, "start with current title: " + currentPlayingRadioSong.getTitle());
            Log.d(TAG, "start with current artist: " + currentPlayingRadioSong.getArtist());
            Log.d(TAG, "start with current art: " + currentPlayingRadioSong.getAlbumArtLink());

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Constants.forceUpdateWidget = true;
            // The widget is flagged for a forced update before the song is handed to the player.
            MediaActionHelper.playSong(getContext(), currentPlayingRadioSong, false);

            // Fresh metadata for the station we are now playing.
            RadioApiHelper.clear();
            // Clearing the shared metadata, stopping the track timer and repainting right after
            // playSong empties the extra line, so the old station's track info does not linger.
            stopRadioTimeTicker();
            updateRadioApiUI();

            // Reset so that the first startRadioUI of this station captures a fresh cover, and the
            // first metadata report takes the null-title branch.
            currentPlayingRadioImageURL = null;
            currentPlayingRadioTitle = null;

            // give priority to playSong
            try {
                if (scheduledFutureMetaRunnable != null)
                    ThreadPoolManager.getThreadPoolManager().removeDelayedTask(scheduledFutureMetaRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A fresh lookup starts right after the old chain was cancelled, so only this
            // station's chain runs.
            StreamingHelper.loadExtraRadioMetaDataIfNeeded(getContext(), RadioPage.this);

            // One second later the station view is resynced with playback, the small player text
            // is refreshed and the full player opened; Main must be the context.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        makeSureRadioPlayUI();
                        if (((Main) getContext()).bigPlayerView != null) ((Main) getContext()).bigPlayerView.handleSmallPlayerTextUI();
                        ((Main) getContext()).setFullPlayer();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            stopProgress();
        }
    }

    public void updateNowPlayingBannerVisibility(final boolean isStartProgress) {
        // Decided on the main thread. Example: a start in portrait shows the banner at once, and
        // landscape hides it whatever the state. Otherwise it shows only for a live radio object
        // that is loading, whose bar is visible, or that is active.
        try {
            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Nothing to update until the container has been found.
                        if (radioStationContainer == null) return;
                        boolean isRadioObject = MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay);

                        boolean shouldShow = false;
                        if (isStartProgress) {
                            shouldShow = true;
                        } else if (!isRadioObject) {
                        } else if (AudioPlayer432.isLoading || (progressBar != null && progressBar.getVisibility() == VISIBLE) || MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            shouldShow = true;
                        }

                        boolean isPortrait = true;
                        try {
                            // If the orientation can't be read, portrait is assumed.
                            isPortrait = MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == Configuration.ORIENTATION_PORTRAIT;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        radioStationContainer.setVisibility(shouldShow && isPortrait ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Syncs the station view with the current playback state.
    public void makeSureRadioPlayUI() {
        try {
            Log.d(TAG, "makeSureRadioPlayUI");
            // Inactive or paused radio shows the not-playing state. In both cases the banner is
            // recomputed at the end.
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) || MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                radioStationView.setNotPlay();
            } else {
                // A playing radio is remembered as the last fragment, both in memory and in the
                // local database.
                Constants.whichFragment = Constants.TYPE_FRAGMENT.RADIO.getValue();
                MusicService.localDataBase.putInt("which_fragment", Constants.whichFragment);

                Log.d(TAG, "make sure play");

                MusicPlayingHelper.getExtraMediaInfo(new WeakReference<>((Main) getContext()));

                // Layout colours are derived on a pool thread, off the main thread.
                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    @Override
                    public void run() {
                        ((Main) getContext()).decideLayoutColorsAccordingToSong();
                    }
                });

                // The bars are coloured and started only when they aren't visible yet, so a
                // repeated sync leaves bars that are already showing untouched. With no chosen
                // station they are not started.
                if (currentStreamingPlaylistItem != null && radioStationView.visualiserBarsView.getVisibility() != VISIBLE) {
                    try {
                        radioStationView.visualiserBarsView.setColor(Constants.primaryWidgetColor);
                        radioStationView.setPlay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ensureRadioListenTicker();
            }
            updateNowPlayingBannerVisibility(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRadioUI(boolean forceUIPlay) {
        // Renders the now-playing state from Constants.selectedSongToPlay; with no song it logs
        // and returns.
        try {
            Log.d(TAG, "startRadioUI");
            Log.d(TAG, "userInteraction: " + forceUIPlay);
            Log.d(TAG, "isRadioPaused: " + MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay));

            if (Constants.selectedSongToPlay == null) {
                Log.d(TAG, "selectedSongToPlay is null");
                return;
            }
            currentPlayingRadioTitle = Constants.selectedSongToPlay.getTitle();
            // Baseline for refreshCoverIfChanged: the cover this start renders. Later metadata
            // repaints only the cover, and only when RadioArtRules reports a change from this
            // value.
            shownRadioCover = Constants.selectedSongToPlay.getAlbumArtLink();
            if (this.currentPlayingRadioImageURL == null) {
                this.currentPlayingRadioImageURL = Constants.selectedSongToPlay.getAlbumArtLink();
            }

            Log.d(TAG, "startRadioUI currentPlayingRadioTitle: " + currentPlayingRadioTitle);
            Log.d(TAG, "startRadioUI currentPlayingRadioImage: " + currentPlayingRadioImageURL);

            // For a forced or actively playing start, the big player first runs radioStopUI;
            // radioStartUI runs at the end of this method.
            if (forceUIPlay || (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay))) {
                ((Main) getContext()).bigPlayerView.radioStopUI();
            }
            // stopRadioUI ended the metadata session (a start's own stop broadcast arrives after
            // the start's lookup began), so a started radio looks its metadata up again.
            if (forceUIPlay) StreamingHelper.loadExtraRadioMetaDataIfNeeded(getContext(), RadioPage.this);

            // Recreate the station object only if it is missing.
            if (currentStreamingPlaylistItem == null && MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                // The station is rebuilt from the song's path only when no station is chosen and
                // radio is active.
                String currentStreamFullPath;
                currentStreamFullPath = Constants.selectedSongToPlay.getPath();
                recreatePlaylistItemIfNeeded(currentStreamFullPath);
            }

            IntentManager.startMusicServiceWithSpecificUpdate(getContext(), Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue(), TAG);

            // The search play button shows pause while a station is up; stopRadioUI sets it back
            // to play.
            searchPlay.setImageResource(R.drawable.btn_pause);

            updateNowPlayingBannerVisibility(false);
            ensureRadioListenTicker();

            // The big station view binds to the chosen station, which may be null, and then gets
            // the extra line built from current metadata.
            radioStationView.setBigStation(this, currentStreamingPlaylistItem);
            radioStationView.setNowPlayingExtra(buildNowPlayingExtra());
            updateRadioApiUI();

            ((Main) getContext()).bigPlayerView.radioStartUI();
            if (suggestions != null) suggestions.refreshSoon();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRadioUI() {
        // Suggestions refresh first. While a live stream is cast, the metadata chain, the shared
        // metadata and the track timer are left running, so continueLoad can keep pushing metadata
        // to the cast device. Otherwise all three are stopped.
        if (suggestions != null) suggestions.refreshSoon();
        Log.d(TAG, "stopRadioUI");
        // While the live stream is cast, keep the metadata chain and its UI running.
        boolean castActive = isLiveCastSessionActive();
        if (!castActive) {
            try {
                if (scheduledFutureMetaRunnable != null)
                    ThreadPoolManager.getThreadPoolManager().removeDelayedTask(scheduledFutureMetaRunnable);
            } catch (Exception ignored) {
            }
        }

        if (!castActive) {
            try {
                RadioApiHelper.clear();
                stopRadioTimeTicker();
                updateRadioApiUI();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The rest runs whether casting or not: player buttons, visualizer, play icon, station
        // view, banner and stats card return to their idle state.
        try {
            ((Main) getContext()).bigPlayerView.radioStopUI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (getContext() != null) {
                ((Main) getContext()).playerView.showHideButtonsLayout();
                ((Main) getContext()).hideVisualizer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchPlay.setImageResource(R.drawable.btn_play);
        radioStationView.setNotPlay();
        stopRadioListenTicker(true);
        updateNowPlayingBannerVisibility(false);
        updateRadioStatsCard();

        if (currentStreamingPlaylistItem != null) {
            // -1 refreshes every rail that holds the station, and true scrolls each of them to it.
            updateRadioStationViewAndAdaptersIfNeeded(currentStreamingPlaylistItem.getId(), true, -1);
        }
    }


    public void startProgress() {
        try {
            Log.d(TAG, "startProgress");
            if (getContext() != null) {
                // The start flag shows the banner right away, and the app bar expands so the
                // banner is in view; the bars appear 200 ms later.
                updateNowPlayingBannerVisibility(true);
                appBarLayout.setExpanded(true, true);
                stopSearchProgress();
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.VISIBLE);
                            ((Main) getContext()).playerView.radioProgressBar.setVisibility(VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopProgressIfNeeded() {
        // Resyncs first, so the station view reflects the settled playback state before the bars
        // hide.
        makeSureRadioPlayUI();
        stopProgress();
    }

    public void stopProgress() {
        try {
            Log.d(TAG, "stopProgress");
            if (getContext() != null) {
                // Hidden after the same 200 ms delay that startProgress uses. Both posts go to
                // progressBar's queue, so a stop posted after a start runs after it and the bars
                // end hidden. The banner is recomputed once they are gone.
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            ((Main) getContext()).playerView.radioProgressBar.setVisibility(GONE);
                            updateNowPlayingBannerVisibility(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startSearchProgress() {
        try {
            Log.d(TAG, "startSearchProgress");
            if (getContext() != null) {
                // The spinner shows after 200 ms. At 1200 ms stopProgress runs, and it hides the
                // playback bars, not this spinner. The spinner is hidden by stopSearchProgress,
                // which runs on a RADIO_SEARCH result and when the query is cleared.
                searchProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchProgressBar.setVisibility(VISIBLE);
                    }
                }, 200);

                searchProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopProgress();
                    }
                }, 1200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopSearchProgress() {
        try {
            Log.d(TAG, "stopSearchProgress");
            if (getContext() != null) {
                // A 200 ms delay, matching the show post in startSearchProgress, so a hide posted
                // after a show runs after it.
                searchProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            searchProgressBar.setVisibility(GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts radio playback through the same path as the Play button.
    public void startRadioByService(boolean hasNoPlayer) {
        // Runs 200 ms later through the play button. With hasNoPlayer the chosen station is
        // dropped, and the play handler also clears the selected song, so the stream comes from
        // the first streamable rail, Top 100 first.
        Log.d(TAG, "startRadioByService");
        playRadio.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (hasNoPlayer) currentStreamingPlaylistItem = null;
                    playRadio.performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    // Stop counterpart of startRadioByService.
    public void stopRadioByService() {
        Log.d(TAG, "stopRadioByService");
        // Clicks stop after 200 ms, like startRadioByService.
        stopRadio.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    stopRadio.performClick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    // True while this live stream is being cast to a Cast device.
    private boolean isLiveCastSessionActive() {
        try {
            // peekInstance may return null when no CastEngine exists; any exception also counts as
            // no session.
            CastEngine cast = CastEngine.peekInstance();
            return cast != null && cast.isSessionActive() && MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void finishStreamMetaDataLoadingUI() {
        // Runs for each RADIO_DATA_CHANGED and returns unless a context exists and radio is active
        // and not paused. The decision ladder: no remembered title, or a new title, repaints
        // everything through startRadioUI. A changed cover with the same title repaints only the
        // cover. A still-default cover repaints everything. Otherwise only the notification
        // refreshes.
        try {
            Log.d(TAG, "finishStreamMetaDataLoadingUI");

            if (this.getContext() == null) Log.d(TAG, "getContext null");
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) Log.d(TAG, "radio not active");
            if (MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) Log.d(TAG, "radio paused");

            if (this.getContext() == null || !MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) || MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)) {
                return;
            }

            try {
                // A title that is empty but not null is filled with the station name. The playback
                // bars hide once metadata arrives.
                if (Constants.selectedSongToPlay.getTitle() != null && Constants.selectedSongToPlay.getTitle().length() == 0) {
                    Constants.selectedSongToPlay.setTitle(currentStreamingPlaylistItem.getItemName());
                }

                if (progressBar.getVisibility() == View.VISIBLE) stopProgress();

                Log.d(TAG, "finishStreamMetaDataLoadingUI: " + Constants.selectedSongToPlay.getTitle());
                Log.d(TAG, "currentPlayingRadioTitle: " + currentPlayingRadioTitle);
                Log.d(TAG, "currentPlayingRadioImageURL: " + currentPlayingRadioImageURL);

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                // Repaint only when the data actually changed — a song change (title differs → restart),
                // a cover change with the same title, or a still-default cover.
                if (currentPlayingRadioTitle == null) {
                    Log.d(TAG, "currentPlayingRadioImage or currentPlayingRadioTitle is null");
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            startRadioUI(false);
                        }
                    });
                } else if (!currentPlayingRadioTitle.equals(Constants.selectedSongToPlay.getTitle())) {
                    // Example: the remembered title is A and the song title is now B, so
                    // startRadioUI runs and remembers B. The next report with B falls through to
                    // the cover checks.
                    Log.d(TAG, "force currentPlayingRadioTitle: " + currentPlayingRadioTitle);
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            startRadioUI(false);
                        }
                    });
                } else if (refreshCoverIfChanged()) {
                    Log.d(TAG, "radio cover changed, same title: cover refreshed");
                } else if (currentPlayingRadioImageURL != null && Constants.selectedSongToPlay.getAlbumArtLink() != null && (Constants.selectedSongToPlay.getAlbumArtForDisplay(false) == null || (Constants.selectedSongToPlay.getAlbumArtForDisplay(false) instanceof String && Constants.selectedSongToPlay.getAlbumArtForDisplay(false).equals(MusicService.localDataBase.getString("default_image"))) || (Constants.selectedSongToPlay.getAlbumArtForDisplay(false) instanceof Integer && ((int) (Constants.selectedSongToPlay.getAlbumArtForDisplay(false)) == R.drawable.default_station_thumb || (int) (Constants.selectedSongToPlay.getAlbumArtForDisplay(false)) == R.drawable.default_thumb)))) {
                    // The default-cover test passes when the display art is null, equals the
                    // stored default_image string, or is one of the two default drawable ids,
                    // while both a first cover URL and a song cover link are known.
                    Log.d(TAG, "currentPlayingRadioImageURL, update UI: " + currentPlayingRadioImageURL);
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            startRadioUI(false);
                        }
                    });
                }

                // Always refresh the notification.
                IntentManager.startMusicServiceWithSpecificUpdate(getContext(), Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue(), TAG);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Repaints the big player's cover when the playing song's cover URL changed. The repaint is skipped
    // if the song was replaced in the meantime.
    private boolean refreshCoverIfChanged() {
        // The song is captured now, so the posted repaint can check it is still the one playing.
        // shownRadioCover is updated before posting, so a second report of the same URL returns
        // false at once. Returns true as soon as the repaint is queued, not when it is done.
        Song song = Constants.selectedSongToPlay;
        if (song == null) return false;
        String url = song.getAlbumArtLink();
        // A null link never repaints. RadioArtRules.coverChanged decides whether the new URL
        // differs from the one shown.
        if (url == null || !RadioArtRules.coverChanged(shownRadioCover, url)) return false;
        shownRadioCover = url;

        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Song replaced meanwhile (a new station) → the fresh start owns the UI.
                    if (song != Constants.selectedSongToPlay) return;
                    ((Main) getContext()).bigPlayerView.setOneTimeViewAlbumCover(song);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    private void updateRadioApiUI() {
        try {
            // All steps run on the main thread, in order: extra line, track timer, hidden lyrics
            // and bio buttons, artist line, media-session progress, history rail. Each has its own
            // try, so one failure doesn't skip the rest.
            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        RadioApiMetadata api = RadioApiHelper.getCurrentMetadata();

                        try {
                            if (radioStationView != null) {
                                radioStationView.setNowPlayingExtra(buildNowPlayingExtra());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            ensureRadioTimeTicker();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The lyrics / artist-bio buttons stay hidden.
                        try {
                            if (radioLyricsButton != null) radioLyricsButton.setVisibility(GONE);
                            if (radioAboutButton != null) radioAboutButton.setVisibility(GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Artist line under the station name: shown while playing and an artist is known.
                        try {
                            boolean isPlaying = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
                            String artist = api == null ? null : api.artist;
                            // Example: the API gives no artist while the stream plays, so the
                            // song's own artist is used. The artist line shows only while playing
                            // and only with a non-blank artist.
                            if ((artist == null || artist.trim().length() == 0) && isPlaying && Constants.selectedSongToPlay != null) {
                                artist = Constants.selectedSongToPlay.getArtist();
                            }
                            if (radioStationView != null) {
                                radioStationView.setArtistInfoVisible(isPlaying
                                        && artist != null && artist.trim().length() > 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Keep the media session progress in sync.
                        try {
                            MediaActionHelper.refreshRadioSessionProgress(getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        updateRadioHistoryUI(api);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The played-history rail stays hidden.
    private void updateRadioHistoryUI(RadioApiMetadata api) {
        try {
            // A null container means the view was absent from the layout.
            if (radioHistoryContainer == null) return;
            radioHistoryContainer.setVisibility(GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Build the secondary now-playing line: the extra line and the track time, joined with a bullet.
    private String buildNowPlayingExtra() {
        try {
            String playing = RadioApiHelper.getNowPlayingExtraLine();
            String time = RadioApiHelper.getTrackTimeLine();
            // Example: extra Live and time 1:02 give Live • 1:02. An empty extra gives just 1:02,
            // and an empty time returns the extra unchanged. Any exception gives an empty string.
            if (time.length() > 0) playing = playing.length() > 0 ? playing + " \u2022 " + time : time;
            return playing;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private boolean shouldTickRadioTime(RadioApiMetadata api) {
        try {
            // Ticks only when metadata and the song were found, the duration is positive, the time
            // line is non-empty, and radio is active and not paused. An exception counts as false.
            return api != null
                    && api.metadataFound
                    && api.songFound
                    && api.duration > 0
                    && RadioApiHelper.getTrackTimeLine().length() > 0
                    && MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)
                    && !MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void ensureRadioTimeTicker() {
        try {
            // When ticking isn't due, any running ticker stops. When it is due and a ticker
            // already runs, nothing changes, so at most one ticker exists.
            if (!shouldTickRadioTime(RadioApiHelper.getCurrentMetadata())) {
                stopRadioTimeTicker();
                return;
            }
            if (radioTimeTicker != null) return;

            radioTimeTicker = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A ticker that is no longer the stored one ends here. This stops a copy
                        // removed by stopRadioTimeTicker even when its run had already started.
                        if (radioTimeTicker != this) return;
                        if (!shouldTickRadioTime(RadioApiHelper.getCurrentMetadata())) {
                            // Once the conditions are gone, the ticker clears itself and renders
                            // one last line, so the time part disappears.
                            radioTimeTicker = null;
                            if (radioStationView != null) {
                                radioStationView.setNowPlayingExtra(buildNowPlayingExtra());
                            }
                            return;
                        }

                        if (radioStationView != null) {
                            radioStationView.setNowPlayingExtra(buildNowPlayingExtra());
                        }

                        // Reposts itself every second while the conditions hold.
                        postDelayed(this, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            post(radioTimeTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRadioTimeTicker() {
        try {
            // Removing callbacks cancels the next pending tick, and nulling the field makes any
            // run already in flight end at its identity check.
            if (radioTimeTicker != null) {
                removeCallbacks(radioTimeTicker);
                radioTimeTicker = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills currentStreamingPlaylistItem only when it is null. It searches by path in the search
     * results, then recents, favourites and Top 100, and finally creates a dummy from
     * Constants.selectedSongToPlay. Each later step runs only while the item is still null.
     */
    private void recreatePlaylistItemIfNeeded(String currentStreamFullPath) {
        try {
            if (currentStreamingPlaylistItem == null) {
                currentStreamingPlaylistItem = StreamingPlaylistsManager.getStreamingPlaylistItemBySong(currentStreamFullPath, searchHorizontalRecyclerView.getRadioStations());
            }
            if (currentStreamingPlaylistItem == null && recentsHorizontalRecyclerView.getRadioStations() != null) {
                currentStreamingPlaylistItem = StreamingPlaylistsManager.getStreamingPlaylistItemBySong(currentStreamFullPath, recentsHorizontalRecyclerView.getRadioStations());
            }
            if (currentStreamingPlaylistItem == null && favoritesHorizontalRecyclerView.getRadioStations() != null) {
                currentStreamingPlaylistItem = StreamingPlaylistsManager.getStreamingPlaylistItemBySong(currentStreamFullPath, favoritesHorizontalRecyclerView.getRadioStations());
            }
            // Also look the station up in the main rail before falling back to a dummy item.
            if (currentStreamingPlaylistItem == null && top100HorizontalRecyclerView.getRadioStations() != null) {
                currentStreamingPlaylistItem = StreamingPlaylistsManager.getStreamingPlaylistItemBySong(currentStreamFullPath, top100HorizontalRecyclerView.getRadioStations());
            }
            if (currentStreamingPlaylistItem == null) {
                currentStreamingPlaylistItem = StreamingPlaylistsManager.createDummyStreamingPlaylistItem(getContext(), Constants.selectedSongToPlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Per-rail subscription badge and enable state for favourites and recents.
    public void applyRailsEntitlement() {
        try {
            // unlocked is passed as true, so both badges end up hidden and both rails get
            // disable(false).
            applyRailBadge(findViewById(R.id.favourites_pro_radio), favoritesHorizontalRecyclerView, true);
            applyRailBadge(findViewById(R.id.recents_pro_radio), recentsHorizontalRecyclerView, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (favoritesHorizontalRecyclerView != null) favoritesHorizontalRecyclerView.disable(false);
            if (recentsHorizontalRecyclerView != null) recentsHorizontalRecyclerView.disable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyRailBadge(android.view.View pro, RadioHorizontalRecyclerView rail, boolean unlocked) {
        // Without a badge view there is nothing to do. The badge shows only for a locked, visible
        // rail, and its click opens the subscription view with the source tag radio.
        if (pro == null) return;
        try {
            // The badge shows only for a visible rail that isn't interactive.
            boolean railVisible = rail != null && rail.getVisibility() == VISIBLE;
            pro.setVisibility(unlocked || !railVisible ? GONE : VISIBLE);
            pro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ExtraViewContainer evc = getExtraViewContainer();
                        if (evc != null) evc.initSubscriptionView("radio");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAllAdapters() {
        // Refresh the sort labels and every rail adapter, then re-sync the current station.
        try {
            // Labels come first. Each rail refresh below has its own guard and try, so a missing
            // rail doesn't stop the others. The method ends by refreshing the rails that hold the
            // chosen station and scrolling them to it.
            radioSortByText.setText(getContext().getString(R.string.radio_sort_title));
            radioSortedByText.setText(RadioSortPopup.shortLabel(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateSearchRadioStations();
        updateRecentRadioStations();
        updateFavouriteRadioStations();
        updateTop100RadioStations();
        updateTopClickedRadioStations();
        updateTopNewRadioStations();
        updateByCountryRadioStations();
        updateByLanguageRadioStations();
        updateByCodecRadioStations();
        if (currentStreamingPlaylistItem != null) {
            updateRadioStationViewAndAdaptersIfNeeded(currentStreamingPlaylistItem.getId(), true, -1);
        }
    }

    public void updateSearchRadioStations() {
        try {
            // Refreshes only when the rail exists and StreamingHelper reports its list as
            // streamable, which skips rails whose lists haven't loaded. The eight methods below
            // follow the same pattern for their own rails.
            if (searchHorizontalRecyclerView != null && searchHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), searchHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateSearchRadioStations");
                searchHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateRecentRadioStations() {
        try {
            if (recentsHorizontalRecyclerView != null && recentsHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), recentsHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateRecentRadioStations");
                recentsHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateFavouriteRadioStations() {
        try {
            if (favoritesHorizontalRecyclerView != null && favoritesHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), favoritesHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateFavouriteRadioStations");
                favoritesHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTop100RadioStations() {
        try {
            if (top100HorizontalRecyclerView != null && top100HorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), top100HorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateTop100RadioStations");
                top100HorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTopClickedRadioStations() {
        try {
            if (topClickedHorizontalRecyclerView != null && topClickedHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), topClickedHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateTopClickedRadioStations");
                topClickedHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTopNewRadioStations() {
        try {
            if (topNewHorizontalRecyclerView != null && topNewHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), topNewHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateTopNewRadioStations");
                topNewHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateByCountryRadioStations() {
        try {
            if (byCountryHorizontalRecyclerView != null && byCountryHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), byCountryHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateByCountryRadioStations");
                byCountryHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateByLanguageRadioStations() {
        try {
            if (byLanguageHorizontalRecyclerView != null && byLanguageHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), byLanguageHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateByLanguageRadioStations");
                byLanguageHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateByCodecRadioStations() {
        try {
            if (byCodecHorizontalRecyclerView != null && byCodecHorizontalRecyclerView.getContext() != null && StreamingHelper.isStreamingPossible(getContext(), byCodecHorizontalRecyclerView.getRadioStations())) {
                Log.d(TAG, "updateByCodecRadioStations");
                byCodecHorizontalRecyclerView.refreshAdapter(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Find the given station in the search, top, recents and favourites rails off the main thread, then
    // refresh each rail that contains it (optionally scrolling to it) on the main thread.
    private void updateRadioStationViewAndAdaptersIfNeeded(String itemId, boolean shouldDeselectItem, int whichPlayedPlaylist) {
        // The searches run on copies of the rail lists on a pool thread, and the refresh hops back
        // to the main thread. whichPlayedPlaylist narrows which rails refresh: -1 means all of
        // them. A rail's callback value means that rail plus the search rail, which refreshes
        // whenever it holds the station. Example: RADIO_FAV_LOADED's value refreshes favourites
        // and search, but not Top 100 or recents.
        try {
            Log.d(TAG, "updateRadioStationViewAndAdaptersIfNeeded: " + itemId);
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        int indexInTop = -1;
                        int indexInSearch = -1;
                        int indexInRecents = -1;
                        int indexInFavorite = -1;

                        if (top100HorizontalRecyclerView.getRadioStations() != null)
                            indexInTop = ArrayHelper.indexOfStreamingPlaylistById(new ArrayList<>(top100HorizontalRecyclerView.getRadioStations().getPlaylistItems()), itemId);
                        Log.d(TAG, "indexInTop: " + indexInTop);
                        if (searchHorizontalRecyclerView.getRadioStations() != null)
                            indexInSearch = ArrayHelper.indexOfStreamingPlaylistById(new ArrayList<>(searchHorizontalRecyclerView.getRadioStations().getPlaylistItems()), itemId);
                        Log.d(TAG, "indexInSearch: " + indexInSearch);
                        if (recentsHorizontalRecyclerView.getRadioStations() != null)
                            indexInRecents = ArrayHelper.indexOfStreamingPlaylistById(new ArrayList<>(recentsHorizontalRecyclerView.getRadioStations().getPlaylistItems()), itemId);
                        Log.d(TAG, "indexInRecents: " + indexInRecents);
                        if (favoritesHorizontalRecyclerView.getRadioStations() != null)
                            indexInFavorite = ArrayHelper.indexOfStreamingPlaylistById(new ArrayList<>(favoritesHorizontalRecyclerView.getRadioStations().getPlaylistItems()), itemId);
                        Log.d(TAG, "indexInFavorite: " + indexInFavorite);

                        final int finalIndexInTop = indexInTop;
                        final int finalIndexInSearch = indexInSearch;
                        final int finalIndexInRecents = indexInRecents;
                        final int finalIndexInFavorite = indexInFavorite;

                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (finalIndexInSearch >= 0) {
                                        Log.d(TAG, "indexInSearch notifyItemChanged: " + finalIndexInSearch);
                                        // Full rebind of the search rail; it scrolls only when
                                        // shouldDeselectItem asks for it.
                                        searchHorizontalRecyclerView.getRadioStationsRecycler().getAdapter().notifyDataSetChanged();
                                        if (shouldDeselectItem) {
                                            searchHorizontalRecyclerView.getRadioStationsRecycler().recycler.scrollToPosition(finalIndexInSearch);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Top 100 refreshes for RADIO_TOP's value or for -1. Recents
                                    // and favourites below follow the same rule with their own
                                    // callback values.
                                    if (finalIndexInTop >= 0 && (whichPlayedPlaylist == Constants.TYPE_CALLBACK.RADIO_TOP.getValue() || whichPlayedPlaylist < 0)) {
                                        Log.d(TAG, "indexInTop notifyItemChanged: " + finalIndexInTop);
                                        top100HorizontalRecyclerView.getRadioStationsRecycler().getAdapter().notifyDataSetChanged();
                                        if (shouldDeselectItem) {
                                            top100HorizontalRecyclerView.getRadioStationsRecycler().recycler.scrollToPosition(finalIndexInTop);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (finalIndexInRecents >= 0 && (whichPlayedPlaylist == Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue() || whichPlayedPlaylist < 0)) {
                                        Log.d(TAG, "indexInRecents notifyItemChanged: " + finalIndexInRecents);
                                        recentsHorizontalRecyclerView.getRadioStationsRecycler().getAdapter().notifyDataSetChanged();
                                        if (shouldDeselectItem) {
                                            recentsHorizontalRecyclerView.getRadioStationsRecycler().recycler.scrollToPosition(finalIndexInRecents);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    if (finalIndexInFavorite >= 0 && (whichPlayedPlaylist == Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue() || whichPlayedPlaylist < 0)) {
                                        Log.d(TAG, "indexInFavorite notifyItemChanged: " + finalIndexInFavorite);
                                        favoritesHorizontalRecyclerView.getRadioStationsRecycler().getAdapter().notifyDataSetChanged();
                                        if (shouldDeselectItem) {
                                            favoritesHorizontalRecyclerView.getRadioStationsRecycler().recycler.scrollToPosition(finalIndexInFavorite);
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
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // search whole playlist and play it
    public void setStreamingSearchedPlaylist(StreamingPlaylistItem streamingPlaylistItem) {
        // Clearing the query without submitting runs the change listener's empty-text path, which
        // hides the search rail and play button, before the station plays.
        Log.d(TAG, "setStreamingSearchedPlaylist: " + streamingPlaylistItem.getItemName());
        currentStreamingPlaylistItem = streamingPlaylistItem;
        streamURL.setQuery("", false);
        playRadio.performClick();
    }


    // search playlist item and play it
    public synchronized void playPlaylistItem(StreamingPlaylistItem streamingPlaylistItem) {
        // synchronized makes concurrent callers take turns on this page's monitor. The station is
        // stored as the current one, marked selected, and started through the play button.
        try {
            Log.d(TAG, "playPlaylistItem: " + streamingPlaylistItem.getItemName());
            currentStreamingPlaylistItem = streamingPlaylistItem;
            streamingPlaylistItem.setSelected(true);
            playRadio.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Prev / next between radio stations while a station plays. The station is looked up in the
    // Top-100 rail, then in recents; if it's in neither, the first Top-100 station is played.
    // Wraps around the list at either end.
    public void playAdjacentStation(boolean forward) {
        // Works only while radio is active. Example with five Top 100 stations and the current one
        // at index 4: forward gives floorMod(5, 5) = 0, and backward from index 0 gives
        // floorMod(-1, 5) = 4. A station found in neither list jumps to Top 100 index 0.
        try {
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                Log.d(TAG, "playAdjacentStation ignored - radio not active");
                return;
            }
            final long now = System.currentTimeMillis();
            if (now - lastStationSkipAt < 600) { // one skip per 600 ms
                Log.d(TAG, "playAdjacentStation debounced");
                return;
            }
            lastStationSkipAt = now;
            final String currentStationId = currentStreamingPlaylistItem == null ? null : currentStreamingPlaylistItem.getId();
            final java.util.List<StreamingPlaylistItem> top = top100HorizontalRecyclerView != null && top100HorizontalRecyclerView.getRadioStations() != null
                    ? top100HorizontalRecyclerView.getRadioStations().getPlaylistItems() : null;
            final java.util.List<StreamingPlaylistItem> recents = recentsHorizontalRecyclerView != null && recentsHorizontalRecyclerView.getRadioStations() != null
                    ? recentsHorizontalRecyclerView.getRadioStations().getPlaylistItems() : null;
            int stationsNumber = Constants.subscriptionActivated ? Constants.stationsMax : Constants.trialStationsMax;
            java.util.List<StreamingPlaylistItem> neighbours = null;
            int currentIndex = -1;
            // Lookup order is Top 100, then recents. If the station is in neither, Top 100 is used
            // with no current index.
            if (top != null && !top.isEmpty()) {
                final int index = ArrayHelper.indexOfStreamingPlaylistById(new java.util.ArrayList<>(top), currentStationId);
                if (index >= 0) { neighbours = top; currentIndex = index; }
            }
            if (neighbours == null && recents != null && !recents.isEmpty()) {
                final int index = ArrayHelper.indexOfStreamingPlaylistById(new java.util.ArrayList<>(recents), currentStationId);
                if (index >= 0) { neighbours = recents; currentIndex = index; }
            }
            if (neighbours == null && top != null && !top.isEmpty()) {
                neighbours = top;
                currentIndex = -1;
            }
            // No list has loaded yet, so the skip is ignored.
            if (neighbours == null || neighbours.isEmpty()) {
                Log.w(TAG, "playAdjacentStation - no station list loaded yet, ignoring");
                return;
            }
            final int size = neighbours.size();
            if (size <= 0) {
                Log.w(TAG, "playAdjacentStation - empty allowed window, ignoring");
                return;
            }
            final int target = currentIndex >= 0 && currentIndex < size
                    ? Math.floorMod(currentIndex + (forward ? 1 : -1), size) : 0;
            final StreamingPlaylistItem next = neighbours.get(target);
            if (next == null) {
                Log.w(TAG, "playAdjacentStation - null target, ignoring");
                return;
            }
            // Ids compare case-insensitively. A one-station list targets the same station and
            // stops here.
            if (currentStationId != null && currentStationId.equalsIgnoreCase(next.getId())) {
                Log.d(TAG, "playAdjacentStation - single-station lane, nothing to switch to");
                return;
            }
            Log.d(TAG, "playAdjacentStation " + (forward ? "next" : "previous") + " -> [" + target + "] " + next.getItemName());
            // The old station is deselected before the new one is marked selected.
            if (currentStreamingPlaylistItem != null) currentStreamingPlaylistItem.setSelected(false);
            playPlaylistItem(next);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        // The adapter may be null, because the featured carousel passes null. RadioAccess.canPlay
        // judges the tapped position. An allowed tap with a station plays it, a null object does
        // nothing, and a refused tap opens the subscription view.
        try {
            Constants.whichFragment = Constants.TYPE_FRAGMENT.RADIO.getValue();
            int stationsNumber = Constants.subscriptionActivated ? Constants.stationsMax : Constants.trialStationsMax;
            Log.d(TAG, "Radio stationsNumber: " + stationsNumber);
            Log.d(TAG, "Radio onItemClick: " + position);

            if (RadioAccess.canPlay(position)) {
                if (object != null) {
                    if (currentStreamingPlaylistItem != null) currentStreamingPlaylistItem.setSelected(false);
                    playPlaylistItem((StreamingPlaylistItem) object);
                }
            } else {
                searchPro.performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        int stationsNumber = Constants.subscriptionActivated ? Constants.stationsMax : Constants.trialStationsMax;
        // Context menu for a station the account can play; a locked station opens the subscription view.
        if (RadioAccess.canPlay(position)) {
            StreamingPlaylistItem item = (StreamingPlaylistItem) object;
            AlertHelper.showRadioContextMenu(getContext(), this, item);
        } else {
            searchPro.performClick();
        }
        // Returns true in both cases, consuming the long press.
        return true;
    }

    @Override
    public void continueLoad(int loadWhere, Object object) {
        // Dispatches on the callback type. Branches that touch views run through the main-thread
        // executor, so a loader may report from any thread; RADIO_SELECTED plays on the caller's
        // thread.
        try {
            if (loadWhere == Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue()) {
                try {
                    Log.d(TAG, "continueLoad RADIO_SELECTED");
                    playPlaylistItem((StreamingPlaylistItem) object);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue()) {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopSearchProgress();
                            // The title loses its colons. A null result empties the rail, shows a
                            // toast and sends suggestions back to their default rows.
                            searchHorizontalRecyclerView.setTitle(getStringByVersion(R.string.search_radio_results).replace(":", ""));

                            if (object == null) {
                                try {
                                    if (suggestions != null) suggestions.onSearch(null, null);
                                    if (searchHorizontalRecyclerView != null && searchHorizontalRecyclerView.getContext() != null) {
                                        searchHorizontalRecyclerView.setEmptyRadioStations();
                                        PlayerUiHelper.showSpecialToast(getContext(), getStringByVersion(R.string.empty_radio_results), Toast.LENGTH_SHORT);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // With suggestions present, the rail gets the list from
                                // withoutOnAir, while suggestions.onSearch receives the full
                                // result and its name.
                                try {
                                    // With suggestions active, on-air stations are dropped from the results rail.
                                    objects.StreamingPlaylist results = suggestions != null
                                            ? RadioSuggestions.withoutOnAir((objects.StreamingPlaylist) object)
                                            : (objects.StreamingPlaylist) object;
                                    searchHorizontalRecyclerView.setRadioStations(results, RadioPage.this);
                                    if (suggestions != null)
                                        suggestions.onSearch(((StreamingPlaylist) object).getPlaylistName(), (StreamingPlaylist) object);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_TOP.getValue()) {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Favourites and recents load if needed before the Top 100 list is
                            // shown, and the featured strip is then seeded from that list.
                            try {
                                StreamingHelper.initFavouritesIfNeeded(favoritesHorizontalRecyclerView, RadioPage.this);
                                StreamingHelper.initRecentsIfNeeded(recentsHorizontalRecyclerView, RadioPage.this);

                                applyRailsEntitlement();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                top100HorizontalRecyclerView.setTitle(getStringByVersion(R.string.top_100));
                                top100HorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, RadioPage.this);
                                top100HorizontalRecyclerView.setVisibility(VISIBLE);
                                if (suggestions != null) suggestions.refreshSoon();
                                // Seed the featured strip from the freshly loaded list.
                                updateFeatured((StreamingPlaylist) object);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_TOP_CLICK.getValue()) {

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_TOP_NEW.getValue()) {

            } else if (loadWhere == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_COUNTRY.getValue()) {

            } else if (loadWhere == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_LANGUAGE.getValue()) {

            } else if (loadWhere == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_CODEC.getValue()) {

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue()) {
                // A null recents or favourites result is ignored, and the rail stays as it was.
                if (object == null) return;

                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recentsHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, RadioPage.this);
                            recentsHorizontalRecyclerView.setTitle(getStringByVersion(R.string.recent_stations));
                            recentsHorizontalRecyclerView.setVisibility(VISIBLE);
                            if (suggestions != null) suggestions.refreshSoon();
                            applyRailsEntitlement();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue()) {
                if (object == null) return;

                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            favoritesHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, RadioPage.this);
                            favoritesHorizontalRecyclerView.setTitle(getStringByVersion(R.string.favourite_stations));
                            favoritesHorizontalRecyclerView.setVisibility(VISIBLE);
                            updateLibraryHint(); // favourites loaded → the empty-library hint updates
                            if (suggestions != null) suggestions.refreshSoon();
                            applyRailsEntitlement();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue()) {
                Log.d(TAG, "RADIO_DATA_CHANGED");

                // On a metadata change, the artist and title are pushed to a CastEngine when one
                // exists, and then the re-arming metadata chain runs.
                try {
                    // Push fresh station metadata to a casting device.
                    CastEngine cast = CastEngine.peekInstance();
                    if (cast != null && Constants.selectedSongToPlay != null) {
                        cast.onRadioMetadataChanged(Constants.selectedSongToPlay.getArtist(), Constants.selectedSongToPlay.getTitle());
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((Main) getContext()).bigPlayerView.handleCastBarUi();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The pending lookup is cancelled before the runnable is replaced, so at most
                    // one delayed lookup stays queued.
                    if (metaRunnable != null)
                        ThreadPoolManager.getThreadPoolManager().removeDelayedTask(scheduledFutureMetaRunnable);

                    // Each run checks the generation first. It then loads metadata again only
                    // while radio is active and is either not paused or being cast.
                    metaRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // A page replaced by a newer instance stops its chain.
                            if (!isCurrentPage()) {
                                Log.d(TAG, "metaRunnable: stale page, chain stops");
                                return;
                            }
                            try {
                                // Keep loading metadata while the radio plays, or while it's cast.
                                if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)
                                        && (!MusicPlayingHelper.isRadioPaused(Constants.selectedSongToPlay)
                                        || isLiveCastSessionActive())) {
                                    try {
                                        Log.d(TAG, "loadExtraRadioMetaDataIfNeeded again");
                                        StreamingHelper.loadExtraRadioMetaDataIfNeeded(getContext(), RadioPage.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // When radio isn't active, the new runnable is left unscheduled, so the chain
                    // ends here.
                    if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    Log.d(TAG, "finishStreamMetaDataLoadingUI again");
                    finishStreamMetaDataLoadingUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    try { updateRadioApiUI(); } catch (Exception e) { e.printStackTrace(); }
                    // Re-arm the metadata chain in 10 s.
                    if (isCurrentPage()) {
                        // Re-armed 10 s out, and only for the current page. The next
                        // RADIO_DATA_CHANGED that arrives here repeats the cycle.
                        scheduledFutureMetaRunnable = ThreadPoolManager.getThreadPoolManager().runDelayedTask(metaRunnable, 10000);
                    } else {
                        Log.d(TAG, "RADIO_DATA_CHANGED: stale page, not re-arming");
                    }
                    Log.d(TAG, "RADIO_DATA_CHANGED finish");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_VOTED.getValue()) {
                // A vote reports either a String array whose first element is the station id, or
                // the station itself. Both refresh the rails holding it without scrolling and
                // redraw the vote in the station view. Other object types are ignored.
                if (object instanceof String[]) {
                    String itemId = ((String[]) object)[0];

                    radioStationView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateRadioStationViewAndAdaptersIfNeeded(itemId, false, -1);
                                if (radioStationView != null) {
                                    radioStationView.reVote();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (object instanceof StreamingPlaylistItem) {
                    StreamingPlaylistItem voted = (StreamingPlaylistItem) object;
                    Log.d(TAG, "voted ForRadioStation: " + voted.getItemVotes());

                    radioStationView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateRadioStationViewAndAdaptersIfNeeded(voted.getId(), false, -1);
                                if (radioStationView != null) {
                                    radioStationView.reVote();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_REC_CHANGE.getValue()) {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Change branches set the new list first, let StreamingHelper
                            // initialise the rail if needed, and reapply the badges. The
                            // favourites branch also updates the library hint.
                            recentsHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, RadioPage.this);
                            StreamingHelper.initRecentsIfNeeded(recentsHorizontalRecyclerView, RadioPage.this);
                            applyRailsEntitlement();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_FAV_CHANGE.getValue()) {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            favoritesHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, RadioPage.this);
                            StreamingHelper.initFavouritesIfNeeded(favoritesHorizontalRecyclerView, RadioPage.this);
                            applyRailsEntitlement();
                            updateLibraryHint();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_COUNTRY.getValue()) {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byCountryHorizontalRecyclerView.setTitle(getStringByVersion(R.string.by_country));
                            // Each filter branch titles its rail and hands it the filter list;
                            // only the codec branch then restores the last saved UI state through
                            // StorageHelper.
                            byCountryHorizontalRecyclerView.setFilters((List) object, RadioPage.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_LANGUAGE.getValue()) {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byLanguageHorizontalRecyclerView.setTitle(getStringByVersion(R.string.by_language));
                            byLanguageHorizontalRecyclerView.setFilters((List) object, RadioPage.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (loadWhere == Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_CODEC.getValue()) {
                ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byCodecHorizontalRecyclerView.setTitle(getStringByVersion(R.string.by_codec));
                            byCodecHorizontalRecyclerView.setFilters((List) object, RadioPage.this);

                            StorageHelper.loadLastUIState(new WeakReference<>((Main) scanForActivity(getContext())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Release what this page retains: pending metadata tasks, rail adapters and station references.
    public void cleanup() {
        // Order: cancel the delayed metadata task, drop the runnables, detach every rail adapter,
        // then clear the station fields, the timer and the metadata. currentStreamingPlaylistItem
        // is static and RadioApiHelper is shared, so this also clears them for any other page
        // instance.
        try {
            Log.d(TAG, "Performing RadioPage cleanup");

            // Cancel and clear the delayed metadata task so it can no longer touch this page.
            if (scheduledFutureMetaRunnable != null) {
                // cancel(true) may interrupt the task if it is already running.
                scheduledFutureMetaRunnable.cancel(true);
                scheduledFutureMetaRunnable = null;
            }
            if (metaRunnable != null) {
                ThreadPoolManager.getThreadPoolManager().removeDelayedTask(scheduledFutureMetaRunnable);
                metaRunnable = null;
            }
            if (containerUIRunnable != null) {
                removeCallbacks(containerUIRunnable);
                containerUIRunnable = null;
            }

            cleanupRecyclerView(searchHorizontalRecyclerView);
            cleanupRecyclerView(favoritesHorizontalRecyclerView);
            cleanupRecyclerView(recentsHorizontalRecyclerView);
            cleanupRecyclerView(top100HorizontalRecyclerView);
            cleanupRecyclerView(topClickedHorizontalRecyclerView);
            cleanupRecyclerView(topNewHorizontalRecyclerView);
            cleanupRecyclerView(byCountryHorizontalRecyclerView);
            cleanupRecyclerView(byLanguageHorizontalRecyclerView);
            cleanupRecyclerView(byCodecHorizontalRecyclerView);

            // Drop field references so the station data can be garbage collected.
            currentStreamingPlaylistItem = null;
            currentPlayingRadioSong = null;
            currentPlayingRadioTitle = null;
            currentPlayingRadioImageURL = null;

            radioHistoryAdapter = null;
            stopRadioTimeTicker();
            RadioApiHelper.clear();

            Log.d(TAG, "RadioPage cleanup completed");
        } catch (Exception e) {
            Log.e(TAG, "Error during RadioPage cleanup", e);
        }
    }

    // Stop the time ticker once detached so it no longer posts to this view.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the time ticker is tied to detachment; the metadata chain ends through cleanup or
        // the generation check.
        stopRadioTimeTicker();
    }

    private void cleanupRecyclerView(RadioHorizontalRecyclerView recyclerView) {
        try {
            // Station adapters release their resources and image cache. Any adapter is then
            // detached, so the rail no longer holds it.
            if (recyclerView != null && recyclerView.getRadioStationsRecycler() != null) {
                RecyclerView.Adapter adapter = recyclerView.getRadioStationsRecycler().getAdapter();
                if (adapter instanceof RadioStationsAdapter) {
                    ((RadioStationsAdapter) adapter).cleanup();
                    ((RadioStationsAdapter) adapter).clearImageCache();
                }
                recyclerView.getRadioStationsRecycler().setAdapter(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cleaning up recycler view", e);
        }
    }

    // Method to schedule a task that will be tracked for cleanup
    public void scheduleTask(Runnable task, long delayMs) {
        // Shares the metadata slot. Any pending task, lookup or not, is cancelled before this one
        // is scheduled, and a later RADIO_DATA_CHANGED overwrites this handle. A null task is
        // ignored.
        if (task == null) return;

        try {
            if (scheduledFutureMetaRunnable != null && !scheduledFutureMetaRunnable.isCancelled())
                scheduledFutureMetaRunnable.cancel(true);
            scheduledFutureMetaRunnable =
                    ThreadPoolManager.getThreadPoolManager().runDelayedTask(task, delayMs);
        } catch (Exception e) {
            Log.e(TAG, "Error scheduling task", e);
        }
    }
}
