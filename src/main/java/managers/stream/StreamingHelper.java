/*
 * Starts radio stations, queries the radio-browser.info directory and keeps the playing station's
 * title, artist and cover art current. A station start goes from decideStreamActionByUrl through a
 * directory name lookup or a playlist download, then through a click-count request that may swap
 * the stream URL, and ends in MediaActionHelper playback. Every asynchronous step checks a load
 * token, so only the newest request plays. Directory results reach callers through
 * MusicCallback.continueLoad with a TYPE_CALLBACK code, mostly from ThreadPoolManager worker
 * threads. State is shared in static fields: the RADIO_URL base, the playlist being started, the
 * cover session, the metadata poll runnable and its targets, the service poll loop, and a
 * throttled five-minute response cache, while Constants.selectedSongToPlay is read and changed
 * throughout.
 */
package managers.stream;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.RadioApiQuery;
import objects.RadioArtRules;
import objects.RadioDisplayRules;
import objects.RadioFilter;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import view.custom.RadioHorizontalRecyclerView;
import view.pages.RadioPage;

public class StreamingHelper {
    /**
     * Holds the fully qualified class name, which tags every log line written here.
     */
    private static String TAG = StreamingHelper.class.getName();

    // Album-art cover session: the station and track the current radio cover was chosen for.
    private static final Object coverLock = new Object();
    /**
     * These three fields are only read and written inside synchronized (coverLock), in
     * applySongCover and clearCoverSession. A station reseed and a track switch therefore never
     * interleave.
     */
    private static String coverStationPath; // station the cover was seeded for; changes => reseed
    private static String coverStationArt; // station-level art used when no per-track art exists
    private static String coverSongKey; // icyKey of the track currently covered (null => next track changes it)

    // Forgets the cover session so the next track seeds it again.
    static void clearCoverSession() {
        // With coverStationPath null, the next applySongCover treats the playing song as a new
        // station and reseeds its fallback art from the link the song carries at that moment.
        synchronized (coverLock) {
            coverStationPath = null;
            coverStationArt = null;
            coverSongKey = null;
        }
    }

    // Sets Song.albumArtLink for the current radio track. A changed track gets its own art, or the
    // station logo / station art as fallback; the same track only takes newly arrived art.
    static void applySongCover(String songKey, String newSongArt, String sameSongArt) {
        // Works on a local copy of Constants.selectedSongToPlay, so a switch of the selected song
        // during this call still writes to the song captured here.
        try {
            Song selectedSongToPlay = Constants.selectedSongToPlay;
            if (selectedSongToPlay == null) return;
            String path = selectedSongToPlay.getPath();
            synchronized (coverLock) {
                // A first call or a changed path seeds the session before the track test below.
                // The fallback art is whatever link the song holds right now, and the track key is
                // reset as in clearCoverSession.
                if (coverStationPath == null || !coverStationPath.equals(path)) {
                    coverStationPath = path;
                    // New station: its current art becomes the station-level fallback.
                    coverStationArt = selectedSongToPlay.getAlbumArtLink();
                    coverSongKey = null;
                }
                // The key is stored trimmed, and the method returns while still inside the lock. A
                // changed track therefore never also takes the late-art branch further down.
                if (RadioArtRules.trackChanged(coverSongKey, songKey)) {
                    coverSongKey = songKey.trim();
                    // Per-track art first; station logo only as fallback.
                    String stationLogo = stationLogoFor(selectedSongToPlay);
                    selectedSongToPlay.setAlbumArtLink(RadioArtRules.artForNewTrack(newSongArt,
                            stationLogo != null ? stationLogo : coverStationArt));
                    selectedSongToPlay.setAlbumArtForDisplay(null);
                    return;
                }
            }
            // Same track: take art that arrived late.
            if (sameSongArt != null && sameSongArt.length() > 0) {
                selectedSongToPlay.setAlbumArtLink(sameSongArt.replace("http:", "https:"));
            }
        } catch (Exception e) {
            // An exception is logged and leaves the cover as far as it had already been set.
            e.printStackTrace();
        }
    }

    /**
     * Every member is static, and the private constructor stops anyone from creating instances.
     */
    private StreamingHelper() {}

    /**
     * Base of every directory request; each endpoint appends a relative path, as in RADIO_URL +
     * "stations/byuuid". updateDnsList overwrites it at runtime with a resolved server. URLs built
     * before that keep the old base.
     */
    public static String RADIO_URL = "https://de1.api.radio-browser.info/json/";

    /**
     * Built once by loadExtraRadioMetaDataIfNeeded and reused for every poll after that.
     * onStreamMetaSync reads null here as "polling never started". The runnable reads its context
     * and callback from the volatile fields when it runs, so a later call retargets it without
     * rebuilding it.
     */
    private static Runnable metaRunnable;
    // Context and callback used by the shared metadata runnable; volatile because the runnable
    // reads them on worker threads.
    private static volatile Context metaContextRef;
    /**
     * Held weakly so that a poll finishing after its View or Activity is gone does not keep that
     * object alive. metaCallback() then yields null and the final notification is skipped.
     */
    private static volatile WeakReference<MusicCallback> metaCallbackRef;
    // Last metadata callback that is not a View.
    private static volatile MusicCallback serviceOwnedCallback;

    /**
     * Playlist of the station start in progress. downloadPlaylist and getPlaylistFromURL write it
     * on a worker thread just before calling actualPlayStreamingPlaylist, which reads its first
     * item. The search and top-list methods build their own local playlists and never touch this
     * field.
     */
    private static StreamingPlaylist streamingPlaylist;

    // Callback of the latest metadata request, if it is still alive.
    private static MusicCallback metaCallback() {
        // Reads the volatile field once, so the null check and get() work on the same reference
        // even if another thread replaces it in between.
        WeakReference<MusicCallback> ref = metaCallbackRef;
        return ref == null ? null : ref.get();
    }
    /**
     * Only logs and delegates; all routing happens in decideStreamActionByUrl.
     */
    public static void startStreaming(final Context context, final String streamPath) {
        Log.d(TAG, "initStreaming");
        decideStreamActionByUrl(context, streamPath);
    }

    public static void decideStreamActionByUrl(final Context context, final String streamPath) {
        // The order of the tests matters. A query with the live prefix comes first, then a local
        // playlist file (no "http" but .m3u or .pls), then any http URL. A local path that is not
        // a playlist matches none of them and does nothing. An http URL ending in .m3u takes the
        // third branch, not the download.
        if (streamPath.contains(Constants.liveQueryPrefix)) {
            getPlaylistFromURL(context, streamPath);
        } else if (!streamPath.contains("http") && (streamPath.contains(".m3u") || streamPath.contains(".pls"))) {
            startPlaylistStreaming(context, streamPath);
        } else if (streamPath.contains("http")) {
            // Needs Constants.selectedSongToPlay to be set. With downloadDirectly true, playback
            // starts right after the click-count request finishes.
            Constants.selectedSongToPlay.setSubItemPath(streamPath);
            countStationClicks(context, true);
        }
    }

