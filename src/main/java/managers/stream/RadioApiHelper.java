package managers.stream;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import managers.audioFx.MediaActionHelper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;

import objects.Constants;
import objects.RadioApiMetadata;
import objects.RadioDisplayRules;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

// The purpose of this class is to be used when playing PUBLIC streams
// and RadioAPI returns information about those streams.
public class RadioApiHelper {

    private static String TAG = RadioApiHelper.class.getName();

    public static String RADIO_API_URL = "https://openapi.streamafrica.cloud/metadata/"; // append to it the stream_id

    // Errors retry logic
    // On failure/when no data returned: first retry after 30 seconds, further retries after 1 minute.
    private static final long FIRST_RETRY_BACKOFF_MS = 30000;  // 30 seconds
    private static final long SECOND_RETRY_BACKOFF_MS = 60000; // 1 minute
    // After this many total failures, stop requesting for the rest of that station session
    // (ICY fallback takes over).
    private static final int MAX_CONSECUTIVE_FAILURES = 3;
    // After this many consecutive successful responses with metadataFound=false (station
    // genuinely has no RadioAPI metadata), fall back to ICY for the session.
    private static final int MAX_CONSECUTIVE_NO_METADATA = 2;
    // Cap how long a request we believe is in flight can block new requests.
    private static final long FETCH_WATCHDOG_MS = 90 * 1000L;

    // Polling for live metadata is ready for its next cycle (clamped into this band
    // based on the API's own song timing info when available).
    private static final long MIN_POLL_INTERVAL_MS = 10 * 1000L;
    private static final long BASE_POLL_INTERVAL_MS = 15 * 1000L;
    private static final long MAX_POLL_INTERVAL_MS = 30 * 1000L;

    // Cap error counter for current on-air station session.
    private static int consecutiveFailures = 0;
    // Count of consecutive responses with metadataFound=false for current station session.
    private static int consecutiveNoMetadata = 0;
    // Keep last got value (since maybe it has not changed yet on API side for hours).
    private static volatile RadioApiMetadata currentMetadata = null;
    // Stream id bound to current metadata/errors.
    private static String currentStreamId = null;
    // True after repeated failures / no-metadata for this station: polling switches to
    // standard ICY for the rest of this station session.
    private static boolean icyFallbackActive = false;
    // Real epoch ms of the next allowed fetch.
    private static long nextAllowedFetchTime = 0;
    // True while a metadata request is running.
    private static boolean fetchInFlight = false;
    private static long fetchStartTime = 0;

    // The JSON mapping is loaded from assets.
    // Content is:
    // -> { "version": X, "endpoints": [ { "stationuuid": ..., "stream_id": ..., "urls": [...] } ] }
    private static final String MAPPING_ASSET_NAME = "radioapi_endpoints.json";
    private static JSONArray mappingEndpoints = null;
    private static boolean mappingLoadAttempted = false;
    private static final Object stateLock = new Object();

    /**
     * The constructor is private because all state is static and shared process-wide.
     */
    private RadioApiHelper() {}

