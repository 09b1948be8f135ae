/*
 * Runs the app's main screen. onCreate sets up the shared settings, colours and Parse, finds and
 * wires the views, registers two receivers and starts the music service. It then either asks for
 * the audio permission or starts the library scan. The scan's report calls initFragmentPager,
 * which builds the pages once and sets firstLoadDone; view intents, restored state and the
 * automatic prompts wait for that. Player, colour, timer, extra-view and network callbacks land
 * here and go on to the views, nearly all inside try/catch blocks that log and continue. The
 * static session flags outlive a re-creation; all other state belongs to one instance.
 */
package com.pelvinix.music_pitcher;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evritia.core.TimerListener;
import com.parse.Parse;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.DialogStyler;
import managers.UI.ImagesHelper;
import managers.UI.InAppReview;
import managers.UI.InAppUpdate;
import managers.UI.PlayerUiHelper;
import managers.audioFx.PitchPreferences;
import managers.audioFx.SleepEnding;
import managers.background.ArtistArtFetcher;
import managers.background.NetworkChangeReceiver;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MediaBrowserConnectionCallback;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAmbientColorChange;
import managers.callbacks.OnExtraViewShowListener;
import managers.callbacks.OnPlayerUIChangedListener;
import managers.data.ArrayHelper;
import managers.data.GenreArtHelper;
import managers.data.HandoffPlayer;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.PlaylistArtHelper;
import managers.data.SongDelete;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.TabsManager;
import managers.data.TagWriter;
import managers.other.BillingHelper;
import managers.other.IntentManager;
import managers.receivers.LocalMusicBroadcastReceiver;

import objects.AlbumInfoLogic;
import objects.Constants;
import objects.CoverWanted;
import objects.GenreArtLogic;
import objects.PanelHintLogic;
import objects.PlaylistArtLogic;
import objects.SleepTimerEnd;
import objects.Song;
import objects.TipsCatalog;

import view.containers.ExtraViewContainer;
import view.containers.InnerContainerView;
import view.containers.SlidingUpPanelLayout;
import view.custom.AppEditsSheet;
import view.custom.BigPlayerView;
import view.custom.LyricsView;
import view.custom.ModularMenuView;
import view.custom.PlayerView;
import view.custom.RadioBottomNav;
import view.custom.ToolbarHeaderView;
import view.pages.AlbumsPage;
import view.pages.ArtistsPage;
import view.pages.BasePage;
import view.pages.FoldersPage;
import view.pages.GenrePage;
import view.pages.MainPage;
import view.pages.PlayListPage;
import view.pages.RadioPage;
import view.pulse.PulseActivity;
import view.pulse.PulseIntro;
import view.store.StoreActivity;
import view.store.StoreWebActivity;
import view.tips.TipPopup;
import view.tips.TipsActivity;

/**
 * The launcher activity. It holds the pages of the library in a ViewPager under the toolbar, the
 * sliding player panel (mini player on top of the big player), the side menu layer, the inner list
 * container and the extra-view container, and it is the screen every other part reaches through
 * its public fields. It starts the music service, loads the library once the audio read permission
 * is granted, and routes the activity results and back presses of the whole screen.
 */