    public static void downloadPlaylist(final Context context, final String mediaUrl, final String extension) {
        Log.d(TAG, "downloadPlaylist");
        // Only the latest stream load may go on; checked before the download and again before playback.
        final long myLoadToken = MediaActionHelper.currentStreamLoadToken();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!MediaActionHelper.isLatestStreamLoad(myLoadToken)) {
                        Log.d(TAG, "downloadPlaylist - superseded, bail");
                        return;
                    }
                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(context);
                    //first download playlist
                    File downloadedPlaylist;
                    // A path containing "http" is copied byte by byte into
                    // Constants.m3uFolderFile; any other path is read where it is.
                    if (mediaUrl.contains("http")) {
                        Log.d(TAG, "downloadPlaylist from web");
                        URL url = new URL(mediaUrl);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();
                        InputStream is = urlConnection.getInputStream();
                        if (is == null) {
                            Log.e(TAG, "Unable to create InputStream for mediaUrl:" + mediaUrl);
                        }
                        // Every download writes to the same file name, "playlist" plus the
                        // extension, so each download overwrites the one before.
                        downloadedPlaylist = new File(Constants.m3uFolderFile, "playlist" + extension);
                        FileOutputStream fos = new FileOutputStream(downloadedPlaylist);
                        int ch;
                        while ((ch = is.read()) != -1) {
                            fos.write(ch);
                        }
                        fos.close();
                        is.close();
                    } else {
                        Log.d(TAG, "downloadPlaylist from local");
                        downloadedPlaylist = new File(mediaUrl);
                    }
                    if (!MediaActionHelper.isLatestStreamLoad(myLoadToken)) {
                        Log.d(TAG, "downloadPlaylist - superseded after fetch, bail");
                        return;
                    }
                    // The parsed file fills the shared playlist, and actualPlayStreamingPlaylist
                    // takes its first item. An empty playlist makes get(0) throw; the catch below
                    // logs it and nothing plays.
                    streamingPlaylist = streamingPlaylistsManager.parseStreamingFile(downloadedPlaylist);
                    actualPlayStreamingPlaylist(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(runnable);
    }


    public static void getPlaylistFromURL(final Context context, String query) {
        Log.d(TAG, "getPlaylistFromURL");
        // Every occurrence of Constants.liveQueryPrefix is removed. What remains is both the
        // station name searched for and the name of the resulting playlist.
        final String finalUrl = query.replace(Constants.liveQueryPrefix, "");
        // Only the latest stream load may go on; an older one bails before and after the request.
        final long myLoadToken = MediaActionHelper.currentStreamLoadToken();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!MediaActionHelper.isLatestStreamLoad(myLoadToken)) {
                        Log.d(TAG, "getPlaylistFromURL - superseded by newer station tap, bail");
                        return;
                    }
                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(context);
                    // Built from the current RADIO_URL, the URL-encoded name and the list
                    // parameters that RadioApiQuery derives from Constants.stationsMax and
                    // "votes".
                    String radioUrl = RADIO_URL + "stations/byname/" + RadioApiQuery.encode(finalUrl) + RadioApiQuery.listParams(Constants.stationsMax, "votes");
                    Log.d(TAG, "getPlaylistFromURL: " + radioUrl);
                    
                    // makeOptimizedRequest can answer from its five-minute cache without any
                    // network call, so tapping the same name again reuses the earlier list. An
                    // HTTP error arrives here as an exception and is only logged.
                    try {
                        // Use optimized request with caching and throttling
                        JSONArray playlistJson = makeOptimizedRequest(radioUrl);

                        // No matches end the load quietly: nothing plays and no callback fires.
                        if (playlistJson == null || playlistJson.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return;
                        }

                        // Checked again after the request because another tap may have started a
                        // newer load while this one waited for the server.
                        if (!MediaActionHelper.isLatestStreamLoad(myLoadToken)) {
                            Log.d(TAG, "getPlaylistFromURL - superseded after request, bail");
                            return;
                        }
                        // The first parsed station is the one that plays, so the order of the API
                        // reply decides which station a name query starts.
                        streamingPlaylist = streamingPlaylistsManager.parseJsonArray(finalUrl, playlistJson);
                        //now parse and play
                        actualPlayStreamingPlaylist(context);
                    } catch (Exception e) {
                        Log.e(TAG, "Error making optimized request", e);
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(runnable);
    }

    public static void startPlaylistStreaming(final Context context, final String streamPath) {
        Log.d(TAG, "startPlaylistStreaming");
        Log.d(TAG, "" + streamPath);
        //downloading .m3u playlist and playing..
        String playlistExtension;
        // .m3u8 must be tested before .m3u, because ".m3u8" also contains ".m3u". Examples:
        // "list.m3u8" gives ".m3u8", "list.pls" gives ".pls", and "list.m3u" or any other path
        // gives ".m3u". The pls test has no dot, so any path containing "pls" counts.
        if (streamPath.contains(".m3u8")) {
            playlistExtension = ".m3u8";
        } else if (streamPath.contains("pls")) {
            playlistExtension = ".pls";
        } else {
            playlistExtension = ".m3u";
        }
        // downloadPlaylist handles both web and local paths, though decideStreamActionByUrl only
        // sends non-http paths this way.
        downloadPlaylist(context, streamPath, playlistExtension);
    }

    public static void actualPlayStreamingPlaylist(Context context) {
        // Needs streamingPlaylist to hold at least one item. The first item's URL becomes the
        // song's stream URL. countStationClicks(false) then sends that URL back through
        // decideStreamActionByUrl, where an http item takes the direct branch, is counted and
        // plays. A non-http .m3u or .pls item would be downloaded and parsed again.
        Log.d(TAG, "streams: " + streamingPlaylist.getPlaylistItems().size());
        //get first and play
        Constants.selectedSongToPlay.setSubItemPath(streamingPlaylist.getPlaylistItems().get(0).getItemUrl());
        Log.d(TAG, "try stream: " + Constants.selectedSongToPlay.getSubItemPath());
        countStationClicks(context, false);
    }

