/*
 * Plain holder for a named list of stations with a params string and an item list, filled by
 * setters. The getter hands back the very list that was set (null until then), so changes made
 * through it are seen by every holder of this playlist.
 */
package objects;

import java.util.List;

/**
 * A list of radio stations (from the station directory, an M3U/PLS file or a search) under a
 * name. The parsers set the name, "No Params" as params, and the items; the item list is the
 * one given, so callers may add to it.
 */
public class StreamingPlaylist {
    private String playlistName;
    private String playlistParams;
    private List<StreamingPlaylistItem> playlistItems;

    public StreamingPlaylist() {
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public String getPlaylistParams() {
        return playlistParams;
    }

    public void setPlaylistParams(String playlistParams) {
        this.playlistParams = playlistParams;
    }

    public List<StreamingPlaylistItem> getPlaylistItems() {
        return playlistItems;
    }

    public void setPlaylistItems(List<StreamingPlaylistItem> playlistItems) {
        this.playlistItems = playlistItems;
    }
}
