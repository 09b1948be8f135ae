/*
 * Builds the list of top radio stations for the car browse tree and remembers the stations it has
 * shown. topStations waits a bounded time for one shared network fetch of top-voted stations. If
 * that yields nothing, it falls back to the last downloaded list saved in app storage, then to a
 * list bundled in the app's assets. A fetch that finishes after a fallback was served saves its
 * list and runs the onLateList callback. Every list served is merged into a capped id-to-JSON file
 * that knownStations later reads. File access goes through FILE_LOCK, and writes go through a
 * temporary file.
 */
package managers.auto;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import managers.background.NetworkHelper;
import managers.stream.StreamingHelper;
import managers.stream.StreamingPlaylistsManager;

import objects.AutoStationSource;
import objects.RadioApiQuery;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AutoStationDirectory {

    private static final String TAG = AutoStationDirectory.class.getName();

    private static final String FALLBACK_BASE = "https://all.api.radio-browser.info/json/";

    /**
     * Longest time topStations blocks on the fetch before using a stored list; the fetch itself
     * keeps running after the deadline.
     */
    static final long DEADLINE_MS = 10000L;

    private static final String CACHE_FILE = "auto_top_stations.json";

    private static final String KNOWN_FILE = "auto_known_stations.json";

    /**
     * Upper bound on entries kept in the known-stations file; remember trims the collection down
     * to this size before each write.
     */
    private static final int KNOWN_MAX = 300;

    private static final String SEED_ASSET = "auto_seed_stations.json";

    /**
     * Daemon threads, so a fetch that is still running in the background does not keep the process
     * alive.
     */
    private static final ExecutorService FETCHER = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "auto-station-directory");
        thread.setDaemon(true);
        return thread;
    });

    private static final Object FILE_LOCK = new Object();

    private static final Object FETCH_LOCK = new Object();

    /**
     * The one network fetch that callers currently share; replaced only once it has finished.
     * Guarded by FETCH_LOCK.
     */
    private static Future<JSONArray> inFlight;

    /**
     * Set by topStations when it served a non-live list; fetchAndSave clears it and fires
     * onLateList when live data arrives later.
     */
    private static volatile boolean servedFallback;

    private static volatile Runnable onLateList;

    /**
     * Snapshot of the last list topStations served, read by firstPlayable; empty until topStations
     * has run once.
     */
    private static volatile List<StreamingPlaylistItem> lastTop =
            Collections.emptyList();

    private AutoStationDirectory() {

    }

    /**
     * Registers the single callback run on the fetcher thread when live data arrives after a
     * fallback; a later call replaces the earlier one.
     */
    public static void setOnLateList(Runnable runnable) {
        onLateList = runnable;
    }

    /**
     * Never returns null: when no source has stations, the playlist holds an empty item list.
     */
    public static StreamingPlaylist topStations(final Context context, final String sourceName) {
        JSONArray live = null;
        try {
            live = sharedFetch(context).get(DEADLINE_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // A timeout leaves live null, so parse returns an empty list and the stored sources
            // are tried.
            Log.w(TAG, "station directory slower than " + DEADLINE_MS +
                    " ms, using a saved list");
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<StreamingPlaylistItem> itemList = parse(context, sourceName, live);
        // Stored sources are read lazily: the cache file is parsed only when live parsing gave no
        // items, and the seed only when both gave none.
        List<StreamingPlaylistItem> savedList = (itemList.isEmpty())
                ? parse(context, sourceName, readCache(context))
                : Collections.<StreamingPlaylistItem>emptyList();
        List<StreamingPlaylistItem> bundledList = (itemList.isEmpty() && savedList.isEmpty())
                ? parse(context, sourceName, readSeed(context))
                : Collections.<StreamingPlaylistItem>emptyList();
        StreamingPlaylist result;
        // The switch only maps the chosen source to a list; any source other than SAVED, BUNDLED
        // or LIVE serves an empty list.
        AutoStationSource.Source source =
                AutoStationSource.pick(itemList.size(), savedList.size(), bundledList.size());
        Log.d(TAG, "top stations from " + source);
        switch (source) {
            case SAVED:
                itemList = savedList;
                break;
            case BUNDLED:
                itemList = bundledList;
                break;
            case LIVE:
                break;
            default:
                itemList = Collections.emptyList();
                break;
        }
        // Must be set before returning so that a fetch still running can tell a fallback was shown
        // and fire onLateList when it completes.
        servedFallback = (source != AutoStationSource.Source.LIVE);
        lastTop = Collections.unmodifiableList(new ArrayList<StreamingPlaylistItem>(itemList));
        // Every served list, live or fallback, is merged into the known-stations file so
        // knownStations can resolve these ids later.
        remember(context, itemList);
        result = new StreamingPlaylist();
        result.setPlaylistItems(new ArrayList<StreamingPlaylistItem>(itemList));
        return result;
    }

    /**
     * Search order is the last served list, then the cache file, then the seed asset. It returns
     * the first item whose URL is non-blank, or null if none has one.
     */
    public static StreamingPlaylistItem firstPlayable(Context context, String sourceName) {
        StreamingPlaylistItem playable = firstWithUrl(lastTop);
        if (playable == null) {
            playable = firstWithUrl(parse(context, sourceName, readCache(context)));
        }
        if (playable == null) {
            playable = firstWithUrl(parse(context, sourceName, readSeed(context)));
        }
        return playable;
    }

    /**
     * Result follows the order of stationIds. Each id is looked up first in AutoStationCache, then
     * in the known-stations file. Ids found in neither are skipped, and a parse failure skips only
     * that id.
     */
    public static List<StreamingPlaylistItem> knownStations(Context context,
            List<String> stationIds) {
        List<StreamingPlaylistItem> itemList = new ArrayList<StreamingPlaylistItem>();
        if (stationIds == null || stationIds.isEmpty()) {
            return itemList;
        }
        // The known file is read once before the loop, not once per id.
        JSONObject collection = readKnown(context);
        StreamingPlaylistsManager manager = new StreamingPlaylistsManager(context);
        for (String stationId : stationIds) {
            try {
                StreamingPlaylistItem item = AutoStationCache.get(stationId);
                JSONObject itemJson;
                if (item == null && collection != null && collection.has(stationId)) {
                    itemJson = collection.getJSONObject(stationId);
                    item = manager.parseJsonObject(itemJson);
                }
                if (item != null) {
                    itemList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    /**
     * No-op for a null context or an empty or null list. Items without an id or stored JSON are
     * skipped, and a later item with the same id replaces the earlier entry.
     */
    public static void remember(Context context, List<StreamingPlaylistItem> resolvedItems) {
        if (context == null || resolvedItems == null || resolvedItems.isEmpty()) {
            return;
        }
        synchronized (FILE_LOCK) {
            try {
                JSONObject collection = readKnownLocked(context);
                if (collection == null) {
                    collection = new JSONObject();
                }
                for (StreamingPlaylistItem item : resolvedItems) {
                    if (item == null || item.getId() == null || item.getItemJson() == null) {
                        continue;
                    }
                    // Removing before putting makes the entry newly inserted. Where key order
                    // follows insertion, this moves a re-remembered station away from the front
                    // that the trimming loop removes from.
                    collection.remove(item.getId());
                    collection.put(item.getId(), item.getItemJson());
                }
                // Drop the oldest entries until the collection fits the limit
                while (collection.length() > KNOWN_MAX) {
                    // A fresh iterator each pass, because the collection was just modified; the
                    // first key is removed until the length is at most KNOWN_MAX.
                    Iterator<String> keys = collection.keys();
                    if (!keys.hasNext()) {
                        break;
                    }
                    collection.remove(keys.next());
                }
                // The whole collection is rewritten on each call while FILE_LOCK is still held, so
                // concurrent remembers cannot lose each other's entries.
                writeLocked(context, KNOWN_FILE, collection.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Concurrent callers, including one that timed out and retries, get the same Future while a
     * fetch is running; a new fetch starts only when none exists or the last one is done.
     */
    private static Future<JSONArray> sharedFetch(final Context context) {
        synchronized (FETCH_LOCK) {
            if (inFlight == null || inFlight.isDone()) {
                inFlight = FETCHER.submit(new Callable<JSONArray>() {
                    @Override
                    public JSONArray call() {
                        return AutoStationDirectory.fetchAndSave(context);
                    }
                });
            }
            return inFlight;
        }
    }

    private static JSONArray fetchAndSave(Context context) {
        String[] fetched;
        JSONArray list;
        // When the configured base already equals FALLBACK_BASE it is tried once instead of twice.
        String[] bases = StreamingHelper.RADIO_URL.equals(FALLBACK_BASE)
                ? new String[]{StreamingHelper.RADIO_URL}
                : new String[]{StreamingHelper.RADIO_URL, FALLBACK_BASE};
        for (String base : bases) {
            try {
                // Bases are tried in order, and the first one that returns a non-empty array wins.
                fetched = NetworkHelper.createGETRequest(context,
                        base + "stations/topvote/100" + RadioApiQuery.topParams(), null);
                // The result is read as a status in element 0 and a body in element 1. A status of
                // "error" or a missing body moves on to the next base.
                if (fetched != null && !fetched[0].equalsIgnoreCase("error") &&
                        fetched[1] != null) {
                    list = new JSONArray(fetched[1]);
                    if (list.length() != 0) {
                        // The raw response body is cached as-is, so readCache later parses exactly
                        // what was downloaded.
                        synchronized (FILE_LOCK) {
                            writeLocked(context, CACHE_FILE, fetched[1]);
                        }
                        // Runs on the fetcher thread. The flag is cleared before the listener
                        // runs, so a single late fetch notifies only once.
                        if (servedFallback) {
                            servedFallback = false;
                            Runnable listener = onLateList;
                            if (listener != null) {
                                listener.run();
                            }
                        }
                        return list;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when every base failed or returned an empty array; topStations then treats live as
        // empty.
        return null;
    }

    private static List<StreamingPlaylistItem> parse(Context context, String sourceName,
            JSONArray list) {
        List<StreamingPlaylistItem> itemList = new ArrayList<StreamingPlaylistItem>();
        // Null and empty input both yield an empty, modifiable list.
        if (list == null || list.length() == 0) {
            return itemList;
        }
        try {
            StreamingPlaylistsManager manager = new StreamingPlaylistsManager(context);
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                StreamingPlaylistItem item = manager.parseJsonObject(json);
                // Items without a non-empty id are dropped, since ids are the keys for caching and
                // lookup. An exception stops parsing, but items added before it are kept.
                if (item != null && item.getId() != null && item.getId().length() > 0) {
                    itemList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemList;
    }

    private static StreamingPlaylistItem firstWithUrl(List<StreamingPlaylistItem> itemList) {
        if (itemList == null) {
            return null;
        }
        for (StreamingPlaylistItem item : itemList) {
            // A URL of only whitespace counts as missing.
            if (item != null && item.getItemUrl() != null && item.getItemUrl().trim().length() > 0)
            {
                return item;
            }
        }
        return null;
    }

    // Writes to a temporary file first, then renames it over the target
    private static void writeLocked(Context context, String filename, String content) {
        // Callers must hold FILE_LOCK. If writing fails, the target file is left untouched. If the
        // rename fails, the temp file is deleted and the old target stays as it was.
        File file = new File(context.getFilesDir(), filename);
        File tmp = new File(context.getFilesDir(), filename + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            output.write(content.getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to disk before the rename, so the target never points at a partly
            // written file.
            output.getFD().sync();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    private static String readFileLocked(Context context, String filename) throws Exception {
        File file = new File(context.getFilesDir(), filename);
        // Returns null when the file is absent, such as before the first successful save; read
        // errors are thrown to the caller.
        if (!file.isFile()) {
            return null;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        return new String(content, StandardCharsets.UTF_8);
    }

    private static JSONArray readCache(Context context) {
        // Any read or JSON error is logged and treated like a missing cache, giving null.
        synchronized (FILE_LOCK) {
            try {
                String content = readFileLocked(context, CACHE_FILE);
                if (content == null) {
                    return null;
                }
                return new JSONArray(content);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private static JSONObject readKnown(Context context) {
        synchronized (FILE_LOCK) {
            return readKnownLocked(context);
        }
    }

    /**
     * Caller must hold FILE_LOCK; remember calls this while already holding it, so the lock is not
     * taken again here.
     */
    private static JSONObject readKnownLocked(Context context) {
        try {
            String content = readFileLocked(context, KNOWN_FILE);
            if (content == null) {
                return null;
            }
            return new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONArray readSeed(Context context) {
        // Not under FILE_LOCK: the seed comes from the app's packaged assets, not from files this
        // class writes.
        try (InputStream input = context.getAssets().open(SEED_ASSET)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8192-byte chunks until read returns 0 or -1, then decodes the whole asset
            // as UTF-8.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return new JSONArray(
                    new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
