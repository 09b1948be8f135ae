package objects;

/**
 * Playlist cover rules: what a playlist's cover key is and how its file is named.
 *
 * Built-in playlists map to reserved '#' keys; real playlists are keyed by their
 * trimmed name. Pure static (no Android types).
 */
public class PlaylistArtLogic {
    // Playlist ids of the built-in rows.
    private static final int ID_CREATE = -1;
    private static final int ID_PLAY_NEXT = -2;
    private static final int ID_FAVORITES = -3;
    private static final int ID_RECENTS = -4;
    private static final int ID_STREAMING = -5;

    private PlaylistArtLogic() {
    }

    /**
     * The cover key for a playlist: a reserved '#' key for favorites, recents and play
     * next; the trimmed name for other playlists; null for create/streaming rows, ids
     * that are not numbers, and blank names.
     *
     * @param id entry.getId()
     * @param name entry.getName()
     */
    public static String artKey(String id, String name) {
        long numericId;
        try {
            // A null or blank id parses as "" and therefore returns null, just as any non-numeric
            // id does.
            numericId = Long.parseLong(id == null ? "" : id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (numericId == ID_FAVORITES) {
            return KEY_FAVORITES;
        }
        if (numericId == ID_RECENTS) {
            return KEY_RECENTS;
        }
        if (numericId == ID_PLAY_NEXT) {
            return KEY_PLAY_NEXT;
        }
        // The create and streaming rows never get a cover.
        if (numericId == ID_CREATE || numericId == ID_STREAMING) {
            return null;
        }
        // Any other playlist is keyed by its trimmed name.
        return artKeyForName(name);
    }

    public static String artKeyForName(String name) {
        // Whitespace-only names yield null, so the name is never used as a key in that case.
        String trimmed = name == null ? null : name.trim();
        return trimmed == null || trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * The cover file name for a key, with file-unsafe characters replaced by '_'.
     */
    public static String artFileName(String key) {
        // A '#' is also replaced, so the reserved keys still give plain file names; for example,
        // "#recents" becomes "playlistart__recents.jpg".
        return key == null ? null : ("playlistart_" + key.replaceAll("[;\\/:*?\"<>|& '#]", "_") + ".jpg")
                .replaceAll("\\\\", "_").replaceAll("/", "_");
    }

    public static boolean hasArt(String artPath) {
        return artPath != null && !artPath.trim().isEmpty();
    }

    /** File name for a cover captured in the create flow, before the playlist has an id. */
    public static final String PENDING_CREATE_ART = "playlistart_pending.jpg";

    /** Reserved art keys for the built-ins. */
    public static final String KEY_FAVORITES = "#favorites";
    public static final String KEY_RECENTS = "#recents";
    public static final String KEY_PLAY_NEXT = "#play_next";
}
