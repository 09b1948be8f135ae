/*
 * Runs the player as a foreground media browser service. It keeps the playback notification, the
 * media session token and the headset receivers alive, answers browse and search requests from
 * media browser clients, and reacts to player events. Intents reach onStartCommand, which first
 * cancels any pending exit teardown and then sends the extra action either to the playback helpers
 * or to doActionOnNotification. Browse and search results are detached and built on the thread
 * pool from shared static song, playlist and station state, then turned into MediaItems.
 * Notifications are built either in media style or in a custom RemoteViews layout, always under id
 * 9. An exit stops the audio channel, clears the selection and schedules a delayed teardown that a
 * later entry point can still cancel.
 */
package com.pelvinix.music_pitcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.glidebitmappool.GlideBitmapPool;
import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.MediaActionHelper;
import managers.audioFx.SleepEnding;
import managers.audioFx.StudioEngine;
import managers.auto.AutoArtProvider;
import managers.auto.AutoArtRules;
import managers.auto.AutoBrowseTree;
import managers.auto.AutoFavorites;
import managers.auto.AutoStationCache;
import managers.auto.AutoStationDirectory;
import managers.auto.MediaPackageValidator;
import managers.background.ArtistArtFetcher;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnPlayerChangedListener;
import managers.cast.engine.CastEngine;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;
import managers.data.RecursiveFileObserver;
import managers.data.SongsMetaDataHelper;
import managers.data.SongsQueryManager;
import managers.data.StorageHelper;
import managers.data.database.LocalDataBase;
import managers.data.database.SongExtrasDatabase;
import managers.other.IntentManager;
import managers.pulse.PulseIdentity;
import managers.pulse.PulseTracker;
import managers.stream.StreamingHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.AutoStationSource;
import objects.Constants;
import objects.PlayList;
import objects.PlayingFrom;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

/**
 * Besides serving browse clients, the service receives player callbacks through
 * OnPlayerChangedListener and file events through RecursiveFileObserver. The file events come from
 * the observer that onCreate starts when the watch_media_files setting is on.
 */
public class MusicService extends MediaBrowserServiceCompat implements OnPlayerChangedListener, RecursiveFileObserver.EventListener {

    /**
     * Passed to AutoBrowseTree.rankMatches in buildAutoSearchNodes as the cap for each container
     * kind: albums, artists and playlists are each ranked against this limit.
     */
    private static final int AUTO_SEARCH_CONTAINER_LIMIT = 5;
    /**
     * Cap passed to rankMatches for the song section of a search, so a search can return up to
     * this many song rows before the containers are appended.
     */
    private static final int AUTO_SEARCH_SONG_LIMIT = 10;
    private static final int AUTO_SEARCH_STATION_LIMIT = 10;

    public static String TAG = "com.pelvinix.music_pitcher.MusicService";
    /**
     * Static store shared with the rest of the app. onCreate creates it only when it is still
     * null, so it outlives a single service instance. It is read for shuffle, repeat,
     * lockscreen_alt, widget colour, last played ids and station uuid lists. The browse code
     * checks it for null before reading station lists.
     */
    public static LocalDataBase localDataBase;
    public static PowerManager.WakeLock mWakeLock;
    /**
     * Looked up by song id in buildAutoRecentNodes to turn the last saved song id back into a
     * title, an artist and art.
     */
    public static LinkedHashMap<String, Song> songsMap;
    /**
     * Local library read by the browse and search builders. ensureSongsScanned triggers a device
     * scan whenever it is null or empty. Search copies it before ranking so that indices stay
     * valid while it is being ranked.
     */
    public static LinkedList<Song> songsList;
    public static LinkedList<String> currentSongsList;
    public static LinkedList<String> playingSongsList;
    public static LinkedList<String> queueList;
    public static LinkedList<String> recentSongsList;
    public static LinkedHashMap<String, String[]> songsExtrasMap;
    /**
     * Playlists read by the playlists tab and by search. When null or empty,
     * PlayListsManager.getAllPlayLists is called and the field is read again afterwards.
     */
    public static LinkedList<PlayList> playLists;
    public static volatile LinkedList<String> songsShuffle;
    /**
     * Volatile because the notification code on the main thread and the browse workers read it
     * while the player may be replaced elsewhere.
     */
    public static volatile AudioPlayer432 player;
    /**
     * Cleared by an exit action and by onDestroy. cancelExitTeardown sets it back to true on any
     * later entry. onTrackEnd advances to the next track only while it is true, and the
     * dummy-notification fallback runs only while it is true.
     */
    public static volatile boolean isServiceActive = false;
    /**
     * Set to true by onEvent after a new audio file has been handed to the media scanner. This
     * class never clears it.
     */
    public static boolean refreshMediaSuggest = false;

    // True when the exit came from the "Exit" action rather than from closing the notification.
    private static final AtomicBoolean exitRequestedByUser = new AtomicBoolean(false);

    /**
     * Rebuilt from scratch on every notification build. onStartCommand treats a null builder or a
     * null notification as meaning that the service is not yet in the foreground.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The notification last posted under id 9. enterForeground sets it back to null when the
     * system refuses the foreground start, and exit handling clears it as well.
     * enterForegroundFallbackIfNeeded and setNotificationImage treat null as "nothing shown".
     */
    private Notification notification;
    private RecursiveFileObserver recursiveFileObserver;

    /**
     * Defaults until initStrings replaces them with localized text. appName is also used as the
     * notification channel id, so the channel created changes with the localized app name.
     */
    private String appName = "432 Player";
    private String radioLoading = "Loading..";
    private String bypassText = "No Tuning";
    private String noBypassText = "Tuning to 432hz";
    /**
     * Set by the LOAD update so that the play/pause button shows pause while a stream is loading.
     * addActionPlayPause clears it once it has drawn that button, and the old style button logic
     * clears it whenever it picks pause.
     */
    private boolean loading;

    /**
     * Drawable or mipmap resource ids chosen by the action builders or by
     * decideOldStyleNotificationButtons. decideOldStyleNotificationViews applies them afterwards,
     * so the buttons step must run first.
     */
    private int play, shuffle, repeat;
    /**
     * Recreated by buildOldStyleNotificationBase on each old style build. setNotificationImage
     * writes the cover bitmap into them only when they are not null.
     */
    private RemoteViews notificationLayout, notificationSmallLayout;

    /**
     * Entry point for every started intent, including media buttons, widget commands and
     * notification actions. Exit and close actions return START_NOT_STICKY. Every other path,
     * including a caught exception, returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // Must run before the isServiceActive test below. After an exit sets the flag to
            // false, this call sets it back to true and re-registers the receivers, so an intent
            // arriving within the 1.5 second teardown window is handled normally instead of
            // falling into the else branch.
            cancelExitTeardown();

            // Make sure the service is in the foreground before handling the intent.
            if (notification == null || notificationBuilder == null) {
                // On the first start, and after an exit has cleared the notification, this puts
                // the started service into the foreground before any other work is done.
                startForeGroundIfNeeded();
            }

            try {
                // Lets the compat receiver dispatch a media button key event carried by the intent
                // to the shared session. It is caught separately so that a failure here cannot
                // stop the extra action below from running.
                MediaButtonReceiver.handleIntent(Constants.mediaSessionCompat, intent);
            }catch (Exception e2){
                e2.printStackTrace();
            }

            if(Constants.selectedSongToPlay != null) {
                Log.d(TAG, "Service Started - selectedSongToPlay not null");
            }

            // The extra music_service_action selects the command. -1 is the default used when the
            // value is missing, and such an intent does nothing inside this branch.
            if (isServiceActive && intent != null && intent.hasExtra("music_service_action")) {
                int action = intent.getIntExtra("music_service_action", -1);
                Log.d(TAG, "Service Started extra: " + action);

                if(action != -1) {
                    // Both exit and close follow the same path. The only difference is the flag
                    // recorded in exitRequestedByUser, which the delayed teardown reads to decide
                    // whether to end the process.
                    if (action == Constants.TYPE_CALLBACK.EXIT.getValue() ||
                            action == Constants.TYPE_CALLBACK.CLOSE_NOTIFICATION.getValue()) {
                        isServiceActive = false;
                        // Only EXIT sets the flag to true. doActionOnNotification reads and clears
                        // it with getAndSet(false) when it schedules the teardown, so the value
                        // applies to exactly one teardown.
                        exitRequestedByUser.set(action == Constants.TYPE_CALLBACK.EXIT.getValue());
                        doActionOnNotification(action);
                        Log.d(TAG, "Service Started but needs to stop by user...");
                        // The user asked to stop, so the system should not restart the service.
                        return START_NOT_STICKY;
                    }
                    else{
                        if (notification == null || notificationBuilder == null){
                            startForeGroundIfNeeded();
                        }
                        // playFromWidget sends play only when no song is selected yet. The session
                        // callback then decides what to resume.
                        if (intent.getBooleanExtra("widget_cold_play", false)) {
                            playFromWidget();
                        }
                        // Re-initialises the audio manager and clears the Glide bitmap pool before
                        // MediaActionHelper.handlePlayer runs, with this service passed both as
                        // the context and as the player listener.
                        if (action == Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue()) {
                            MusicPlayingHelper.initAudioManager(this);
                            GlideBitmapPool.clearMemory();
                            MediaActionHelper.handlePlayer(this, this);
                            Log.d(TAG, "Service Started - handlePlayer()");
                        }
                        else if(action >= Constants.PLAY_STATE.PLAY.getValue() && action <= Constants.PLAY_STATE.STOPPED.getValue()){
                            Log.d(TAG, "Service Started - handlePlayState()");
                            MediaActionHelper.handlePlayState(action);
                        }
                        else {
                            Log.d(TAG, "Service Started - doActionOnNotification()");
                            // Any remaining action goes through doActionOnNotification. Values it
                            // does not recognise there reach createNotification.
                            doActionOnNotification(action);
                        }
                    }
                }
            } else {
                if(intent != null) {
                    Log.d(TAG, "Service Started - other()");

                    // An intent without the action extra, other than a media button intent, with
                    // no activity running, is treated as an exit request.
                    if (!Constants.isActivityRunning && !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                        doActionOnNotification(Constants.TYPE_CALLBACK.EXIT.getValue());
                    }
                }
                else{
                    // A sticky restart delivers a null intent; keep the service running.
                    Log.d(TAG, "Service restarted with null intent");
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // START_STICKY asks the system to restart the service after it is killed. That restart
        // arrives with a null intent, which the branch above only logs.
        return START_STICKY;
    }

    // Exit teardown is scheduled with a delay; a newer generation cancels a pending teardown.
    private static volatile int exitTeardownGeneration = 0;
    /**
     * Handle of the pending teardown, kept so that cancelExitTeardown can remove it from the
     * scheduler. It is null when nothing is pending.
     */
    private static ScheduledFuture<?> exitTeardownFuture;

