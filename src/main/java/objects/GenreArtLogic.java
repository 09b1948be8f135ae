package objects;

public class GenreArtLogic {

    private static final String AUTO_PREFIX = "genreauto_";

    private static final String USER_PREFIX = "genreart_";

    private GenreArtLogic() {
    }

    /**
     * Derive a stable genre key from a user-supplied or discovered genre name. The key is the
     * trimmed genre name itself; the file name is derived from it with {@link #artFileName(String)}.
     */
    public static String genreKey(String genreName) {
        if (genreName == null) {
            return null;
        }

        String key = genreName.trim();

        // A blank name gives null, and fileName passes null on rather than building a name.
        return (key.length() > 0) ? key : null;
    }

    public static String artFileName(String genreKey) {
        return fileName(USER_PREFIX, genreKey);
    }

    public static String autoFileName(String genreKey) {
        return fileName(AUTO_PREFIX, genreKey);
    }

    /** True when the path's file is an automatic cover, by the naming scheme alone. */
    public static boolean isAuto(String artPath) {
        if (artPath == null) return false;
        // Takes the part after the last slash of either kind, so Unix and Windows style paths both
        // work.
        String file = artPath.substring(Math.max(artPath.lastIndexOf('/'),
                artPath.lastIndexOf('\\')) + 1);
        return file.startsWith(AUTO_PREFIX);
    }

    private static String fileName(String prefix, String genreKey) {
        if (genreKey == null) {
            return null;
        }

        // Characters unsafe in a file name, and both slash kinds, become underscores, so "Hip
        // Hop/Rap" gives "genreart_Hip_Hop_Rap.jpg".
        return (prefix + genreKey.replaceAll("[;\\/:*?\"<>|& '#]", "_") + ".jpg")
                .replaceAll("\\\\", "_").replaceAll("/", "_");
    }
}
