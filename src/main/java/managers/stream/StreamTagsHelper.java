package managers.stream;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import java.util.HashSet;
import java.util.Locale;

import managers.background.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import view.pages.RadioPage;

/**
 * Best-effort radio track-metadata extraction for third-party
 * Shoutcast/Icecast stations.
 *
 * Two independent sources:
 *
 *   1. BASS stream tags on the already-open playback channel
 *      (zero network): in-band ICY metadata ({@code StreamTitle='...';}),
 *      OGG comments, and HLS EXTINF titles.
 *
 *   2. Sibling-endpoint probing ("lucky URL probe"): after a few consecutive
 *      polls without a track, guess the station's conventional sibling
 *      metadata endpoints on its own root — Icecast
 *      {@code /status-json.xsl}, Shoutcast {@code /currentsong}, legacy
 *      Shoutcast {@code /7.html}, and AzuraCast {@code /api/nowplaying} —
 *      and try them in order until one returns a parsable title.
 *
 * Probe discipline:
 *   - Probing waits {@code MIN_EMPTY_TAG_POLLS_BEFORE_PROBE} consecutive
 *     empty polls, so a station that merely has not produced a first
 *     metadata block yet is given a chance first.
 *   - At most one HTTP GET per probe type per station per session; a
 *     per-session negative cache stops all future probing attempts for the
 *     station while the app process lives.
 *   - The verified winner is learned persistently (MusicService.localDataBase,
 *     key {@code radio_probe_winner:<stationKey>}) so later polls probe exactly
 *     ONE known endpoint for that station.
 *
 * Every code path is wrapped: any failure simply yields "no track".
 */
public class StreamTagsHelper {

    private static String TAG = "managers.stream.StreamTagsHelper";

    /** A parsed track; an empty {@link #title} means "nothing useful found". */
    public static class TrackInfo {
        public String artist = "";
        public String title = "";
        /** ICY StreamUrl when it starts with "http"; otherwise "". */
        public String imageUrl = "";
        /** The raw single-string form, if built. */
        public String rawStreamTitle = "";
    }

    private static final String PROBE_WINNER_KEY_PREFIX = "radio_probe_winner:";
    private static final String PROBE_ICECAST = "icecast";
    private static final String PROBE_CURRENTSONG = "currentsong";
    private static final String PROBE_7HTML = "7html";
    private static final String PROBE_AZURACAST = "azuracast";

    /** Consecutive empty-tag polls required before any probing happens. */
    private static final int MIN_EMPTY_TAG_POLLS_BEFORE_PROBE = 2;

    /** BASS tag type for HLS #EXTINF segment titles. */
    private static final int TAG_HLS_EXTINF = 81920;

    private static final Object probeLock = new Object();
    private static final HashSet<String> noWinnerThisSession = new HashSet<>();
    private static String lastStationKey = null;
    private static int emptyTagPolls = 0;
    private static boolean probeScanInFlight = false;

    private StreamTagsHelper() {
    }

    // --------------------------------------------------------------------
    // Pure parsing helpers (no Android / BASS dependencies)
    // --------------------------------------------------------------------

    public static boolean hasTrack(TrackInfo info) {
        return info != null && info.title != null && info.title.length() > 0;
    }

