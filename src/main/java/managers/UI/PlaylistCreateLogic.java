package managers.UI;

/**
 * Pure decision flow for the Create Playlist dialog. The order is: name check first, then
 * duplicate check, then create + cover.
 *
 * Takes its creation seams as an interface so it touches no platform API.
 */
public class PlaylistCreateLogic {

    /** The platform-free creation seams the flow acts on. */
    public interface Ports {
        boolean playlistExists(String name);

        boolean createPlaylist(String name);

        boolean attachCover(String name, String coverPath);

        void discardPendingCover(String coverPath);
    }

    public enum Result {
        /** Name was blank: nothing created. */
        EMPTY_NAME,

        /** A playlist with that name already exists: nothing created. */
        DUPLICATE,

        /** The name was new but creation failed: nothing created. */
        CREATE_FAILED,

        /** Created, no cover chosen. */
        CREATED,

        /** Created and the cover attached. */
        CREATED_WITH_COVER,

        /** Created, but attaching the cover failed; the pending cover is discarded. */
        CREATED_COVER_LOST
    }

    /**
     * Runs the create flow.
     *
     * @param rawName         the typed name (may be null)
     * @param pendingCoverPath the staged cover path to attach after a successful create (may be null)
     * @param ports           the creation seams
     */
    public static Result confirm(String rawName, String pendingCoverPath, Ports ports) {
        // The trimmed name is used for the duplicate check and creation, so "  Mix " and "Mix"
        // count as the same playlist.
        String name = rawName == null ? "" : rawName.trim();

        if (name.length() == 0) {
            return Result.EMPTY_NAME;
        }

        // The duplicate check runs before creation, so createPlaylist is called only for names the
        // ports report as new. A failed create leaves the cover staged; it is discarded only after
        // an attach failure.
        if (ports.playlistExists(name)) {
            return Result.DUPLICATE;
        }

        if (!ports.createPlaylist(name)) {
            return Result.CREATE_FAILED;
        }

        // Created. A null/empty cover path means a name-only creation, which is still success.
        if (pendingCoverPath == null || pendingCoverPath.length() == 0) {
            return Result.CREATED;
        }

        // attachCover gets the trimmed name, the same one that was created, not the raw input.
        if (ports.attachCover(name, pendingCoverPath)) {
            return Result.CREATED_WITH_COVER;
        }

        // The cover could not be attached; discard it rather than leave it behind.
        ports.discardPendingCover(pendingCoverPath);
        return Result.CREATED_COVER_LOST;
    }
}
