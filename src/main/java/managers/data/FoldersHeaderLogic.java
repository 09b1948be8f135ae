package managers.data;

import objects.Constants;

/**
 * Pure decision logic for the Folders header (no Android / UI).
 */
public class FoldersHeaderLogic {

    private FoldersHeaderLogic() {}

    /**
     * Restrict the folder sort key to the fields a folder can actually be ordered by: name,
     * date, artist or album (compared case-insensitively). Anything else, including null,
     * falls back to the default "name".
     */
    public static String sanitizeFolderSortKey(String key) {
        if (key == null) return "name";
        if (key.equalsIgnoreCase("name") || key.equalsIgnoreCase("date")
                || key.equalsIgnoreCase(Constants.artistTag)
                || key.equalsIgnoreCase(Constants.albumTag)) {
            // The key is returned in the caller's casing, not normalised, so "NAME" stays "NAME".
            return key;
        }
        return "name";
    }

    /**
     * The folder sort key driving the Folders listing for a FolderSortDialog choice index.
     * Index 0 (name) and anything out of range sort by "name"; 1 is date, 2 is artist and
     * 3 is album.
     */
    public static String folderSortForChoice(int choiceIndex) {
        // Indexes must match the order of the dialog's choices; negative or unknown indexes fall
        // to "name".
        switch (choiceIndex) {
            case 1: return "date";
            case 2: return Constants.artistTag;
            case 3: return Constants.albumTag;
            default: return "name";
        }
    }

    /**
     * Whether the current folder is the root itself or one of its ancestors. Paths are
     * compared by whole segments (trailing slashes ignored), so a sibling sharing a name
     * prefix such as "Music2" is not taken for "Music". "/" always counts as above the root.
     */
    public static boolean isAtOrAboveRoot(String currentPath, String rootPath) {
        if (currentPath == null || rootPath == null) return false;
        currentPath = stripTrailingSlash(currentPath);
        rootPath = stripTrailingSlash(rootPath);
        // A bare "/" is checked after stripping because it is never stripped itself, and it is an
        // ancestor of every absolute root.
        if (currentPath.equals("/")) return true;
        // Appending "/" keeps "/Music" from matching a root of "/Music2"; equality covers the root
        // itself.
        return rootPath.equals(currentPath) || rootPath.startsWith(currentPath + "/");
    }

    private static String stripTrailingSlash(String path) {
        // The length check keeps "/" intact, so the root path never becomes an empty string.
        return path.endsWith("/") && path.length() > 1
                ? path.substring(0, path.length() - 1)
                : path;
    }

    /**
     * Whether the "Folders" header above the folder list should be visible: only when the
     * level holds songs and is not a directories-only level.
     */
    public static boolean shouldShowFolderHeader(boolean hasSongs, boolean directoriesOnlyLevel) {
        return hasSongs && !directoriesOnlyLevel;
    }
}
