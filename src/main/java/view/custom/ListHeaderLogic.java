package view.custom;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import objects.Song;

/**
 * Pure helpers for the list header: the viewed artist, the chip artist key, the info-bar counts
 * label, and the distinct-album count. The host supplies the localized words and the song list.
 */
public class ListHeaderLogic {

    private ListHeaderLogic() {
    }

    /**
     * The artist a list shows: the globally selected artist if set, else the artist of the first
     * song.
     */
    public static String resolveViewedArtist(String globallySelectedArtist, String resolvedFirstArtist) {
        // An empty selected artist counts as unset, just like null.
        return globallySelectedArtist == null || globallySelectedArtist.length() == 0
                ? resolvedFirstArtist
                : globallySelectedArtist;
    }

    /**
     * The artist the chips filter on: the viewed artist if non-empty, else the globally selected
     * artist.
     */
    public static String chipArtistKey(String resolvedViewedArtist, String globallySelectedArtist) {
        // Falls back the other way from resolveViewedArtist: the viewed artist wins here, and the
        // selected artist is used only when it is empty.
        return resolvedViewedArtist != null && resolvedViewedArtist.length() > 0
                ? resolvedViewedArtist
                : globallySelectedArtist;
    }

    /**
     * The chips are hidden when the chip artist key is null or empty.
     */
    public static boolean shouldHideChips(String chipArtistKey) {
        return chipArtistKey == null || chipArtistKey.length() == 0;
    }

    /**
     * Builds the info-bar counts label: "ALBUMS · n · SONGS · n" (uppercased). The albums segment is
     * omitted when {@code albumCount <= 0}. The words are passed in already-localized.
     */
    public static String infoBarCountsLabel(String albumsWord, int albumCount, String songsWord, int songCount) {
        StringBuilder infoBar = new StringBuilder();
        // Zero or negative album counts drop the albums segment; "ALBUMS · 3 · SONGS · 12" becomes
        // "SONGS · 12".
        if (albumCount > 0)
            infoBar.append(albumsWord.toUpperCase()).append(" \u00b7 ").append(albumCount).append(" \u00b7 ");
        infoBar.append(songsWord.toUpperCase()).append(" \u00b7 ").append(songCount);
        return infoBar.toString();
    }

    /** The number of distinct album ids among the songs; null songs are skipped, a null list or an error gives 0. */
    public static int countDistinctAlbums(List<Song> resolvedSongs) {
        try {
            if (resolvedSongs == null || resolvedSongs.isEmpty()) return 0;
            // Album ids are compared with equals, so songs sharing an album id count once; a null
            // id also counts as one album.
            Set<Object> ids = new HashSet<>();
            for (Song music : resolvedSongs) {
                if (music != null) ids.add(music.getAlbumId());
            }
            return ids.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