    public static void countStationClicks(final Context context, final boolean downloadDirectly) {
        Log.d(TAG, "countStationClicks, downloadDirectly: " + downloadDirectly);
        try {
            // The newest load owns the playlist; a count request that resolves only afterwards
            // must not start another station.
            final long myLoadToken = MediaActionHelper.currentStreamLoadToken();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "Count Play for radio-browser.info");
                        String responseFromServerOnExistingDetails[] = new String[0];
                        // Asks the directory's url/<station id> endpoint, using the song's id. The
                        // JSON reply is read for "ok", "message" and "url".
                        String radioUrl = RADIO_URL + "url/" + Constants.selectedSongToPlay.getId();
                        responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(context, radioUrl, null);
                        // Element 1 of the reply is parsed without checking element 0. A failed
                        // request or a body that is not JSON throws into the catch below, and the
                        // old stream URL stays.
                        JSONObject countPlayResult = new JSONObject(responseFromServerOnExistingDetails[1]);
                        Log.d(TAG, "Status: " + countPlayResult.optBoolean("ok"));
                        Log.d(TAG, "message: " + countPlayResult.optString("message"));
                        Log.d(TAG, "url: " + countPlayResult.optString("url"));
                        // When the server answers ok with a different URL, that URL replaces the
                        // stream URL, so playback and any further routing use the server's
                        // address.
                        if (countPlayResult.optBoolean("ok") && !Constants.selectedSongToPlay.getSubItemPath().equals(countPlayResult.optString("url"))) {
                            Log.d(TAG, "old url: " + Constants.selectedSongToPlay.getSubItemPath());
                            Log.d(TAG, "new url: " + countPlayResult.optString("url"));
                            Constants.selectedSongToPlay.setSubItemPath(countPlayResult.optString("url"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The token check sits after the try. A failed count therefore still leads to
                    // playback, but only while no newer load has started.
                    if (!MediaActionHelper.isLatestStreamLoad(myLoadToken)) {
                        Log.d(TAG, "countStationClicks - newer load invalidated this one, bail");
                        return;
                    }
                    // true plays the URL exactly as it stands. false routes it again, so a
                    // playlist item that is itself a playlist reference is resolved first.
                    if (downloadDirectly) {
                        MediaActionHelper.startActualStreamPlaying(context, Constants.selectedSongToPlay.getSubItemPath());
                    } else {
                        decideStreamActionByUrl(context, Constants.selectedSongToPlay.getSubItemPath());
                    }
                }
            };
            ThreadPoolManager.getThreadPoolManager().runTask(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isStreamingPossible(Context localContext, StreamingPlaylist streamingPlaylist) {
        try {
            if (localContext != null) {
                // Returns true only for a playlist with at least one item, and, when a context is
                // given, only while the network is online. A null context skips the network check.
                // Any exception gives false. Examples: an empty playlist gives false; three items
                // with a null context give true.
                if ((streamingPlaylist == null || streamingPlaylist.getPlaylistItems() == null || streamingPlaylist.getPlaylistItems().size() <= 0) || NetworkHelper.isNetworkOffline(localContext)) {
                    return false;
                }
            } else {
                if (streamingPlaylist == null || streamingPlaylist.getPlaylistItems() == null || streamingPlaylist.getPlaylistItems().size() <= 0) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isStreamingPossibleForItem(Context localContext, StreamingPlaylistItem streamingPlaylistItem) {
        // Needs an item with a non-empty URL and an online network. Unlike isStreamingPossible,
        // the context is passed to the network check even when it is null.
        if ((streamingPlaylistItem != null && streamingPlaylistItem.getItemUrl() != null && streamingPlaylistItem.getItemUrl().length() > 0)) {
            if (!NetworkHelper.isNetworkOffline(localContext)) {
                return true;
            }
        }
        return false;
    }

    public static void initRecentsIfNeeded(RadioHorizontalRecyclerView recentsHorizontalRecyclerView, RadioPage radioPage) {
        try {
            // There are three outcomes. The "hide_radio_recent" setting and an empty stored id
            // list both set an empty titled playlist and hide the row. Otherwise the stations are
            // fetched by id once, and later calls reuse the list the row already holds.
            if (!MusicService.localDataBase.getBoolean("hide_radio_recent")) {
                if (MusicService.localDataBase.getList("recent_radio_stations") != null && MusicService.localDataBase.getList("recent_radio_stations").size() > 0) {
                    Log.d(TAG, "initRecentsIfNeeded: " + MusicService.localDataBase.getList("recent_radio_stations").size());
                    if (recentsHorizontalRecyclerView.getRadioStations() == null) {
                        // Asynchronous: radioPage.continueLoad is called from a worker thread with
                        // RADIO_REC_LOADED. A failed or empty lookup produces no callback and
                        // leaves the row without stations.
                        loadRadioStationsByUUIDs(recentsHorizontalRecyclerView.getContext(), MusicService.localDataBase.getList("recent_radio_stations"), Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue(), radioPage);
                    } else {
                        // This reuse path calls continueLoad on the caller's thread with the same
                        // code, so the page handles a fresh load and a cached one the same way.
                        radioPage.continueLoad(Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue(), recentsHorizontalRecyclerView.getRadioStations());
                    }
                } else {
                    Log.d(TAG, "init recents if needed: Hide no data");
                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(recentsHorizontalRecyclerView.getContext());
                    // The row title is the resource string with every ":" removed; the empty
                    // playlist gets the unmodified string as its name.
                    recentsHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.recent_stations).replace(":", ""));
                    recentsHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(recentsHorizontalRecyclerView.getContext().getString(R.string.recent_stations), new JSONArray()), radioPage);
                    recentsHorizontalRecyclerView.setVisibility(View.GONE);
                }
            } else {
                Log.d(TAG, "init recents if needed: Hide");
                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(recentsHorizontalRecyclerView.getContext());
                recentsHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.recent_stations).replace(":", ""));
                recentsHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(recentsHorizontalRecyclerView.getContext().getString(R.string.recent_stations), new JSONArray()), radioPage);
                recentsHorizontalRecyclerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initFavouritesIfNeeded(RadioHorizontalRecyclerView favoritesHorizontalRecyclerView, RadioPage radioPage) {
        // Before anything else, the context is cast to Main and the big player initialises its
        // favourites. A context that is not Main throws here, and the catch skips the whole row
        // setup.
        try {
            ((Main) favoritesHorizontalRecyclerView.getContext()).bigPlayerView.initFavorites();
            if (!MusicService.localDataBase.getBoolean("hide_radio_favourites")) {
                // The same three outcomes as the recents row, keyed on "hide_radio_favourites" and
                // "favourite_radio_stations" and reported with RADIO_FAV_LOADED.
                if (MusicService.localDataBase.getList("favourite_radio_stations") != null && MusicService.localDataBase.getList("favourite_radio_stations").size() > 0) {
                    Log.d(TAG, "initFavouritesIfNeeded: " + MusicService.localDataBase.getList("favourite_radio_stations").size());
                    if (favoritesHorizontalRecyclerView.getRadioStations() == null) {
                        loadRadioStationsByUUIDs(favoritesHorizontalRecyclerView.getContext(), MusicService.localDataBase.getList("favourite_radio_stations"), Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue(), radioPage);
                    } else {
                        radioPage.continueLoad(Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue(), favoritesHorizontalRecyclerView.getRadioStations());
                    }
                } else {
                    Log.d(TAG, "init favourites if needed: Hide no data");
                    StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(favoritesHorizontalRecyclerView.getContext());
                    favoritesHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.favourite_stations).replace(":", ""));
                    favoritesHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(favoritesHorizontalRecyclerView.getContext().getString(R.string.favourite_stations), new JSONArray()), radioPage);
                    favoritesHorizontalRecyclerView.setVisibility(View.GONE);
                }
            } else {
                Log.d(TAG, "init favourites if needed: Hide");
                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(favoritesHorizontalRecyclerView.getContext());
                favoritesHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.favourite_stations).replace(":", ""));
                favoritesHorizontalRecyclerView.setRadioStations(streamingPlaylistsManager.parseJsonArray(favoritesHorizontalRecyclerView.getContext().getString(R.string.favourite_stations), new JSONArray()), radioPage);
                favoritesHorizontalRecyclerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void searchRadioStations(final Context localContext, final MusicCallback musicCallback, final StreamingPlaylist currentStreamingSearchedPlaylist, final String query) {
        Log.d(TAG, "searchRadioStations");
        // A query equal to the name of the playlist already shown returns at once, with no
        // callback. The setPlaylistName(query) call below is what makes that match on the next
        // identical search.
        if (currentStreamingSearchedPlaylist != null && currentStreamingSearchedPlaylist.getPlaylistName().equals(query)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The name search runs first through the cached, throttled request. The tag
                    // search is then chained on this same worker thread, with the name results, or
                    // null, passed along for merging.
                    String radioUrl = RADIO_URL + "stations/byname/" + RadioApiQuery.encode(query) + RadioApiQuery.listParams(Constants.stationsMax, "votes");
                    Log.d(TAG, "getPlaylistFromURL: " + radioUrl);
                    
                    try {
                        // Use optimized request with caching and throttling
                        JSONArray playlistJson = makeOptimizedRequest(radioUrl);

                        if (playlistJson == null || playlistJson.length() == 0) {
                            Log.d(TAG, "No results for search radio stations by name..");
                            // An empty name result still runs the tag search, with null, so only
                            // tag matches can come back.
                            getPlaylistByTagsFromURL(localContext, musicCallback, query, null);
                            return;
                        }
                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        StreamingPlaylist streamingPlaylist = streamingPlaylistsManager.parseJsonArray(query, playlistJson);
                        streamingPlaylist.setPlaylistName(query);
                        getPlaylistByTagsFromURL(localContext, musicCallback, query, streamingPlaylist);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in search radio stations", e);
                        e.printStackTrace();
                        // A failed name request, such as an HTTP error thrown by
                        // makeOptimizedRequest, also falls back to the tag search alone.
                        getPlaylistByTagsFromURL(localContext, musicCallback, query, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(runnable);
    }

    /**
     * Blocks on NetworkHelper.createGETRequest, so it has to run off the main thread, as
     * searchRadioStations runs it. Each outcome handled below ends in one RADIO_SEARCH callback.
     * An exception thrown before the response is examined ends with none.
     */
    public static void getPlaylistByTagsFromURL(final Context localContext, final MusicCallback musicCallback, final String query, final StreamingPlaylist streamingPlaylist) {
        Log.d(TAG, "getPlaylistByTagsFromURL");
        if (streamingPlaylist != null) {
            Log.d(TAG, "streamingPlaylist: " + streamingPlaylist.getPlaylistName());
        }
        String finalUrl = query.replace(Constants.liveQueryPrefix, "");
        try {
            StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
            String radioUrl = RADIO_URL + "stations/bytag/" + RadioApiQuery.encode(finalUrl) + RadioApiQuery.listParams(Constants.stationsMax, "votes");
            Log.d(TAG, "getPlaylistFromURL: " + radioUrl);
            String responseFromServerOnExistingDetails[] = new String[0];
            responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(localContext, radioUrl, null);
            JSONArray playlistJson;
            // The element 0 of the reply is a status, where "error" in any letter case means
            // failure, and element 1 is the body.
            if (responseFromServerOnExistingDetails != null && !responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                try {
                    Log.d(TAG, "Response From Server On Existing Details: " + responseFromServerOnExistingDetails[1]);
                    playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                    // With no tag matches, the name results are delivered unchanged, and they may
                    // be null.
                    if (playlistJson.length() == 0) {
                        Log.d(TAG, "No results for radio stations..");
                        musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue(), streamingPlaylist);
                        return;
                    }
                    StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(query, playlistJson);
                    // The lists are merged only when both have items and the device is online.
                    // Name stations are then appended after tag stations; for example 4 tag and 3
                    // name matches give 7 items, tags first. When offline, only the tag results
                    // are delivered.
                    if (isStreamingPossible(localContext, streamingSearchedPlaylist) && isStreamingPossible(localContext, streamingPlaylist)) {
                        streamingSearchedPlaylist.getPlaylistItems().addAll(streamingPlaylist.getPlaylistItems());
                    } else {
                        // If parsing the tag reply gave null, the name results take its place.
                        if (streamingSearchedPlaylist == null) {
                            streamingSearchedPlaylist = streamingPlaylist;
                        }

                    }
                    Log.d(TAG, "streamingSearchedPlaylist: " + streamingSearchedPlaylist.getPlaylistItems().size());
                    musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue(), streamingSearchedPlaylist);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Always continue with the original streamingPlaylist
                    musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue(), streamingPlaylist);
                }
            } else {
                Log.d(TAG, "No results for radio stations..");
                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_SEARCH.getValue(), streamingPlaylist);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread. It resolves every address of the directory's shared host name and
     * reverse-looks-up each one; getCanonicalHostName returns the address text when that lookup
     * fails. It then retargets RADIO_URL host by host until a top-voted list loads.
     */
    public static void updateDnsList(final Context localContext, final MusicCallback musicCallback, final StreamingPlaylist streamingPlaylist) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Get the IP addresses of "all.api.radio-browser.info" and reverse-lookup their host names
                    Vector<String> ips = new Vector<>();
                    try {
                        // If resolution throws, everything below is skipped and RADIO_URL keeps
                        // its previous value.
                        InetAddress[] ipAddresses = InetAddress.getAllByName("all.api.radio-browser.info");
                        for (InetAddress ip : ipAddresses) {
                            ips.add(ip.getCanonicalHostName());
                        }

                        String myHostname = ips.toArray(new String[0])[0];
                        RADIO_URL = "https://" + myHostname + "/json/";
                        Log.d(TAG, "RADIO_URL: " + RADIO_URL);
                        // Try each server until one delivers the top stations
                        boolean searchDns = true;
                        // Host i becomes RADIO_URL before loadTopRadioStations reads it. A true
                        // result stops the loop and leaves that host as the base for every later
                        // request. Example: with hosts a, b and c, a fails and b delivers, so the
                        // base stays b and c is never tried. If all of them fail, the last host
                        // tried remains.
                        for (int i = 0; i < ips.size(); i++) {
                            if (searchDns) {
                                myHostname = ips.toArray(new String[0])[i];
                                RADIO_URL = "https://" + myHostname + "/json/";
                                searchDns = !loadTopRadioStations(localContext, musicCallback, streamingPlaylist);
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(runnable);
    }

    /**
     * Runs synchronously on the calling thread. It returns false at once when the given playlist
     * already has items and the device is online. Otherwise it GETs topvote/100 and returns true
     * only after RADIO_TOP has been delivered. An error reply, an empty list or a parse failure
     * gives false with no callback, and other exceptions give false with no log.
     */
    public static boolean loadTopRadioStations(final Context localContext, final MusicCallback musicCallback, final StreamingPlaylist streamingPlaylist) {
        if (isStreamingPossible(localContext, streamingPlaylist)) {
            return false;
        } else {
            Log.d(TAG, "Load Top Radio Stations");
            try {
                String radioUrl = RADIO_URL + "stations/topvote/100" + RadioApiQuery.topParams();
                Log.d(TAG, "loadRadioStations: " + radioUrl);
                String responseFromServerOnExistingDetails[] = new String[0];
                responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(localContext, radioUrl, null);
                JSONArray playlistJson;
                if (responseFromServerOnExistingDetails != null && !responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                    try {
                        playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                        if (playlistJson.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return false;
                        }
                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(localContext.getString(R.string.top_100), playlistJson);
                        musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_TOP.getValue(), streamingSearchedPlaylist);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                } else {
                    Log.d(TAG, "No results for radio stations..");
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The same flow as loadTopRadioStations, for topclick/100, titled with top_clicked and
     * delivered with RADIO_TOP_CLICK. It is also synchronous.
     */
    public static boolean loadTopClickedRadioStations(final Context localContext, final MusicCallback musicCallback, final StreamingPlaylist streamingPlaylist) {
        if (isStreamingPossible(localContext, streamingPlaylist)) {
            return false;
        } else {
            Log.d(TAG, "Load Top Radio Stations");
            try {
                String radioUrl = RADIO_URL + "stations/topclick/100" + RadioApiQuery.topParams();
                Log.d(TAG, "loadRadioStations: " + radioUrl);
                String responseFromServerOnExistingDetails[] = new String[0];
                responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(localContext, radioUrl, null);
                JSONArray playlistJson;
                if (responseFromServerOnExistingDetails != null && !responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                    try {
                        playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                        if (playlistJson.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return false;
                        }
                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(localContext.getString(R.string.top_clicked), playlistJson);
                        musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_TOP_CLICK.getValue(), streamingSearchedPlaylist);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                } else {
                    Log.d(TAG, "No results for radio stations..");
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The same flow for lastchange/100, delivered with RADIO_TOP_NEW. Its return value is false on
     * every path, whether or not the list was delivered, so it cannot report success.
     */
    public static boolean loadTopNewRadioStations(final Context localContext, final MusicCallback musicCallback, final StreamingPlaylist streamingPlaylist) {
        if (isStreamingPossible(localContext, streamingPlaylist)) {
            return false;
        } else {
            Log.d(TAG, "Load Top Radio Stations");
            try {
                String radioUrl = RADIO_URL + "stations/lastchange/100" + RadioApiQuery.topParams();
                Log.d(TAG, "loadRadioStations: " + radioUrl);
                String responseFromServerOnExistingDetails[] = new String[0];
                responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(localContext, radioUrl, null);
                JSONArray playlistJson;
                if (responseFromServerOnExistingDetails != null && !responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                    try {
                        playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                        if (playlistJson.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return false;
                        }
                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        StreamingPlaylist streamingSearchedPlaylist = streamingPlaylistsManager.parseJsonArray(localContext.getString(R.string.top_new), playlistJson);
                        musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_TOP_NEW.getValue(), streamingSearchedPlaylist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "No results for radio stations..");
                }
            } catch (Exception e) {
            }
        }
        return false;
    }


    /**
     * Asynchronous. An error reply, an empty list or a parse failure delivers nothing, so a caller
     * waiting on whichCallback gets no signal in those cases; loadRadioStationsByUUIDsForResult
     * delivers in every case.
     */
    public static void loadRadioStationsByUUIDs(final Context localContext, final List<String> stationIds, final int whichCallback, final MusicCallback musicCallback) {
        Log.d(TAG, "loadRadioStationsByUUIDs");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String radioUrl = RADIO_URL + "stations/byuuid";
                    Log.d(TAG, "loadRadioStationsByUUIDs: " + radioUrl);
                    String stationUUIDs = "";
                    // The ids are joined with ", ": ["a", "b", "c"] becomes "a, b, c". A single id
                    // stays as it is, and an empty list gives "" with the request still sent.
                    for (int i = 0; i < stationIds.size(); i++) {
                        if (i == 0) {
                            stationUUIDs = stationIds.get(i);
                        } else {
                            stationUUIDs = stationUUIDs + ", " + stationIds.get(i);
                        }
                    }
                    JSONObject jsonParameter = new JSONObject();
                    jsonParameter.put("uuids", stationUUIDs);
                    String responseFromServerOnExistingDetails[] = new String[0];
                    // The POST body is a JSON object whose "uuids" field holds the joined string.
                    // The reply follows the same two-element convention.
                    responseFromServerOnExistingDetails = NetworkHelper.createPOSTRequest(localContext, radioUrl, jsonParameter.toString());
                    JSONArray playlistJson;
                    if (responseFromServerOnExistingDetails == null || responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio stations..");
                        return;
                    }
                    try {
                        playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                        if (playlistJson.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return;
                        }
                        StreamingPlaylist streamingPlaylist;
                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        String playlistTitle = localContext.getString(R.string.top_100);
                        // The title defaults to top_100 unless the code is the recents, favourites
                        // or selected callback. It only names the playlist and does not change its
                        // content.
                        if (whichCallback == Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue()) {
                            playlistTitle = localContext.getString(R.string.recent_stations);
                        } else if (whichCallback == Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue()) {
                            playlistTitle = localContext.getString(R.string.favourite_stations);
                        }else if (whichCallback == Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue()) {
                            playlistTitle = localContext.getString(R.string.play_radio);
                        }
                        streamingPlaylist = streamingPlaylistsManager.parseJsonArray(playlistTitle, playlistJson);
                        Log.d(TAG, "loadRadioStationsByUUIDs finish");
                        musicCallback.continueLoad(whichCallback, streamingPlaylist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(runnable);
    }

    // Like loadRadioStationsByUUIDs, but always delivers exactly one result (the playlist or null).
    public static void loadRadioStationsByUUIDsForResult(final Context localContext, final List<String> stationIds, final int whichCallback, final MusicCallback musicCallback) {
        // musicCallback must be non-null to receive anything. With a callback, the caller gets
        // exactly one continueLoad call, either from this thread or from the worker.
        Log.d(TAG, "loadRadioStationsByUUIDsForResult");

        // Guarantees at most one call to musicCallback.continueLoad.
        final AtomicBoolean delivered = new AtomicBoolean(false);

        // Delivers null when there is nothing to load or the task can't be queued.
        final Runnable refusedFallback = new Runnable() {
            @Override
            public void run() {
                try {
                    // compareAndSet settles any race between this fallback and the worker's
                    // delivery: whichever flips the flag first is the only one that calls back.
                    if (musicCallback != null && delivered.compareAndSet(false, true)) {
                        musicCallback.continueLoad(whichCallback, null);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        // A null or empty id list never queues any work. The null result is delivered
        // synchronously on the caller's thread before this method returns.
        if (stationIds == null || stationIds.isEmpty()) {
            refusedFallback.run();
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stays null when nothing could be resolved; delivered either way.
                StreamingPlaylist streamingPlaylist = null;
                try {
                    String radioUrl = RADIO_URL + "stations/byuuid";
                    Log.d(TAG, "loadRadioStationsByUUIDsForResult: " + radioUrl);
                    String stationUUIDs = "";
                    for (int i = 0; i < stationIds.size(); i++) {
                        if (i == 0) {
                            stationUUIDs = stationIds.get(i);
                        } else {
                            stationUUIDs = stationUUIDs + ", " + stationIds.get(i);
                        }
                    }
                    JSONObject jsonParameter = new JSONObject();
                    jsonParameter.put("uuids", stationUUIDs);
                    // The request matches the plain version. Failures here only leave
                    // streamingPlaylist null instead of returning, so control always reaches the
                    // delivery block below.
                    String[] responseFromServerOnExistingDetails = NetworkHelper.createPOSTRequest(localContext, radioUrl, jsonParameter.toString());
                    if (responseFromServerOnExistingDetails == null || responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio stations..");
                    } else {
                        try {
                            JSONArray playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                            if (playlistJson.length() != 0) {
                                StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                                String playlistTitle = localContext.getString(R.string.top_100);
                                if (whichCallback == Constants.TYPE_CALLBACK.RADIO_REC_LOADED.getValue()) {
                                    playlistTitle = localContext.getString(R.string.recent_stations);
                                } else if (whichCallback == Constants.TYPE_CALLBACK.RADIO_FAV_LOADED.getValue()) {
                                    playlistTitle = localContext.getString(R.string.favourite_stations);
                                }else if (whichCallback == Constants.TYPE_CALLBACK.RADIO_SELECTED.getValue()) {
                                    playlistTitle = localContext.getString(R.string.play_radio);
                                }
                                // Titles are chosen as in loadRadioStationsByUUIDs.
                                streamingPlaylist = streamingPlaylistsManager.parseJsonArray(playlistTitle, playlistJson);
                            } else {
                                Log.d(TAG, "No results for radio stations..");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Single delivery: the playlist, or null when nothing was resolved.
                try {
                    Log.d(TAG, "loadRadioStationsByUUIDsForResult finish - resolved: " + (streamingPlaylist != null));
                    if (musicCallback != null && delivered.compareAndSet(false, true)) {
                        musicCallback.continueLoad(whichCallback, streamingPlaylist);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // If runTask throws, for instance because the pool refuses the task, the fallback delivers
        // null on the calling thread. If the task is accepted, the fallback is never used from
        // here.
        try {
            ThreadPoolManager.getThreadPoolManager().runTask(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            // Task not queued: deliver null here instead.
            refusedFallback.run();
        }
    }


    /**
     * The caller supplies the complete URL, so RADIO_URL is not applied. As in the plain UUID
     * loader, any failure or an empty reply delivers nothing.
     */
    public static void loadRadioStationsByUrl(final Context localContext, final String url, final int whichCallback, final MusicCallback musicCallback) {
        Log.d(TAG, "loadRadioStationsByUrl: " + url);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String radioUrl = url;
                    String responseFromServerOnExistingDetails[] = new String[0];
                    responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(localContext, radioUrl, null);
                    JSONArray playlistJson;
                    if (responseFromServerOnExistingDetails == null || responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio stations..");
                        return;
                    }
                    try {
                        playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                        if (playlistJson.length() == 0) {
                            Log.d(TAG, "No results for radio stations..");
                            return;
                        }
                        StreamingPlaylistsManager streamingPlaylistsManager = new StreamingPlaylistsManager(localContext);
                        String playlistTitle = localContext.getString(R.string.top_100);
                        // The title is chosen by the filter callback code: country, language or
                        // codec, otherwise top_100.
                        if (whichCallback == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_COUNTRY.getValue()) {
                            playlistTitle = localContext.getString(R.string.by_country);
                        } else if (whichCallback == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_LANGUAGE.getValue()) {
                            playlistTitle = localContext.getString(R.string.by_language);
                        } else if (whichCallback == Constants.TYPE_CALLBACK.LOADED_FILTER_FOR_RADIO_BY_CODEC.getValue()) {
                            playlistTitle = localContext.getString(R.string.by_codec);
                        }
                        Log.d(TAG, "loadRadioStationsByUrl playlistName: " + playlistTitle);
                        StreamingPlaylist streamingPlaylist = streamingPlaylistsManager.parseJsonArray(playlistTitle, playlistJson);
                        musicCallback.continueLoad(whichCallback, streamingPlaylist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(runnable);
    }

    // Loads the country, language and codec filter lists, remembers them in RadioFilter and
    // passes their names on to the callback.
    public static void loadRadioFilters(final Context localContext, final MusicCallback musicCallback) {
        // All three GETs run in a fixed order on one worker thread: countries, then languages,
        // then codecs. Each step is independent, so a failed country fetch still loads the other
        // two, and the callback can receive up to three calls with different codes.
        Log.d(TAG, "loadRadioFilters");
        ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each non-empty list is stored in RadioFilter under its Kind before its names
                    // are handed on. Empty lists are neither stored nor delivered.
                    String radioUrl = RADIO_URL + "countries";
                    String responseFromServerOnExistingDetails[] = NetworkHelper.createGETRequest(localContext, radioUrl, null);
                    if (responseFromServerOnExistingDetails == null || responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio filters countries..");
                    } else {
                        try {
                            JSONArray playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                            if (playlistJson.length() > 0) {
                                java.util.List<RadioFilter.Option> countries = RadioFilter.parse(playlistJson);
                                RadioFilter.remember(RadioFilter.Kind.COUNTRY, countries);
                                java.util.List<String> list = RadioFilter.names(countries);
                                Log.d(TAG, "loaded RadioFilters: " + list.size());
                                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_COUNTRY.getValue(), list);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    radioUrl = RADIO_URL + "languages";
                    responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(localContext, radioUrl, null);
                    if (responseFromServerOnExistingDetails == null || responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio filters languages..");
                    } else {
                        try {
                            JSONArray playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                            if (playlistJson.length() > 0) {
                                java.util.List<RadioFilter.Option> languages = RadioFilter.parse(playlistJson);
                                RadioFilter.remember(RadioFilter.Kind.LANGUAGE, languages);
                                java.util.List<String> list = RadioFilter.names(languages);
                                Log.d(TAG, "loaded RadioFilters: " + list.size());
                                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_LANGUAGE.getValue(), list);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    radioUrl = RADIO_URL + "codecs";
                    responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(localContext, radioUrl, null);
                    if (responseFromServerOnExistingDetails == null || responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                        Log.d(TAG, "No results for radio filters codecs..");
                    } else {
                        try {
                            JSONArray playlistJson = new JSONArray(responseFromServerOnExistingDetails[1]);
                            if (playlistJson.length() > 0) {
                                java.util.List<RadioFilter.Option> codecs = RadioFilter.parse(playlistJson);
                                RadioFilter.remember(RadioFilter.Kind.CODEC, codecs);
                                java.util.List<String> list = RadioFilter.names(codecs);
                                Log.d(TAG, "loaded RadioFilters: " + list.size());
                                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_FILTERS_BY_CODEC.getValue(), list);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    // Refreshes the current station's track metadata: the radio API when it can serve the station,
    // otherwise the stream tags (BASS, sibling endpoints, then the stream itself).
    public static void loadExtraRadioMetaDataIfNeeded(final Context context, MusicCallback musicCallback) {
        // Only the application context is stored, so the long-lived runnable never holds on to an
        // Activity passed in here.
        metaContextRef = context.getApplicationContext();
        metaCallbackRef = new WeakReference<>(musicCallback);
        // A callback that is a View clears this field, and any other callback replaces it.
        serviceOwnedCallback = (musicCallback instanceof View) ? null : musicCallback;
        // An Activity poll lets the service loop skip its own poll for a while.
        if (context instanceof Activity) {
            // The service tick compares against this timestamp. For example, an Activity poll at
            // time T followed by a tick at T+10 s gives 10000 < 25000, so the tick skips its own
            // poll.
            lastUiPollAtMs = SystemClock.elapsedRealtime();
        }
        // With no selected song or no path, the method returns without any callback.
        if (Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getPath() != null) {
            if (Constants.selectedSongToPlay.getPath().contains("http")) {
                Log.d(TAG, "loadExtraSongDataIfNeeded");
                try {
                    // When the radio API takes the station, tag polling is skipped entirely. An
                    // exception from that helper falls through to tag polling.
                    if (RadioApiHelper.loadRadioApiMetaDataIfPossible(context, RadioPage.currentStreamingPlaylistItem, musicCallback)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The runnable is created only on the first call. Because it reads metaContextRef
                // and metaCallback() when it runs, later calls only need to update those fields.
                if (metaRunnable == null) {
                    metaRunnable = new Runnable() {
                        @Override
                        public void run() {
                            StreamTagsHelper.TrackInfo parsedArtistData = null;
                            try {
                                //we need this to run Runnable even on error
                                try {
                                    // The sources are tried in order: BASS channel tags, then
                                    // sibling endpoints, then a direct read of the stream. Each
                                    // later source runs only when hasTrack rejects what the
                                    // earlier one gave.
                                    parsedArtistData = StreamTagsHelper.readFromBassChannel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!StreamTagsHelper.hasTrack(parsedArtistData)) {
                                    // No track from the BASS tags: try sibling endpoints
                                    try {
                                        parsedArtistData = StreamTagsHelper.probeSiblingEndpointsIfWarranted(metaContextRef, Constants.selectedSongToPlay.getPath());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!StreamTagsHelper.hasTrack(parsedArtistData)) {
                                    // The direct read always uses https. Its fields are turned
                                    // into "" when null, so the length checks below never meet
                                    // null from this source.
                                    URL url = new URL(Constants.selectedSongToPlay.getPath().replace("http:", "https:"));
                                    SongsMetaDataHelper.parseRadioStreamData.TrackData trackData = new SongsMetaDataHelper.parseRadioStreamData().getTrackDetails(url);
                                    if (trackData != null) {
                                        parsedArtistData = new StreamTagsHelper.TrackInfo();
                                        parsedArtistData.artist = (trackData.artist != null) ? trackData.artist : "";
                                        parsedArtistData.title = (trackData.title != null) ? trackData.title : "";
                                        parsedArtistData.imageUrl = (trackData.imageUrl != null) ? trackData.imageUrl : "";
                                    }
                                }
                                if (parsedArtistData != null) {
                                    // The album comes from the artist, or from the title when the
                                    // artist is empty. For example, "Song" by "Band" gets album
                                    // "Band", and "Song" with no artist gets album "Song". With an
                                    // empty title, the album is left as it was.
                                    try {
                                        // Apply only non-empty values, so an empty poll doesn't blank the current title.
                                        if (parsedArtistData.title.length() > 0) {
                                            Constants.selectedSongToPlay.setTitle(parsedArtistData.title);
                                        }
                                        if (parsedArtistData.artist.length() > 0) {
                                            Constants.selectedSongToPlay.setArtist(parsedArtistData.artist);
                                        }
                                        // The cover is decided after the title and artist have
                                        // been set and before the album; it uses the parsed
                                        // values, not the song's fields.
                                        applyTrackCover(parsedArtistData);
                                        if (parsedArtistData.title.length() > 0) {
                                            Constants.selectedSongToPlay.setAlbum(parsedArtistData.artist.length() > 0 ? parsedArtistData.artist : Constants.selectedSongToPlay.getTitle());
                                        }
                                        Constants.selectedSongToPlay.setAlbumArtForDisplay(null);
                                        Log.d(TAG, "title: " + parsedArtistData.title);
                                        Log.d(TAG, "artist: " + parsedArtistData.artist);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Enrichment receives the raw parsed values, empty ones included,
                                // and the callback as it is at this moment, which may be null.
                                if (parsedArtistData != null) {
                                    try {
                                        RadioEnrichmentHelper.onIcyTrackData(metaContextRef, RadioPage.currentStreamingPlaylistItem, parsedArtistData.artist, parsedArtistData.title, metaCallback());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    // The session progress is refreshed on every poll, whether or
                                    // not anything was parsed.
                                    MediaActionHelper.refreshRadioSessionProgress(metaContextRef);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG, "Update radio with new data on station");
                                // The callback is looked up again here because it may have been
                                // collected while the poll ran; in that case no RADIO_DATA_CHANGED
                                // is sent.
                                MusicCallback cb = metaCallback();
                                if (cb != null) cb.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }
                ThreadPoolManager.getThreadPoolManager().removeTask(metaRunnable);
                ThreadPoolManager.getThreadPoolManager().runTask(metaRunnable);
            } else {
                Log.d(TAG, "Don't update radio with new data on station");
                // A non-http song gets an immediate callback on the caller's thread with the
                // unchanged song.
                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
            }
        }
    }

    // Logo of the current radio item when it belongs to the given song, otherwise null.
    private static String stationLogoFor(Song item) {
        try {
            objects.StreamingPlaylistItem current = RadioPage.currentStreamingPlaylistItem;
            // The ids are compared with equals. A missing current item, a null song id or a blank
            // icon gives null, and applySongCover then falls back to the session's station art.
            if (current == null || item.getId() == null || !item.getId().equals(current.getId())) return null;
            String icon = current.getItemIcon();
            if (icon == null || icon.trim().length() <= 0) return null;
            return icon;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Cover for the track a poll just observed.
    private static void applyTrackCover(StreamTagsHelper.TrackInfo info) {
        if (Constants.selectedSongToPlay == null || info == null) return;
        // For API-enriched stations a non-empty image replaces the art on every poll, without any
        // track-change test. An empty image leaves the art as it was.
        if (RadioApiHelper.isEnrichingViaApi()) {
            // API-enriched stations: take the track image directly, over https.
            if (info.imageUrl.length() > 0) {
                Constants.selectedSongToPlay.setAlbumArtLink(info.imageUrl.replace("http:", "https:"));
            }
            return;
        }
        // Stream tags: only a complete track goes through the cover arbitration.
        if (!StreamTagsHelper.hasTrack(info)) return;
        // The icy key built from the title and artist identifies the track. The same imageUrl is
        // passed as both the new-track art and the late art, so a track whose image first appears
        // on a later poll still receives it.
        applySongCover(RadioDisplayRules.icyKey(info.title, info.artist), info.imageUrl, info.imageUrl);
    }

    /**
     * Runs the metadata poll once more right away when the stream reports new metadata.
     * Does nothing unless a radio stream is playing and the radio API isn't providing the data.
     */
    public static void onStreamMetaSync() {
        try {
            // On the calling thread this only queues work. The poll itself runs on the pool with
            // the context and callback stored by the last loadExtraRadioMetaDataIfNeeded call.
            if (metaRunnable == null) return; // metadata polling hasn't started yet
            if (Constants.selectedSongToPlay == null || Constants.selectedSongToPlay.getPath() == null) return;
            if (!Constants.selectedSongToPlay.getPath().contains("http")) return;
            if (RadioApiHelper.isEnrichingViaApi()) return; // the API provides the data
            Log.d(TAG, "BASS meta sync - refreshing radio metadata now");
            ThreadPoolManager m = ThreadPoolManager.getThreadPoolManager();
            m.removeTask(metaRunnable);
            m.runTask(metaRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Service-owned radio metadata loop ----------------------------------------------------
    // Polls the radio metadata while radio is playing, independently of any Activity. A recent
    // Activity poll makes the service tick skip its own poll.
    private static final long SERVICE_META_POLL_MS = 10000L;
    // If an Activity poll happened within this window, the service tick stands down.
    private static final long UI_POLL_FRESH_MS = 25000L;
    /**
     * Holds SystemClock.elapsedRealtime of the last Activity-driven poll. It starts at 0, so the
     * first tick polls unless the device has been up for less than 25 s.
     */
    private static volatile long lastUiPollAtMs;
    /**
     * Each start and each stop increments this counter. A tick goes on only while the generation
     * it captured is still the current one.
     */
    private static final AtomicInteger serviceMetaGeneration = new AtomicInteger();
    /**
     * Handle of the next scheduled tick. Each tick replaces it, and it is cleared when radio stops
     * or the loop is stopped.
     */
    private static ScheduledFuture<?> serviceMetaFuture;

    public static void startServiceRadioMetaLoop(final Context context) {
        try {
            final Context appCtx = context.getApplicationContext();
            // Stopping first invalidates any running loop's generation and cancels its pending
            // tick before the new generation is taken.
            stopServiceRadioMetaLoop();
            final int gen = serviceMetaGeneration.incrementAndGet();
            Runnable tick = new Runnable() {
                @Override
                public void run() {
                    // Each tick schedules the next one 10 s later from its own end. A tick that is
                    // already past the generation check when a stop happens still reschedules
                    // once, and that next tick sees the newer generation and returns.
                    try {
                        if (gen != serviceMetaGeneration.get()) return; // a newer start owns the loop
                        // When radio is no longer active, the loop ends by itself without
                        // rescheduling. Only another start brings it back.
                        if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
                            Log.d(TAG, "service radio meta loop - radio gone, stopping");
                            serviceMetaFuture = null;
                            return;
                        }
                        // Example: with ticks every 10 s, an Activity poll 12 s ago gives 12000 <
                        // 25000 and no poll, while one 30 s ago lets this tick poll.
                        long sinceUiPoll = SystemClock.elapsedRealtime() - lastUiPollAtMs;
                        if (sinceUiPoll >= UI_POLL_FRESH_MS) {
                            // appCtx is not an Activity, so this poll does not count as a UI poll.
                            // It also replaces the stored metadata callback with this no-op one,
                            // so its results reach the UI only through the shared Song state and
                            // the session refresh.
                            loadExtraRadioMetaDataIfNeeded(appCtx, new MusicCallback() {
                                @Override
                                public void continueLoad(int which, Object object) {
                                }
                            });
                        }
                        // Schedule the next tick only after this one has run.
                        serviceMetaFuture = ThreadPoolManager.getThreadPoolManager()
                                .runDelayedTask(this, SERVICE_META_POLL_MS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // First poll 3 s after the start.
            serviceMetaFuture = ThreadPoolManager.getThreadPoolManager()
                    .runDelayedTask(tick, 3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopServiceRadioMetaLoop() {
        try {
            // The generation is bumped before the cancel. cancel(false) does not interrupt a tick
            // that is already running, and the generation check stops that chain at its next tick.
            serviceMetaGeneration.incrementAndGet();
            ScheduledFuture<?> f = serviceMetaFuture;
            if (f != null) {
                f.cancel(false);
                serviceMetaFuture = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread and GETs vote/<station id>. A failed request produces neither a
     * callback nor a toast.
     */
    public static void voteForRadioStation(final Context context, final MusicCallback musicCallback, final StreamingPlaylistItem streamingPlaylistItem, final int position) {
        Log.d(TAG, "Vote for Radio Station");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String radioUrl = RADIO_URL + "vote/" + streamingPlaylistItem.getId();
                    Log.d(TAG, "voteForRadioStation: " + radioUrl);
                    String responseFromServerOnExistingDetails[] = new String[0];
                    responseFromServerOnExistingDetails = NetworkHelper.createGETRequest(context, radioUrl, null);
                    JSONObject voteResult;
                    if (responseFromServerOnExistingDetails != null && !responseFromServerOnExistingDetails[0].equalsIgnoreCase("error")) {
                        try {
                            voteResult = new JSONObject(responseFromServerOnExistingDetails[1]);
                            if (voteResult.optBoolean("ok")) {
                                // The vote count is kept as a string: "12" becomes "13". A count
                                // that is not numeric throws, and the catch skips the callback and
                                // the toast.
                                streamingPlaylistItem.setItemVotes((Integer.parseInt(streamingPlaylistItem.getItemVotes()) + 1) + "");
                                if (musicCallback != null) {
                                    // With a callback, the updated item is delivered with
                                    // RADIO_VOTED. Without one, the vote is broadcast with the
                                    // station id and its list position.
                                    musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_VOTED.getValue(), (voteResult.optBoolean("ok")) ? streamingPlaylistItem : null);
                                } else {
                                    // No callback: broadcast the vote so the UI can update the item.
                                    MediaBroadcastManager.votedRadio(context, streamingPlaylistItem.getId(), position);
                                }
                            }
                            final JSONObject finalVoteResult = voteResult;
                            // Whenever the reply parses, a toast is posted to the main thread. An
                            // "ok" of false shows the not-allowed message, and the count is left
                            // unchanged.
                            ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (finalVoteResult.optBoolean("ok")) {
                                            PlayerUiHelper.showSpecialToast(context, context.getString(R.string.voted_station), Toast.LENGTH_SHORT);
                                        } else {
                                            PlayerUiHelper.showSpecialToast(context, context.getString(R.string.vote_not_allowed), Toast.LENGTH_SHORT);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "No results for radio stations..");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadPoolManager.getThreadPoolManager().runTask(runnable);
    }

    // OPTIMIZED HTTP CLIENT - Persistent connections and better performance
    private static OkHttpClient httpClient;
    /**
     * Both maps are keyed by the complete request URL. Expired entries are only removed when that
     * same URL is looked up again, there is no size limit, and only cleanup empties them.
     */
    private static final ConcurrentHashMap<String, JSONArray> responseCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> cacheTimestamps = new ConcurrentHashMap<>();
    /**
     * Five minutes is 300000 ms, compared against System.currentTimeMillis timestamps.
     */
    private static final long CACHE_DURATION = TimeUnit.MINUTES.toMillis(5);
    /**
     * Shared by every thread that uses makeOptimizedRequest, so the spacing applies across all of
     * them together.
     */
    private static final AtomicLong lastRequestTime = new AtomicLong(0);
    private static final long REQUEST_THROTTLE_MS = 1000; // 1 second between requests
    
    // Shared OkHttp client with pooled connections
    static {
        // The OkHttp pool keeps up to 5 idle connections for 5 minutes each. Connecting may take
        // 15 s and reading or writing 30 s, and connectivity failures are retried by the client
        // itself.
        ConnectionPool connectionPool = new ConnectionPool(5, 5, TimeUnit.MINUTES);
        httpClient = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
    
    private static boolean isCacheValid(String url) {
        Long timestamp = cacheTimestamps.get(url);
        if (timestamp == null) return false;
        // Example: an entry stored at 1000 is valid while the current time is below 301000, and a
        // lookup at 301000 or later treats it as expired.
        return System.currentTimeMillis() - timestamp < CACHE_DURATION;
    }
    
    private static JSONArray getCachedResponse(String url) {
        // An absent or expired entry is removed from both maps and null is returned, which makes
        // the caller go to the network.
        if (isCacheValid(url)) {
            return responseCache.get(url);
        }
        responseCache.remove(url);
        cacheTimestamps.remove(url);
        return null;
    }
    
    /**
     * The response is stored before its timestamp. A lookup that happens between the two puts
     * finds no timestamp and counts as a miss.
     */
    private static void cacheResponse(String url, JSONArray response) {
        responseCache.put(url, response);
        cacheTimestamps.put(url, System.currentTimeMillis());
    }
    
    private static void throttleRequest() {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastRequest = currentTime - lastRequestTime.get();

        // Example: with the last request 400 ms ago, the thread sleeps 600 ms. If interrupted, it
        // restores the interrupt flag and sends the request early.
        if (timeSinceLastRequest < REQUEST_THROTTLE_MS) {
            try {
                Thread.sleep(REQUEST_THROTTLE_MS - timeSinceLastRequest);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Continue with execution if interrupted - don't block indefinitely
            }
        }
        // The stamp is taken after any sleep, so the spacing runs from the start of one request to
        // the start of the next.
        lastRequestTime.set(System.currentTimeMillis());
    }
    
    private static JSONArray makeOptimizedRequest(String url) throws Exception {
        // Check cache first
        JSONArray cachedResponse = getCachedResponse(url);
        // A cache hit returns the same JSONArray instance every time within the window, so callers
        // must treat it as read-only.
        if (cachedResponse != null) {
            Log.d(TAG, "Using cached response for: " + url);
            return cachedResponse;
        }
        
        // Throttle requests to prevent flooding
        throttleRequest();
        
        // Only the name searches in getPlaylistFromURL and searchRadioStations use this path; the
        // other directory calls go through NetworkHelper.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "432Player/1.0")
                .build();
        
        // execute() blocks the calling worker thread, and try-with-resources closes the response
        // on every path, including the exception paths.
        try (Response response = httpClient.newCall(request).execute()) {
            // Only successful replies are parsed and cached. A body that is not a JSON array
            // throws a JSONException and caches nothing.
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                JSONArray jsonResponse = new JSONArray(responseBody);
                cacheResponse(url, jsonResponse);
                return jsonResponse;
            } else {
                // Non-success codes surface as an exception with the code in its message, and both
                // callers catch it.
                throw new Exception("HTTP request failed: " + response.code());
            }
        }
    }
    
    /**
     * Clean up resources to prevent memory leaks
     */
    public static void cleanup() {
        // Empties both caches, shuts down the client's dispatcher executor and evicts its pooled
        // connections; httpClient itself stays assigned.
        try {
            Log.d(TAG, "Cleaning up StreamingHelper resources");
            
            // Clear caches
            responseCache.clear();
            cacheTimestamps.clear();
            
            // Close HTTP client
            if (httpClient != null && httpClient.dispatcher() != null) {
                // The null checks guard the dispatcher call; an exception anywhere here is logged
                // as an error rather than thrown.
                httpClient.dispatcher().executorService().shutdown();
                httpClient.connectionPool().evictAll();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup", e);
        }
    }
    
    /**
     * Get cache statistics for debugging
     */
    public static String getCacheStats() {
        // The two counts are normally equal because entries are added and removed in pairs; they
        // can briefly differ between the two puts in cacheResponse.
        return String.format("Cache entries: %d, Timestamps: %d", 
                responseCache.size(), cacheTimestamps.size());
    }

}
