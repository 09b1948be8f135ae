package managers.data;

import com.pelvinix.music_pitcher.MusicService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import objects.Constants;
import objects.Song;

/**
 * Groups albums whose ids differ but whose songs share a normalized album name and at least one
 * artist, and caches the result per song list.
 */
@SuppressWarnings({"unchecked"})
public class AlbumGroupHelper {
    // Collapses runs of ordinary whitespace and no-break spaces so names differing only in spacing
    // compare equal.
    private static final Pattern WHITESPACE_RUNS =
            Pattern.compile("[\\s\\u00A0\\u2007\\u202F]+");

    // Both fields are read and written without a lock; a reader can see a map paired with a newer
    // or older key, which only costs a recomputation or one stale answer.
    private static volatile Map<Long, Long> cachedMap   = null;
    private static volatile long            cachedKey    = 0L;

    //Maximum number of songs sampled when fingerprinting the library.
    private static final int FINGERPRINT_SAMPLE = 256;


    private AlbumGroupHelper() { }


    /**
     * Public entry point. Returns a mapping of child albumId to
     * canonical albumId chosen as the smallest id of each group. Albums
     * that are alone in their group are not included, so callers can use
     * canonicalId() for safe lookups.
     *
     * @param albumIds   per-song album ids
     * @param albums     per-song album names (aligned with albumIds)
     * @param artists    per-song artist names (aligned with albumIds)
     * @param defaultAlbum  placeholder album name that is ignored when grouping
     * @param defaultArtist placeholder artist name that is ignored when grouping
     * @return the map, never null
     */
    public static Map<Long, Long> computeCanonicalMap(long[] albumIds, String[] albums, String[] artists,
                                                      String defaultAlbum, String defaultArtist) {
        Map<Long,Long> map = new HashMap<>();
        if (albumIds == null || albums == null || artists == null) return map;

        try {
            // Placeholders are normalized the same way as the names so a placeholder with
            // different case or spacing is still skipped.
            final String kDefaultAlbum  = normalize(defaultAlbum);
            final String kDefaultArtist = normalize(defaultArtist);

            //Map each albumId to the set of album and artist names it uses.
            Map<Long, Set<String>> albumNamesByAlbumId  = new HashMap<>();
            Map<Long, Set<String>> artistNamesByAlbumId = new HashMap<>();
            // Only albumIds.length is checked; albums and artists shorter than albumIds throw, the
            // catch logs it and the partial map built so far is returned.
            for (int i = 0; i < albumIds.length; i++) {
                long albumId = albumIds[i];

                String album = normalize(albums[i]);
                // Empty and placeholder album names never link albums, so an album made only of
                // such songs never enters the union-find and stays unmapped.
                if (album != null && !album.isEmpty() && !album.equals(kDefaultAlbum)) {
                    Set<String> albumNames = albumNamesByAlbumId.get(albumId);
                    if (albumNames == null) {
                        albumNames = new HashSet<>();
                        albumNamesByAlbumId.put(albumId, albumNames);
                    }

                    albumNames.add(album);
                }

                String artist = normalize(artists[i]);
                if (artist != null && !artist.isEmpty() && !artist.equals(kDefaultArtist)) {
                    Set<String> artistNames = artistNamesByAlbumId.get(albumId);
                    if (artistNames == null) {
                        artistNames = new HashSet<>();
                        artistNamesByAlbumId.put(albumId, artistNames);
                    }

                    artistNames.add(artist);
                }
            }

            //Invert the album name mapping. For each album name, collect every albumId that uses it.
            Map<String, LinkedList<Long>> albumIdsByName = new HashMap<>();
            for (Map.Entry<Long, Set<String>> e : albumNamesByAlbumId.entrySet()) {
                for (String name : e.getValue()) {
                    LinkedList<Long> ids = albumIdsByName.get(name);
                    if (ids == null) {
                        ids = new LinkedList<>();
                        albumIdsByName.put(name, ids);
                    }
                    ids.add(e.getKey());
                }
            }

            //Union-Find over albumIds.
            Map<Long, Long> parent = new HashMap<>();
            // Only albums with at least one usable album name get a node; an id with artists but
            // no album name can never be grouped.
            for (Long id : albumNamesByAlbumId.keySet()) parent.put(id, id);

            //Union every pair of albumIds that share an album name AND at least one artist.
            for (LinkedList<Long> ids : albumIdsByName.values()) {
                // This pair loop is quadratic in the number of ids sharing a name, and get(i) on a
                // LinkedList walks the list, so very large name groups are slow.
                if (ids.size() < 2) continue;
                for (int i = 0; i < ids.size(); i++) {
                    for (int j = i + 1; j < ids.size(); j++) {
                        Set<String> artistsA = artistNamesByAlbumId.get(ids.get(i));
                        Set<String> artistsB = artistNamesByAlbumId.get(ids.get(j));
                        // Both sides need a usable artist; an album whose songs all carry the
                        // placeholder artist never merges, even with an identical name.
                        if (artistsA != null && artistsB != null && sharesAny(artistsA, artistsB)) {
                            // Linking is transitive: A and B sharing name X, and B and C sharing
                            // name Y, puts A and C in one group even if they share nothing
                            // directly.
                            union(parent, ids.get(i), ids.get(j));
                        }
                    }
                }
            }

            //Group albumIds by their root.
            Map<Long, LinkedList<Long>> groups = new HashMap<>();
            for (Long id : parent.keySet()) {
                Long root = find(parent, id);
                LinkedList<Long> group = groups.get(root);
                if (group == null) {
                    group = new LinkedList<>();
                    groups.put(root, group);
                }
                group.add(id);
            }

            //Pick a canonical per group, excluding groups of size 1 so canonicalId() falls back to the original albumId.
            for (LinkedList<Long> ids : groups.values()) {
                if (ids.size() < 2) continue;

                // The smallest id is picked so the canonical choice does not depend on which root
                // union-find happened to end with.
                long canonical = ids.get(0);
                for (Long id : ids) {
                    if (id < canonical) canonical = id;
                }

                for (Long id : ids) {
                    // Comparing unboxed long against Long unboxes id, so this is a value
                    // comparison; the canonical id itself is left out of the map.
                    if (id != canonical) map.put(id, canonical);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        return map;
    }


    /**
     * Returns the canonical albumId for albumId, or albumId itself if unmapped.
     */
    public static long canonicalId(Map<Long, Long> canonicalMap, long albumId) {
        if (canonicalMap == null) return albumId;
        Long mapped = canonicalMap.get(albumId);
        return mapped != null ? mapped : albumId;
    }


    /**
     * Fetches the cached canonical map for songs if present, recomputing from the songs list (albumId, album, artist fields) if not.
     * The cache is keyed on a fingerprint of the list, so replacing the list, changing its size or
     * editing album/artist names of the sampled songs triggers a recomputation.
     */
    public static Map<Long, Long> getCanonicalMap(LinkedList<Song> songs, boolean forceRecompute) {
        try {
            // A null list returns an empty map without touching the cache.
            if (songs == null) return new HashMap<>();

            final long key = cacheKey(songs);
            Map<Long, Long> cached = cachedMap;
            // A key collision would return a map for different data; the key is only a
            // fingerprint, not an exact identity.
            if (!forceRecompute && cached != null && cachedKey == key) return cached;

            // Copying first means all three arrays are filled from one fixed sequence even if the
            // shared list changes during the copy loop.
            final LinkedList<Song> snapshot = new LinkedList<>(songs);
            long[] albumIds = new long[snapshot.size()];
            String[] albums = new String[snapshot.size()];
            String[] artists = new String[snapshot.size()];
            int i = 0;

            for (Song song : snapshot) {
                // Null songs get id -1 and null names, so they are skipped as having no album
                // name.
                albumIds[i] = song  != null ? song.getAlbumId() : -1L;
                albums[i] = song  != null ? song.getAlbum()   : null;
                artists[i] = song  != null ? song.getArtist()  : null;
                i++;
            }

            Map<Long, Long> map = computeCanonicalMap(albumIds, albums, artists, Constants.songAlbumDefaultValue, Constants.songArtistDefaultValue);
            // The map is stored before the key, so a reader between the two writes may pair the
            // new map with the old key and recompute.
            cachedMap = map;
            cachedKey = key;
            return map;
        } catch (Exception e) { e.printStackTrace(); }

        return new HashMap<>();
    }


    /**
     * Forces the next getCanonicalMap() call to recompute from the list.
     */
    public static void invalidateCache() {
        cachedMap = null;
        // Zero is only a sentinel here; the null map is what forces recomputation, since a real
        // key could equal zero.
        cachedKey = 0L;
    }


    /**
     * Convenience for call sites that only hold two albumIds.
     * Swallows exceptions and returns false on failure.
     */
    public static boolean sameAlbumGroup(long albumIdA, long albumIdB) {
        // Equal ids are the same group without building or reading the map.
        if (albumIdA == albumIdB) return true;
        try {
            // This reads the shared song list and may recompute the whole map, so it is not cheap
            // on a cache miss.
            Map<Long, Long> map = getCanonicalMap(MusicService.songsList, false);
            return canonicalId(map, albumIdA) == canonicalId(map, albumIdB);
        } catch (Exception e) { return false; }
    }


    /**
     * Returns a cheap fingerprint of the list. Combines: the object identity of the list (catches library swaps), the size (catches additions/removals),
     * and a hash of album and artist names over the first FINGERPRINT_SAMPLE songs
     * so album and artist edits among them bust the cache.
     */
    private static long cacheKey(LinkedList<Song> songs) {
        // Identity hash shifted left by 20 bits combined with size; e.g. identity 5 and size 3
        // give (5 << 20) ^ 3 = 5242883.
        long key = (((long) System.identityHashCode(songs)) << 20) ^ songs.size();

        try {
            int h = 1;
            int n = 0;
            for (Song song : songs) {
                if (song != null) {
                    String album  = song.getAlbum();
                    String artist = song.getArtist();
                    h = h * 31 + (album  != null ? album.hashCode()  : 0);
                    h = h * 31 + (artist != null ? artist.hashCode() : 0);
                }

                // Edits to songs past the first 256 do not change the key, so such changes are
                // missed unless forceRecompute or invalidateCache is used.
                if (++n >= FINGERPRINT_SAMPLE) break;
            }

            // If iteration throws, for instance from a concurrent change, the key keeps only
            // identity and size.
            key = key * 1000003L + h;
        } catch (Exception ignored) { }

        return key;
    }


    private static String normalize(String s) {
        if (s == null) return null;
        return WHITESPACE_RUNS.matcher(s).replaceAll(" ").trim().toLowerCase(Locale.ROOT);
    }


    private static boolean sharesAny(Set<String> a, Set<String> b) {
        Set<String> small = (a.size() <= b.size()) ? a : b;
        Set<String> big   = (small == a) ? b : a;
        for (String s : small) {
            if (big.contains(s)) return true;
        }
        return false;
    }


    private static Long find(Map<Long, Long> parent, Long id) {
        Long p = parent.get(id);
        // No path compression is done; lookups walk the full parent chain every time.
        while (p != null && !p.equals(id)) {
            id = p;
            p  = parent.get(p);
        }
        return id;
    }


    private static void union(Map<Long, Long> parent, Long a, Long b) {
        Long ra = find(parent, a);
        Long rb = find(parent, b);
        // The root of a is hung under the root of b with no rank, so chains can grow long.
        if (ra != null && rb != null && !ra.equals(rb)) parent.put(ra, rb);
    }

}
