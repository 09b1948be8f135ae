package managers.UI;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-screen context-menu item composers (songs, playlists, radios, the
 * artist/album/genre collection menus).
 * Pure: each {@code *MenuItems} returns the labels in the screen's order.
 */
public class ContextMenuComposer {
    private ContextMenuComposer() {
    }

    /**
     * Context-menu items for a song row.
     *
     * @param isAudio   whether the file is an audio file (non-audio rows show only Play)
     * @param inQueue   the track is in the queue, so the toggle reads "remove from play next"
     * @param inRecents opened from recents, which hides the playlist add/remove item
     * @param inListRow true when the playlist item should read "remove" instead of "add"
     * @param hasArtist the track has a resolvable artist, so the artist-info item is shown
     * @param canDelete true when the delete item is offered
     * @return the ordered {@code R.string} ids of the items to show
     */
    public static List<Integer> songMenuItems(boolean isAudio, boolean inQueue,
                                              boolean inRecents, boolean inListRow,
                                              boolean hasArtist, boolean canDelete,
                                              boolean showAlbum, boolean showArtist) {
        // Play always comes first; a non-audio file gets only that item.
        List<Integer> items = new ArrayList<>();
        items.add(R.string.play_song);
        if (isAudio) {
            // One toggle whose label follows queue membership, so it is always present for audio.
            items.add(inQueue ? R.string.remove_from_play_next
                    : R.string.add_to_play_next);
            // Recents rows never get the playlist add/remove item.
            if (!inRecents) {
                // The same label id serves as the playlist add item here and in the playlist and
                // collection menus.
                items.add(inListRow ? R.string.remove_folder_to_playlist : R.string.add_folder_to_playlist);
            }
            // These three items are always offered for audio files, between the playlist item and
            // the navigation links.
            items.add(R.string.base_hz_menu);
            items.add(R.string.meta_edit);
            // Navigation links to the track's album and artist.
            if (showAlbum) items.add(R.string.song_album);
            if (showArtist) items.add(R.string.song_artist);
            // Artist info depends on a resolvable artist, independently of the showArtist link.
            if (hasArtist) items.add(R.string.artist_info);
            items.add(R.string.song_ringtone);
            // Delete is always last when present.
            if (canDelete) items.add(R.string.delete_song);
        }
        return items;
    }

    /**
     * Context-menu items for a playlist row that is not recents.
     */
    public static List<Integer> playlistMenuItems(boolean isPlayNext, boolean isFavourites) {
        // Delegates with isRecents false, so the full menu is built.
        return playlistMenuItems(isPlayNext, isFavourites, false);
    }

    /**
     * Items for a playlist row. Both flags false means a regular playlist.
     * {@code isRecents} short-circuits to select and cover only.
     */
    public static List<Integer> playlistMenuItems(boolean isPlayNext, boolean isFavourites,
                                                  boolean isRecents) {
        List<Integer> items = new ArrayList<>();
        items.add(R.string.select_playlist);
        // Recents returns early with select and cover only; it offers neither add nor delete.
        if (isRecents) {
            items.add(R.string.playlist_cover);
            return items;
        }
        items.add(R.string.add_folder_to_playlist);
        items.add(R.string.playlist_cover);
        // Favourites wins if both flags are set, so the clear item reads "clear favourites".
        if (isPlayNext || isFavourites)
            items.add(isFavourites ? R.string.clear_favorites : R.string.clear_play_next);
        else
            items.add(R.string.delete_playlist);
        return items;
    }

    /**
     * What is offered against a radio station: play, vote, the favourite
     * toggle and, when applicable, removal from recents.
     */
    public static List<Integer> radioMenuItems(boolean isFavorite, boolean canRemoveFromRecents) {
        List<Integer> items = new ArrayList<>();
        items.add(R.string.play_radio);
        items.add(R.string.vote_radio);
        items.add(isFavorite
                ? R.string.remove_radio_favorite : R.string.add_radio_favorite);
        // Removal from recents is appended last and only when allowed.
        if (canRemoveFromRecents) items.add(R.string.remove_radio_recents);
        return items;
    }

    /**
     * Context-menu items for an artist row — base actions plus cover art and, in edit mode,
     * the song-edits browser.
     */
    public static List<Integer> artistMenuItems(boolean isEditMode) {
        // A fresh list each call, so appending here never alters another menu.
        List<Integer> items = collectionMenuBase();
        items.add(R.string.artist_cover_art);
        if (isEditMode) items.add(R.string.app_edits_menu_item);
        return items;
    }

    /** Shared leading actions for the artist/album/genre collection menus. */
    private static List<Integer> collectionMenuBase() {
        // Each call builds a new list, because callers append screen-specific items to it.
        List<Integer> items = new ArrayList<>();
        items.add(R.string.play_all);
        items.add(R.string.shuffle_all);
        items.add(R.string.add_folder_to_playlist);
        items.add(R.string.add_to_play_next);
        return items;
    }

    /**
     * Context-menu items for an album row — base actions plus cover art and, in edit mode,
     * the song-edits browser.
     */
    public static List<Integer> albumMenuItems(boolean isEditMode) {
        List<Integer> items = collectionMenuBase();
        items.add(R.string.album_cover_art);
        if (isEditMode) items.add(R.string.app_edits_menu_item);
        return items;
    }

    /** Context-menu items for a genre row — base actions plus cover art. */
    public static List<Integer> genreMenuItems() {
        List<Integer> items = collectionMenuBase();
        items.add(R.string.genre_cover_art);
        return items;
    }
}
