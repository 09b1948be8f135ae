/*
 * Filters songs by a free-text query. A song matches when its title, artist, album or genre
 * contains the trimmed, lowercased query, and filterSongIds applies this to a list of ids by
 * resolving each one to a song.
 */
package managers.data;

import java.util.LinkedList;
import java.util.Locale;

import objects.Song;

public final class ListSearchHelper {

    private ListSearchHelper() {
    }

    /**
     * A null song never matches, and a null or blank query matches any non-null song. Both sides
     * are lowercased with the default locale.
     */
    public static boolean matches(Song song, String rawQuery) {
        if (song == null) return false;
        if (rawQuery == null) return true;
        String query = rawQuery.trim().toLowerCase(Locale.getDefault());
        if (query.isEmpty()) return true;
        return contains(song.getTitle(), query)
                || contains(song.getArtist(), query)
                || contains(song.getAlbum(), query)
                || contains(song.getGenre(), query);
    }

    /**
     * Always returns a new list, even when empty or unfiltered. Ids whose lookup throws are
     * skipped, and an id with no song is dropped because matches rejects null.
     */
    public static LinkedList<String> filterSongIds(LinkedList<String> songIds, String rawQuery) {
        LinkedList<String> result = new LinkedList<>();
        if (songIds == null || songIds.isEmpty()) return result;
        String query = rawQuery == null ? "" : rawQuery.trim();
        if (query.isEmpty()) {
            result.addAll(songIds);
            return result;
        }
        for (String id : songIds) {
            try {
                Song song = ArrayHelper.getSongFromId(id);
                if (matches(song, query)) result.add(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static boolean contains(String value, String lowerQuery) {
        if (value == null || value.isEmpty()) return false;
        return value.toLowerCase(Locale.getDefault()).contains(lowerQuery);
    }
}
