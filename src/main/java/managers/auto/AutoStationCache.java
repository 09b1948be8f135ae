package managers.auto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import objects.StreamingPlaylistItem;

/**
 * Process-wide cache of stations keyed by their id, so a station can be
 * resolved by uuid when it was already loaded.
 */
public final class AutoStationCache {

    /**
     * Concurrent map so loaders and browse threads can read and write without extra locking.
     * Keeping one entry per id means the newest put replaces an older one.
     */
    private static final ConcurrentHashMap<String, StreamingPlaylistItem> STATIONS =
            new ConcurrentHashMap<>();

    private AutoStationCache() {}

    public static void put(StreamingPlaylistItem item) {
        try {
            // Items without an id are dropped, because a null key is not allowed in
            // ConcurrentHashMap.
            if (item == null || item.getId() == null || item.getId().length() == 0) return; //early exit

            STATIONS.put(item.getId(), item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putAll(List<StreamingPlaylistItem> items) {
        if (items == null) return; //early exit
        try {
            for (StreamingPlaylistItem item : items) {
                // Each item goes through put, so invalid entries are skipped one by one instead of
                // failing the batch.
                put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Best-effort read (may be briefly stale); never null. */
    public static List<StreamingPlaylistItem> snapshot() {
        try {
            // The copy is taken from a weakly consistent view, so puts made during the copy may or
            // may not be included.
            return new ArrayList<>(STATIONS.values());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static StreamingPlaylistItem get(String stationUuid) {
        try {
            // A null uuid is checked here because ConcurrentHashMap.get throws on a null key.
            return stationUuid == null ? null : STATIONS.get(stationUuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