public class Main extends AppCompatActivity implements MusicCallback, OnPlayerUIChangedListener,
        TimerListener, OnExtraViewShowListener, OnAmbientColorChange {

    /**
     * Full class name, used as the log tag and handed to helpers as the caller's name.
     */
    private static String TAG = Main.class.getName();

    /**
     * True between onResume and onPause, so delayed prompts only show over a screen the user sees.
     */
    public static boolean isForegroundResumed = false;
    /**
     * Prompts that may each show once a session; a session starts with a fresh Main (not with a
     * re-creation after rotation or a theme change).
     */
    public static boolean reviewAskedThisSession = false;
    public static boolean newsletterShownThisSession = false;
    public static boolean pulseIntroShownThisSession = false;
    public static boolean nudgeShownThisSession = false;

    /** Parse is initialised once per process. */
    private static boolean parseInitialized = false;

    /**
     * Public so that pages, helpers and receivers reach these views through the activity;
     * initViews sets each of them.
     */
    public ToolbarHeaderView toolbarHeaderView;
    public ViewPager viewPager;
    public SlidingUpPanelLayout slidingLayout;
    public PlayerView playerView;
    public BigPlayerView bigPlayerView;
    public SlidingLayer slidingMenuLayer;
    public ModularMenuView menuView;
    public ExtraViewContainer extraViewContainer;
    public InnerContainerView innerContainerView;
    public RadioBottomNav radioBottomNav;

    /**
     * createPage sets a page field only when its tab is visible, so the field stays null for a
     * hidden tab; code here checks for null before using one.
     */
    public MainPage mainPage;
    public AlbumsPage albumsPage;
    public ArtistsPage artistsPage;
    public GenrePage genrePage;
    public PlayListPage playListPage;
    public FoldersPage foldersPage;
    public RadioPage radioPage;

    /**
     * Null when BillingHelper construction throws; onActivityResult and onDestroy check for that.
     */
    public BillingHelper billingManager;

    /**
     * The gallery picker of every "choose an image" action. The picked image belongs to whatever
     * Constants.IMAGE_PICKER_CURRENT_REQUEST_CODE was set to when it was launched.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onImagePicked(uri));

    /**
     * The layout's root: it carries the background, and its handler runs the delayed rescan and
     * the delayed prompts.
     */
    private View mainRoot;
    /**
     * Null until the first library report; initFragmentPager tells a first build from a rescan by
     * this null.
     */
    private PagesAdapter pagesAdapter;
    private LocalMusicBroadcastReceiver localMusicBroadcastReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Becomes true once the pages exist. Before that, onResume skips page work, permission answers
     * are acted on, and view intents are held for later.
     */
    private boolean firstLoadDone = false;
    /**
     * A VIEW intent that came before the pages; initFragmentPager clears this and opens
     * getIntent() once.
     */
    private boolean pendingViewIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The settings store, the storage folders and the shared lists are needed by every view
        // of the layout, so they are set up before it is inflated.
        MusicPlayingHelper.initBasicConfigurations(this);
        // Reads from MusicService.localDataBase, which the line above prepares, so the two keep
        // this order.
        PitchPreferences.load(MusicService.localDataBase);
        // Fills the shared colour fields that setColors applies once the layout exists.
        initColors();
        DialogStyler.install();
        // Guarded by a static flag, so a re-created activity does not initialise Parse again.
        initParse();

        if (savedInstanceState == null) {
            // A new session: the once-a-session prompts may show again.
            reviewAskedThisSession = false;
            newsletterShownThisSession = false;
            pulseIntroShownThisSession = false;
            nudgeShownThisSession = false;
            InAppReview.resetSession();
            InAppUpdate.resetSession();
            TipPopup.resetSession();
            StorageHelper.allowInnerRestore();
        }

        // Set here and again in onResume; onDestroy clears it only when the activity is finishing.
        Constants.isActivityRunning = true;

        // initViews needs the inflated layout and setColors needs every view that initViews found,
        // so these four calls keep this order.
        setContentView(R.layout.activity_main);
        initViews();
        initConfig();
        setColors();

        InAppUpdate.attach(this);
        TagWriter.recoverLater(this);

        // Registered once per instance and unregistered in onDestroy.
        registerReceivers();

        // The service is started before the browser is created; the browser connects only in
        // onStart.
        IntentManager.startMusicService(this, TAG);
        mediaBrowser = createMediaBrowser();

        try {
            // A failure here leaves billingManager null, which the later calls check.
            billingManager = new BillingHelper(new WeakReference<>(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A hand-off intent waits for the library itself; a re-created screen resumes a hand-off
        // that is still pending.
        if (!HandoffPlayer.receive(this, getIntent(), savedInstanceState != null) && savedInstanceState != null) {
            // receive is told whether this is a re-creation; a pending hand-off resumes on this
            // new instance only when receive takes nothing and the screen is re-created.
            HandoffPlayer.resumeOnNewMain(this);
        }
        // Only noted here; the intent is opened once the pages exist.
        pendingViewIntent = isViewIntent(getIntent());

        // With the permission held, the scan starts now; otherwise onRequestPermissionsResult goes
        // on with either the scan or empty pages.
        if (StorageHelper.permissionsNeeded(this)) {
            requestAudioPermission();
        } else {
            loadLibrary();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // createMediaBrowser returns null when it fails, leaving nothing to connect.
            if (mediaBrowser != null) {
                // Connected on every start and disconnected in onStop, so the binding to the
                // service follows the screen's visibility.
                mediaBrowser.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForegroundResumed = true;
        Constants.isActivityRunning = true;
        try {
            // Set on each resume and cleared in onDestroy.
            AudioPlayer432.setOnPlayerUIChangedListener(this);
            InAppUpdate.onResume(this);
            // The network indicator is refreshed, because the connection may have changed while
            // the screen was away.
            checkNetworkConnectivity();
            // Before the first load pagesAdapter is null, so page resumes wait for
            // initFragmentPager, which resumes every page itself.
            if (firstLoadDone) {
                for (BasePage page : pagesAdapter.pages) {
                    page.onResume();
                }
                // With a song selected, the big player's details are redrawn on return.
                if (Constants.selectedSongToPlay != null) {
                    bigPlayerView.initDetails();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so a delayed prompt firing now does not show.
        isForegroundResumed = false;
        try {
            // onPause can come before the first library report, when no adapter exists yet.
            if (pagesAdapter != null) {
                for (BasePage page : pagesAdapter.pages) {
                    page.onPause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        try {
            if (mediaBrowser != null) {
                mediaBrowser.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            // Passes this, matching the registration made in onResume.
            AudioPlayer432.clearOnPlayerUIChangedListener(this);
            if (localMusicBroadcastReceiver != null) {
                // The same LocalBroadcastManager instance the receiver was registered with.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(localMusicBroadcastReceiver);
            }
            if (networkChangeReceiver != null) {
                unregisterReceiver(networkChangeReceiver);
            }
            if (billingManager != null) {
                billingManager.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A re-creation keeps the activity running; only a real finish lets the service know
        // nothing shows it any more.
        if (isFinishing()) {
            Constants.isActivityRunning = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // Stored so that later getIntent calls, such as openViewIntent from initFragmentPager,
        // read this newest intent.
        setIntent(intent);
        try {
            // A hand-off claims the intent before anything else, and a claimed intent is not
            // treated as a view intent.
            if (HandoffPlayer.receive(this, intent, false)) {
                return;
            }
            if (isViewIntent(intent)) {
                // Before the first load the intent is only flagged; initFragmentPager then opens
                // getIntent(), which setIntent above made this intent.
                if (firstLoadDone) {
                    openViewIntent(intent);
                } else {
                    pendingViewIntent = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---------------------------------------------------------------- */
    // START
    /* ---------------------------------------------------------------- */

    private void initParse() {
        try {
            if (parseInitialized) return;
            // The application id and server come from string resources, and the application
            // context is passed rather than this activity.
            Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                    .applicationId(getString(R.string.parse_app_id))
                    .server(getString(R.string.parse_endpoint))
                    .build());
            // Set only after initialize returns, so an initialisation that throws is tried again
            // by the next Main.
            parseInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored colours become the shared ones; with no primary colour stored yet the app's own
     * colour is used.
     */
    public void initColors() {
        try {
            int primary = MusicService.localDataBase.getInt("primary_color");
            // A stored 0 counts as no colour, and the att_color resource is used instead; the
            // bottom and widget colours take the stored value as it is, with no fallback.
            Constants.primaryColor = primary != 0 ? primary : ContextCompat.getColor(this, R.color.att_color);
            Constants.primaryBottomColor = MusicService.localDataBase.getInt("bottom_primary_color");
            Constants.primaryWidgetColor = MusicService.localDataBase.getInt("widget_primary_color");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        mainRoot = findViewById(R.id.main_root);
        toolbarHeaderView = findViewById(R.id.toolbar_header_view);
        viewPager = findViewById(R.id.view_pager);
        slidingLayout = findViewById(R.id.sliding_layout);
        playerView = findViewById(R.id.player_view);
        // The big player reaches the toolbar while it is built, so it comes after it.
        bigPlayerView = (BigPlayerView) ((ViewStub) findViewById(R.id.big_player_stub)).inflate();
        slidingMenuLayer = findViewById(R.id.sliding_menu_layer);
        menuView = findViewById(R.id.menu_view);
        extraViewContainer = findViewById(R.id.extra_view_container);
        innerContainerView = findViewById(R.id.inner_container_view);
        radioBottomNav = findViewById(R.id.radio_bottom_nav);

        try {
            // The big player drives the mini player; the mini player, the menu and the toolbar
            // open their panels in the extra-view container, which reports shows and hides back to
            // this activity.
            bigPlayerView.setSmallPlayerView(playerView);
            playerView.setExtraViewContainer(extraViewContainer);
            menuView.setExtraViewContainer(extraViewContainer);
            extraViewContainer.setOnExtraViewShowListener(this);
            toolbarHeaderView.setExtraViewContainer(extraViewContainer);
            toolbarHeaderView.setSlidingMenuLayer(slidingMenuLayer);
            toolbarHeaderView.decideMoreButton();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Section taps go to the radio page; before the pages exist radioPage is null and a
            // tap does nothing.
            radioBottomNav.setListener(new RadioBottomNav.Listener() {
                @Override
                public void onSection(int section) {
                    try {
                        if (radioPage != null) radioPage.showSection(section);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Hidden at first; onPageShown shows it when the radio tab is selected.
            radioBottomNav.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    // Runs on every drag step, so the alpha of both players follows the finger.
                    fadePlayers(slideOffset);
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    try {
                        // On each full open the hint flag is stored and the big player's details
                        // are refreshed.
                        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            MusicService.localDataBase.putBoolean(PanelHintLogic.PREF_PANEL_OPENED_ONCE, true);
                            bigPlayerView.initDetails();
                        }
                        // Opened, the big player's own top bar takes the touches the mini player had.
                        if (newState != SlidingUpPanelLayout.PanelState.DRAGGING) {
                            // Settled states only: EXPANDED hides the mini player and shows the
                            // big player fully, and any other settled state brings the mini player
                            // back at full alpha with the big player at 0.
                            boolean open = newState == SlidingUpPanelLayout.PanelState.EXPANDED;
                            playerView.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
                            fadePlayers(open ? 1f : 0f);
                        }
                        // The radio page reapplies its nav section after every state change,
                        // dragging included.
                        if (radioPage != null) radioPage.applyNavSection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Nothing is selected yet: the player stays out of sight until a song or station is.
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mini player lies over the big player's top: as the panel opens it fades out and the big
     * player fades in.
     */
    private void fadePlayers(float slideOffset) {
        // Example: an offset of 0.25 gives the mini player alpha 0.75 and the big player 0.25;
        // offsets outside 0..1 are clamped, so 1.2 acts as 1.
        float open = Math.max(0f, Math.min(1f, slideOffset));
        playerView.setAlpha(1f - open);
        bigPlayerView.setAlpha(open);
    }

    private void registerReceivers() {
        try {
            // The receiver holds only a weak reference, so it does not keep this activity alive.
            localMusicBroadcastReceiver = new LocalMusicBroadcastReceiver(new WeakReference<>(this));
            LocalBroadcastManager.getInstance(this).registerReceiver(localMusicBroadcastReceiver,
                    new IntentFilter(Constants.BROADCAST_INTENT_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            networkChangeReceiver = new NetworkChangeReceiver();
            networkChangeReceiver.setEventCallback(this);
            // Registered as not exported, so other apps cannot send to it; the connectivity
            // broadcast itself comes from the system.
            ContextCompat.registerReceiver(this, networkChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds to the music service through the media browser, which attaches the session's
     * controller to this activity once connected.
     */
    private MediaBrowserCompat createMediaBrowser() {
        try {
            // The callback is made first because the browser's constructor takes it, and it is
            // given the browser afterwards.
            MediaBrowserConnectionCallback connectionCallback = new MediaBrowserConnectionCallback(this);
            MediaBrowserCompat browser = new MediaBrowserCompat(this,
                    new ComponentName(this, MusicService.class), connectionCallback, null);
            connectionCallback.setBrowser(browser);
            return browser;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on failure; onStart and onStop check for it.
        return null;
    }

    private void requestAudioPermission() {
        try {
            String[] permissions;
            // API 33 and up reads audio through READ_MEDIA_AUDIO; older versions ask for both
            // storage permissions.
            if (Build.VERSION.SDK_INT >= 33) {
                permissions = new String[]{Manifest.permission.READ_MEDIA_AUDIO};
            } else {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            // The answer arrives in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, permissions, Constants.APP_RUNTIME_PERMISSION_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Ignored once the library has loaded, so a late or repeated answer rebuilds nothing.
            if (requestCode == Constants.APP_RUNTIME_PERMISSION_REQUEST && !firstLoadDone) {
                // The permission is checked again rather than read from grantResults, so what
                // counts is what is granted now.
                if (!StorageHelper.permissionsNeeded(this)) {
                    // The folders could not be made before the permission was there.
                    StorageHelper.createFoldersIfNeeded(this);
                    loadLibrary();
                } else {
                    // Without the permission there is no library to read; the pages still open,
                    // empty, and the radio works.
                    Log.d(TAG, "audio read permission denied");
                    initFragmentPager();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the device's songs, unless they are already loaded; either way the pages are built
     * when the scan reports back (PlayerUiHelper.finishScanningMedia -> initFragmentPager).
     */
    private void loadLibrary() {
        try {
            // The indicator stays until initFragmentPager, called when the scan reports back,
            // decides it away.
            toolbarHeaderView.showLoadingIndicatorContainer();
            // Passed as a weak reference, so the scan does not keep the activity alive.
            IntentManager.startUISongsScan(new WeakReference<>(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---------------------------------------------------------------- */
    // PAGES
    /* ---------------------------------------------------------------- */

    /**
     * Builds the pages of the visible tabs the first time, then restores the last screen and song;
     * after a rescan it reloads every page from the new library.
     */
    public void initFragmentPager() {
        Log.d(TAG, "initFragmentPager");
        try {
            toolbarHeaderView.decideLoadingIndicatorContainer();
            // A null adapter marks the first report; later reports only refresh what the existing
            // pages show.
            if (pagesAdapter == null) {
                createPages();
                // Set before the pages resume and before the restores, so anything they trigger
                // through onResume or onNewIntent finds the pages ready.
                firstLoadDone = true;
                // The first resume of each page, since onResume skipped them while firstLoadDone
                // was false.
                for (BasePage page : pagesAdapter.pages) {
                    page.onResume();
                }
                // The pager's selection listener fires only on a change, so the first page shown
                // is handled here.
                onPageShown(viewPager.getCurrentItem());
                // The UI state is restored first, then the song; the player calls below need the
                // restored song.
                StorageHelper.loadLastUIState(new WeakReference<>(this));
                StorageHelper.loadLastSongState(new WeakReference<>(this), false);
                // With a song restored, both players are filled and the panel is shown collapsed.
                if (Constants.selectedSongToPlay != null) {
                    bigPlayerView.initDetails();
                    bigPlayerView.handleSmallPlayerTextUI();
                    setFullPlayer();
                }
                if (pendingViewIntent) {
                    // Cleared before opening, so the same intent is not opened twice.
                    pendingViewIntent = false;
                    openViewIntent(getIntent());
                }
                // The one-shot app edits and the delayed prompts come last, after the pages and
                // the restored state are in place.
                openAppEditsIfAsked();
                scheduleAutomaticPrompts();
            } else {
                // A rescan: the pages and tabs stay as built, and only their lists are refreshed.
                PlayerUiHelper.notifyAllAdaptersAlbumRefresh(new WeakReference<>(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createPages() {
        // Tab types in their stored order; each becomes a page at the same position.
        List<Integer> tabs = TabsManager.getVisibleTabs(MusicService.localDataBase);
        pagesAdapter = new PagesAdapter();
        for (Integer type : tabs) {
            BasePage page = createPage(type);
            // A type with no page is skipped, and pages and types are added together, so index i
            // of both lists is the same tab.
            if (page != null) {
                pagesAdapter.pages.add(page);
                pagesAdapter.types.add(type);
            }
        }
        // Every page stays alive: the rest of the app reaches them through this activity.
        viewPager.setOffscreenPageLimit(Math.max(1, pagesAdapter.pages.size()));
        viewPager.setAdapter(pagesAdapter);
        try {
            // The toolbar takes the pager and forwards page selections to onPageShown.
            toolbarHeaderView.setViewPager(viewPager, new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    onPageShown(position);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BasePage createPage(int type) {
        // Each branch also stores the page in its field; a type with no branch yields null, and
        // createPages skips it.
        if (type == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) {
            mainPage = new MainPage(this);
            return mainPage;
        } else if (type == Constants.TYPE_FRAGMENT.ALBUMS.getValue()) {
            albumsPage = new AlbumsPage(this);
            return albumsPage;
        } else if (type == Constants.TYPE_FRAGMENT.ARTISTS.getValue()) {
            artistsPage = new ArtistsPage(this);
            return artistsPage;
        } else if (type == Constants.TYPE_FRAGMENT.GENRES.getValue()) {
            genrePage = new GenrePage(this);
            return genrePage;
        } else if (type == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
            playListPage = new PlayListPage(this);
            return playListPage;
        } else if (type == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
            foldersPage = new FoldersPage(this);
            return foldersPage;
        } else if (type == Constants.TYPE_FRAGMENT.RADIO.getValue()) {
            radioPage = new RadioPage(this);
            return radioPage;
        }
        return null;
    }

    /** The radio's bottom navigation shows only on the radio tab. */
    private void onPageShown(int position) {
        try {
            // The type comes from the stored tab order, so positions must map the same way
            // createPages built the pages.
            int type = TabsManager.getTypeForPosition(MusicService.localDataBase, position);
            Log.d(TAG, "page shown: " + type);
            // Shown on the radio tab only once the radio page exists.
            boolean radio = type == Constants.TYPE_FRAGMENT.RADIO.getValue() && radioPage != null;
            radioBottomNav.setVisibility(radio ? View.VISIBLE : View.GONE);
            // Every page change, not only a change to the radio tab, tells the radio page to
            // reapply its section.
            if (radioPage != null) radioPage.applyNavSection();
            if (type == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue() && mainPage != null) {
                mainPage.checkIfMainPageActive();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InnerContainerView getInnerContainerView() {
        return innerContainerView;
    }

    public boolean isInFoldersPage() {
        try {
            // False when there is no pager yet or when the lookup throws.
            return viewPager != null && TabsManager.getTypeForPosition(MusicService.localDataBase, viewPager.getCurrentItem())
                    == Constants.TYPE_FRAGMENT.FOLDERS.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** True while the radio tab shows its bottom navigation. */
    public boolean radioNavActive() {
        // True only while the nav is visible and the radio page exists.
        return radioBottomNav != null && radioPage != null && radioBottomNav.getVisibility() == View.VISIBLE;
    }

    public void selectCurrentSongInRelevantList(String tag) {
        Log.d(TAG, "selectCurrentSongInRelevantList from " + tag);
        // The tag is only logged; PlayerUiHelper does the selection.
        PlayerUiHelper.handleSongSelected(new WeakReference<>(this));
    }

    /**
     * Rescans the device; the scan replaces MusicService.songsList and the pages are reloaded when
     * it reports back. Callers clear Constants.isScanning first.
     */
    public void reloadSongs() {
        Log.d(TAG, "reloadSongs");
        try {
            toolbarHeaderView.showLoadingIndicatorContainer();
            // An AsyncManager job of type SONG_SCAN with no extra arguments; its report refreshes
            // the pages through initFragmentPager.
            IntentManager.startAsyncManager(this, Constants.ASYNC_TYPE.SONG_SCAN.getValue(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Rescans a moment later, after the views that asked for it have closed. */
    public void reloadSongsDelay() {
        try {
            // Posted on the root view with a 1000 ms delay, so it runs on the main thread.
            mainRoot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadSongs();
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---------------------------------------------------------------- */
    // PLAYER
    /* ---------------------------------------------------------------- */

    /** A track started or playback went on: both players, the lists and the colours follow. */
    public void playToggle() {
        Log.d(TAG, "playToggle");
        try {
            // The panel is shown first; then both players are filled, the list selection and the
            // visualiser updated, and the colours taken from the new song.
            setFullPlayer();
            bigPlayerView.initDetails();
            bigPlayerView.handleSmallPlayerTextUI();
            selectCurrentSongInRelevantList(TAG);
            // The visualiser is shown only while the inner list is on screen.
            if (innerContainerView.getVisibility() == View.VISIBLE) {
                innerContainerView.showVisualizer();
            }
            decideLayoutColorsAccordingToSong();
            // Songs and live stations are counted apart.
            if (!MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                PlayerUiHelper.countSongPlays(new WeakReference<>(this), extraViewContainer);
            } else {
                PlayerUiHelper.countStationPlays(new WeakReference<>(this), extraViewContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseToggle() {
        Log.d(TAG, "pauseToggle");
        try {
            // The play button, both visualisers and every list's playing state are updated for the
            // pause.
            bigPlayerView.handleSmallPlayerPlayButtonUi(true);
            hideVisualizer();
            PlayerUiHelper.notifyAllAdapters(new WeakReference<>(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideVisualizer() {
        try {
            innerContainerView.hideVisualizer();
            bigPlayerView.applyBigPlayerVisualizer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the player panel with the mini player as its visible part; with nothing selected the
     * panel stays hidden.
     */
    public void setFullPlayer() {
        try {
            // With no selection the panel hides and nothing else changes.
            if (Constants.selectedSongToPlay == null) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                return;
            }
            // The mini player is made visible again unless the panel is expanded, where the state
            // listener keeps it invisible.
            if (playerView.getVisibility() != View.VISIBLE
                    && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                playerView.setVisibility(View.VISIBLE);
            }
            int height = playerView.getHeight();
            // Before layout the height is 0 and the panel height is left alone; after layout the
            // panel matches the mini player.
            if (height > 0 && slidingLayout.getPanelHeight() != height) {
                slidingLayout.setPanelHeight(height);
            }
            // Only a hidden panel moves to COLLAPSED; an open or collapsed one stays as it is.
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            playerView.showHideButtonsLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackProgressChanged(final long durationMs, final long positionMs, double progress) {
        try {
            // The mini player takes every progress report.
            playerView.initDurations(durationMs, positionMs);
            // The big player skips reports while the user drags its seek bar, so the bar does not
            // jump back under the finger.
            if (!bigPlayerView.isUserSeeking()) {
                bigPlayerView.initDurations(durationMs, positionMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---------------------------------------------------------------- */
    // COLOURS AND CONFIGURATION
    /* ---------------------------------------------------------------- */

    /** Orientation lock ("landscape_off") and keep-screen-on, as stored. */
    public void initConfig() {
        try {
            if (MusicService.localDataBase.getBoolean("landscape_off")) {
                // landscape_off locks portrait; otherwise the user's rotation choice applies.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            // Kept in Constants as well, and the window flag is set or cleared to match.
            Constants.isKeepScreen = MusicService.localDataBase.getBoolean("keep_screen_on");
            if (Constants.isKeepScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The app's own background: the gradient of the current palette. */
    public void applyDefaultGradientBackground() {
        try {
            // Used when no background image is stored or its file is gone.
            mainRoot.setBackground(Design.page(Design.palette()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaints the screen with the shared colours; a chosen background image ("background_image")
     * replaces the gradient.
     */
    public void setColors() {
        Log.d(TAG, "setColors");
        try {
            // Each view repaints from the shared colours, and the background follows.
            toolbarHeaderView.applyDesign();
            playerView.initPlayerColor();
            bigPlayerView.applyDesign();
            radioBottomNav.applyDesign();
            menuView.initColors();
            String background = MusicService.localDataBase.getString("background_image");
            // A stored path counts only if its file still exists; otherwise the gradient is used.
            if (background != null && background.length() > 0 && new File(background).exists()) {
                mainRoot.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(background)));
            } else {
                applyDefaultGradientBackground();
            }
            // Every list adapter redraws with the new colours.
            PlayerUiHelper.notifyAllAdapters(new WeakReference<>(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Takes the colours of the playing song's art; may be called off the main thread. */
    public void decideLayoutColorsAccordingToSong() {
        // This activity is both the weak target and the OnAmbientColorChange listener, whose three
        // callbacks below move their work to the main thread.
        ImagesHelper.decideLayoutColorsAccordingToSong(new WeakReference<>(this), this);
    }

    @Override
    public void onBackColorChange(int color) {
        // Posted to the main thread because these colour callbacks may come from a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The shared colours only follow the song with adaptive colours on.
                    if (MusicService.localDataBase.getBoolean("adaptive_colors")) {
                        setColors();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPrimaryColorChange(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the big player follows the song's primary colour, whatever the
                    // adaptive_colors setting.
                    bigPlayerView.decidePrimaryColorsAccordingToSong(color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onSecondaryColorChange(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bigPlayerView.decideSecondaryColorsAccordingToSong(color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Shows the slow/offline indicator of the toolbar for the current connection. */
    public void checkNetworkConnectivity() {
        try {
            // The toolbar decides its indicator from whether the device is offline.
            toolbarHeaderView.decideNetworkIndicator(NetworkHelper.isNetworkOffline(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This build has no ad slot: a free user's screen and a paid one look the same, so there is
     * nothing to show or hide. Kept for the billing manager's pro and free switches.
     */
    public void initAdIfNeeded() {
        Log.d(TAG, "initAdIfNeeded: no ad slot");
    }

    public void hideAdIfNeeded() {
        Log.d(TAG, "hideAdIfNeeded: no ad slot");
    }

    /* ---------------------------------------------------------------- */
    // CALLBACKS
    /* ---------------------------------------------------------------- */

    @Override
    public void continueLoad(int callbackType, Object payload) {
        Log.d(TAG, "continueLoad: " + callbackType);
        try {
            // Each branch needs its payload type; a payload of another type falls through to the
            // later branches and, at the end, to the radio page.
            if (callbackType == Constants.TYPE_CALLBACK.ADD_REMOVE_QUEUE.getValue() && payload instanceof Song) {
                // The song's id toggles it in the queue, and the big player's next-song view shows
                // the change.
                ArrayHelper.addRemoveSongFromQueue(new WeakReference<>(this), ((Song) payload).getId(), bigPlayerView.nextSongView);
            } else if (callbackType == Constants.TYPE_CALLBACK.SHOW_META.getValue() && payload instanceof Song) {
                extraViewContainer.initMetaDataView(null, (Song) payload);
            } else if (callbackType == Constants.TYPE_CALLBACK.CHANGE_VISUALISER.getValue()) {
                innerContainerView.showVisualizer();
                // A visualiser change reaches the inner list, the big player and every adapter.
                bigPlayerView.applyBigPlayerVisualizer();
                PlayerUiHelper.notifyAllAdapters(new WeakReference<>(this));
            } else if (callbackType == Constants.TYPE_CALLBACK.NETWORK_CHANGED.getValue()) {
                // Network events may come off the main thread, so the check is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkNetworkConnectivity();
                    }
                });
            } else if (radioPage != null) {
                // Radio results handed to the screen go to the radio page.
                radioPage.continueLoad(callbackType, payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void timerTick(long millis) {
        // Every tick goes to SleepEnding, including the final 0 that CountDownView reports.
        SleepEnding.onTick(millis);
    }

    @Override
    public void timerElapsed() {
        Log.d(TAG, "timerElapsed");
        try {
            // With "finish the song" the pause waits for the song's end; otherwise it pauses now.
            if (SleepEnding.atZero() == SleepTimerEnd.AtZero.PAUSE_NOW) {
                // A playing station is paused as radio, anything else as a song.
                if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                    MusicEventsManager.pauseRadioEvent(this);
                } else {
                    MusicEventsManager.pauseEvent(this, true, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showExtraView(View fromView, View toView) {
        try {
            // The container shows at once, while the new view fades in from alpha 0 over 200 ms.
            extraViewContainer.setVisibility(View.VISIBLE);
            toView.setAlpha(0f);
            toView.setVisibility(View.VISIBLE);
            toView.animate().alpha(1f).setDuration(200).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideExtraView(View fromView, View toView) {
        try {
            // Hiding is instant, with no fade.
            extraViewContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean extraViewShown() {
        // Being visible is not enough: the panel must also hold at least one child view.
        return extraViewContainer != null && extraViewContainer.getVisibility() == View.VISIBLE
                && extraViewContainer.extraLayout != null && extraViewContainer.extraLayout.getChildCount() > 0;
    }

    /* ---------------------------------------------------------------- */
    // STORE, TIPS, PULSE AND AUTOMATIC PROMPTS
    /* ---------------------------------------------------------------- */

    /** The web store when it can be shown, else the native one; both answer with StoreActivity's result. */
    public void openStore() {
        try {
            // Both activities reply under StoreActivity.REQUEST_CODE, which onStoreResult handles.
            Intent intent = new Intent(this, StoreWebActivity.available() ? StoreWebActivity.class : StoreActivity.class);
            startActivityForResult(intent, StoreActivity.REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openTips() {
        TipsActivity.open(this);
    }

    public void openPulse() {
        PulseActivity.open(this);
    }

    /** True when any prompt other than the one asking has already shown this session. */
    public static boolean otherAutoAskThisSession() {
        // scheduleAutomaticPrompts checks this, so a prompt already shown this session stops the
        // delayed one.
        return newsletterShownThisSession || pulseIntroShownThisSession || nudgeShownThisSession
                || reviewAskedThisSession || InAppUpdate.askedThisSession || TipPopup.wasShownThisSession();
    }

    /** The Pulse intro or else one tip, a little after the library shows, once a session. */
    private void scheduleAutomaticPrompts() {
        try {
            // Fires three seconds after the pages are first built.
            mainRoot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again when it fires, because the activity may be finishing or in
                        // the background, or another prompt may have shown in the meantime.
                        if (isFinishing() || isDestroyed() || !isForegroundResumed || otherAutoAskThisSession()) {
                            return;
                        }
                        // The Pulse intro goes first; when it shows, no tip is offered this time.
                        if (PulseIntro.maybeShowAutomatically(Main.this, pulseIntroShownThisSession)) {
                            pulseIntroShownThisSession = true;
                            return;
                        }
                        // Open sheets are reported to TipPopup, which decides whether a tip may
                        // show over them.
                        boolean otherSheetOpen = extraViewShown() || slidingMenuLayer.isOpened()
                                || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
                        TipPopup.maybeShowAutomatically(Main.this, otherSheetOpen, new TipPopup.OnAct() {
                            @Override
                            public void act(TipsCatalog.Tip tip) {
                                // A tip's action runs doTipAction; the second callback refreshes
                                // the menu's tips badge.
                                doTipAction(tip.action);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                menuView.refreshTipsBadge();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Takes the user to what a tip is about. */
    private void doTipAction(TipsCatalog.Action action) {
        Log.d(TAG, "doTipAction: " + action);
        try {
            // Each action opens the screen or panel its tip is about; any other action does
            // nothing.
            switch (action) {
                case PULSE:
                    openPulse();
                    break;
                case ADVANCED_AUDIO:
                    menuView.openPlaybackPopup(false);
                    break;
                case VISUALIZER:
                    menuView.openPlaybackPopup(true);
                    break;
                case RADIO:
                    // -1 keeps whichever radio section is current.
                    showRadioSection(-1);
                    break;
                case RADIO_LIBRARY:
                    showRadioSection(2);
                    break;
                case RADIO_SEARCH:
                    showRadioSection(1);
                    break;
                case BACKUP:
                    AlertHelper.backupRestoreQuestion(this);
                    break;
                case RATE:
                    AlertHelper.rateApp(this);
                    break;
                case FOLDERS:
                    extraViewContainer.initFolderSelectionView(null);
                    break;
                case EDIT_SONG:
                    // Only for a song, not a live station; it goes through the SHOW_META branch of
                    // continueLoad.
                    if (Constants.selectedSongToPlay != null && !MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                        continueLoad(Constants.TYPE_CALLBACK.SHOW_META.getValue(), Constants.selectedSongToPlay);
                    }
                    break;
                case LYRICS:
                    if (Constants.selectedSongToPlay != null && !MusicPlayingHelper.isLiveRadioObject(Constants.selectedSongToPlay)) {
                        // The panel opens first, so the lyrics overlay shows on the big player.
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        bigPlayerView.showLyricsOverlay(Constants.selectedSongToPlay);
                    }
                    break;
                case SLEEP_TIMER:
                    extraViewContainer.initCountDownView(null);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens the radio tab, on the given bottom-nav section (-1 keeps the current one). */
    private void showRadioSection(int section) {
        // Without a radio tab there is nothing to open.
        if (radioPage == null) return;
        // An open inner list covers the pager, so it closes first.
        if (innerContainerView.getVisibility() == View.VISIBLE) {
            innerContainerView.hide();
        }
        // Jumps without animation to the radio tab's stored position.
        viewPager.setCurrentItem(TabsManager.getPositionForType(MusicService.localDataBase, Constants.TYPE_FRAGMENT.RADIO.getValue()), false);
        // Called directly because the pager reports no selection when it was already on that tab,
        // and the nav must still show.
        onPageShown(viewPager.getCurrentItem());
        if (section >= 0) {
            radioBottomNav.select(section, true);
        }
    }

    /** After a re-creation asked for it (covers found and saved), the app edits open. */
    private void openAppEditsIfAsked() {
        try {
            if (MusicService.localDataBase.getBoolean("open_app_edits_after_recreate")) {
                // Cleared before the sheet opens, so each request opens it once.
                MusicService.localDataBase.putBoolean("open_app_edits_after_recreate", false);
                AppEditsSheet.show(this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ---------------------------------------------------------------- */
    // INTENTS AND RESULTS
    /* ---------------------------------------------------------------- */

    private static boolean isViewIntent(Intent intent) {
        // Only a VIEW action that carries data counts.
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    /** An audio file opened with the app plays once the library is there. */
    private void openViewIntent(Intent intent) {
        try {
            Uri data = intent.getData();
            StorageHelper.initSpecificFileFromDevice(this, data);
            // Played once: a re-creation must not play it again.
            intent.setAction(Intent.ACTION_MAIN);
            intent.setData(null);
            setIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + " result: " + resultCode);
        try {
            // Billing sees every result first, and handling stops when it takes one.
            if (billingManager != null && billingManager.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
            if (requestCode == Constants.APP_TAG_WRITE_REQUEST) {
                // TagWriter and SongDelete get the result code whether or not the user agreed.
                TagWriter.onConsent(resultCode);
            } else if (requestCode == Constants.APP_DELETE_REQUEST) {
                SongDelete.onConsent(this, resultCode);
            } else if (requestCode == Constants.LRC_FILE_PICK_REQUEST_CODE) {
                // Picked lyrics files and hand-off files are used only on RESULT_OK.
                if (resultCode == RESULT_OK) LyricsView.handlePickedLyricsFile(this, data);
            } else if (requestCode == Constants.HANDOFF_FILE_PICK_REQUEST_CODE) {
                if (resultCode == RESULT_OK) HandoffPlayer.onFilePicked(this, data);
            } else if (requestCode == Constants.APP_RESTORE_PERMISSION_REQUEST) {
                onRestoreFolderPicked(resultCode, data);
            } else if (requestCode == Constants.APP_PERMISSION_REQUEST) {
                // Back from the system "modify settings" screen of the ringtone action; the
                // ringtone is set when the action is chosen again with the permission granted.
                Log.d(TAG, "write settings allowed: " + Settings.System.canWrite(this));
            } else if (requestCode == StoreActivity.REQUEST_CODE) {
                onStoreResult(resultCode, data);
            } else if (requestCode == TipsActivity.REQUEST_CODE) {
                // The returned name must be a TipsCatalog.Action constant; otherwise valueOf
                // throws, the catch below ends the handling and the badge refresh is skipped.
                if (resultCode == RESULT_OK && data != null && data.getStringExtra(TipsActivity.EXTRA_ACTION) != null) {
                    doTipAction(TipsCatalog.Action.valueOf(data.getStringExtra(TipsActivity.EXTRA_ACTION)));
                }
                // The badge is refreshed on any return, cancelled or not.
                menuView.refreshTipsBadge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The restore asked for the documents folder (API 29 and up); the backup is read from the
     * app's backup folder there, as on older versions, then the app restarts.
     */
    private void onRestoreFolderPicked(int resultCode, final Intent data) {
        // Cancelled: the loading indicator is hidden and nothing is restored.
        if (resultCode != RESULT_OK) {
            toolbarHeaderView.hideLoadingIndicatorContainer();
            return;
        }
        try {
            if (data != null && data.getData() != null) {
                // Read and write access to the picked folder is kept across restarts; a failure
                // here is logged and the restore still runs.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The restore runs on the pool, folders first, then the saved preferences, then the
        // playlists; only the UI steps go back to the main thread.
        ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
            @Override
            public void run() {
                try {
                    StorageHelper.restoreFolders(Main.this);
                    StorageHelper.loadSharedPreferencesFromFile(Main.this);
                    StorageHelper.loadPlaylistsFromFile(Main.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                toolbarHeaderView.hideLoadingIndicatorContainer();
                                AlertHelper.showRestoreSuccess(Main.this);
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
    }

    /** A store item that opens the Pro screen comes back here to open it. */
    private void onStoreResult(int resultCode, Intent data) {
        try {
            // Nothing happens unless the store returned OK with EXTRA_OPEN_PRO set.
            if (resultCode != RESULT_OK || data == null || !data.getBooleanExtra(StoreActivity.EXTRA_OPEN_PRO, false)) {
                return;
            }
            // EXTRA_OPEN_LIFETIME chooses the lifetime view over the subscription view.
            if (data.getBooleanExtra(StoreActivity.EXTRA_OPEN_LIFETIME, false)) {
                AlertHelper.showLifetimeView(this, StoreActivity.PRO_SCREEN_TRIGGER);
            } else {
                AlertHelper.showSubscriptionView(this, StoreActivity.PRO_SCREEN_TRIGGER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picked image is copied into the app's storage under the name its target uses, then
     * handed to that target.
     */
    private void onImagePicked(final Uri uri) {
        // Read first: this shared code says which target launched the picker.
        final int mode = Constants.IMAGE_PICKER_CURRENT_REQUEST_CODE;
        Log.d(TAG, "onImagePicked: " + mode + " " + uri);
        // A null URI, when nothing was picked, changes nothing.
        if (uri == null) return;
        try {
            if (mode == Constants.IMAGE_PICK_REQUEST_CODE) {
                // Album art goes to the open metadata view, if one is still there.
                if (extraViewContainer.getMetaDataView() != null) {
                    extraViewContainer.getMetaDataView().saveAlbumArtFromGallery(uri);
                }
            } else if (mode == Constants.PLAYLIST_CREATE_IMAGE_REQUEST_CODE) {
                // For a playlist being created, the cover is saved under a pending name and handed
                // to the create dialog.
                AlertHelper.onPlaylistCreateCoverPicked(
                        StorageHelper.saveLocalImageToStorage(this, uri, PlaylistArtLogic.PENDING_CREATE_ART));
            } else if (mode == Constants.ALBUM_IMAGE_REQUEST_CODE) {
                // For an album being edited, the album key comes from Constants and the cover is
                // saved under a pending name.
                AlertHelper.onAlbumEditCoverPicked(this, Constants.currentlySelectedAlbumEditKey,
                        StorageHelper.saveLocalImageToStorage(this, uri, AlbumInfoLogic.PENDING_ALBUM_ART));
            } else if (mode == Constants.PLAYLIST_IMAGE_REQUEST_CODE) {
                String key = Constants.currentlySelectedPlaylistArtKey;
                // With no playlist selected, the image is dropped.
                if (key == null) return;
                PlaylistArtHelper.saveArt(this, key,
                        StorageHelper.saveLocalImageToStorage(this, uri, PlaylistArtLogic.artFileName(key)));
                // The image memory cache is cleared, so the views load the new art.
                ImagesHelper.clearGlideMemory(getApplicationContext());
                if (playListPage != null) playListPage.initPlayLists();
            } else if (mode == Constants.GENRE_IMAGE_REQUEST_CODE) {
                String key = Constants.currentlySelectedGenreArtKey;
                if (key == null) return;
                GenreArtHelper.saveArt(this, key,
                        StorageHelper.saveLocalImageToStorage(this, uri, GenreArtLogic.artFileName(key)));
                ImagesHelper.clearGlideMemory(getApplicationContext());
                PlayerUiHelper.notifyAllAdapters(new WeakReference<>(this));
            } else if (mode == Constants.ARTIST_IMAGE_REQUEST_CODE) {
                final String artist = Constants.currentlySelectedArtist;
                final String path = StorageHelper.saveLocalImageToStorage(this, uri,
                        SongsMetaDataHelper.generateArtistArtFileName(artist, false));
                // The artist image is copied on this thread and saved for the artist on the pool.
                ImagesHelper.clearGlideMemory(getApplicationContext());
                ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                    @Override
                    public void run() {
                        // artist and path are final copies taken before the task, so a later
                        // change of the shared selection does not reach it.
                        ArtistArtFetcher.saveArtistAlbumArtTask(getApplicationContext(), artist, path);
                    }
                });
            } else if (mode == Constants.THUMB_IMAGE_REQUEST_CODE) {
                // For the default thumbnail, its path is stored, the cache and image memory are
                // cleared, and every list redraws.
                String path = StorageHelper.saveLocalImageToStorage(this, uri, CoverWanted.DEFAULT_IMAGE_FILE);
                MusicService.localDataBase.putString("default_image", path);
                StorageHelper.deleteCache(this);
                ImagesHelper.clearGlideMemory(getApplicationContext());
                PlayerUiHelper.notifyAllAdapters(new WeakReference<>(this));
            } else if (mode == Constants.BACK_IMAGE_REQUEST_CODE) {
                // For the background, its path is stored and setColors, which reads it, repaints
                // the screen.
                String path = StorageHelper.saveLocalImageToStorage(this, uri, BACKGROUND_IMAGE_FILE);
                MusicService.localDataBase.putString("background_image", path);
                setColors();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The file the chosen background image is kept in. */
    private static final String BACKGROUND_IMAGE_FILE = "432_background_image.jpg";

    /* ---------------------------------------------------------------- */
    // BACK
    /* ---------------------------------------------------------------- */

    /**
     * Closes what is on top, one layer a press: an extra panel (a folder picker goes up a level
     * first), the side menu, the lyrics over the big player, the big player, an inner list (back to
     * its grid), a sub folder of the folders tab; at the root it asks whether to leave or exit.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        try {
            // Layers are checked from the top, and the first one that takes the press ends it.
            if (extraViewShown()) {
                // A folder picker inside the panel goes up a level first; the panel closes only
                // from its root.
                if (extraViewContainer.getFoldersSelectionScanView() != null
                        && extraViewContainer.getFoldersSelectionScanView().onBackPressed()) {
                    return;
                }
                if (extraViewContainer.getFoldersSelectionPlaylistView() != null
                        && extraViewContainer.getFoldersSelectionPlaylistView().onBackPressed()) {
                    return;
                }
                extraViewContainer.hideCurrentView();
                return;
            }
            if (slidingMenuLayer.isOpened()) {
                slidingMenuLayer.closeLayer(true);
                return;
            }
            // ANCHORED also counts as open.
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                    || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                // Lyrics over the big player close before the panel collapses.
                if (bigPlayerView.isLyricsOverlayVisible()) {
                    bigPlayerView.hideLyricsOverlay();
                } else {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                return;
            }
            if (innerContainerView.getVisibility() == View.VISIBLE) {
                closeInnerList();
                return;
            }
            // The folders tab may go up one sub folder; when it cannot, the exit question follows.
            if (isInFoldersPage() && foldersPage != null && foldersPage.onBackPressed()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no layer took the press, and also after any exception above.
        AlertHelper.exitQuestion(this);
    }

    /** An open album, artist, genre or playlist goes back to the grid it was opened from. */
    private void closeInnerList() {
        // The inner list records which list it shows, and that picks the grid to return to.
        int inner = innerContainerView.tempWhichFragment;
        if (inner == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
            PlayerUiHelper.setAlbums(this, true);
        } else if (inner == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()
                || inner == Constants.TYPE_FRAGMENT.ARTISTS_ALBUMS_INNER.getValue()) {
            // Both artist inner views return to the artists grid.
            PlayerUiHelper.setArtists(this, Constants.TYPE_FRAGMENT.ARTISTS.getValue());
        } else if (inner == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
            PlayerUiHelper.setGenres(this, true);
        } else if (inner == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
            // A playlist still loading must not reopen the list that is closing now.
            PlayListsManager.playlistCloseGeneration++;
            // The playlist selection is cleared and the list type goes back to the playlists grid
            // before the list hides.
            Constants.currentlySelectedPlayList = null;
            Constants.whichFragment = Constants.TYPE_FRAGMENT.PLAYLISTS.getValue();
            innerContainerView.hide();
            if (playListPage != null) playListPage.initPlayLists();
        }
        // Whatever did not close it (a page that is not there) still hides it.
        if (innerContainerView.getVisibility() == View.VISIBLE) {
            innerContainerView.hide();
        }
    }

    /* ---------------------------------------------------------------- */
    // PAGER ADAPTER
    /* ---------------------------------------------------------------- */

    /** The pages are views that live as long as this activity; the adapter only shows them. */
    private class PagesAdapter extends PagerAdapter {
        /**
         * Parallel lists: pages.get(i) is the page of tab type types.get(i).
         */
        final List<BasePage> pages = new ArrayList<>();
        final List<Integer> types = new ArrayList<>();

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is its own key object, because instantiateItem returns the page itself.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BasePage page = pages.get(position);
            // A page still attached elsewhere is detached first, since a view can have only one
            // parent.
            if (page.getParent() != container) {
                if (page.getParent() != null) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
            }
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detached: the page stays in pages, and instantiateItem adds it back.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the tab type at that position.
            return TabsManager.getTabTitle(Main.this, types.get(position));
        }
    }
}
