package managers.data;

/**
 * Pure playlist-type semantics for the playlist screen: every mode-derived UI decision is answered
 * here from the {@link PlaylistType} alone, with no Android dependencies.
 */
public final class PlaylistContextLogic {

    private PlaylistContextLogic() {}

    /** Kind of playlist the screen was opened on. */
    public enum PlaylistType {
        /** A regular, non-special playlist. */
        REGULAR,
        /** The Favorites playlist. */
        FAVORITES,
        /** A queue grouping: drag-reorderable. */
        QUEUE,
        /** The recently-played history playlist. */
        RECENTS
    }

    /** How a row's add button behaves in this mode. */
    public enum AddAction {
        /** The add button is hidden. */
        NONE,
        /** Adds into the playlist this screen is showing. */
        ADD_INTO_THIS
    }

    /**
     * Maps a serialized type string to a {@link PlaylistType}.
     * Unknown / {@code null} types fall back to {@link PlaylistType#REGULAR}.
     */
    public static PlaylistType fromTypeValue(String typeValue) {
        if (typeValue == null) return PlaylistType.REGULAR;
        if (typeValue.equalsIgnoreCase("PLAY_NEXT")) return PlaylistType.QUEUE;
        if (typeValue.equalsIgnoreCase("FAVORITES")) return PlaylistType.FAVORITES;
        if (typeValue.equalsIgnoreCase("RECENTS")) return PlaylistType.RECENTS;
        return PlaylistType.REGULAR;
    }

    // ---- Widget visibility ----

    /** Whether the playlist-action button is visible. Hidden for the Recents playlist. */
    public static boolean showPlaylistActionButton(PlaylistType type) {
        // Unlisted types, including future ones, fall to default and show the button; a null type
        // throws in the switch.
        switch (type) {
            case RECENTS:
                return false;
            case QUEUE:
            case REGULAR:
            case FAVORITES:
            default:
                return true;
        }
    }

    /** Whether the grid/list/rearrange container is shown. A reorderable queue hides it. */
    public static boolean showArrangeContainer(PlaylistType type) {
        // Drag reordering replaces the arrange controls on a queue.
        return type != PlaylistType.QUEUE;
    }

    /** Whether the "add to this" (add-all) button is shown. Hidden for Recents. */
    public static boolean showAddToThis(PlaylistType type) {
        switch (type) {
            case RECENTS:
                return false;
            case QUEUE:
            case REGULAR:
            case FAVORITES:
            default:
                return true;
        }
    }

    /** Whether the drawer's "Rearrange" row is shown. Hidden for Recents. */
    public static boolean showRearrange(PlaylistType type) {
        switch (type) {
            case RECENTS:
                return false;
            case QUEUE:
            case REGULAR:
            case FAVORITES:
            default:
                return true;
        }
    }

    /**
     * Whether the drawer's "Sort" row is shown. Always shown.
     */
    public static boolean isSortVisible(PlaylistType type) {
        return true;
    }

    /** Whether the add-all option is shown. Always shown. */
    public static boolean showAddAll(PlaylistType type) {
        return true;
    }

    /** Whether the drawer's "Delete" row is shown. Only regular playlists may be deleted. */
    public static boolean showDelete(PlaylistType type) {
        // Favorites, Queue and Recents are fixed playlists and can never be deleted.
        return type == PlaylistType.REGULAR;
    }

    // ---- Row behavior ----

    /** Whether rows are drag-reorderable. Only a queue grouping is. */
    public static boolean isReorderable(PlaylistType type) {
        return type == PlaylistType.QUEUE;
    }

    // ---- Add button ----

    /** Which add-option the row add button maps to. */
    public static AddAction addAction(PlaylistType type) {
        switch (type) {
            case RECENTS: // history: no adding at all
                return AddAction.NONE;
            case QUEUE:
            case REGULAR:
            case FAVORITES:
            default:
                return AddAction.ADD_INTO_THIS;
        }
    }

    /**
     * Whether the add button adds into the playlist this screen is showing
     */
    public static boolean addTargetIsCurrentPlaylist(PlaylistType type) {
        // Derived from addAction so the two answers never disagree.
        return addAction(type) == AddAction.ADD_INTO_THIS;
    }
}