    // Only call this if we want to allow the RadioAPI service to work at the same time as the
    // regular direct ICY service for updated radio metadata.
    // When no stream_id is known for the station, an auto registration attempt is scheduled.
    //
    // Returns true if this helper took ownership of the callback flow (handles its own
    // continueLoad when done), false when the regular ICY flow should continue.
    public static boolean loadRadioApiMetaDataIfPossible(final Context context,
                                                         final StreamingPlaylistItem streamingPlaylistItem,
                                                         final MusicCallback musicCallback) {
        try {
            if (context == null || musicCallback == null) {
                return false;
            }

            // Find the stream_id for this playlist item (seed list first, then learned list).
            String streamId = findStreamId(context, streamingPlaylistItem);

            // Returning false leaves the normal ICY flow in charge. The registration attempt only
            // schedules work and does not block this call.
            if (streamId == null || streamId.length() == 0) {
                // No known match for this station at all, schedule a learning attempt,
                // normal ICY flow continues.
                RadioApiRegistrar.scheduleAutoRegistrationIfNeeded(context, streamingPlaylistItem);
                return false;
            }

            final String finalStreamId = streamId;
            final MusicCallback finalMusicCallback = musicCallback;
            int generation = 0;
            boolean useCachedOnly = false;

            synchronized (stateLock) {
                // New station arrived, drop everything from the previous session.
                if (!finalStreamId.equals(currentStreamId)) {
                    Log.d(TAG, "New RadioAPI session for stream_id: " + finalStreamId);
                    // A different stream_id starts a new session. Counters, fallback, cached
                    // metadata and the fetch schedule all go back to zero before the new id is
                    // stored.
                    resetSessionStateLocked();
                    currentStreamId = finalStreamId;
                }

                // Once a session has fallen back, every call returns false until the station
                // changes or clear() is called. The ICY flow then stays in charge.
                if (icyFallbackActive) {
                    Log.d(TAG, "RadioAPI session fell back to ICY, use existing flow");
                    return false;
                }

                long nowTime = System.currentTimeMillis();

                // Watchdog - a request that never came back must not block fetching forever.
                if (fetchInFlight && (nowTime - fetchStartTime) > FETCH_WATCHDOG_MS) {
                    Log.d(TAG, "RadioAPI fetch watchdog fired, abandoning stuck request");
                    fetchInFlight = false;
                }

                // Not yet time to pull again, or a request is already running -> just
                // refresh with the current data (UI gets its normal refresh call).
                if (fetchInFlight || nowTime < nextAllowedFetchTime) {
                    useCachedOnly = true;
                    Log.d(TAG, "RadioAPI poll skipped (fresh), next in: " + (nextAllowedFetchTime - nowTime) + "ms");
                } else {
                    fetchInFlight = true;
                    fetchStartTime = nowTime;
                    // Each started fetch gets a new generation number. Only the response carrying
                    // the latest number may write session state. The counter is shared across
                    // stations and never reset.
                    generation = ++fetchGeneration;
                }
            }

            if (useCachedOnly) {
                // Even a skipped poll answers the callback. The caller gets a RADIO_DATA_CHANGED
                // refresh with the cached values, and true means ICY must not run as well.
                finalMusicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
                return true;
            }

            final int finalGeneration = generation;
            Runnable myRunnable = new Runnable() {
                public void run() {
                    fetchMetadata(context, finalStreamId, finalGeneration, finalMusicCallback);
                }
            };
            ThreadPoolManager.getThreadPoolManager().runTask(myRunnable);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // Network call only path.
    private static void fetchMetadata(final Context context, final String streamId,
                                      final int generation, final MusicCallback musicCallback) {
        RadioApiMetadata fetched = null;
        boolean fetchOk = false;

        try {
            // Locale for the server-side "relative_time" history field.
            String localeLang = Locale.getDefault().getLanguage();
            // This gives the language code only, such as "fr", for the server-side relative_time
            // text. An empty code defaults to "en".
            if (localeLang == null || localeLang.length() == 0) {
                localeLang = "en";
            }

            // For example, stream id "abc" with locale "fr" gives the base url followed by
            // "abc?history=true&locale=fr".
            String urlToUse = RADIO_API_URL + streamId + "?history=true&locale=" + URLEncoder.encode(localeLang, "UTF-8");
            Log.d(TAG, "fetchMetadata: " + urlToUse);

            // A normal GET request is fine for this one.
            String[] result = NetworkHelper.createGETRequest(context, urlToUse, null);

            // result[0] carries a status, where "error" means failure, and result[1] carries the
            // body. A null result, an "error" status or an empty body all count as a failure
            // below.
            if (result != null && !result[0].equalsIgnoreCase("error")) {
                if (result[1] != null && result[1].length() > 0) {
                    JSONObject jsonTrack = new JSONObject(result[1]);

                    // A JSON body whose "status" is "error" counts as a failure. Any other JSON
                    // body counts as success, even when metadataFound is false.
                    if ("error".equalsIgnoreCase(jsonTrack.optString("status"))) {
                        Log.d(TAG, "RadioAPI error response: " + jsonTrack.optString("message"));
                    } else {
                        fetched = parseMetadata(jsonTrack);
                        fetchOk = true;
                    }
                } else {
                    Log.d(TAG, "No result from RadioAPI..");
                }
            } else {
                Log.d(TAG, "No result from RadioAPI..");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean useIcyFallback = false;

        synchronized (stateLock) {
            // A newer request was started meanwhile, drop this response.
            if (generation != fetchGeneration) {
                Log.d(TAG, "Stale RadioAPI response (fetch superseded), dropping");
                return;
            }

            fetchInFlight = false;

            // Station changed while request was in-flight - drop this response.
            if (currentStreamId == null || !currentStreamId.equals(streamId)) {
                Log.d(TAG, "Stale RadioAPI response (station changed), dropping");
                return;
            }

            long nowTime = System.currentTimeMillis();

            if (fetchOk && fetched != null) {
                consecutiveFailures = 0;

                // Only a response with metadataFound resets the no-metadata count. Failures and
                // no-metadata responses are counted separately, and each can trigger the fallback
                // on its own.
                if (fetched.metadataFound) {
                    consecutiveNoMetadata = 0;

                    // Next poll timing: when the API says the song length, aim to poll a couple
                    // of seconds after it ends, otherwise the base interval. Clamped either way.
                    long nextDelay = BASE_POLL_INTERVAL_MS;

                    if (fetched.songFound && fetched.remaining > 0) {
                        // remaining is in seconds, and polling is aimed 2 s past the song end.
                        // With remaining=20 this gives 22000 ms. With remaining=5 it gives 7000,
                        // raised to 10000. With remaining=100 it gives 102000, capped at 30000.
                        nextDelay = (fetched.remaining + 2) * 1000L;

                        if (nextDelay < MIN_POLL_INTERVAL_MS) {
                            nextDelay = MIN_POLL_INTERVAL_MS;
                        } else if (nextDelay > MAX_POLL_INTERVAL_MS) {
                            nextDelay = MAX_POLL_INTERVAL_MS;
                        }
                    }

                    nextAllowedFetchTime = nowTime + nextDelay;
                    currentMetadata = fetched;

                    Log.d(TAG, "RadioAPI ok: " + fetched.artist + " - " + fetched.song
                            + ", next poll in " + nextDelay + "ms");
                } else {
                    // Server is fine but station has no RadioAPI metadata for it. Keep any
                    // previous metadata, normal cadence, and eventually fall back to ICY
                    // entirely for this session.
                    consecutiveNoMetadata++;
                    // With metadataFound=false the normal 15 s cadence is kept. Two such replies
                    // in a row switch the session to ICY.
                    nextAllowedFetchTime = nowTime + BASE_POLL_INTERVAL_MS;

                    Log.d(TAG, "RadioAPI metadataFound=false #" + consecutiveNoMetadata);

                    if (consecutiveNoMetadata >= MAX_CONSECUTIVE_NO_METADATA) {
                        Log.d(TAG, "Stream has no RadioAPI metadata, fall back to ICY (keeping history)");
                        icyFallbackActive = true;
                    }

                    // Earlier metadata with a song wins. A no-metadata result is stored only when
                    // the cache is empty, so its history can still be shown.
                    if (currentMetadata == null) {
                        // Keep at least this result (e.g. its history) when nothing is cached yet.
                        currentMetadata = fetched;
                    }
                }
            } else {
                consecutiveFailures++;
                // First miss retries after 30 seconds, further misses back off to 1 minute.
                long backoff = (consecutiveFailures > 1) ? SECOND_RETRY_BACKOFF_MS : FIRST_RETRY_BACKOFF_MS;
                nextAllowedFetchTime = nowTime + backoff;

                Log.d(TAG, "RadioAPI failure #" + consecutiveFailures);

                if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                    Log.d(TAG, "Too many RadioAPI failures, fall back to ICY for this session");
                    icyFallbackActive = true;
                }
            }

            // The flag is copied while the lock is held, so the path chosen below matches the
            // state this response produced.
            useIcyFallback = icyFallbackActive;
        }

        // Applied only for real metadata. A metadataFound=false result may be cached for its
        // history, but it never overwrites the playing item's title or artist.
        if (fetchOk && fetched != null && fetched.metadataFound) {
            // Also keep Constants.selectedSongToPlay + cover art in sync.
            applyMetadataToSelectedSong(fetched);

            try {
                MediaActionHelper.refreshRadioSessionProgress(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Done metadata fetch for this station on-air session, continue with the update.
        try {
            // The fallback check wins over continueLoad. When this response tripped the fallback,
            // the ICY helper runs instead, and the UI refresh goes through that flow.
            if (useIcyFallback) {
                // Continue with own ICY implementation instead.
                StreamingHelper.loadExtraRadioMetaDataIfNeeded(context, musicCallback);
            } else {
                Log.d(TAG, "Update radio with RadioAPI data on station");
                musicCallback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // It directly loads values into the current playlist item which the UI uses.
    private static void applyMetadataToSelectedSong(RadioApiMetadata metadata) {
        try {
            if (Constants.selectedSongToPlay == null) {
                return;
            }

            // Title.
            if (metadata.song != null && metadata.song.length() > 0) {
                Constants.selectedSongToPlay.setTitle(metadata.song);
            }

            // Artist.
            if (metadata.artist != null && metadata.artist.length() > 0) {
                Constants.selectedSongToPlay.setArtist(metadata.artist);
            }

            // Album -> falls back to the artist name when no album is sent.
            if (metadata.album != null && metadata.album.length() > 0) {
                Constants.selectedSongToPlay.setAlbum(metadata.album);
            } else if (metadata.artist != null && metadata.artist.length() > 0) {
                Constants.selectedSongToPlay.setAlbum(metadata.artist);
            }

            // Genre.
            if (metadata.genre != null && metadata.genre.length() > 0) {
                Constants.selectedSongToPlay.setGenre(metadata.genre);
            }

            // Cover art: resolve via the song's ICY key when a song is known, else use the artwork link directly.
            if (metadata.songFound && metadata.song != null && metadata.song.length() > 0) {
                // The artwork link is passed in both url slots, and the cover is keyed by the song
                // and artist.
                StreamingHelper.applySongCover(RadioDisplayRules.icyKey(metadata.song, metadata.artist),
                        metadata.artworkUrl, metadata.artworkUrl);
            } else if (metadata.artworkUrl != null && metadata.artworkUrl.length() > 0) {
                // A plain http artwork link is rewritten to https before it is stored.
                Constants.selectedSongToPlay.setAlbumArtLink(metadata.artworkUrl.replace("http:", "https:"));
            }

            // This is cleared on every apply, so whatever is displayed is rebuilt from the updated
            // item.
            Constants.selectedSongToPlay.setAlbumArtForDisplay(null);

            Log.d(TAG, "title: " + metadata.song);
            Log.d(TAG, "artist: " + metadata.artist);
            Log.d(TAG, "album: " + metadata.album);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Parse single /metadata/:stream_id result object into the common class.
    static RadioApiMetadata parseMetadata(JSONObject jsonTrack) {
        RadioApiMetadata metadata = new RadioApiMetadata();

        try {
            metadata.stationName = optCleanString(jsonTrack, "name");
            metadata.bitrate = jsonTrack.optInt("bitrate", 0);
            metadata.format = optCleanString(jsonTrack, "format");

            metadata.artist = optCleanString(jsonTrack, "artist");
            metadata.song = optCleanString(jsonTrack, "song");
            metadata.album = optCleanString(jsonTrack, "album");
            metadata.genre = optCleanString(jsonTrack, "genre");
            metadata.artworkUrl = optCleanString(jsonTrack, "artwork");
            metadata.year = jsonTrack.optInt("year", 0);

            metadata.duration = jsonTrack.optInt("duration", 0);
            metadata.elapsed = jsonTrack.optInt("elapsed", 0);
            metadata.remaining = jsonTrack.optInt("remaining", 0);

            metadata.time = optCleanString(jsonTrack, "time");
            metadata.streamLink = optCleanString(jsonTrack, "stream");
            metadata.lyrics = optCleanString(jsonTrack, "lyrics");
            metadata.bio = optCleanString(jsonTrack, "bio");
            // "bio" is preferred, and "artist_bio" is read only when "bio" is missing, null or
            // "null". This relies on optCleanString never returning null.
            if (metadata.bio.length() == 0) {
                metadata.bio = optCleanString(jsonTrack, "artist_bio");
            }

            metadata.explicit = jsonTrack.optBoolean("explicit", false);
            metadata.songFound = jsonTrack.optBoolean("songFound", false);
            metadata.metadataFound = jsonTrack.optBoolean("metadataFound", false);

            // The local receive time anchors the elapsed estimates made later in getTrackTimeLine
            // and related methods.
            metadata.fetchedAt = System.currentTimeMillis();

            // Recent history list (only present when "history=true" was requested at request time).
            JSONArray jsonHistory = jsonTrack.optJSONArray("history");

            if (jsonHistory != null) {
                // Non-object history items are skipped, and the order of the remaining entries is
                // kept.
                for (int i = 0; i < jsonHistory.length(); i++) {
                    JSONObject jsonEntry = jsonHistory.optJSONObject(i);

                    if (jsonEntry == null) {
                        continue;
                    }

                    RadioApiMetadata.HistoryEntry entry = new RadioApiMetadata.HistoryEntry();
                    entry.artist = optCleanString(jsonEntry, "artist");
                    entry.song = optCleanString(jsonEntry, "song");
                    entry.timestampUtc = optCleanString(jsonEntry, "timestamp");
                    entry.relativeTime = optCleanString(jsonEntry, "relative_time");
                    entry.artworkUrl = optCleanString(jsonEntry, "artwork");

                    metadata.history.add(entry);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return metadata;
    }

    // Parse questionable strings from the API like "null" etc.
    private static String optCleanString(JSONObject jsonObject, String key) {
        String result = "";

        try {
            // A JSON null, a missing key or the literal text "null" in any case all become "".
            // Callers can test length() without a null check.
            if (jsonObject == null || jsonObject.isNull(key)) {
                return result;
            }

            String value = jsonObject.optString(key, "");

            if ("null".equalsIgnoreCase(value)) {
                return result;
            }

            result = value;
        } catch (Exception e) {
        }

        return result;
    }

    // Try to find the stream_id for player radio entry, from the seed mapping table first,
    // then from locally learned registrations.
    public static String findStreamId(Context context, StreamingPlaylistItem streamingPlaylistItem) {
        String result = null;

        try {
            if (streamingPlaylistItem == null) {
                return result;
            }

            // 1) Pre seeded mapping asset file search.
            result = findMappedStreamId(context, streamingPlaylistItem);

            if (result != null) {
                return result;
            }

            // 2) Saved learned match locally.
            result = RadioApiRegistrar.findLearnedStreamId(streamingPlaylistItem);

            if (result != null) {
                Log.d(TAG, "RadioAPI match from learned registrations: " + result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String findMappedStreamId(Context context, StreamingPlaylistItem streamingPlaylistItem) {
        try {
            loadMappingIfNeeded(context);

            JSONArray localEndpoints = null;

            // The reference is read under the lock and the scan runs outside it. setMapping swaps
            // the array instead of editing it.
            synchronized (stateLock) {
                localEndpoints = mappingEndpoints;
            }

            if (localEndpoints == null || localEndpoints.length() == 0) {
                return null;
            }

            String itemId = streamingPlaylistItem.getId();
            String itemUrl = normalizeStreamUrl(streamingPlaylistItem.getItemUrl());

            for (int i = 0; i < localEndpoints.length(); i++) {
                JSONObject jsonEndpoint = localEndpoints.optJSONObject(i);

                if (jsonEndpoint == null) {
                    continue;
                }

                String streamId = jsonEndpoint.optString("stream_id", "");

                if (streamId.length() == 0) {
                    continue;
                }

                // 1) Best match - stationuuid is the same as playlist item id on the PLAYER side.
                String stationUuid = jsonEndpoint.optString("stationuuid", "");

                // Endpoints are scanned in order, and each endpoint checks its uuid and then its
                // urls. An earlier endpoint matching by url is returned before a later endpoint
                // that would match by uuid.
                if (stationUuid.length() > 0 && itemId != null && stationUuid.equalsIgnoreCase(itemId)) {
                    Log.d(TAG, "RadioAPI match by stationuuid: " + stationUuid);
                    return streamId;
                }

                // 2) Fallback - compare stream urls (http/https and slash differences ignored).
                if (itemUrl == null || itemUrl.length() == 0) {
                    continue;
                }

                JSONArray jsonEndpointUrls = jsonEndpoint.optJSONArray("urls");

                if (jsonEndpointUrls == null) {
                    continue;
                }

                for (int j = 0; j < jsonEndpointUrls.length(); j++) {
                    String normalizedEndpointUrl = normalizeStreamUrl(jsonEndpointUrls.optString(j, ""));

                    if (urlsMatch(itemUrl, normalizedEndpointUrl)) {
                        Log.d(TAG, "RadioAPI match by url: " + normalizedEndpointUrl);
                        return streamId;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Normalize urls so minor differences still match, lowercase scheme+host, strip default
    // ports (:80 for http / :443 for https) and trailing slashes.
    // Path casing is left untouched.
    static String normalizeStreamUrl(String url) {
        if (url == null) {
            return null;
        }

        try {
            String result = url.trim();

            if (result.length() == 0) {
                return null;
            }

            // A string without "://" skips host handling and only loses its trailing slashes. For
            // example, "example.com:80/live/" stays "example.com:80/live".
            int schemeEnd = result.indexOf("://");

            if (schemeEnd >= 0) {
                String scheme = result.substring(0, schemeEnd).toLowerCase(Locale.US);
                String rest = result.substring(schemeEnd + 3);

                int pathStart = rest.indexOf('/');
                String hostAndPort = rest;
                String path = "";

                if (pathStart >= 0) {
                    hostAndPort = rest.substring(0, pathStart);
                    path = rest.substring(pathStart);
                }

                hostAndPort = hostAndPort.toLowerCase(Locale.US);

                if (scheme.equals("http") && hostAndPort.endsWith(":80")) {
                    hostAndPort = hostAndPort.substring(0, hostAndPort.length() - 3);
                } else if (scheme.equals("https") && hostAndPort.endsWith(":443")) {
                    hostAndPort = hostAndPort.substring(0, hostAndPort.length() - 4);
                }

                result = scheme + "://" + hostAndPort + path;
            }

            // Drop possible trailing slashes.
            while (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is reached only on an exception, and it returns the raw input.
        return url;
    }

    // Compare two already normalized urls, match both as-is or without their scheme at all.
    static boolean urlsMatch(String normalizedA, String normalizedB) {
        try {
            if (normalizedA == null || normalizedB == null) {
                return false;
            }

            if (normalizedA.length() == 0 || normalizedB.length() == 0) {
                return false;
            }

            if (normalizedA.equals(normalizedB)) {
                return true;
            }

            String strippedA = stripScheme(normalizedA);
            String strippedB = stripScheme(normalizedB);

            return strippedA.equals(strippedB);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static String stripScheme(String url) {
        int schemeEnd = url.indexOf("://");

        if (schemeEnd >= 0) {
            return url.substring(schemeEnd + 3);
        }

        return url;
    }

    // Load the mapping file from assets the first time it is needed, caching for the lifetime
    // of the app instance.
    private static void loadMappingIfNeeded(Context context) {
        synchronized (stateLock) {
            if (mappingLoadAttempted) {
                return;
            }

            // The flag is set before the read, so a missing or broken asset is tried only once per
            // process and is not retried on each lookup.
            mappingLoadAttempted = true;

            try {
                InputStream inputStream = context.getAssets().open(MAPPING_ASSET_NAME);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                inputStream.close();

                // The whole asset is read into memory and decoded as UTF-8. The loop stops when
                // read returns -1 at end of stream.
                JSONObject jsonMapping = new JSONObject(outputStream.toString("UTF-8"));
                mappingEndpoints = jsonMapping.optJSONArray("endpoints");

                Log.d(TAG, "Loaded RadioAPI mapping version " + jsonMapping.optInt("version", 0)
                        + ", endpoints: " + (mappingEndpoints != null ? mappingEndpoints.length() : 0));

            } catch (Exception e) {
                // Not fatal - service simply will not use radioapi data, normal flow takes over.
                e.printStackTrace();
                mappingEndpoints = null;
            }
        }
    }

    // Replaces the mapping with the given JSON, the asset mapping is not loaded anymore afterwards.
    public static void setMapping(JSONObject jsonParam) {
        synchronized (stateLock) {
            try {
                // Setting the flag stops loadMappingIfNeeded from later overwriting this mapping
                // with the asset. A null argument or a missing "endpoints" key leaves no mapping,
                // so no uuid or url lookup matches.
                mappingLoadAttempted = true;
                mappingEndpoints = (jsonParam != null) ? jsonParam.optJSONArray("endpoints") : null;
                Log.d(TAG, "RadioAPI mapping replaced, endpoints: " + (mappingEndpoints != null ? mappingEndpoints.length() : 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Returns the cached metadata for currently playing station.
    public static RadioApiMetadata getCurrentMetadata() {
        return currentMetadata;
    }

    // True while RadioAPI feeds displayed metadata for the current station session.
    static boolean isEnrichingViaApi() {
        synchronized (stateLock) {
            return currentStreamId != null && !icyFallbackActive;
        }
    }

    // Publishes locally enriched metadata, only when no RadioAPI session is leading.
    static boolean publishLocalEnrichment(RadioApiMetadata enriched) {
        synchronized (stateLock) {
            // This is the same test as isEnrichingViaApi. While a RadioAPI session is active and
            // has not fallen back, local enrichment is refused so it cannot overwrite API data.
            if (currentStreamId != null && !icyFallbackActive) {
                return false; // RadioAPI session leads
            }

            currentMetadata = enriched;
            return true;
        }
    }

    // Returns a readable "genre • year" style line,
    // empty string if metadata is not available.
    public static String getNowPlayingExtraLine() {
        String result = "";

        try {
            // The volatile field is read once into a local, so all checks below see the same
            // snapshot even if a fetch replaces it meanwhile.
            RadioApiMetadata snapshot = currentMetadata;

            if (snapshot == null || !snapshot.metadataFound) {
                return result;
            }

            StringBuilder builder = new StringBuilder();

            if (snapshot.genre != null && snapshot.genre.length() > 0) {
                builder.append(snapshot.genre);
            }

            if (snapshot.year > 0) {
                if (builder.length() > 0) {
                    // The separator appears only when both parts exist. Genre "Jazz" and year 1999
                    // give "Jazz • 1999", year only gives "1999", and genre only gives "Jazz".
                    builder.append(" \u2022 ");
                }
                builder.append(snapshot.year);
            }

            result = builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Returns a running "elapsed / duration" (eg. "1:48 / 3:28") line based on the latest snapshot,
    // prefixed with "~" when the elapsed time is estimated.
    // Empty string when there is no reliable metadata / or unknown track length.
    public static String getTrackTimeLine() {
        String result = "";

        try {
            RadioApiMetadata snapshot = currentMetadata;

            if (snapshot == null || !snapshot.metadataFound || !snapshot.songFound || snapshot.duration <= 0) {
                return result;
            }

            // Elapsed is the server value plus the time since fetch. With elapsed=100 s fetched 8
            // s ago and duration=208, this shows "1:48 / 3:28".
            long elapsedSeconds = snapshot.elapsed + ((System.currentTimeMillis() - snapshot.fetchedAt) / 1000);

            if (elapsedSeconds < 0) {
                elapsedSeconds = 0;
            }

            if (snapshot.elapsedIsEstimated) {
                // An estimated time past the end hides the line, where a server-reported time is
                // instead held at the full length below.
                if (elapsedSeconds >= snapshot.duration) {
                    return "";
                }

                result = "~" + formatTrackTime(elapsedSeconds) + " / " + formatTrackTime(snapshot.duration);
                return result;
            }

            if (elapsedSeconds > snapshot.duration) {
                // If track end reached before new info arrived, just show full length.
                elapsedSeconds = snapshot.duration;
            }

            result = formatTrackTime(elapsedSeconds) + " / " + formatTrackTime(snapshot.duration);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String formatTrackTime(long totalSeconds) {
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        // Seconds are zero-padded and minutes are not. 208 gives "3:28" and 65 gives "1:05".
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    // Current track duration (ms) if cached metadata is valid,
    // return -1 if track length is not available.
    public static long getKnownDurationMs() {
        long result = -1;

        try {
            RadioApiMetadata snapshot = currentMetadata;

            // duration is in seconds, and 208 gives 208000 ms. The same validity rules as
            // getTrackTimeLine apply, so the two stay consistent.
            if (snapshot == null || !snapshot.metadataFound || !snapshot.songFound || snapshot.duration <= 0) {
                return result;
            }

            if (snapshot.elapsedIsEstimated) {
                long elapsed = snapshot.elapsed + ((System.currentTimeMillis() - snapshot.fetchedAt) / 1000);

                if (elapsed >= snapshot.duration) {
                    // Estimated timing has run past the track length.
                    return -1;
                }
            }

            result = snapshot.duration * 1000L;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Estimated elapsed time (ms) of the current track (see getKnownDurationMs() for details).
    public static long getEstimatedElapsedMs() {
        long result = -1;

        try {
            RadioApiMetadata snapshot = currentMetadata;

            if (snapshot == null || !snapshot.metadataFound || !snapshot.songFound || snapshot.duration <= 0) {
                return result;
            }

            long elapsedSeconds = snapshot.elapsed + ((System.currentTimeMillis() - snapshot.fetchedAt) / 1000);

            if (elapsedSeconds < 0) {
                elapsedSeconds = 0;
            }

            // As in getKnownDurationMs, an estimate that has run past the end yields -1 rather
            // than a clamped value.
            if (snapshot.elapsedIsEstimated && elapsedSeconds >= snapshot.duration) {
                // Estimated timing has run past the track length.
                return -1;
            }

            if (elapsedSeconds > snapshot.duration) {
                elapsedSeconds = snapshot.duration;
            }

            result = elapsedSeconds * 1000L;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Short "x minutes ago" style text for history entries,
    // falls back to the relative time text from the api.
    public static String formatRelativeTime(RadioApiMetadata.HistoryEntry entry) {
        String result = "";

        try {
            if (entry == null) {
                return result;
            }

            // Prefer parsing the utc timestamp.
            if (entry.timestampUtc != null && entry.timestampUtc.length() >= 19) {
                // Only the first 19 characters are parsed as UTC, so suffixes such as fractions or
                // a zone marker are ignored. Shorter or unparseable values fall through to the API
                // text.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date parsedDate = simpleDateFormat.parse(entry.timestampUtc.substring(0, 19));

                if (parsedDate != null) {
                    long time = parsedDate.getTime();
                    long nowMs = System.currentTimeMillis();

                    // Timestamps in the future are clamped to now.
                    if (time > nowMs) {
                        time = nowMs;
                    }

                    // This is rounded to whole minutes, so anything under a minute old reads as
                    // the "0 minutes ago" style text of the platform.
                    return DateUtils.getRelativeTimeSpanString(time, nowMs, DateUtils.MINUTE_IN_MILLIS).toString();
                }
            }

        } catch (Exception e) { }

        // Parse errors and short timestamps end up here, where the server's localized
        // relative_time is used, or "" if it is missing.
        if (entry.relativeTime != null) {
            result = entry.relativeTime;
        }

        return result;
    }

    // Ends the current RadioAPI session.
    public static void clear() {
        // Clearing the stream id makes the next load start a new session, even for the same
        // station, and makes isEnrichingViaApi false.
        synchronized (stateLock) {
            Log.d(TAG, "clear RadioAPI session");
            resetSessionStateLocked();
            currentStreamId = null;
        }

        // Clear the session state of the related enrichment helpers too.
        RadioApiRegistrar.cancelPending();
        // The helpers are reset outside stateLock, so their own locking never nests inside this
        // one.
        RadioEnrichmentHelper.clearSession();
        StreamTagsHelper.clearSession();
        StreamingHelper.clearCoverSession();
    }

    /**
     * The caller must hold stateLock. currentStreamId is kept here, so the caller decides whether
     * the session ends or is rebound. fetchGeneration is not reset, so in-flight responses stay
     * stale.
     */
    private static void resetSessionStateLocked() {
        currentMetadata = null;
        consecutiveFailures = 0;
        consecutiveNoMetadata = 0;
        icyFallbackActive = false;
        nextAllowedFetchTime = 0;
        fetchInFlight = false;
    }

    // Generation counter - ensures a result from a request that was superseded
    // can never write old results into current station session state.
    private static int fetchGeneration = 0;
}