    /**
     * Called on every service entry point. Cancels a pending exit teardown and restores the
     * service state that the exit had switched off.
     */
    private void cancelExitTeardown() {
        try {
            // Bump the generation first so a teardown already running sees it is superseded.
            exitTeardownGeneration++;
            if (exitTeardownFuture != null) {
                ThreadPoolManager.getThreadPoolManager().removeDelayedTask(exitTeardownFuture);
                exitTeardownFuture = null;
            }
            // The flag is false only after an exit or onDestroy. The two receivers that
            // performExitForNoUsage unregistered are registered again here. Nothing else the exit
            // tore down is restored by this method.
            if (!isServiceActive) {
                Log.d(TAG, "exit superseded - restoring service state");
                isServiceActive = true;
                try {
                    MusicPlayingHelper.registerEarphonesReceiver(this);
                    MusicPlayingHelper.registerNoisyReceiver(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up shared state once per service instance. The order matters: labels and strings come
     * before the first notification, and the media session exists before any receivers start
     * routing events.
     */
    @Override
    public void onCreate() {

        try {

            super.onCreate();

            Log.d(TAG, "Service Created");

            // Runs first so that the favorites data is ready before any browse request can reach
            // buildAutoChildren.
            AutoFavorites.init(this);

            // Refresh only the top stations tab when a station list arrives late.
            AutoStationDirectory.setOnLateList(() -> {
                try {
                    notifyChildrenChanged("tab/radio_top");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            isServiceActive = true;

            // The database is static, so a service recreated in the same process reuses the
            // existing instance.
            if(localDataBase == null) {
                localDataBase = new LocalDataBase(getApplicationContext());
            }

            try {

                // Shuffle and repeat are loaded before the first notification, because
                // addActionShuffle, addActionRepeat and the old style buttons read them to pick
                // their icons. Repeat 1 means repeat once, 2 means repeat all, and any other value
                // means no repeat.
                Constants.isShuffle = localDataBase.getBoolean("shuffle");
                Constants.isRepeat = localDataBase.getInt("repeat");

            }catch (Exception e){
                e.printStackTrace();
            }

            PulseIdentity.rememberInstallTime(getApplicationContext());

            // Auto browse tree: install the localized tab labels.
            try {
                // The labels must be installed before AutoBrowseTree builds any root or playlists
                // node. A missing resource only loses the labels and does not stop onCreate.
                AutoBrowseTree.setLabels(new AutoBrowseTree.Labels(
                        getString(R.string.auto_tab_playlists),
                        getString(R.string.auto_tab_albums),
                        getString(R.string.auto_tab_artists),
                        getString(R.string.auto_tab_radio),
                        getString(R.string.auto_tab_favorites),
                        getString(R.string.auto_tab_recents),
                        getString(R.string.auto_tab_top_stations),
                        getString(R.string.auto_unknown_title),
                        getString(R.string.header_all_songs)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Must come before startForeGroundIfNeeded, because appName becomes the channel id and
            // the bypass texts appear in the subtext of the first notification.
            initStrings();

            startForeGroundIfNeeded();

            // Unregisters the audio manager, earphone and noisy receivers first, so the
            // registrations below start from a clean state even if a previous instance left them
            // registered.
            MusicPlayingHelper.unregisterAudioManager(this);
            MusicPlayingHelper.unregisterEarPhone(this);
            MusicPlayingHelper.unregisterNoisy(this);

            // Init media session
            initMediaSessions();

            MusicPlayingHelper.registerEarphonesReceiver(this);
            MusicPlayingHelper.registerNoisyReceiver(this);

            try {

                // File watching is opt-in through the watch_media_files setting. It is started at
                // most once per instance and is rooted at Constants.mostParentPath. onDestroy
                // stops it again.
                if (localDataBase.getBoolean("watch_media_files") && this.recursiveFileObserver == null) {
                    this.recursiveFileObserver = new RecursiveFileObserver(Constants.mostParentPath.getPath(), this);
                    if (!this.recursiveFileObserver.isWatching()) {
                        this.recursiveFileObserver.startWatching();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles the widget_cold_play extra. It sends play only when nothing is selected and a
     * session with a controller exists, so a widget tap on a service that is already playing
     * changes nothing here.
     */
    private void playFromWidget(){

        try {

            if(Constants.selectedSongToPlay != null){
                return;
            }

            if (Constants.mediaSessionCompat == null) {
                return;
            }

            if (Constants.mediaSessionCompat.getController() == null) {
                return;
            }

            Log.d(TAG, "playFromWidget");

            Constants.mediaSessionCompat.getController().getTransportControls().play();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Only media browser binds get the browser binder.
        try {
            // Binding counts as the app coming back, so it also cancels a pending exit. Only
            // MediaBrowserServiceCompat.SERVICE_INTERFACE binds get the browser binder; any other
            // action gets null.
            cancelExitTeardown();
            if (intent != null && MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
                return super.onBind(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Lazily created caller validator, guarded by a synchronized double check.
    private volatile MediaPackageValidator mediaPackageValidator;
    private MediaPackageValidator getMediaPackageValidator() {
        // The volatile field is read once into a local, so the common path needs a single read.
        // The second read inside the lock picks up an instance that another thread created in the
        // meantime, so at most one validator is created.
        MediaPackageValidator v = mediaPackageValidator;
        if (v == null) {
            synchronized (this) {
                v = mediaPackageValidator;
                if (v == null) {
                    v = new MediaPackageValidator(this);
                    mediaPackageValidator = v;
                }
            }
        }
        return v;
    }

    /**
     * A browse connection also counts as the app coming back, so a pending exit is cancelled.
     * Callers rejected by MediaPackageValidator receive null, which makes the browser connection
     * fail.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Only allowed callers may browse the library.
        try {
            cancelExitTeardown();
            if (!getMediaPackageValidator().isCallerAllowed(clientPackageName, clientUid)) {
                Log.w(TAG, "onGetRoot - rejecting caller " + clientPackageName + " uid=" + clientUid);
                return null;
            }
            // The extras carry the content-style hints for browsable and playable children and
            // declare search support, which allows clients to call onSearch.
            Bundle extras = new Bundle();
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
            String rootId = "root";
            // A client that asks for the recent root gets recent_root. buildAutoChildren answers
            // that id with one item built by buildAutoRecentNodes.
            if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT, false)) {
                // Recent root: exposes only the last played item.
                rootId = "recent_root";
                extras.putBoolean(BrowserRoot.EXTRA_RECENT, true);
            }
            return new BrowserRoot(rootId, extras);
        } catch (Exception e) {
            e.printStackTrace();
            // If validation or bundle building throws, only this app's own package still gets a
            // plain root with no extras. Every other caller is refused.
            return TextUtils.equals(clientPackageName, getPackageName())
                    ? new BrowserRoot("root", null) : null;
        }
    }

    /**
     * Answers a browse request. The result has to be detached before this method returns so that
     * it can be sent later from the pool thread. Each path sends exactly one result, an empty list
     * when building fails.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaItem>> result) {
        // Detach so the query runs on the thread pool instead of the binder thread.
        try {
            result.detach();
            // buildAutoChildren may scan the library and wait up to 8 seconds for stations, so it
            // must not run on the binder thread.
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<MediaItem> items = new ArrayList<>();
                    try {
                        items = buildAutoChildren(parentId);
                    } catch (Exception e) {
                        e.printStackTrace(); // a query failure must still send a (possibly empty) result
                    }
                    try {
                        result.sendResult(items == null ? new ArrayList<MediaItem>() : items);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // Reached when the task could not be handed to the pool. The empty result is sent
            // here, because no worker will ever send one.
            e.printStackTrace();
            try { result.sendResult(new ArrayList<MediaItem>()); } catch (Exception e2) { e2.printStackTrace(); }
        }
    }

    /**
     * Auto voice/keyboard search. Same detach + worker-thread pattern as
     * {@link #onLoadChildren}; ranking is done by {@link AutoBrowseTree#rankMatches}.
     */
    @Override
    public void onSearch(@NonNull final String query,
                         final Bundle extras,
                         @NonNull final Result<List<MediaItem>> result) {
        try {
            result.detach();
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<MediaItem> items = new ArrayList<>();
                    try {
                        // The same node builders and the same MediaItem conversion as browsing are
                        // used, so search rows carry the same media ids and the same art rules.
                        items = autoNodesToMediaItems(buildAutoSearchNodes(query));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        result.sendResult(items == null ? new ArrayList<MediaItem>() : items);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            try { result.sendResult(new ArrayList<MediaItem>()); } catch (Exception e2) { e2.printStackTrace(); }
        }
    }

    /**
     * Builds the ranked search result nodes: songs, albums, artists and playlists.
     * Returns an empty list when the song library is empty.
     */
    private List<AutoBrowseTree.Item> buildAutoSearchNodes(String query) {

        List<AutoBrowseTree.Item> out = new ArrayList<>();

        try {
            // Search may be the first request after a process start, so the library is scanned
            // here if it is empty. With an empty library, nothing at all is searched, playlists
            // included.
            ensureSongsScanned();

            if (songsList != null && !songsList.isEmpty()) {
                // ── Songs ──────────────────────────────────────────────
                // Rank on a snapshot so a concurrent scan can't change the list mid-rank.
                List<Song> songs = new ArrayList<>(songsList);
                List<String> titles = new ArrayList<>(songs.size());
                List<String> artists = new ArrayList<>(songs.size());
                // titles and artists stay index-aligned with songs. A null song contributes empty
                // strings instead of being skipped, so every index returned by rankMatches maps
                // straight back into songs.
                for (Song s : songs) {
                    titles.add(s != null ? s.getTitle() : "");
                    artists.add(s != null ? s.getArtist() : "");
                }
                // rankMatches returns indices into the lists it was given. A null entry is skipped
                // here because the empty strings could still match an empty query.
                for (int idx : AutoBrowseTree.rankMatches(query, titles, artists, AUTO_SEARCH_SONG_LIMIT)) {
                    Song s = songs.get(idx);
                    if (s == null) continue;
                    out.add(AutoBrowseTree.playable(
                            AutoBrowseTree.songMediaId(s.getId()),
                            s.getTitle(), s.getArtist(), autoArtUriForSong(s)));
                }

                // ── Albums ─────────────────────────────────────────────
                List<Song> albSongs = new ArrayList<>();
                List<String> albTitles = new ArrayList<>();
                // The album grid yields song ids. Each id is resolved to a Song whose album name,
                // album id and artist stand for the album. Unresolved ids are left out of both
                // albSongs and albTitles, so the two lists stay aligned.
                for (String id : AutoBrowseTree.nonNull(ArrayHelper.createAlbumGridList())) {
                    Song s = ArrayHelper.getSongFromId(id);
                    if (s == null) continue;
                    albSongs.add(s);
                    albTitles.add(s.getAlbum());
                }
                for (int idx : AutoBrowseTree.rankMatches(query, albTitles, null, AUTO_SEARCH_CONTAINER_LIMIT)) {
                    Song s = albSongs.get(idx);
                    // Album search hits are emitted as playable, unlike the browsable album rows
                    // of tab/albums, so tapping one plays the album's media id directly.
                    out.add(AutoBrowseTree.playable(
                            AutoBrowseTree.albumMediaId(s.getAlbumId()),
                            s.getAlbum(), s.getArtist(), autoArtUriForSong(s)));
                }

                // ── Artists ────────────────────────────────────────────
                List<Song> artSongs = new ArrayList<>();
                List<String> artTitles = new ArrayList<>();
                // Same pattern as the albums: one resolved song per artist grid id, kept aligned
                // with artTitles, and only the artist name is ranked.
                for (String id : AutoBrowseTree.nonNull(ArrayHelper.createArtistGridList())) {
                    Song s = ArrayHelper.getSongFromId(id);
                    if (s == null) continue;
                    artSongs.add(s);
                    artTitles.add(s.getArtist());
                }
                for (int idx : AutoBrowseTree.rankMatches(query, artTitles, null, AUTO_SEARCH_CONTAINER_LIMIT)) {
                    Song s = artSongs.get(idx);
                    out.add(AutoBrowseTree.playable(
                            AutoBrowseTree.artistMediaId(s.getArtist()),
                            s.getArtist(), "", autoArtUriForSong(s)));
                }

                // ── Playlists ──────────────────────────────────────────
                if (playLists == null || playLists.isEmpty()) {
                    PlayListsManager.getAllPlayLists(this);
                }
                if (playLists != null) {
                    List<PlayList> plLists = new ArrayList<>();
                    List<String> plTitles = new ArrayList<>();
                    for (PlayList p : playLists) {
                        // A playlist without an id cannot form a media id, so it is left out of
                        // both aligned lists.
                        if (p == null || p.getId() == null) continue;
                        plLists.add(p);
                        plTitles.add(p.getName());
                    }
                    for (int idx : AutoBrowseTree.rankMatches(query, plTitles, null, AUTO_SEARCH_CONTAINER_LIMIT)) {
                        PlayList p = plLists.get(idx);
                        out.add(AutoBrowseTree.playable(
                                AutoBrowseTree.playlistMediaId(p.getId()), p.getName(), "", null));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Builds the Auto/media-browser children for a navigable {@code parentId}.
     * Any failure is swallowed so the framework always gets a (possibly empty) result.
     */
    private List<MediaItem> buildAutoChildren(String parentId) {

        // Dispatches on parentId. Fixed ids such as root, recent_root and the tab/... names are
        // tested first, and anything unmatched is parsed as a container id. A failure inside any
        // branch keeps whatever nodes were built before it.
        List<AutoBrowseTree.Item> nodes = new ArrayList<>();

        try {
            // Root children come entirely from AutoBrowseTree. This class supplies no nodes of its
            // own for the root.
            if ("root".equals(parentId)) {
                nodes = AutoBrowseTree.buildRootChildren(false);
            } else if ("recent_root".equals(parentId)) {
                nodes = buildAutoRecentNodes();
            } else if ("tab/radio".equals(parentId)) {
                nodes = AutoBrowseTree.buildRadioGroups();
            } else if ("tab/albums".equals(parentId)) {
                ensureSongsScanned();
                for (String id : AutoBrowseTree.nonNull(ArrayHelper.createAlbumGridList())) {
                    Song s = ArrayHelper.getSongFromId(id);
                    if (s == null) continue;
                    // Album tab rows are browsable, so opening one comes back here with an album
                    // media id, which buildAutoContainerSongNodes then resolves.
                    nodes.add(AutoBrowseTree.browsable(
                            AutoBrowseTree.albumMediaId(s.getAlbumId()),
                            s.getAlbum(), s.getArtist(), autoArtUriForSong(s)));
                }
            } else if ("tab/artists".equals(parentId)) {
                ensureSongsScanned();
                for (String id : AutoBrowseTree.nonNull(ArrayHelper.createArtistGridList())) {
                    Song s = ArrayHelper.getSongFromId(id);
                    if (s == null) continue;
                    nodes.add(AutoBrowseTree.browsable(
                            AutoBrowseTree.artistMediaId(s.getArtist()),
                            s.getArtist(), "", autoArtUriForSong(s)));
                }
            } else if ("tab/playlists".equals(parentId)) {
                ensureSongsScanned();
                // "All songs" comes first, before the playlists.
                nodes.add(AutoBrowseTree.browsable(
                        "tab/all_songs", AutoBrowseTree.getLabels().allSongs, "", null));

                // Load the playlists from the DB if they were not loaded yet.
                if (playLists == null || playLists.isEmpty()) {
                    PlayListsManager.getAllPlayLists(this);
                }
                if (playLists != null) {
                    for (PlayList p : playLists) {
                        if (p == null || p.getId() == null) continue;
                        nodes.add(AutoBrowseTree.browsable(
                                AutoBrowseTree.playlistMediaId(p.getId()), p.getName(), "", null));
                    }
                }
            } else if ("tab/all_songs".equals(parentId)) {
                nodes = buildAutoAllSongsNodes();
            } else if (AutoBrowseTree.allSongsBucketKey(parentId) != null) {
                nodes = buildAutoAllSongsBucketNodes(AutoBrowseTree.allSongsBucketKey(parentId));
            } else if ("tab/radio_favorites".equals(parentId)) {
                // Favorites are stored as a list of station uuids. buildAutoStationNodes returns
                // nothing for a null or empty list, so the hint is shown only when no favorites
                // are stored at all.
                List<String> uuids = localDataBase != null
                        ? localDataBase.getList("favourite_radio_stations") : null;
                nodes = buildAutoStationNodes(uuids);
                // An empty result with stored favorites means the stations could not be loaded, so
                // that case goes to the directory error check instead of the hint.
                if (nodes.isEmpty() && (uuids == null || uuids.isEmpty())) {
                    // No favorites yet: show one playable hint row instead of an empty tab.
                    nodes = favoritesHintNodes(uuids);
                } else {
                    surfaceDirectoryErrorIfEmpty(nodes);
                }
            } else if ("tab/radio_recents".equals(parentId)) {
                // Recents follow the favorites pattern without the hint row. The directory error
                // is considered only when recents exist, so an unused tab stays silently empty.
                List<String> uuids = localDataBase != null
                        ? localDataBase.getList("recent_radio_stations") : null;
                nodes = buildAutoStationNodes(uuids);
                if (uuids != null && !uuids.isEmpty()) surfaceDirectoryErrorIfEmpty(nodes);
            } else if ("tab/radio_top".equals(parentId)) {
                // Top stations always go through the directory error check, because the list is
                // never expected to be empty when the directory can be reached.
                nodes = buildAutoTopStationNodes();
                surfaceDirectoryErrorIfEmpty(nodes);
            } else {
                // A specific playlist / album / artist container.
                nodes = buildAutoContainerSongNodes(parentId);
            }
        } catch (Exception e) {
            e.printStackTrace(); // swallowed — return what we have
        }

        // Runs for every parentId after the branches, so any empty browse result can raise the
        // empty library message.
        maybeSurfaceEmptyLibraryGuidance(parentId, nodes);

        return autoNodesToMediaItems(nodes);
    }

    /**
     * When a browse returned nothing, lets {@link AutoBrowseTree#shouldSurfaceEmptyLibraryError}
     * decide whether to show the "empty library" message as the media playback error.
     */
    private void maybeSurfaceEmptyLibraryGuidance(String parentId,
                                                  List<AutoBrowseTree.Item> nodes) {
        try {
            // Returns at once for a non-empty result. AutoBrowseTree decides from the parent id,
            // whether the library is empty and whether a song is selected if the message is shown
            // as the session's playback error.
            if (nodes != null && !nodes.isEmpty()) return;
            boolean libraryEmpty = songsList == null || songsList.isEmpty();
            if (AutoBrowseTree.shouldSurfaceEmptyLibraryError(false, parentId, libraryEmpty,
                    Constants.selectedSongToPlay != null)) {
                MediaActionHelper.setMediaPlaybackError(
                        getString(R.string.auto_empty_library));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "All songs": a flat playable list, or title buckets when
     * {@link AutoBrowseTree#shouldBucketAllSongs} says the library is large.
     */
    private List<AutoBrowseTree.Item> buildAutoAllSongsNodes() {
        // Either a flat list of playable songs, or, for a large library, one browsable node per
        // title bucket. Each bucket node's id leads back through allSongsBucketKey to
        // buildAutoAllSongsBucketNodes.
        List<AutoBrowseTree.Item> nodes = new ArrayList<>();
        try {
            ensureSongsScanned();
            if (songsList == null || songsList.isEmpty()) return nodes;

            // The size threshold lives in AutoBrowseTree. Below it, every song with an id becomes
            // a playable row in library order.
            if (AutoBrowseTree.shouldBucketAllSongs(songsList.size())) {
                List<String> titles = new ArrayList<>();
                for (Song s : songsList) {
                    if (s != null) titles.add(s.getTitle());
                }
                // Bucket keys are computed from all non-null titles, and each key becomes a
                // browsable node labelled with the key itself.
                for (String key : AutoBrowseTree.allSongsBucketKeys(titles)) {
                    nodes.add(AutoBrowseTree.browsable(
                            AutoBrowseTree.allSongsBucketId(key), key, "", null));
                }
                return nodes;
            }

            for (Song s : songsList) {
                if (s == null || s.getId() == null) continue;
                nodes.add(AutoBrowseTree.playable(
                        AutoBrowseTree.songMediaId(s.getId()),
                        s.getTitle(), s.getArtist(), autoArtUriForSong(s)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * The songs of one title bucket of the "All songs" list.
     */
    private List<AutoBrowseTree.Item> buildAutoAllSongsBucketNodes(String bucketKey) {
        List<AutoBrowseTree.Item> nodes = new ArrayList<>();
        try {
            ensureSongsScanned();
            // Each bucket request scans the whole library once. A song belongs to the bucket when
            // bucketKeyForTitle of its title equals the key, which must be the same rule
            // allSongsBucketKeys used to build the keys.
            if (songsList == null || bucketKey == null) return nodes;
            for (Song s : songsList) {
                if (s == null || s.getId() == null) continue;
                if (bucketKey.equals(AutoBrowseTree.bucketKeyForTitle(s.getTitle()))) {
                    nodes.add(AutoBrowseTree.playable(
                            AutoBrowseTree.songMediaId(s.getId()),
                            s.getTitle(), s.getArtist(), autoArtUriForSong(s)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * Resolves a playlist / album / artist container into its playable song rows.
     */
    private List<AutoBrowseTree.Item> buildAutoContainerSongNodes(String mediaId) {

        List<AutoBrowseTree.Item> nodes = new ArrayList<>();

        try {
            // The media id is split into type and key. parseMediaId returning null means the id is
            // not a container, and an empty list is returned.
            AutoBrowseTree.ParsedId parsed = AutoBrowseTree.parseMediaId(mediaId);
            if (parsed == null) return nodes;

            ensureSongsScanned();

            List<String> songIds = new LinkedList<>();
            if ("album".equals(parsed.type)) {
                // Album keys are numeric album ids. A key that is not a number throws
                // NumberFormatException, which the catch below turns into an empty list.
                songIds = AutoBrowseTree.nonNull(
                        ArrayHelper.createAlbumList(Long.parseLong(parsed.key)));
            } else if ("artist".equals(parsed.type)) {
                // Artists are matched by name. The second argument, -1L, is passed as given.
                songIds = AutoBrowseTree.nonNull(
                        ArrayHelper.createArtistList(parsed.key, -1L));
            } else if ("playlist".equals(parsed.type)) {
                songIds = AutoBrowseTree.nonNull(
                        PlayListsManager.getPlaylistCreationViewSongs(this, parsed.key));
            }

            for (String id : songIds) {
                Song s = ArrayHelper.getSongFromId(id);
                if (s == null) continue;
                nodes.add(AutoBrowseTree.playable(
                        AutoBrowseTree.songInContainerMediaId(mediaId, s.getId()),
                        s.getTitle(), s.getArtist(), autoArtUriForSong(s)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nodes;
    }

    /**
     * Recent root: the item currently in the player, otherwise the last radio station,
     * otherwise the last played local song. Returns an empty list when there is none.
     */
    private List<AutoBrowseTree.Item> buildAutoRecentNodes() {

        try {
            // Priority order: the song currently selected, then the last radio station id, then
            // the last local song id and path. The first one available is returned as the single
            // recent item.
            Song current = Constants.selectedSongToPlay;
            if (current != null && current.getId() != null) {
                // A live radio selection gets a station media id and remote icon art, while a
                // local song gets a song media id and album art.
                if (MusicPlayingHelper.isLiveRadioObject(current)) {
                    return AutoBrowseTree.buildRecentRootChildren(
                            AutoBrowseTree.stationMediaId(current.getId()),
                            current.getTitle(), current.getArtist(),
                            autoArtUriForStationIcon(current.getAlbumArtLink()));
                }
                return AutoBrowseTree.buildRecentRootChildren(
                        AutoBrowseTree.songMediaId(current.getId()),
                        current.getTitle(), current.getArtist(), autoArtUriForSong(current));
            }

            if (localDataBase == null) {
                return new ArrayList<>();
            }

            // Fallback: last radio station.
            String lastStationId = localDataBase.getString("last_radio_station_id");
            if (lastStationId != null && lastStationId.length() > 0) {
                StreamingPlaylistItem resumed = AutoStationCache.get(lastStationId);
                return AutoBrowseTree.buildRecentRootChildren(
                        AutoBrowseTree.stationMediaId(lastStationId),
                        resumed != null ? resumed.getItemName() : getString(R.string.auto_tab_radio),
                        "",
                        resumed != null ? autoArtUriForStationIcon(resumed.getItemIcon()) : null);
            }

            // Fallback: last played local file (id + path).
            String lastId = localDataBase.getString("song_id");
            String lastPath = localDataBase.getString("song_path");
            // Both the id and the path must be non-empty. Otherwise there is nothing to offer and
            // the recent root stays empty.
            if (lastId == null || lastId.length() <= 0 || lastPath == null || lastPath.length() <= 0) {
                return new ArrayList<>();
            }
            Song match = songsMap != null ? songsMap.get(lastId) : null;
            // Without a library match, the title falls back to the file name after the last
            // separator. Example: "/music/a/Song.mp3" gives "Song.mp3". A path with no separator
            // gives lastIndexOf -1, then +1 = 0, so the whole path is used.
            String title = match != null
                    ? match.getTitle()
                    : lastPath.substring(lastPath.lastIndexOf(File.separator) + 1);
            String artist = match != null ? match.getArtist() : "";
            return AutoBrowseTree.buildRecentRootChildren(
                    AutoBrowseTree.songMediaId(lastId), title, artist,
                    match != null ? autoArtUriForSong(match) : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Loads the stations for the given uuids and turns them into playable nodes. Waits up to
     * 8 seconds for the result; when nothing usable arrives, falls back to the stations already
     * known by {@link AutoStationDirectory}. Runs on a worker thread, so blocking is fine.
     */
    private List<AutoBrowseTree.Item> buildAutoStationNodes(List<String> uuids) {

        List<AutoBrowseTree.Item> nodes = new ArrayList<>();

        try {
            // Returns before any network work when there are no uuids. Callers use the empty
            // result to tell the no-favorites case apart.
            if (uuids == null || uuids.isEmpty()) return nodes;

            final CountDownLatch latch = new CountDownLatch(1);
            // The one-element array lets the callback hand its playlist back out of the anonymous
            // class, and the latch lets this worker thread wait for it.
            final StreamingPlaylist[] box = new StreamingPlaylist[1];

            StreamingHelper.loadRadioStationsByUUIDsForResult(
                    this, uuids,
                    Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue(),
                    new MusicCallback() {
                        @Override
                        public void continueLoad(int flag, Object object) {
                            try {
                                if (object instanceof StreamingPlaylist) {
                                    box[0] = (StreamingPlaylist) object;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The latch is counted down even when the reply is not a
                            // StreamingPlaylist, so any callback ends the wait early and the
                            // fallback below handles it.
                            latch.countDown();
                        }
                    });

            // Waits at most 8 seconds. The boolean result is ignored: on a timeout, box[0] is read
            // as it stands, normally still null, and the known stations are used instead.
            latch.await(8L, TimeUnit.SECONDS);

            StreamingPlaylist playlist = box[0];
            // Fresh, non-empty results are remembered in AutoStationDirectory, which supplies the
            // fallback list here when a later request gets nothing back.
            if (playlist != null && playlist.getPlaylistItems() != null
                    && !playlist.getPlaylistItems().isEmpty()) {
                AutoStationDirectory.remember(this, playlist.getPlaylistItems());
            } else {
                playlist = new StreamingPlaylist();
                playlist.setPlaylistItems(AutoStationDirectory.knownStations(this, uuids));
            }

            // Both the fresh and the fallback list go through the same conversion, which also
            // caches every station for later taps.
            nodes = autoStationPlaylistToNodes(playlist);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nodes;
    }

    /**
     * Top stations category, taken from {@link AutoStationDirectory#topStations}.
     */
    private List<AutoBrowseTree.Item> buildAutoTopStationNodes() {
        List<AutoBrowseTree.Item> nodes = new ArrayList<>();
        try {
            // The category name comes from the top_100 string resource, and AutoStationDirectory
            // returns the matching station list.
            nodes = autoStationPlaylistToNodes(
                    AutoStationDirectory.topStations(this, getString(R.string.top_100)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * Shows the "directory unreachable" error when {@link AutoStationSource#showDirectoryError}
     * says so; otherwise, with stations loaded and nothing selected, turns a stale ERROR state
     * back to PAUSED.
     */
    private void surfaceDirectoryErrorIfEmpty(List<AutoBrowseTree.Item> nodes) {
        try {
            boolean somethingPlaying = Constants.selectedSongToPlay != null;
            // A null list counts as 0 stations. AutoStationSource.showDirectoryError decides from
            // the count and whether anything is selected.
            int count = nodes == null ? 0 : nodes.size();
            if (AutoStationSource.showDirectoryError(false, count, somethingPlaying)) {
                MediaActionHelper.setMediaPlaybackError(
                        getString(R.string.auto_station_directory_unreachable));
            } else if (count > 0 && !somethingPlaying) {
                android.support.v4.media.session.MediaControllerCompat controller =
                        Constants.mediaSessionCompat != null
                                ? Constants.mediaSessionCompat.getController() : null;
                android.support.v4.media.session.PlaybackStateCompat popped =
                        controller != null ? controller.getPlaybackState() : null;
                if (popped != null
                        && popped.getState() == android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR) {
                    MediaActionHelper.setMediaPlaybackState(
                            android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Favorites tab with no favorites: one playable row pointing at the first playable top
     * station, when {@link AutoStationSource#showFavoritesHint} allows it.
     */
    private List<AutoBrowseTree.Item> favoritesHintNodes(List<String> currentFavorites) {
        List<AutoBrowseTree.Item> nodes = new ArrayList<>();
        try {
            // The hint row plays the first playable top station, so tapping an empty favorites tab
            // starts a real station instead of doing nothing.
            StreamingPlaylistItem first = AutoStationDirectory.firstPlayable(this, getString(R.string.top_100));
            String firstId = first != null ? first.getId() : null;
            int n = currentFavorites == null ? 0 : currentFavorites.size();
            if (AutoStationSource.showFavoritesHint(n, firstId)) {
                // The station is cached before its row is returned, so a tap on the hint's station
                // media id can be resolved from AutoStationCache.
                AutoStationCache.put(first);
                // The title and subtitle come from the favorites-empty strings, and the subtitle
                // is formatted with the app name.
                nodes.add(AutoBrowseTree.playable(
                        AutoBrowseTree.stationMediaId(firstId),
                        getString(R.string.auto_favorites_empty_title),
                        getString(R.string.auto_favorites_empty_phone, getString(R.string.app_name)),
                        autoArtUriForStationIcon(first.getItemIcon())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * Turns a station list into playable station nodes and caches every station in
     * {@link AutoStationCache} so a later tap can resolve it.
     */
    private List<AutoBrowseTree.Item> autoStationPlaylistToNodes(StreamingPlaylist playlist) {
        List<AutoBrowseTree.Item> nodes = new ArrayList<>();
        try {
            if (playlist == null || playlist.getPlaylistItems() == null) return nodes;
            // Every station is cached, including those skipped below for a missing id, before the
            // nodes are built. Rows use the station tags as the subtitle.
            AutoStationCache.putAll(playlist.getPlaylistItems());
            for (StreamingPlaylistItem item : playlist.getPlaylistItems()) {
                if (item == null || item.getId() == null || item.getId().length() == 0) continue;
                nodes.add(AutoBrowseTree.playable(
                        AutoBrowseTree.stationMediaId(item.getId()),
                        item.getItemName(), item.getItemTags(),
                        autoArtUriForStationIcon(item.getItemIcon())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nodes;
    }

    /**
     * Scans the device library if the song list has not been populated yet.
     */
    private void ensureSongsScanned() {
        try {
            // A scan runs only when the library is null or empty, so browse requests after the
            // first reuse the static songsList.
            if (songsList == null || songsList.isEmpty()) {
                SongsQueryManager.getAllMusicInDevice(this, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Per-album-id memoization of the album art existence probe (see #autoArtUriForSong). */
    private static final LruCache<Long, Boolean> autoAlbumArtProbe = new LruCache<>(512);

    /** Drops one album id's memoized probe result. */
    public static void invalidateAutoAlbumArtProbe(long albumId) {
        try {
            // Only this id's entry is dropped. The next autoAlbumArtResolvable call for it probes
            // storage again.
            autoAlbumArtProbe.remove(albumId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean autoAlbumArtResolvable(long albumId) {
        try {
            // A cache hit, true or false, avoids the storage probe. A probe that throws returns
            // false without caching anything, so the next call tries again.
            Boolean cached = autoAlbumArtProbe.get(albumId);
            if (cached != null) return cached;
            boolean exists = StorageHelper.albumArtExistsForId(this, albumId);
            autoAlbumArtProbe.put(albumId, exists);
            return exists;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Album art URI for a local song when its album art exists, otherwise the default art URI (may be null). */
    private String autoArtUriForSong(Song s) {
        try {
            if (s == null) return null;
            long albumId = s.getAlbumId();
            // Album ids of 0 or below never get album art. Otherwise the URI is
            // Constants.albumArtInAndroid with the id appended as a path segment; for example, id
            // 42 gives that base followed by /42.
            if (albumId > 0 && autoAlbumArtResolvable(albumId)) {
                return ContentUris.withAppendedId(
                        Uri.parse(Constants.albumArtInAndroid), albumId).toString();
            }
            // When the album has no art, the app's default art URI is used. A null result leaves
            // the placeholder choice to autoNodesToMediaItems.
            return AutoArtProvider.defaultArtUriOrNull(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Art URI from a station's icon, or {@code null} when the icon is not usable. */
    @Nullable
    private String autoArtUriForStationIcon(@Nullable String icon) {
        try {
            // AutoArtRules decides if the icon string is usable remote art. AutoArtProvider turns
            // the accepted URL into the URI clients will load.
            String url = AutoArtRules.usableRemoteArt(icon);
            if (url == null) return null;
            return AutoArtProvider.remoteArtUri(this, url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Placeholder art URI for nodes without their own art: the station thumbnail for stations,
     * otherwise the radio or player icon as an {@code android.resource://} URI.
     */
    @Nullable
    private String autoPlaceholderArtUri(@Nullable String mediaIdOrNull) {
        try {
            // Media ids starting with station/ are treated as stations. Those and any id starting
            // with tab/radio, including tab/radio_top and tab/radio_favorites, count as radio. A
            // null id is neither.
            boolean isStation = mediaIdOrNull != null
                    && mediaIdOrNull.startsWith("station/");
            boolean isRadio = isStation || (mediaIdOrNull != null
                    && mediaIdOrNull.startsWith("tab/radio"));
            // Stations prefer the station_thumb resource URI. When it cannot be resolved, they
            // fall through to the radio icon like the radio tabs.
            if (isStation) {
                String stationThumb = AutoArtProvider.resArtUri(this, "station_thumb");
                if (stationThumb != null) {
                    return stationThumb;
                }
            }
            int iconRes = isRadio ? R.mipmap.radio_icon : R.mipmap.player_icon;
            // Everything else, including null ids and playlist rows, gets the player icon as an
            // android.resource URI built from the package name and resource id.
            return "android.resource://" + getPackageName() + "/" + iconRes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Converts browse tree nodes into media browser items. */
    private List<MediaItem> autoNodesToMediaItems(List<AutoBrowseTree.Item> nodes) {
        List<MediaItem> items = new ArrayList<>();
        try {
            // A null node list throws here and is caught by the outer catch, which returns an
            // empty list.
            for (AutoBrowseTree.Item node : nodes) {
                try {
                    MediaDescriptionCompat.Builder desc = new MediaDescriptionCompat.Builder()
                            .setMediaId(node.mediaId)
                            .setTitle(node.title)
                            .setSubtitle(node.subtitle);
                    // Nodes without art get the placeholder art.
                    String art = node.artUri != null && node.artUri.length() > 0
                            ? node.artUri : autoPlaceholderArtUri(node.mediaId);
                    if (art != null && art.length() > 0) {
                        desc.setIconUri(Uri.parse(art));
                    }
                    // The node's browsable flag decides between FLAG_BROWSABLE and FLAG_PLAYABLE,
                    // so each item is exactly one of the two.
                    items.add(new MediaItem(desc.build(),
                            node.browsable ? MediaItem.FLAG_BROWSABLE : MediaItem.FLAG_PLAYABLE));
                } catch (Exception e) {
                    e.printStackTrace(); // one bad node must not drop the rest
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Closes the shared databases and the session, and stops file watching. The wake lock release
     * and super.onDestroy come after the try block, so a cleanup failure inside it does not skip
     * them.
     */
    @Override
    public void onDestroy() {

        PulseTracker.flush();

        try {

            Log.d(TAG, "Destroy");

            // Close after exit
            try {
                if(SongExtrasDatabase.instance != null) {
                    SongExtrasDatabase.instance.close();
                }
            }catch (Exception eex1){
                eex1.printStackTrace();
            }

            // Close after exit
            try {
                if(ArtistArtFetcher.artistsSqLiteDatabase != null) {
                    ArtistArtFetcher.artistsSqLiteDatabase.close();
                }
            }catch (Exception eex){
                eex.printStackTrace();
            }

            // Cleared before the session is stopped, so onTrackEnd no longer advances and
            // enterForegroundFallbackIfNeeded no longer posts a dummy notification.
            isServiceActive = false;

            if(Constants.selectedSongToPlay != null) {

                // A stopped broadcast is sent only when a song was selected, an activity is
                // running and a player exists, so that the visible UI can update.
                if(Constants.isActivityRunning && player != null) {
                    MediaBroadcastManager.stoppedRadio(this);
                }
            }

            MediaActionHelper.stopMediaSession();

            if(recursiveFileObserver != null){
                recursiveFileObserver.stopWatching();
            }

            // The cache is deleted on every destroy, not only after an explicit exit.
            StorageHelper.deleteCache(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        AudioPlayer432.releaseWakeLock();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        try {

            // Keep the wake lock while something is still playing.
            if (!MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                AudioPlayer432.releaseWakeLock();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
    }

    /** START PLAYER METHODS **/

    @Override
    public void onTrackStarted(boolean restartSongsUI, boolean updateNotification) {
        try {
            Log.d(TAG, "onTrackStarted");
            // Updates the widgets first. The player UI is restarted only on request, and then the
            // session metadata is refreshed from the current selection before the start broadcast
            // goes out.
            MediaBroadcastManager.playWidgets(this, updateNotification);
            if(restartSongsUI) {
                MediaBroadcastManager.continuePlayerUI(this);
            }
            MediaActionHelper.initMediaSessionMetadata(this, null);
            MediaBroadcastManager.startTrack(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackPaused() {
        try {
            Log.d(TAG, "onTrackPaused");
            MediaBroadcastManager.pauseWidgets(this, true, false);
            MediaBroadcastManager.pauseTrack(this);
            // The session is also moved to the paused state, so that media controls match the
            // widgets and the broadcast.
            MediaActionHelper.handlePlayState(Constants.PLAY_STATE.PAUSE.getValue());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackPitchOverride(boolean override, boolean updateNotification) {

        try{
            Log.d(TAG, "onTrackPitchOverride: " + override);

            // Refreshes the widgets and broadcasts the new pitch state. The override value itself
            // is only logged here.
            MediaBroadcastManager.bypassWidgets(this, updateNotification);
            MediaBroadcastManager.pitchTrack(this);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTrackEnd(int track) {
        try {
            Log.d(TAG, "onTrackEnd: " + track);
            // A pending sleep-timer pause takes over the end of the song.
            if (isServiceActive && SleepEnding.takeSongEndPause()) {
                SleepEnding.pauseAtSongEnd(this);
                return;
            }
            if(isServiceActive) {
                // Advances to the next track. The two flags passed are the ones used for an
                // automatic track end.
                MediaActionHelper.nextCommand(this, true, false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void initMediaSessions() {
        try {
            // The session is static and shared. When one already exists it is reused, and this
            // instance does not call setSessionToken again.
            if (Constants.mediaSessionCompat != null) {
                return;
            }

            // The session gets the service only through a WeakReference, so holding the session
            // does not keep the service instance in memory.
            Constants.mediaSessionCompat = MediaActionHelper.initMediaSession(new WeakReference<MusicService>(this));
            if(Constants.mediaSessionCompat == null) {
                return;
            }
            // Publishing the token lets browser clients and the media style notification attach to
            // the session.
            setSessionToken(Constants.mediaSessionCompat.getSessionToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initStrings(){
        try{
            appName = getStringByVersion(R.string.app_name);
            radioLoading = getStringByVersion(R.string.radio_load);
            bypassText = getStringByVersion(R.string.bypass_440);
            // A custom pitch replaces the localized text with a number truncated by the int cast.
            // Example: customTargetHz 444.7 gives "Tuning to 444Hz".
            if(Constants.useCustomPitch){
                noBypassText = "Tuning to " + (int) Constants.customTargetHz + "Hz";
            }
            else {
                noBypassText = getStringByVersion(R.string.bypass_432);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

/** START NOTIFICATION METHODS **/

    private void startForeGroundIfNeeded(){
        Log.d(TAG, "startForeGroundIfNeeded");
        try {
            // buildNotification picks the media style or the custom layout. The dummy notification
            // is the fallback when the build throws.
            buildNotification();
        }catch (Exception e){
            e.printStackTrace();
            try {
                buildDummyNotification();
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }
    }

    /**
     * Handles notification and service commands. Exit and close run the teardown path; the main,
     * audio manager, lockscreen and cast commands are handled inline; every other value goes to
     * createNotification.
     */
    public void doActionOnNotification(final int input) {
        try {
            Log.i(TAG, "doActionOnNotification in thread - " + input);

            if(input == Constants.TYPE_CALLBACK.MAIN_ACTION.getValue()){
                Log.i(TAG, "Clicked Main");
                IntentManager.startMainActivityFromScratch(this);
            }
            else if(input == Constants.TYPE_CALLBACK.RESTART_AUDIO_MANAGER.getValue()){
                Log.i(TAG, "Received Restart Audio Manager Intent");
                MusicPlayingHelper.initAudioManager(this);
            }
            else if(input == Constants.TYPE_CALLBACK.LOCKSCREEN_SHOW.getValue()){
                Log.i(TAG, "Received Lock Screen Show Intent");
                MediaActionHelper.initMediaSessionMetadata(this, null);
            }
            else if(input == Constants.TYPE_CALLBACK.LOCKSCREEN_HIDE.getValue()){
                Log.i(TAG, "Received Lock Screen Hide Intent");
                MediaActionHelper.pauseMediaSession();
            }
            else if (input == Constants.TYPE_CALLBACK.CAST_DEVICE_SELECTED.getValue()) {
                Log.i(TAG, "Received Cast Device Intent");
            }
            else if (input == Constants.TYPE_CALLBACK.CAST_DEVICE_CONNECT.getValue()) {
                Log.i(TAG, "Received Cast Device Connect Intent");
            }
            else if (input == Constants.TYPE_CALLBACK.CAST_DEVICE_DISCONNECT.getValue()) {
                Log.i(TAG, "Received Cast Device Disconnect Intent");
            }
            else if (input == Constants.TYPE_CALLBACK.EXIT.getValue() ||
                    input == Constants.TYPE_CALLBACK.CLOSE_NOTIFICATION.getValue()) {
                Log.i(TAG, "Received Stop Foreground Intent");
                try {
                    // Stop any active cast before tearing down the service.
                    CastEngine castEngine = CastEngine.peekInstance();
                    if (castEngine != null) {
                        castEngine.stopCasting();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stop and free the current channel, only while the engine is alive.
                int exitChansnap = AudioPlayer432.channel;
                if (AudioPlayer432.isEngineAlive()
                        && exitChansnap != 0 && exitChansnap != -1) {
                    BASS.BASS_ChannelStop(exitChansnap);
                    StudioEngine.detach(exitChansnap);
                    BASS.BASS_MusicFree(exitChansnap);
                }

                // Releases the session helpers, receivers and broadcasts, and clears the
                // notification reference, before the selection is cleared.
                performExitForNoUsage();

                // Clear the selection so a later start does not resume the old song.
                Constants.selectedSongToPlay = null;
                PlayingFrom.clear();

                // The actual stop runs 1.5s later; cancelExitTeardown() can still cancel it.
                final int myExitGeneration = exitTeardownGeneration;
                // Reads and resets the user-exit flag, so the next teardown starts from false
                // unless onStartCommand sets it again.
                final boolean userAskedToExit = exitRequestedByUser.getAndSet(false);
                // Runs after 1500 ms. The handle is stored so that cancelExitTeardown can remove
                // the task if the app comes back first.
                exitTeardownFuture = ThreadPoolManager.getThreadPoolManager().runDelayedTask(() -> {
                    if (myExitGeneration != exitTeardownGeneration) {
                        Log.d(TAG, "exit teardown superseded - the app came back, not stopping");
                        return;
                    }
                    try {
                        // The foreground notification is removed before any decision about
                        // stopping, so even a kept service no longer shows it.
                        stopForeground(true);
                        notification = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Keep the service while an activity is running.
                    if (Constants.isActivityRunning) {
                        Log.d(TAG, "exit teardown: an activity is live - notification cleared, service kept");
                        return;
                    }
                    // Reached only with no activity running. The service is stopped whether the
                    // trigger was close or exit; only an explicit exit goes on to end the process.
                    stopSelf();
                    if (!userAskedToExit) {
                        // Notification closed, not an explicit Exit: the process stays alive.
                        Log.d(TAG, "notification closed, not an exit - leaving the process alive");
                        return;
                    }
                    // Explicit Exit: clean up and end the process.
                    try {
                        // Checked again because stopSelf and the work above take time, and an
                        // entry point may have raised the generation meanwhile.
                        if (myExitGeneration != exitTeardownGeneration || Constants.isActivityRunning) {
                            Log.d(TAG, "exit teardown superseded during stop - not ending process");
                            return;
                        }
                        try {
                            // The cleanup order before the process ends: stop the session, persist
                            // tracking, close the extras database, delete the cache, then flush
                            // the local database to disk. Each step has its own catch, so one
                            // failure does not skip the rest.
                            MediaActionHelper.stopMediaSession();
                        } catch (Exception e1) { e1.printStackTrace(); }
                        try {
                            PulseTracker.persistForExit();
                        } catch (Exception e1) { e1.printStackTrace(); }
                        try {
                            if (SongExtrasDatabase.instance != null) {
                                SongExtrasDatabase.instance.close();
                            }
                        } catch (Exception e1) { e1.printStackTrace(); }
                        try {
                            StorageHelper.deleteCache(this);
                        } catch (Exception e1) { e1.printStackTrace(); }
                        try {
                            if (MusicService.localDataBase != null) {
                                MusicService.localDataBase.flushToDisk();
                            }
                        } catch (Exception e1) { e1.printStackTrace(); }
                        // Check again: the app may have come back during cleanup.
                        if (myExitGeneration != exitTeardownGeneration || Constants.isActivityRunning) {
                            Log.d(TAG, "exit teardown: app came back during cleanup - not ending process");
                            return;
                        }
                        Log.d(TAG, "exit complete - ending process");
                        // Ends the whole process, not just the service, which is why it runs only
                        // after an explicit exit.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 1500L);
            }
            else {
                Log.i(TAG, "notificationHandler");
                // Any other value is treated as a notification command or update.
                createNotification(input);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void createNotification(int input) {
        try {
            Log.d(TAG, "createNotification - " + input);

            GlideBitmapPool.clearMemory();

            // Nothing is done without a selected song that has a title, so update requests before
            // any selection leave the current notification as it is.
            if (Constants.selectedSongToPlay != null) {
                if (Constants.selectedSongToPlay.getTitle() != null) {

                    // TYPE_CALLBACK values trigger the playback event and then rebuild. The
                    // TYPE_NOTIFICATION_UPDATE_CALLBACK values only rebuild, so that the
                    // notification shows a state already changed elsewhere.
                    if (input == Constants.TYPE_CALLBACK.UPDATE_ACTION.getValue() ||
                            input == Constants.TYPE_CALLBACK.HANDLE_PLAYER.getValue()) {
                        Log.i(TAG, "Received Start Foreground");
                        buildNotification();
                    }
                    else if(input == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {

                        Log.i(TAG, "Clicked Play, From Notification");

                        // Radio and local playback use separate play events, chosen by whether the
                        // selection is an active radio.
                        if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            MusicEventsManager.playRadioEvent(this);
                        }
                        else {
                            MusicEventsManager.playEvent(this, false);
                        }

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue()) {

                        Log.i(TAG, "Clicked Play");

                        // For radio, the session metadata is refreshed before the rebuild, so the
                        // media style notification reads current metadata.
                        if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            MediaActionHelper.initMediaSessionMetadata(this, null);
                        }

                        buildNotification();
                    }
                    else if(input == Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue()) {

                        Log.i(TAG, "Clicked Pause, From Notification");

                        if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            MusicEventsManager.pauseRadioEvent(this);
                        }
                        else {
                            MusicEventsManager.pauseEvent(this, false, false);
                        }

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PAUSE_ACTION.getValue()) {

                        Log.i(TAG, "Clicked Pause");

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_CALLBACK.NEXT_ACTION.getValue()) {
                        Log.i(TAG, "Clicked Next, From Notification");
                        // Next and previous do not rebuild the notification here. The track change
                        // reaches the notification through the player callbacks.
                        MediaActionHelper.nextCommand(this, false, false);
                    }
                    else if (input == Constants.TYPE_CALLBACK.PREV_ACTION.getValue()) {
                        Log.i(TAG, "Clicked Previous");
                        MediaActionHelper.previousCommand(this, false);
                    }
                    else if (input == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {

                        Log.i(TAG, "Clicked Shuffle, From Notification");

                        MusicEventsManager.shuffleEvent(this, false);

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.SHUFFLE.getValue()) {

                        Log.i(TAG, "Clicked Shuffle");

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_CALLBACK.REPEAT.getValue()) {

                        Log.i(TAG, "Clicked Repeat, From Notification");

                        MusicEventsManager.repeatEvent(this, false);

                        buildNotification();

                    }
                    else if (input == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.REPEAT.getValue()) {

                        Log.i(TAG, "Clicked Repeat");

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_CALLBACK.BYPASS.getValue()) {

                        Log.i(TAG, "Clicked Bypass, From Notification");

                        MusicEventsManager.bypassEvent(this, false);

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.BYPASS.getValue()) {

                        Log.i(TAG, "Clicked Bypass");

                        buildNotification();
                    }
                    else if (input == Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.LOAD.getValue()) {
                        Log.i(TAG, "Radio Loading");

                        // The flag is set before the rebuild, so addActionPlayPause shows a pause
                        // button while the stream loads and then clears it.
                        loading = true;

                        buildNotification();
                    }
                   else if (input == Constants.TYPE_CALLBACK.START_FOREGROUND.getValue()) {
                        Log.i(TAG, "Received Start Foreground");
                        buildNotification();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void buildNotification() {
        Log.d(TAG, "buildNotification");
        try {
            // Without a selection only the dummy notification can be shown, which still keeps the
            // service in the foreground.
            if(Constants.selectedSongToPlay == null){
                buildDummyNotification();
                return;
            }

            // Media style is used only when the device and the settings allow it and a session
            // token exists. Otherwise the custom RemoteViews layout is built.
            if(checkIfMediaStyleSupportAndRegularLockscreen()) {
                // Media style notification with album art
                setNotificationImage();
            }
            else {
                // Custom layout notification
                buildOldStyleNotification();
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any failure while choosing or building media style falls back to the custom layout.
            buildOldStyleNotification();
        }
    }

    /**
     * Enters the foreground with the media playback service type on API 29+.
     * If the system refuses, the notification is dropped and the exception rethrown.
     */
    private void enterForeground(Notification note) {
        try {
            // From API 29 the foreground start declares the media playback service type. Older
            // versions use the two-argument call. Both use id 9, so each call replaces the same
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(9, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(9, note);
            }
        } catch (RuntimeException e) {
            // Clears the stored notification so that enterForegroundFallbackIfNeeded and the
            // notification == null checks see that nothing is shown, and then rethrows to the
            // caller.
            notification = null;
            throw e;
        }
    }

    private void buildDummyNotification(){
        Log.d(TAG, "buildDummyNotification");
        try {
            // The channel id is appName and the channel name is TAG. Creating a channel that
            // already exists with the same id is harmless, so this runs on every build. The sound
            // is set to null so updates stay silent.
            notificationBuilder = new NotificationCompat.Builder(this, appName);
            //Configure Notification Channel
            NotificationChannel notificationChannel = new NotificationChannel(appName, TAG,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null,null);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            // A primary colour of 0 is treated as unset and replaced by black.
            notificationBuilder.setSmallIcon(R.mipmap.player_icon_small)
                    .setColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.BLACK);
            notificationBuilder.setContentTitle(appName);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setNotificationSilent();
            notificationBuilder.setOngoing(true);

            notificationBuilder.setContentIntent(IntentManager.getActivityPendingIntent(this));

            // The dummy shows the selected title when there is one and otherwise the
            // player-not-active text.
            notificationBuilder.setContentText(Constants.selectedSongToPlay != null ?
                    Constants.selectedSongToPlay.getTitle() : getString(R.string.player_not_active));
            notification = notificationBuilder.build();
            // The service enters the foreground first, and the same notification is then posted
            // again under id 9. If the foreground start throws, the catch skips the notify.
            enterForeground(notification);
            notificationManager.notify(9, notification);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void buildOldStyleNotification() {
        try {
            // 1. Building a notification
            buildOldStyleNotificationBase();

            // 2. Decide Actions on the notification
            decideOldStyleNotificationButtons();
            // 3. Decide what to show on the notification
            decideOldStyleNotificationViews();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            // Re-posts under id 9, so the layout changes made after the base build are shown.
            notificationManager.notify(9, notification);

            // Click listeners are attached to the layouts created by the base step. Art is then
            // loaded only when both layouts exist.
            IntentManager.setNotificationListeners(this, notificationLayout, notificationSmallLayout);

            if(Constants.selectedSongToPlay != null) {
                if (notificationSmallLayout != null && notificationLayout != null) {
                    setNotificationImage();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 1. Building a notification
    private void createNotificationStyleBase(final Bitmap thisSongIcon, boolean widgetColorChanged) {

        try{
            if(Constants.selectedSongToPlay != null) {
                Log.d(TAG, "createNotificationStyleBase - " + Constants.selectedSongToPlay.getTitle());
            }

            // Playing state and radio state are read once at the start, so all actions in this
            // build agree. playerPaused is read here but not used further in this method.
            boolean playerActive = MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG);
            boolean playerPaused = false;
            if(player != null) {
                playerPaused = player.isPlayerPaused();
            }
            boolean radioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean radioPaused = MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay);

            Log.d(TAG, "playerActive - " + playerActive);
            Log.d(TAG, "radioActive - " + radioActive);
            Log.d(TAG, "radioPaused - " + radioPaused);
            Log.d(TAG, "loading - " + loading);

            Log.d(TAG, "loading - " + loading);
            try {
                // A fresh builder is made on every call. If channel creation throws, a plain
                // builder with default priority is used instead, so the steps below still have a
                // builder.
                notificationBuilder = new NotificationCompat.Builder(this, appName);
                //Configure Notification Channel
                NotificationChannel notificationChannel = new NotificationChannel(appName, TAG,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null,null);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }catch (Exception e){
                e.printStackTrace();
                try {
                    notificationBuilder = new NotificationCompat.Builder(this, appName);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                }catch (Exception e2){
                    e2.printStackTrace();
                }
            }

            notificationBuilder.setSmallIcon(R.mipmap.player_icon_small)
                    .setColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.BLACK)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setOngoing(true);

            // The title is the song title. radioLoading is used only when no song is selected.
            notificationBuilder.setContentTitle(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getTitle() : radioLoading);

            /* Build actions rest of the controls */
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

            // Linking the session token lets the system media controls act on the shared session.
            // Without a token, the style has no session.
            if (Constants.mediaSessionCompat != null && Constants.mediaSessionCompat.getSessionToken() != null) {
                // Attach the media session to the notification
                mediaStyle.setMediaSession(Constants.mediaSessionCompat.getSessionToken());
            }

            notificationBuilder.setStyle(mediaStyle);
            notificationBuilder.setContentIntent(IntentManager.getActivityPendingIntent(this));

            try {
                notificationBuilder.setContentText(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getArtist() : "");
                // The text shows the artist and the info shows the album. If reading them throws,
                // an empty text and the loading label are used.
                notificationBuilder.setContentInfo(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getAlbum() : radioLoading);
            }catch (Exception e){
                e.printStackTrace();
                try{
                    notificationBuilder.setContentText("");
                    notificationBuilder.setContentInfo(radioLoading);
                }catch (Exception en){
                    en.printStackTrace();
                }
            }

            try {
                // The subtext shows bypassText when the song overrides the 432 tuning, and
                // noBypassText otherwise. With no song selected, no subtext is set.
                if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.isOverride432()) {
                    if(bypassText != null) {
                        notificationBuilder.setSubText(bypassText);
                    }
                    else {
                        notificationBuilder.setSubText("");
                    }
                } else {
                    if(Constants.selectedSongToPlay != null && !Constants.selectedSongToPlay.isOverride432()) {
                        if(noBypassText != null) {
                            notificationBuilder.setSubText(noBypassText);
                        }
                        else{
                            notificationBuilder.setSubText("");
                        }
                    }
                }
            }catch (Exception e2){
                e2.printStackTrace();
            }

            // Actions are added after the texts and before build. The compact view indices chosen
            // there refer to the order in which they are added.
            decideNotificationActions(mediaStyle, playerActive,radioActive , radioPaused);

            // setNotificationImage calls this first with null for a quick notification without
            // art, then again with the loaded bitmap to add the large icon.
            if(thisSongIcon != null){
                notificationBuilder.setLargeIcon(thisSongIcon);
            }

            // The notification is stored before entering the foreground. If the foreground start
            // fails, enterForeground clears it again and the catch falls back to the dummy.
            notification = notificationBuilder.build();
            enterForeground(notification); // finally, turn on the foreground.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(9, notification);

            Log.d(TAG, "notification created");

        } catch (Exception e) {
            e.printStackTrace();
            enterForegroundFallbackIfNeeded();
        }
    }

    private void buildOldStyleNotificationBase(){

        try{

            if(Constants.selectedSongToPlay != null) {
                Log.d(TAG, "createNotificationBase - " + Constants.selectedSongToPlay.getTitle());
            }
            boolean playerActive = MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG);
            boolean radioActive = MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG);
            boolean radioPaused = MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay);

            Log.d(TAG, "playerActive - " + playerActive);
            Log.d(TAG, "radioActive - " + radioActive);
            Log.d(TAG, "radioPaused - " + radioPaused);
            Log.d(TAG, "loading - " + loading);
            try {
                notificationBuilder = new NotificationCompat.Builder(this, appName);
                //Configure Notification Channel
                NotificationChannel notificationChannel = new NotificationChannel(appName, TAG,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setSound(null,null);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }catch (Exception e){
                e.printStackTrace();
            }

            // New RemoteViews are inflated on every base build, so nothing set on the previous
            // layouts carries over.
            notificationLayout = new RemoteViews(getPackageName(),R.layout.notification_layout);
            notificationSmallLayout = new RemoteViews(getPackageName(),R.layout.notification_layout_small);

            notificationBuilder.setSmallIcon(R.mipmap.player_icon_small)
                    .setColor(Constants.primaryColor != 0 ? Constants.primaryColor : Color.BLACK)
                    .setContentTitle(appName)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setOngoing(true);

            notificationBuilder.setContentIntent(IntentManager.getActivityPendingIntent(this));

            try {
                notificationBuilder.setContentText(Constants.selectedSongToPlay != null ? Constants.selectedSongToPlay.getTitle() : appName);
            }catch (Exception e){
                e.printStackTrace();
                try {
                    notificationBuilder.setContentText(appName);
                }catch (Exception e2){
                    e2.printStackTrace();
                }
            }

            // The big view uses the full layout and the collapsed view uses the small layout. The
            // stored notification keeps the layouts that the buttons and views steps fill in next.
            notificationBuilder.setCustomBigContentView(notificationLayout);
            notificationBuilder.setCustomContentView(notificationSmallLayout);

            notification = notificationBuilder.build();

            // The foreground starts here, before the buttons and views steps run. If the start
            // fails, the exception stops only this method, and the caller goes on to fill and post
            // the layouts.
            enterForeground(notification); // finally, turn on the foreground.
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 2. Decide Actions on the notification
    private void decideNotificationActions(androidx.media.app.NotificationCompat.MediaStyle style,
                                           boolean playerActive,
                                           boolean radioActive,
                                           boolean radioPaused) {
        try {
            boolean[] actions;

            // Local playback while playing shows prev, play/pause, next, shuffle and repeat. When
            // not playing, and for radio, an exit button replaces shuffle and repeat. The array
            // initializer runs the adders left to right, which fixes the order in which the
            // actions are added.
            if (!radioActive) {
                if (playerActive) {
                    // Player playing
                    actions = new boolean[]{
                            addActionPrev(),
                            addActionPlayPause(playerActive, radioActive, radioPaused),
                            addActionNext(),
                            addActionShuffle(),
                            addActionRepeat()
                    };
                } else {
                    // Player not playing - Exit
                    actions = new boolean[]{
                            addActionPrev(),
                            addActionPlayPause(playerActive, radioActive, radioPaused),
                            addActionNext(),
                            addActionExit()
                    };
                }
            } else {
                // Radio - Exit
                actions = new boolean[]{
                        addActionPrev(),
                        addActionPlayPause(playerActive, radioActive, radioPaused),
                        addActionNext(),
                        addActionExit()
                };
            }

            Log.d(TAG, "decideNotificationActions actions: " + actions.length);

            // Counts the adders that succeeded and shows that many actions in the compact view,
            // starting from index 0. Example: prev, pause, next and exit all added gives 4, so
            // indices 0, 1, 2 and 3 are shown.
            if (actions.length > 0) {
                int compactViewCount = 0;
                for (boolean action : actions) {
                    if (action) {
                        compactViewCount++;
                    } else {
                        Log.d(TAG, "Action not added");
                    }
                }

                Log.d(TAG, "decideNotificationActions count: " + compactViewCount);

                // Counts above 5 or of 0 leave the compact view unset.
                switch (compactViewCount) {
                    case 5:
                        style.setShowActionsInCompactView(0, 1, 2, 3, 4);
                        break;
                    case 4:
                        style.setShowActionsInCompactView(0, 1, 2, 3);
                        break;
                    case 3:
                        style.setShowActionsInCompactView(0, 1, 2);
                        break;
                    case 2:
                        style.setShowActionsInCompactView(0, 1);
                        break;
                    case 1:
                        style.setShowActionsInCompactView(0);
                        break;
                    default:
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    // The return value tells whether the action was added, for the compact view count
    private boolean addActionPlayPause(boolean playerActive, boolean radioActive, boolean radioPaused){
        try {
            // Pause is shown while loading, while local playback is active, or while an unpaused
            // radio is active. Play is shown otherwise. Showing pause consumes the loading flag.
            if (loading || playerActive || (radioActive && !radioPaused)) {
                loading = false;
                notificationBuilder.addAction(
                        R.mipmap.ic_pause_small,
                        "pause",
                        IntentManager.getNotificationPendingIntent(new WeakReference<>(this),
                                Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue()));
            } else {
                // Player not active, or radio paused
                notificationBuilder.addAction(
                        R.mipmap.ic_play_small,
                        "play",
                        IntentManager.getNotificationPendingIntent(new WeakReference<>(this),
                                Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()));
            }
            // Returns true so the action counts toward the compact view. A failure returns false
            // and leaves that slot out of the count.
            return true;
        }catch (Exception e3){
            e3.printStackTrace();
            return false;
        }
    }

    private boolean addActionPrev(){
        try {
            notificationBuilder.addAction(
                    R.mipmap.ic_prev_small,
                    "prev",
                    IntentManager.getNotificationPendingIntent(new WeakReference<>(this),
                            Constants.TYPE_CALLBACK.PREV_ACTION.getValue()));
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private boolean addActionNext(){
        try {
            notificationBuilder.addAction(
                    R.mipmap.ic_next_small,
                    "next",
                    IntentManager.getNotificationPendingIntent(new WeakReference<>(this),
                            Constants.TYPE_CALLBACK.NEXT_ACTION.getValue()));
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private boolean addActionShuffle(){
        try {
            // Returns false and adds no button when nothing is selected or while loading. The
            // stored shuffle icon is the enabled or disabled mipmap, depending on
            // Constants.isShuffle.
            if (Constants.selectedSongToPlay != null && !loading) {
                if (Constants.isShuffle) {
                    Log.d(TAG, "Shuffle in foreground is - Enabled");
                    shuffle = R.mipmap.ic_shuffle_small;
                } else {
                    Log.d(TAG, "Shuffle in foreground is - Disabled");
                    shuffle = R.mipmap.ic_shuffle_small_disabled;
                }
                notificationBuilder.addAction(
                        shuffle,
                        "shuffle",
                        IntentManager.getNotificationPendingIntent(new WeakReference<>(this),
                                Constants.TYPE_CALLBACK.SHUFFLE.getValue()));
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private boolean addActionRepeat(){
        try {
            if (Constants.selectedSongToPlay != null && !loading) {
                // Repeat 1 gets the repeat-once icon and 2 the repeat-all icon. Any other value
                // gets the disabled icon.
                if (Constants.isRepeat == 1) {
                    repeat = R.mipmap.ic_repeat_once_small;
                } else if (Constants.isRepeat == 2) {
                    repeat = R.mipmap.ic_repeat_small;
                } else {
                    repeat = R.mipmap.ic_repeat_small_disabled;
                }
                notificationBuilder.addAction(
                        repeat,
                        "repeat",
                        IntentManager.getNotificationPendingIntent(new WeakReference<>(this),
                                Constants.TYPE_CALLBACK.REPEAT.getValue()));
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private boolean addActionExit(){
        try {
            // Uses the dedicated exit pending intent, not the notification callback intent used by
            // the other buttons.
            notificationBuilder.addAction(
                    R.drawable.ic_close_small,
                    "exit",
                    IntentManager.getExitPendingIntent(this));
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    // 3. Decide which buttons to show on the old style notification
    private void decideOldStyleNotificationButtons() {
        try {
            // Radio hides repeat and shuffle in the big layout. INVISIBLE keeps their space, so
            // the remaining buttons do not move. Next and previous stay visible in both layouts
            // either way.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                try {
                    Log.d(TAG, "decideNotificationButtons - radio");
                    notificationLayout.setViewVisibility(R.id.notification_repeat, View.INVISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_shuffle, View.INVISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_next, View.VISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_next_small, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_previous, View.VISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_previous_small, View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Log.d(TAG, "decideNotificationButtons");
                    notificationLayout.setViewVisibility(R.id.notification_repeat, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_shuffle, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_next, View.VISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_next_small, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.notification_previous, View.VISIBLE);
                    notificationSmallLayout.setViewVisibility(R.id.btn_previous_small, View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (player != null) {
                Log.d(TAG, "player is paused? " + player.isPlayerPaused());
            } else {
                Log.d(TAG, "player is null");
            }

            // Four cases: a paused radio shows play; a playing radio shows pause; with no radio, a
            // paused or missing player shows play; otherwise pause. Whenever pause is chosen, the
            // loading flag is cleared.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                    MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                Log.d(TAG, "Radio Play in foreground is - Make Play");
                // radio active but paused
                play = R.drawable.btn_play;
            } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) &&
                    !MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                Log.d(TAG, "Radio Play in foreground is - Make Pause");
                // radio active and not paused
                loading = false;
                play = R.drawable.btn_pause;
            } else if (player != null && player.isPlayerPaused()
                    || player == null) {
                // player paused or missing, no radio
                Log.d(TAG, "Play in foreground is - Make Play");
                play = R.drawable.btn_play;
            } else {
                // player not paused and no active radio
                Log.d(TAG, "Play in foreground is - Make Pause");
                loading = false;
                play = R.drawable.btn_pause;
            }

            // The shuffle and repeat icons are chosen here for every build. For radio they are
            // still written, into views that are invisible.
            if (Constants.isShuffle) {
                Log.d(TAG, "Shuffle in foreground is - Enabled");
                shuffle = R.drawable.btn_shuffle_focused;
            } else {
                Log.d(TAG, "Shuffle in foreground is - Disabled");
                shuffle = R.drawable.btn_shuffle;
            }

            if (Constants.isRepeat == 1) { // play once
                Log.d(TAG, "Repeat in foreground is - Repeat Once");
                repeat = R.drawable.img_btn_repeat_1;
            } else if (Constants.isRepeat == 2) { // play all
                Log.d(TAG, "Repeat in foreground is - Enabled");
                repeat = R.drawable.btn_repeat_focused;
            } else { // no repeat
                Log.d(TAG, "Repeat in foreground is - Disabled");
                repeat = R.drawable.btn_repeat;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
            removeNotification();
        }catch (Exception e2){
            e2.printStackTrace();
            removeNotification();
        }
    }

    // 3. Decide What to show on the old style notification
    private void decideOldStyleNotificationViews(){
         try {
            // Applies the icon ids chosen by decideOldStyleNotificationButtons. Repeat and shuffle
            // exist only in the big layout.
            notificationLayout.setImageViewResource(
                    R.id.notification_play, play);
            notificationSmallLayout.setImageViewResource(R.id.btn_play_small, play);

            notificationLayout.setImageViewResource(R.id.notification_repeat, repeat);

            notificationLayout.setImageViewResource(R.id.notification_shuffle, shuffle);

            if(Constants.selectedSongToPlay != null) {
                Log.d(TAG, "Bypass = " + Constants.selectedSongToPlay.isOverride432());
            }

            // The bypass label follows the selected song's override flag. With no selection, the
            // previous text in the freshly inflated layout stays.
            if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.isOverride432()) {
                notificationLayout.setTextViewText(R.id.notification_bypass, bypassText);
                notificationSmallLayout.setTextViewText(R.id.bypass_note_small, bypassText);
            } else {
                if (Constants.selectedSongToPlay != null && !Constants.selectedSongToPlay.isOverride432()) {
                    notificationLayout.setTextViewText(R.id.notification_bypass, noBypassText);
                    notificationSmallLayout.setTextViewText(R.id.bypass_note_small, noBypassText);
                }
            }

            if(Constants.selectedSongToPlay != null) {
                notificationLayout.setTextViewText(R.id.notification_title, Constants.selectedSongToPlay.getTitle());
                notificationSmallLayout.setTextViewText(R.id.song_name_small, Constants.selectedSongToPlay.getTitle());
            }

            if(Constants.selectedSongToPlay != null) {
                notificationLayout.setTextViewText(R.id.album_name, Constants.selectedSongToPlay.getAlbum());
                notificationSmallLayout.setTextViewText(R.id.album_name_small, Constants.selectedSongToPlay.getAlbum());
            }

            try{
                // A stored widget colour of 0 is treated as unset and leaves the layout background
                // alone. Otherwise both layouts get that background colour on their
                // notification_bg view.
                int colour = localDataBase.getInt("widget_primary_color");
                if (colour != 0) {
                    Log.d(TAG, "notification widget colour - " + colour);
                    notificationLayout.setInt(R.id.notification_bg,
                            "setBackgroundColor", colour);
                    notificationSmallLayout.setInt(R.id.notification_bg,
                            "setBackgroundColor", colour);
                }
            }catch (Exception e1){
                e1.printStackTrace();
            }

        }catch (RuntimeException e){
            e.printStackTrace();
        }catch (Exception e2){
            e2.printStackTrace();
        }
    }

    private void setNotificationImage() {
        try {

            Log.d(TAG, "setNotificationImage");

            // Without a selection there is no art to load, so the dummy notification is shown
            // instead.
            if(Constants.selectedSongToPlay == null){
                buildDummyNotification();
                return;
            }

            // When no notification exists yet, a media style one without art is posted right away,
            // so the service is in the foreground during the art load.
            if(notification == null && checkIfMediaStyleSupportAndRegularLockscreen()) {
                // Show a notification without art right away; the art follows below.
                createNotificationStyleBase(null, false);
            }

            // Load the album art on a background thread after a 50ms delay, then update on the main thread.
            ThreadPoolManager.getThreadPoolManager().runDelayedTask(() -> {
            try {
                // The selection is read again 50 ms later on a pool thread. If it has been cleared
                // by then, the exception falls through to the catch, which runs the foreground
                // fallback on the main thread.
                Bitmap thisSongArt = Constants.selectedSongToPlay.getThumbAlbumArtBitmap(this);
                ThreadPoolManager.MainThreadExecutor executor = ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor();
                // Notification changes are made on the main thread after the bitmap has been
                // decoded off it.
                executor.execute(() -> {
                    try{
                        Log.d(TAG, "try setAlbumArtBitmap");

                        // The style check runs again at this point, since settings or the session
                        // may have changed during the delay. Media style is rebuilt with the art;
                        // a failure drops back to the custom layout.
                        if (checkIfMediaStyleSupportAndRegularLockscreen()) {
                            try {
                                Log.d(TAG, "update AlbumArtBitmap");
                                createNotificationStyleBase(thisSongArt, false);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                buildOldStyleNotification();
                            }
                        } else {
                            // Old style notification
                            if (notificationLayout != null) {
                                // The custom layouts get the cover in both sizes. The stored
                                // notification is then posted again under id 9.
                                notificationLayout.setImageViewBitmap(R.id.notification_cover, thisSongArt);
                            }
                            if (notificationSmallLayout != null) {
                                notificationSmallLayout.setImageViewBitmap(R.id.notification_cover_small, thisSongArt);
                            }
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            assert notificationManager != null;
                            notificationManager.notify(9, notification);
                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });
            }catch (Exception e1){
                e1.printStackTrace();
                ThreadPoolManager.MainThreadExecutor executor = ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor();
                executor.execute(this::enterForegroundFallbackIfNeeded);
            }

            }, 50L);

        }catch (Exception e){
            e.printStackTrace();
            enterForegroundFallbackIfNeeded();
        }
    }

    /** Shows the dummy notification when the service is active but has no notification. */
    private void enterForegroundFallbackIfNeeded() {
        // Posts the dummy only while the service is active and nothing is shown, so it cannot
        // bring back a notification after an exit or onDestroy.
        if (notification == null && isServiceActive) {
            buildDummyNotification();
        }
    }

    private boolean checkIfMediaStyleSupportAndRegularLockscreen() {
        try {
            // The manufacturer is compared in lowercase using the default locale. The two
            // manufacturer names listed here always get the custom layout.
            String manufacturer = Build.MANUFACTURER;

            // Huawei and Symphony Teleca get the custom layout notification
            if (manufacturer.toLowerCase(Locale.getDefault()).equals("huawei")) {
                return false;
            }

            if (manufacturer.toLowerCase(Locale.getDefault()).equals("symphony teleca")) {
                return false;
            }

            // Media style also needs a session token, and the lockscreen_alt setting set to true
            // forces the custom layout. Without a token the answer is false.
            if(Constants.mediaSessionCompat != null && Constants.mediaSessionCompat.getSessionToken() != null) {
                return !localDataBase.getBoolean("lockscreen_alt");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Public helper that removes the foreground notification and stops the service in one call.
     */
    public void stopForeground() {
        try {
            stopForeground(true);
            stopSelf();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void removeNotification(){
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert mNotificationManager != null;
            // cancelAll removes every notification this app has posted, not only id 9.
            mNotificationManager.cancelAll();

            GlideBitmapPool.shutDown();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void performExitForNoUsage(){
        try {
            // Releases the session helpers, the three receivers and the broadcasts, and tells the
            // widgets about the exit. cancelExitTeardown can only re-register the earphone and
            // noisy receivers.
            MediaActionHelper.finish();
            MusicPlayingHelper.unregisterAudioManager(this);
            MusicPlayingHelper.unregisterEarPhone(this);
            MusicPlayingHelper.unregisterNoisy(this);
            MediaBroadcastManager.exitBroadcast(this);
            IntentManager.startWidgetUiHelper(this, Constants.TYPE_CALLBACK.EXIT.getValue());

            // Clearing the reference makes the next onStartCommand rebuild and re-enter the
            // foreground.
            notification = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

/** END NOTIFICATION METHODS **/

    private String getStringByVersion(int res){
        try{
            // With SWITCH_PITCH.NONE the resource text is returned unchanged. With LOVE every
            // "432" is replaced; for example, "Tuning to 432hz" becomes "Tuning to 528hz". Any
            // other pitch value also returns the text unchanged.
            String str = getString(res);
            if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) {
                return str;
            }
            else{
                if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                    str = str.replaceAll("432", "528");
                }
                return str;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // When reading the resource throws, the fixed app name is returned, so callers never
        // receive null.
        return "432 Player";
    }

    /**
     * Runs for every event the recursive observer reports; the event type is ignored. Only files
     * that the media store does not know yet and that look like audio are handed to the scanner.
     */
    @Override
    public void onEvent(int event, File file) {
        try {
            final String path = file.getPath();
            // Files already in the device media are skipped, so rewrites of known songs trigger no
            // scan.
            if (!SongsQueryManager.checkIfSongPathExistsInDevice(this, path)) {
                Log.d(TAG, "onFileCreated audio file? (not in media)");
                if (StreamingPlaylistsManager.checkIfAudio(path)) {
                    Log.d(TAG, "onFileCreated audio file - " + path);

                    try {
                        SongsMetaDataHelper.notifyMediaScanner(this, path, true);
                        Log.d(TAG, "onFileCreated audio file scanned - " + path);
                        // The flag is set only after the scanner request returned without
                        // throwing.
                        refreshMediaSuggest = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
