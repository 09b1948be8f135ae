package objects;

public class AlbumInfoLogic {
    /*
     * File name of the album art that is still being picked on the Album Info screen.
     */
    public static final String PENDING_ALBUM_ART = "albuminfo_pending.jpg";

    private AlbumInfoLogic() {
    }

    /*
     * The trimmed album name as key. Blank album names never get a key.
     */
    public static String albumKey(String originalAlbumName) {
        if (originalAlbumName == null) {
            return null;
        }
        // Only surrounding whitespace is dropped, so two names that differ only in inner spacing
        // or case get different keys.
        String key = originalAlbumName.trim();
        return key.length() > 0 ? key : null;
    }

    /*
     * Turn an album key into a safe art file name.
     */
    public static String artFileName(String albumKey) {
        if (albumKey == null) {
            return null;
        }

        // The first pass swaps shell and path characters, and the later passes also turn any
        // backslash or slash into '_'. Example: "AC/DC: Live" becomes "albuminfo_AC_DC__Live.jpg".
        return ("albuminfo_" + albumKey.replaceAll("[;\\/:*?\"<>|& '#]", "_") + ".jpg").replaceAll("\\\\", "_").replaceAll("/", "_");
    }

    /*
     * Pick name shown on the screen
     */
    public static String displayName(String overrideName, String originalName) {
        // A blank override falls back to the untrimmed original name, which may be null.
        if (overrideName != null && overrideName.trim().length() > 0) {
            return overrideName.trim();
        }
        return originalName;
    }

    /*
     * What to save when the user finishes editing an album name: null when blank or
     * unchanged.
     */
    public static String nameOverrideToStore(String rawInput, String originalName) {
        if (rawInput == null) {
            return null;
        }
        String t = rawInput.trim();
        if (t.length() == 0) {
            return null;
        }
        // The comparison uses both sides trimmed, so typing the original name with extra spaces
        // stores nothing.
        if (originalName != null && t.equals(originalName.trim())) {
            return null;
        }
        return t;
    }

    /*
     * True when the stored value is not blank.
     */
    public static boolean hasValue(String stored) {
        return stored != null && stored.trim().length() > 0;
    }
}
