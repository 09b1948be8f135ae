package managers.stream;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import managers.background.LyricsScraper;
import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;
import managers.callbacks.MusicCallback;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.LookupText;
import objects.RadioApiMetadata;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Client now-playing enrichment for arbitrary streams. After a track
 * change is detected, we look up the ICY "artist - title" on Deezer's
 * public search API and iTunes' public Search API, keep only the details
 * from MATCHING hits (title, album, artwork, duration, year, genre),
 * re-apply them to the selected song, and publish a radio-shaped
 * RadioApiMetadata. The elapsed time is published as 0 and marked as
 * estimated, anchored at the device-clock detection time.
 */
public class RadioEnrichmentHelper {

	private static String TAG = "managers.stream.RadioEnrichmentHelper";

	private static final int MEMORY_CACHE_MAX = 200;
	private static final int HISTORY_MAX = 20;
	private static final String PERSISTENT_CACHE_KEY = "radio_enrichment_cache_v2";
	private static final String LEGACY_CACHE_KEY = "radio_enrichment_cache";
	private static final String HISTORY_KEY_PREFIX = "radio_local_history:";

	private static String lastStationKey = null;
	private static String lastTrackKey = null;
	// device-clock time the current track was detected
	private static long lastTrackDetectedAt = 0;
	// the match applied to the current track (re-applied when the same
	// track is re-sent)
	private static JSONObject lastAppliedMatch = null;
	private static LinkedHashMap<String, JSONObject> trackCache = null;
	// bumped on every track change; in-flight lookups from older tracks
	// discard their result instead of applying it late
	private static int enrichGeneration = 0;
	private static final Object enrichLock = new Object();

	private RadioEnrichmentHelper() {}