    /** Splits a "artist - title" string; title stays empty when there is no "-". */
    public static TrackInfo splitStreamTitle(String raw) {
        TrackInfo info = new TrackInfo();
        try {
            // Null or blank input returns a TrackInfo with every field empty, never null.
            if (raw != null && raw.trim().length() != 0) {
                info.rawStreamTitle = raw.trim();
                // Splits at the first " - " when present, otherwise at the first "-"; a string
                // with no "-" leaves artist and title empty and only sets
                // rawStreamTitle.
                if (raw.contains("-")) {
                    String sep = raw.contains(" - ") ? " - " : "-";
                    info.artist = raw.substring(0, raw.indexOf(sep)).trim();
                    info.title = raw.substring(raw.indexOf(sep) + sep.length()).trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Extracts a named field from an ICY metadata block, e.g.
     * {@code extractIcyField(meta, "StreamTitle")} pulls the value out of
     * {@code StreamTitle='Artist - Title';StreamUrl='http://...';}.
     */
    static String extractIcyField(String rawMeta, String fieldName) {
        if (rawMeta == null) {
            return null;
        }
        try {
            String marker = fieldName + "='";
            int start = rawMeta.indexOf(marker);
            if (start < 0) {
                return null;
            }
            start += marker.length();
            // The value ends at the first "';" after the marker, so a quote inside the value is
            // kept; without a terminator the last quote in the whole block is used instead.
            int end = rawMeta.indexOf("';", start);
            if (end < 0) {
                end = rawMeta.lastIndexOf('\'');
            }
            // An empty value such as StreamTitle=''; and a missing closing quote both give null
            // rather than "".
            if (end <= start) {
                return null;
            }
            return rawMeta.substring(start, end).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // --------------------------------------------------------------------
    // BASS in-band tags (ICY / OGG / HLS EXTINF) - no network
    // --------------------------------------------------------------------

    /**
     * Reads in-band track metadata from the currently open playback channel.
     *
     * @return a populated {@link TrackInfo}, or null when nothing was found.
     */
    public static TrackInfo readFromBassChannel() {
        try {
            int channel = AudioPlayer432.getNetSourceChannel();
            // Both 0 and -1 mean no usable network channel, so no tag lookups are attempted.
            if (channel == 0 || channel == -1) {
                return null;
            }

            // 1) SHOUTcast/ICY in-band metadata (MP3/AAC over plain HTTP)
            try {
                Object icy = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_META);
                if (icy instanceof String) {
                    String rawMeta = (String) icy;
                    String streamTitle = extractIcyField(rawMeta, "StreamTitle");
                    if (streamTitle != null && streamTitle.length() > 0) {
                        TrackInfo info = splitStreamTitle(streamTitle);
                        // A title with no "-" would otherwise be dropped; the whole string becomes
                        // the title and artist stays empty.
                        if (info.title.length() == 0) {
                            info.title = streamTitle.trim();
                        }
                        String streamUrl = extractIcyField(rawMeta, "StreamUrl");
                        // StreamUrl is kept only when it starts with "http", ignoring case; other
                        // values leave imageUrl as "".
                        if (streamUrl != null && streamUrl.toLowerCase(Locale.US).startsWith("http")) {
                            info.imageUrl = streamUrl;
                        }
                        Log.d(TAG, "BASS ICY meta: " + streamTitle);
                        return info;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 2) OGG comments (artist=/title= fields)
            try {
                Object oggTags = BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_OGG);
                String oggTitle = null;
                String oggArtist = null;
                if (oggTags instanceof String[]) {
                    for (String tag : (String[]) oggTags) {
                        if (tag == null) {
                            continue;
                        }
                        String lower = tag.toLowerCase(Locale.US);
                        if (lower.startsWith("artist=")) {
                            // Offsets 7 and 6 are the lengths of "artist=" and "title=". Matching
                            // ignores case, and a later duplicate key overwrites an earlier one.
                            oggArtist = tag.substring(7).trim();
                        } else if (lower.startsWith("title=")) {
                            oggTitle = tag.substring(6).trim();
                        }
                    }
                }
                if (oggTitle != null && oggTitle.length() > 0) {
                    TrackInfo info;
                    if (oggArtist != null && oggArtist.length() > 0) {
                        info = new TrackInfo();
                        info.artist = oggArtist;
                        info.title = oggTitle;
                        info.rawStreamTitle = oggArtist + " - " + oggTitle;
                    } else {
                        info = splitStreamTitle(oggTitle);
                        if (info.title.length() == 0) {
                            info.title = oggTitle;
                        }
                    }
                    Log.d(TAG, "BASS OGG tags: " + info.artist + " - " + info.title);
                    return info;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 3) HLS segment title (#EXTINF)
            try {
                Object hlsMeta = BASS.BASS_ChannelGetTags(channel, TAG_HLS_EXTINF);
                if (hlsMeta instanceof String) {
                    String extInf = (String) hlsMeta;
                    int commaPos = extInf.indexOf(',');
                    // EXTINF holds "duration,title"; only the text after the first comma is used,
                    // and no comma means no title.
                    String extInfTitle = commaPos >= 0 ? extInf.substring(commaPos + 1).trim() : "";
                    if (extInfTitle.length() > 0) {
                        TrackInfo info = splitStreamTitle(extInfTitle);
                        if (info.title.length() == 0) {
                            info.title = extInfTitle;
                        }
                        Log.d(TAG, "BASS HLS EXTINF: " + extInfTitle);
                        return info;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // --------------------------------------------------------------------
    // Sibling-endpoint probing ("lucky URL probe")
    // --------------------------------------------------------------------

    /**
     * Probes the conventional sibling metadata endpoints of a third-party
     * Shoutcast/Icecast stream, but ONLY once in-band tags have been empty for
     * several consecutive polls. Once a winning endpoint has been persisted
     * for the station, only that endpoint is queried.
     *
     * @param context     context for the network request.
     * @param streamPath  the currently playing stream URL.
     * @return a populated {@link TrackInfo} on a probe hit; null otherwise
     *         (nothing to probe, budget exhausted, or no endpoint found).
     */
    public static TrackInfo probeSiblingEndpointsIfWarranted(Context context, String streamPath) {
        try {
            if (context == null || streamPath == null || !streamPath.contains("http")) {
                return null;
            }
            String stationKey = currentStationKey(streamPath);
            if (stationKey == null) {
                return null;
            }

            String knownWinner;
            synchronized (probeLock) {
                // A new station key restarts the empty-poll count, so each station must earn its
                // own run of empty polls before a scan; a repeat call for the same station keeps
                // counting.
                if (!stationKey.equals(lastStationKey)) {
                    lastStationKey = stationKey;
                    emptyTagPolls = 0;
                }
                // Every call counts as an empty poll; callers are expected to reach this only
                // after in-band tags came back empty. With the minimum of 2, the first call for a
                // station returns null and the second may start a scan.
                emptyTagPolls++;

                // A persisted winner skips the poll threshold, the negative cache and the
                // in-flight guard, so a known endpoint is queried on every call, including the
                // first poll after a station change.
                knownWinner = getPersistedWinner(stationKey);
                if (knownWinner == null) {
                    if (noWinnerThisSession.contains(stationKey)) {
                        return null;
                    }
                    if (emptyTagPolls < MIN_EMPTY_TAG_POLLS_BEFORE_PROBE) {
                        return null;
                    }
                    // Only one full scan runs at a time across all stations; a concurrent caller
                    // gets null instead of issuing a duplicate set of GETs.
                    if (probeScanInFlight) {
                        return null;
                    }
                    // Set under the lock and cleared in the finally block below, so an exception
                    // in any probe can never leave scanning blocked.
                    probeScanInFlight = true;
                }
            }

            if (knownWinner != null) {
                // Known-good endpoint: ONE request, no loop.
                return runProbe(context, knownWinner, streamPath);
            }

            try {
                // Full scan, one GET per probe type.
                String[] probeOrder = {
                        PROBE_ICECAST,
                        PROBE_CURRENTSONG,
                        PROBE_7HTML,
                        PROBE_AZURACAST
                };
                for (String probe : probeOrder) {
                    TrackInfo info = runProbe(context, probe, streamPath);
                    if (hasTrack(info)) {
                        Log.d(TAG, "Probe winner for station: " + probe);
                        persistWinner(stationKey, probe);
                        return info;
                    }
                }
                // No winner this session: never probe this station again
                // (until process death resets noWinnerThisSession).
                synchronized (probeLock) {
                    // Added only after all four probes fail; an exception thrown before this point
                    // leaves the station eligible for another scan.
                    noWinnerThisSession.add(stationKey);
                }
                Log.d(TAG, "No sibling endpoint works for this station (session-cached)");
                return null;
            } finally {
                synchronized (probeLock) {
                    probeScanInFlight = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Resets the per-session poll tracking state. */
    public static void clearSession() {
        synchronized (probeLock) {
            lastStationKey = null;
            emptyTagPolls = 0;
        }
    }

    private static TrackInfo runProbe(Context context, String probe, String streamPath) {
        try {
            String base = baseOf(streamPath);
            if (base == null) {
                return null;
            }
            if (PROBE_ICECAST.equals(probe)) {
                // Only the Icecast probe needs the mount path, to pick the matching source among
                // several.
                return probeIcecast(context, base, pathOf(streamPath));
            }
            if (PROBE_CURRENTSONG.equals(probe)) {
                return probeShoutcastCurrentSong(context, base);
            }
            if (PROBE_7HTML.equals(probe)) {
                return probeShoutcast7Html(context, base);
            }
            if (PROBE_AZURACAST.equals(probe)) {
                return probeAzuraCast(context, base);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Icecast: {@code /status-json.xsl} → icestats.source[].title. */
    private static TrackInfo probeIcecast(Context context, String base, String mountPath) {
        try {
            String body = fetchBody(context, base + "/status-json.xsl");
            if (body == null) {
                return null;
            }
            JSONObject icestats = new JSONObject(body).optJSONObject("icestats");
            if (icestats == null) {
                return null;
            }
            JSONArray sources = icestats.optJSONArray("source");
            JSONObject source = null;
            if (sources != null) {
                // Prefer the source whose listenurl matches our mount path.
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject candidate = sources.optJSONObject(i);
                    if (candidate == null) {
                        continue;
                    }
                    String listenUrl = candidate.optString("listenurl", "");
                    // A path of "" or "/" cannot identify a mount, so the first non-null source is
                    // used as the fallback.
                    if (mountPath != null && mountPath.length() > 1
                            && listenUrl.endsWith(mountPath)) {
                        source = candidate;
                        break;
                    }
                    // Remembers the first non-null source while still looking for a listenurl
                    // match further on.
                    if (source == null) {
                        source = candidate;
                    }
                }
            } else {
                // Icecast gives "source" as an object rather than an array when only one source
                // exists.
                source = icestats.optJSONObject("source");
            }
            if (source == null) {
                return null;
            }
            String artist = source.optString("artist", "");
            String title = source.optString("title", "");
            // A literal "null" string is treated as empty, since optString can return it for JSON
            // null.
            if ("null".equalsIgnoreCase(artist)) {
                artist = "";
            }
            if ("null".equalsIgnoreCase(title) || title.length() == 0) {
                return null;
            }
            TrackInfo info;
            if (artist.length() > 0) {
                info = new TrackInfo();
                info.artist = artist;
                info.title = title;
                info.rawStreamTitle = artist + " - " + title;
            } else {
                info = splitStreamTitle(title);
                if (info.title.length() == 0) {
                    info.title = title;
                }
            }
            Log.d(TAG, "Icecast status: " + info.artist + " - " + info.title);
            return info;
        } catch (Exception e) {
            // Not an Icecast station (e.g. non-JSON body): non-event.
            return null;
        }
    }

    /** Shoutcast v2: plain-text one-liner `{base}/currentsong`. */
    private static TrackInfo probeShoutcastCurrentSong(Context context, String base) {
        try {
            String body = fetchBody(context, base + "/currentsong");
            if (body == null) {
                return null;
            }
            String line = body.trim();
            String lower = line.toLowerCase(Locale.US);
            // Bodies over 300 characters, HTML pages and JSON objects are rejected so an error
            // page is never shown as a track.
            if (line.length() == 0 || line.length() > 300
                    || lower.contains("<html") || lower.contains("<!doctype")
                    || lower.startsWith("{")) {
                // HTML error pages, JSON bodies etc. are not
                // a valid plain-text currentsong answer.
                return null;
            }
            TrackInfo info = splitStreamTitle(line);
            if (info.title.length() == 0) {
                info.title = line;
            }
            Log.d(TAG, "Shoutcast currentsong: " + line);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** Legacy Shoutcast: CSV at `{base}/7.html`, song field = last of 7. */
    private static TrackInfo probeShoutcast7Html(Context context, String base) {
        try {
            String body = fetchBody(context, base + "/7.html");
            if (body == null) {
                return null;
            }
            // Tags are stripped before splitting so the CSV fields are read without markup.
            String stripped = body.replaceAll("<[^>]*>", "").trim();
            if (stripped.length() == 0 || stripped.length() > 500) {
                return null;
            }
            // The limit of 7 keeps commas inside the song field: the seventh part holds everything
            // after the sixth comma.
            String[] parts = stripped.split(",", 7);
            if (parts.length < 7) {
                return null;
            }
            String song = parts[6].trim();
            if (song.length() == 0) {
                return null;
            }
            TrackInfo info = splitStreamTitle(song);
            if (info.title.length() == 0) {
                info.title = song;
            }
            Log.d(TAG, "Shoutcast 7.html: " + song);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** AzuraCast: `{base}/api/nowplaying` → now_playing.song artist+title. */
    private static TrackInfo probeAzuraCast(Context context, String base) {
        try {
            String body = fetchBody(context, base + "/api/nowplaying");
            if (body == null) {
                return null;
            }
            String trimmed = body.trim();
            JSONObject root = null;
            // Accepts either a single station object or an array, using the first station in the
            // array.
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                if (array.length() > 0) {
                    root = array.optJSONObject(0);
                }
            } else {
                root = new JSONObject(trimmed);
            }
            if (root == null) {
                return null;
            }
            JSONObject nowPlaying = root.optJSONObject("now_playing");
            JSONObject song = nowPlaying != null ? nowPlaying.optJSONObject("song") : null;
            if (song == null) {
                return null;
            }
            String artist = song.optString("artist", "");
            String title = song.optString("title", "");
            if ("null".equalsIgnoreCase(artist)) {
                artist = "";
            }
            if ("null".equalsIgnoreCase(title) || title.length() == 0) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = artist;
            info.title = title;
            // No separator is added when the artist is empty, so rawStreamTitle is just the title.
            info.rawStreamTitle = (artist.length() > 0 ? artist + " - " : "") + title;
            Log.d(TAG, "AzuraCast nowplaying: " + info.rawStreamTitle);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetchBody(Context context, String url) {
        try {
            String[] response = NetworkHelper.createJSONRequestWithHeaders(
                    context, "GET", url, null, null, 256 * 1024);
            // response[0] carries a status marker and response[1] the body; an "error" marker or
            // an empty body counts as no response.
            if (response != null && !response[0].equalsIgnoreCase("error")
                    && response[1] != null && response[1].length() > 0) {
                return response[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** {@code http://host:port/x/y} → {@code http://host:port} (scheme kept). */
    static String baseOf(String streamUrl) {
        if (streamUrl == null) {
            return null;
        }
        try {
            int schemeEnd = streamUrl.indexOf("://");
            if (schemeEnd < 0) {
                return null;
            }
            // The search starts after "://" so the slashes of the scheme are not taken as the path
            // start.
            int pathStart = streamUrl.indexOf('/', schemeEnd + 3);
            return pathStart >= 0 ? streamUrl.substring(0, pathStart) : streamUrl;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** {@code http://host:port/x/y} → {@code /x/y}; "" when there is none. */
    static String pathOf(String streamUrl) {
        if (streamUrl == null) {
            return null;
        }
        try {
            int schemeEnd = streamUrl.indexOf("://");
            if (schemeEnd < 0) {
                return null;
            }
            int pathStart = streamUrl.indexOf('/', schemeEnd + 3);
            if (pathStart < 0) {
                return "";
            }
            String path = streamUrl.substring(pathStart);
            int queryPos = path.indexOf('?');
            // The query string is cut off so the path can be compared against Icecast listenurl
            // suffixes.
            return queryPos >= 0 ? path.substring(0, queryPos) : path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String currentStationKey(String streamUrl) {
        try {
            // A registered station key is preferred; this keeps winners stable when the stream URL
            // changes for the same station.
            String key = RadioApiRegistrar.stationKeyOf(RadioPage.currentStreamingPlaylistItem);
            if (key != null) {
                return key;
            }
            // No station key for the current item: key by normalized URL.
            String normalized = RadioApiHelper.normalizeStreamUrl(streamUrl);
            if (normalized != null && normalized.length() > 0) {
                // The "url:" prefix keeps URL-derived keys apart from registrar keys in the shared
                // key space.
                return "url:" + normalized;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getPersistedWinner(String stationKey) {
        try {
            String winner = MusicService.localDataBase.getString(PROBE_WINNER_KEY_PREFIX + stationKey);
            if (winner != null && winner.length() > 0) {
                return winner;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void persistWinner(String stationKey, String probe) {
        try {
            // Stored under "radio_probe_winner:" plus the station key and reused across sessions
            // by getPersistedWinner.
            MusicService.localDataBase.putString(PROBE_WINNER_KEY_PREFIX + stationKey, probe);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