	/*
	 * entry point for ICY track data. Skipped while the Radio API enriches
	 * the station, when no station key can be derived, or when the ICY
	 * split isn't credible enough to look up.
	 */
	public static void onIcyTrackData(Context context, StreamingPlaylistItem currentPlayingRadioTrack, String icyArtist, String icyTitle, MusicCallback callback) {
		try {
			if(context == null || callback == null) {
				return;
			}
			//radio API station metadata always wins
			if(RadioApiHelper.isEnrichingViaApi()) {
				return;
			}
			final String stationKey = stationKeyOf(currentPlayingRadioTrack);
			if(stationKey == null) {
				return;
			}
			if(!LyricsScraper.isLookupViable(icyArtist, icyTitle)) {
				Log.d(TAG, "ICY data too weak to enrich: '" + icyArtist + "' - '" + icyTitle + "'");
				return;
			}

			final String trackKey = trackKeyOf(icyArtist, icyTitle);
			final long detectedAt;
			final int generation;
			final JSONObject cachedMatch;
			synchronized(enrichLock) {
				// The same station and normalized track re-sent is not a new track. The detection
				// time and generation stay put, so a lookup still in flight for it is not
				// discarded.
				if(stationKey.equals(lastStationKey) && trackKey.equals(lastTrackKey)) {
					//same track re-sent; keep it applied under any rebuild
					reapplyMatchToSelectedSong(lastAppliedMatch);
					return;
				}
				Log.d(TAG, "ICY track changed: " + icyArtist + " - " + icyTitle);
				lastStationKey = stationKey;
				lastTrackKey = trackKey;
				detectedAt = System.currentTimeMillis();
				lastTrackDetectedAt = detectedAt;
				// Cleared before the new lookup so a re-send of this track does not re-apply the
				// previous track's match.
				lastAppliedMatch = null;
				enrichGeneration++;
				generation = enrichGeneration;

				loadTrackCacheLocked();
				// Keys are normalized artist|title and carry no station, so a hit or miss cached
				// on one station serves every station.
				cachedMatch = trackCache.get(trackKey);
			}

			//the ICY track lands in the local history immediately even when
			//the detail lookup hasn't answered yet
			appendLocalHistory(stationKey, icyArtist, icyTitle, null, detectedAt);
			publishMetadata(stationKey, icyArtist, icyTitle, null, detectedAt);

			if(cachedMatch != null) {
				// A cached miss marker means a source answered with no credible hit earlier. No
				// network call is made, and the plain ICY display stands.
				if(cachedMatch.optBoolean("miss", false)) {
					Log.d(TAG, "Enrichment cache: known miss, plain ICY display");
					return;
				}
				Log.d(TAG, "Enrichment cache hit: " + trackKey);
				// A cache hit is applied without calling callback.continueLoad; only the
				// background lookup path below triggers that callback.
				applyMatch(stationKey, icyArtist, icyTitle, cachedMatch, detectedAt);
				return;
			}

			final Context applicationContext = context;
			final Runnable fetchTask = new Runnable() {
				public void run() {
					fetchAndApply(applicationContext, stationKey, icyArtist, icyTitle, trackKey, detectedAt, generation, callback);
				}
			};
			ThreadPoolManager.getThreadPoolManager().runTask(fetchTask);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * drops the tracking state so the next stream's first ICY event always
	 * gets looked up.
	 */
	public static void clearSession() {
		// Bumping the generation makes any lookup still running for the old stream drop its
		// result.
		synchronized(enrichLock) {
			lastStationKey = null;
			lastTrackKey = null;
			lastTrackDetectedAt = 0;
			lastAppliedMatch = null;
			enrichGeneration++;
		}
	}

	/*
	 * background work: query the lookup sources for this track and either
	 * stash a miss marker (a source answered without a credible hit) or
	 * apply the results.
	 */
	private static void fetchAndApply(Context context, String stationKey, String icyArtist, String icyTitle, String trackKey, long detectedAt, int generation, MusicCallback callback) {
		// Both sources are queried one after the other on this worker thread. A failure in Deezer
		// still leaves iTunes to run, because each search catches its own exceptions.
		JSONObject deezerMatch = null;
		JSONObject itunesMatch = null;
		boolean anySourceResponded = false;
		try {
			String lookupArtist = LookupText.cleanArtist(icyArtist);
			String lookupTitle = LookupText.cleanLibraryTitle(icyTitle, icyArtist);
			// A one-element array acts as an out-parameter, so the search can report "answered"
			// apart from "matched". Only answered-without-match becomes a cached miss.
			boolean[] deezerResponded = new boolean[] {false};
			deezerMatch = searchDeezer(context, lookupArtist, lookupTitle, deezerResponded);
			anySourceResponded = deezerResponded[0];
			boolean[] itunesResponded = new boolean[] {false};
			itunesMatch = searchItunes(context, lookupArtist, lookupTitle, itunesResponded);
			anySourceResponded = anySourceResponded || itunesResponded[0];
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		JSONObject mergedMatch = mergeMatches(deezerMatch, itunesMatch);

		// The cache write happens before the generation check, so a result for a track that has
		// already changed is still kept for the next time that track plays.
		synchronized(enrichLock) {
			if(mergedMatch != null) {
				storeTrackCacheLocked(trackKey, mergedMatch);
			}
			else if(anySourceResponded) {
				//a source answered without a credible hit: remember the
				//track as a miss so replays don't re-query
				try {
					JSONObject missMarker = new JSONObject();
					missMarker.put("miss", true);
					storeTrackCacheLocked(trackKey, missMarker);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			//no response at all (offline / both failed): no cache entry, so
			//a later replay of the track still gets a fresh attempt
			if(generation != enrichGeneration) {
				Log.d(TAG, "Stale enrichment result, dropping: " + trackKey);
				return;
			}
		}
		if(mergedMatch == null) {
			Log.d(TAG, "No confident enrichment match: " + trackKey + " - plain ICY display");
			return;
		}
		applyMatch(stationKey, icyArtist, icyTitle, mergedMatch, detectedAt);
		try {
			if(MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)) {
				Log.d(TAG, "Update radio with locally enriched data on station");
				callback.continueLoad(Constants.TYPE_CALLBACK.RADIO_DATA_CHANGED.getValue(), Constants.selectedSongToPlay);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Deezer's public search (no key). Results come with artist/title,
	 * album, cover art and track duration. Only confident matches are
	 * returned.
	 */
	private static JSONObject searchDeezer(Context context, String artist, String title, boolean[] sourceResponded) {
		try {
			// Deezer's advanced query syntax is used, with quoted artist and track fields. The
			// whole query is URL-encoded as UTF-8.
			String query = "artist:\"" + artist + "\" track:\"" + title + "\"";
			String url = DEEZER_SEARCH_URL + "?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=3";
			Log.d(TAG, "Deezer search: " + url);
			String[] response = NetworkHelper.createJSONRequestWithHeaders(context, "GET", url, null, null);
			// A missing reply, an "error" status or an empty body counts as inconclusive, not as a
			// miss.
			if(response == null || response[0].equalsIgnoreCase("error") || response[1] == null || response[1].length() == 0) {
				//no response body: inconclusive, the source is treated as silent
				return null;
			}
			JSONArray results = new JSONObject(response[1]).optJSONArray("data");
			if(results == null) {
				return null;
			}
			// Set only after a parseable result list arrives. An error, an empty body or a body
			// without "data" leaves the source counted as silent, and no miss is cached for it.
			sourceResponded[0] = true;
			// Only the first three hits are checked, the same as the limit=3 requested in the URL.
			// The first confident hit wins, even if a later one would match better.
			for(int idx = 0; idx < results.length() && idx < 3; idx++) {
				JSONObject candidate = results.optJSONObject(idx);
				if(candidate == null) {
					continue;
				}
				JSONObject candidateArtist = candidate.optJSONObject("artist");
				String candidateArtistName = candidateArtist != null ? candidateArtist.optString("name", "") : "";
				String candidateTitle = candidate.optString("title", "");
				if(isConfidentMatch(artist, title, candidateArtistName, candidateTitle)) {
					JSONObject match = new JSONObject();
					match.put("artist", candidateArtistName);
					match.put("title", candidateTitle);
					JSONObject album = candidate.optJSONObject("album");
					if(album != null) {
						match.put("album", album.optString("title", ""));
						match.put("artwork", album.optString("cover_xl", ""));
					}
					match.put("duration", candidate.optInt("duration", 0));
					Log.d(TAG, "Deezer match: " + candidateArtistName + " - " + candidateTitle);
					return match;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/*
	 * iTunes' public Search API (no key). Adds year and genre which
	 * Deezer's search result doesn't carry.
	 */
	private static JSONObject searchItunes(Context context, String artist, String title, boolean[] sourceResponded) {
		try {
			String query = artist + " " + title;
			String url = ITUNES_SEARCH_URL + "?term=" + URLEncoder.encode(query, "UTF-8") + "&media=music&limit=3";
			Log.d(TAG, "iTunes search: " + url);
			String[] response = NetworkHelper.createJSONRequestWithHeaders(context, "GET", url, null, null);
			if(response == null || response[0].equalsIgnoreCase("error") || response[1] == null || response[1].length() == 0) {
				return null;
			}
			JSONArray results = new JSONObject(response[1]).optJSONArray("results");
			if(results == null) {
				return null;
			}
			sourceResponded[0] = true;
			for(int idx = 0; idx < results.length() && idx < 3; idx++) {
				JSONObject candidate = results.optJSONObject(idx);
				if(candidate == null) {
					continue;
				}
				String candidateArtistName = candidate.optString("artistName", "");
				String candidateTitle = candidate.optString("trackName", "");
				if(isConfidentMatch(artist, title, candidateArtistName, candidateTitle)) {
					JSONObject match = new JSONObject();
					match.put("artist", candidateArtistName);
					match.put("title", candidateTitle);
					match.put("album", candidate.optString("collectionName", ""));
					// Rewrites the 100x100 artwork URL to ask for 1000x1000. If the URL has no
					// "100x100" text, it is kept unchanged.
					match.put("artwork", candidate.optString("artworkUrl100", "").replace("100x100", "1000x1000"));
					// trackTimeMillis is in ms while Deezer's duration is in seconds. For example,
					// 215400 becomes 215.
					match.put("duration", (int)(candidate.optLong("trackTimeMillis", 0) / 1000));
					match.put("genre", candidate.optString("primaryGenreName", ""));
					String releaseDate = candidate.optString("releaseDate", "");
					// releaseDate is expected to start with a four-digit year. For example,
					// "1997-05-12T07:00:00Z" gives 1997. Anything shorter, or non-numeric, leaves
					// year unset.
					if(releaseDate.length() >= 4) {
						try {
							match.put("year", Integer.parseInt(releaseDate.substring(0, 4)));
						}
						catch(Exception yearEx) {
							//malformed year ignored
						}
					}
					Log.d(TAG, "iTunes match: " + candidateArtistName + " - " + candidateTitle);
					return match;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/*
	 * credibility gate: both the requested artist and request title tokens
	 * must appear (normalized, whole words) in the candidate hit.
	 */
	static boolean isConfidentMatch(String requestArtist, String requestTitle, String resultArtist, String resultTitle) {
		try {
			String normalizedArtist = LyricsScraper.normalizeForMatch(requestArtist);
			String normalizedTitle = LyricsScraper.normalizeForMatch(requestTitle);
			// An empty normalized artist or title never matches; otherwise an empty token would
			// fit any hit.
			if(normalizedArtist.length() == 0 || normalizedTitle.length() == 0) {
				return false;
			}
			// Artist and title of the hit are joined into one string. Each request part only has
			// to appear as a whole word somewhere in it, so a request artist that shows up in the
			// hit's title also counts.
			String normalizedResult = LyricsScraper.normalizeForMatch(resultArtist) + " " + LyricsScraper.normalizeForMatch(resultTitle);
			return LyricsScraper.containsAsWord(normalizedResult, normalizedArtist) && LyricsScraper.containsAsWord(normalizedResult, normalizedTitle);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/*
	 * merge the two catalog records. Deezer wins per field; iTunes fills
	 * whatever Deezer didn't carry or had empty.
	 */
	static JSONObject mergeMatches(JSONObject deezerMatch, JSONObject itunesMatch) {
		if(deezerMatch == null && itunesMatch == null) {
			return null;
		}
		try {
			JSONObject merged = new JSONObject();
			// When Deezer has no match, iTunes becomes primary and there is no secondary. Every
			// field then comes only from iTunes.
			JSONObject primary = deezerMatch != null ? deezerMatch : itunesMatch;
			JSONObject secondary = deezerMatch != null ? itunesMatch : null;
			mergeField(merged, primary, secondary, "artist");
			mergeField(merged, primary, secondary, "title");
			mergeField(merged, primary, secondary, "album");
			mergeField(merged, primary, secondary, "artwork");
			int primaryDuration = primary.optInt("duration", 0);
			int secondaryDuration = secondary != null ? secondary.optInt("duration", 0) : 0;
			// The primary duration is used when it is positive; otherwise the secondary's. Max
			// with 0 keeps a negative secondary value out.
			merged.put("duration", Math.max(primaryDuration > 0 ? primaryDuration : secondaryDuration, 0));
			//year and genre are iTunes fields (Deezer has neither here)
			JSONObject yearSource = itunesMatch != null ? itunesMatch : primary;
			merged.put("year", yearSource.optInt("year", 0));
			merged.put("genre", yearSource.optString("genre", ""));
			return merged;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private static void mergeField(JSONObject merged, JSONObject primary, JSONObject secondary, String key) {
		try {
			String value = primary.optString(key, "");
			if(value.length() == 0 && secondary != null) {
				value = secondary.optString(key, "");
			}
			merged.put(key, value);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * apply the enriched track: re-stamp the match onto the selected song,
	 * backfill the history artwork, then publish the refreshed metadata.
	 * Ignored if the station changed meanwhile.
	 */
	private static void applyMatch(String stationKey, String icyArtist, String icyTitle, JSONObject match, long detectedAt) {
		try {
			synchronized(enrichLock) {
				// Only the station is compared, not the track. On the cache-hit path nothing else
				// checks that the track is still current.
				if(!stationKey.equals(lastStationKey)) {
					return;
				}
				lastAppliedMatch = match;
			}
			// The match was recorded as lastAppliedMatch before this, so a re-sent ICY event
			// re-applies it even if a rebuild replaced the song's fields.
			reapplyMatchToSelectedSong(match);
			//backfill the artwork on the history row stamped from the ICY
			//event, in case the lookup answered after the track landed there
			updateLocalHistoryArtwork(stationKey, icyArtist, icyTitle, match.optString("artwork", ""));
			publishMetadata(stationKey, icyArtist, icyTitle, match, detectedAt);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * overwrite the current track's display fields with the enriched values
	 * and point its cover art at the catalog URL.
	 */
	private static void reapplyMatchToSelectedSong(JSONObject match) {
		try {
			if(match == null || Constants.selectedSongToPlay == null) {
				return;
			}
			String title = match.optString("title", "");
			if(title.length() > 0) {
				Constants.selectedSongToPlay.setTitle(title);
			}
			String artist = match.optString("artist", "");
			if(artist.length() > 0) {
				Constants.selectedSongToPlay.setArtist(artist);
			}
			String album = match.optString("album", "");
			if(album.length() > 0) {
				Constants.selectedSongToPlay.setAlbum(album);
			}
			else if(artist.length() > 0) {
				//no catalog album: fall back to the artist
				Constants.selectedSongToPlay.setAlbum(artist);
			}
			String genre = match.optString("genre", "");
			if(genre.length() > 0) {
				Constants.selectedSongToPlay.setGenre(genre);
			}
			String artwork = match.optString("artwork", "");
			if(artwork.length() > 0) {
				// Artwork URLs are forced onto https. Clearing the display image makes it load
				// again from the new link.
				Constants.selectedSongToPlay.setAlbumArtLink(artwork.replace("http:", "https:"));
				Constants.selectedSongToPlay.setAlbumArtForDisplay(null);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * publish a radio-shaped snapshot of the local enrichment state through
	 * RadioApiHelper.publishLocalEnrichment.
	 */
	private static void publishMetadata(String stationKey, String icyArtist, String icyTitle, JSONObject match, long detectedAt) {
		try {
			RadioApiMetadata metadata = new RadioApiMetadata();
			metadata.metadataFound = true;
			metadata.elapsedIsEstimated = true;
			metadata.fetchedAt = detectedAt;
			// Elapsed is always 0, with fetchedAt set to the detection time, so any progress has
			// to be estimated from that anchor. A cached or late match keeps the original
			// detection time.
			metadata.elapsed = 0;
			if(match != null) {
				metadata.songFound = true;
				// The ICY value is used only when the key is missing. mergeMatches always writes
				// artist and title, even as "", so a merged match can publish empty names.
				metadata.artist = match.optString("artist", icyArtist);
				metadata.song = match.optString("title", icyTitle);
				metadata.album = match.optString("album", "");
				metadata.genre = match.optString("genre", "");
				metadata.year = match.optInt("year", 0);
				metadata.duration = match.optInt("duration", 0);
				metadata.artworkUrl = match.optString("artwork", "");
			}
			else {
				//unenriched: the raw ICY split
				metadata.songFound = false;
				metadata.artist = icyArtist != null ? icyArtist : "";
				metadata.song = icyTitle != null ? icyTitle : "";
			}
			//snapshot the local history into the published metadata
			metadata.history = loadLocalHistoryEntries(stationKey);
			// A false return means the Radio API owns the station. The snapshot is then dropped,
			// but history was still written.
			if(!RadioApiHelper.publishLocalEnrichment(metadata)) {
				Log.d(TAG, "RadioAPI owns the station, local enrichment not published");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	// --- local station history (newest first, duplicates of the head skipped)

	private static void appendLocalHistory(String stationKey, String artist, String title, String artwork, long detectedAt) {
		try {
			synchronized(enrichLock) {
				JSONArray existing = loadLocalHistoryLocked(stationKey);
				JSONArray updated = new JSONArray();
				JSONObject entry = new JSONObject();
				entry.put("artist", artist != null ? artist : "");
				entry.put("title", title != null ? title : "");
				entry.put("artwork", artwork != null ? artwork : "");
				entry.put("detectedAt", detectedAt);
				updated.put(entry);
				// The new entry is placed first and older rows are copied after it, up to
				// HISTORY_MAX in total (20), so the oldest rows fall off the end.
				for(int idx = 0; idx < existing.length() && updated.length() < HISTORY_MAX; idx++) {
					JSONObject old = existing.optJSONObject(idx);
					if(old == null) {
						continue;
					}
					//skip at most one immediate repeat of the newest track
					if(idx == 0 && old.optString("artist", "").equalsIgnoreCase(entry.optString("artist")) && old.optString("title", "").equalsIgnoreCase(entry.optString("title"))) {
						continue;
					}
					updated.put(old);
				}
				saveLocalHistoryLocked(stationKey, updated);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * history entries may land before their artwork lookup answers;
	 * backfill the artwork when it arrives
	 */
	private static void updateLocalHistoryArtwork(String stationKey, String artist, String title, String artwork) {
		try {
			if(artwork == null || artwork.length() == 0) {
				return;
			}
			synchronized(enrichLock) {
				JSONArray existing = loadLocalHistoryLocked(stationKey);
				boolean updated = false;
				for(int idx = 0; idx < existing.length(); idx++) {
					JSONObject old = existing.optJSONObject(idx);
					if(old == null) {
						continue;
					}
					if(old.optString("artist", "").equalsIgnoreCase(artist != null ? artist : "") && old.optString("title", "").equalsIgnoreCase(title != null ? title : "") && old.optString("artwork", "").length() == 0) {
						old.put("artwork", artwork);
						updated = true;
					}
				}
				if(updated) {
					saveLocalHistoryLocked(stationKey, existing);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private static List<RadioApiMetadata.HistoryEntry> loadLocalHistoryEntries(String stationKey) {
		List<RadioApiMetadata.HistoryEntry> history = new ArrayList<RadioApiMetadata.HistoryEntry>();
		try {
			JSONArray stored;
			synchronized(enrichLock) {
				stored = loadLocalHistoryLocked(stationKey);
			}
			// Timestamps are written in UTC as "yyyy-MM-dd HH:mm:ss". A detectedAt of 0 or missing
			// leaves timestampUtc unset.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			for(int idx = 0; idx < stored.length(); idx++) {
				JSONObject entry = stored.optJSONObject(idx);
				if(entry == null) {
					continue;
				}
				RadioApiMetadata.HistoryEntry historyEntry = new RadioApiMetadata.HistoryEntry();
				historyEntry.artist = entry.optString("artist", "");
				historyEntry.song = entry.optString("title", "");
				historyEntry.artworkUrl = entry.optString("artwork", "");
				long detectedAt = entry.optLong("detectedAt", 0);
				if(detectedAt > 0) {
					historyEntry.timestampUtc = dateFormat.format(new Date(detectedAt));
				}
				history.add(historyEntry);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return history;
	}

	private static JSONArray loadLocalHistoryLocked(String stationKey) {
		try {
			// Each station has its own history key, HISTORY_KEY_PREFIX plus the station key.
			// Unreadable or missing data yields an empty array.
			String stored = MusicService.localDataBase.getString(HISTORY_KEY_PREFIX + stationKey);
			if(stored != null && stored.length() > 0) {
				return new JSONArray(stored);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return new JSONArray();
	}

	private static void saveLocalHistoryLocked(String stationKey, JSONArray history) {
		try {
			MusicService.localDataBase.putString(HISTORY_KEY_PREFIX + stationKey, history.toString());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	// --- persistent enrichment cache (JSON in localDataBase, LRU ~200 tracks)

	private static void loadTrackCacheLocked() {
		// Loaded lazily once per process. Every caller holds enrichLock, which the Locked suffix
		// expects.
		if(trackCache != null) {
			return;
		}
		// Access-ordered map (third constructor argument true), so every get() and put() moves the
		// key to the tail and removeEldestEntry trims the least recently touched entry once size
		// passes MEMORY_CACHE_MAX. With 200 entries stored, putting a 201st evicts whichever key
		// was read or written longest ago.
		trackCache = new LinkedHashMap<String, JSONObject>(MEMORY_CACHE_MAX, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
				return size() > MEMORY_CACHE_MAX;
			}
		};
		try {
			String legacy = MusicService.localDataBase.getString(LEGACY_CACHE_KEY);
			if(legacy != null && legacy.length() > 0) {
				//old cache layout; not reusable, drop it
				MusicService.localDataBase.remove(LEGACY_CACHE_KEY);
			}
			String stored = MusicService.localDataBase.getString(PERSISTENT_CACHE_KEY);
			if(stored != null && stored.length() > 0) {
				JSONObject cacheJson = new JSONObject(stored);
				//replay in least-recently-used -> most-recently-used order so
				//the access-ordered LinkedHashMap ends up with the right
				//eviction order
				List<String> keysByRecency = new ArrayList<String>();
				Iterator<String> keysIterator = cacheJson.keys();
				while(keysIterator.hasNext()) {
					keysByRecency.add(keysIterator.next());
				}
				Collections.sort(keysByRecency, new Comparator<String>() {
					public int compare(String keyA, String keyB) {
						// Entries without a usedAt stamp sort as 0 and are replayed first, so they
						// are the first to be evicted after a reload.
						long usedAtA = cacheJson.optJSONObject(keyA) != null ? cacheJson.optJSONObject(keyA).optLong("usedAt", 0) : 0;
						long usedAtB = cacheJson.optJSONObject(keyB) != null ? cacheJson.optJSONObject(keyB).optLong("usedAt", 0) : 0;
						return Long.compare(usedAtA, usedAtB);
					}
				});
				for(String cacheKey : keysByRecency) {
					JSONObject entry = cacheJson.optJSONObject(cacheKey);
					if(entry != null) {
						trackCache.put(cacheKey, entry);
					}
				}
			}
			Log.d(TAG, "Enrichment cache loaded: " + trackCache.size() + " tracks");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void storeTrackCacheLocked(String trackKey, JSONObject matchOrMiss) {
		try {
			loadTrackCacheLocked();
			// usedAt is stamped only when an entry is stored. A cache hit in onIcyTrackData
			// reorders the in-memory map but does not change the persisted stamp, so after a
			// restart the order reflects store time.
			matchOrMiss.put("usedAt", System.currentTimeMillis());
			trackCache.put(trackKey, matchOrMiss);
			JSONObject cacheJson = new JSONObject();
			// The whole map is rewritten on every store, so the persisted JSON never holds more
			// than MEMORY_CACHE_MAX entries.
			for(Map.Entry<String, JSONObject> entry : trackCache.entrySet()) {
				cacheJson.put(entry.getKey(), entry.getValue());
			}
			MusicService.localDataBase.putString(PERSISTENT_CACHE_KEY, cacheJson.toString());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String trackKeyOf(String artist, String title) {
		// The '|' separator keeps artist and title apart in the key. Both pass through the same
		// normalization that matching uses.
		return LyricsScraper.normalizeForMatch(artist) + "|" + LyricsScraper.normalizeForMatch(title);
	}

	/*
	 * stable station identity: prefer the registrar's key, else the
	 * selected song's normalized stream URL.
	 */
	private static String stationKeyOf(StreamingPlaylistItem currentPlayingRadioTrack) {
		try {
			if(currentPlayingRadioTrack != null) {
				String providerKey = RadioApiRegistrar.stationKeyOf(currentPlayingRadioTrack);
				if(providerKey != null) {
					return providerKey;
				}
			}
			if(Constants.selectedSongToPlay != null && Constants.selectedSongToPlay.getPath() != null) {
				String normalizedUrl = RadioApiHelper.normalizeStreamUrl(Constants.selectedSongToPlay.getPath());
				if(normalizedUrl != null && normalizedUrl.length() > 0) {
					// The "url:" prefix keeps URL-derived keys apart from keys the registrar
					// returns.
					return "url:" + normalizedUrl;
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static String DEEZER_SEARCH_URL = "https://api.deezer.com/search";
	public static String ITUNES_SEARCH_URL = "https://itunes.apple.com/search";
}
