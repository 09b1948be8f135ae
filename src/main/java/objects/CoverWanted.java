package objects;

/**
 * Decides whether a song's link counts as a cover and whether album art
 * should still be looked for.
 */
public final class CoverWanted {

    public static final String DEFAULT_IMAGE_FILE = "432_default_image.jpg";

    /**
     * Holds static helpers only, so it has no instances.
     */
    private CoverWanted() {}

    /**
     * A link is a cover if it is not empty, not the given default image, and
     * either a web image or a file that is there.
     */
    public static boolean linkIsCover(String link, String defaultImage,
                                      boolean fileThere) {
        // A null or blank link never counts as a cover.
        if (link == null) return false;
        String trimmed = link.trim();
        if (trimmed.isEmpty()) return false;
        // The default-image check only applies when a non-empty default is given. An empty default
        // must not rule out every link.
        if (defaultImage != null && !defaultImage.isEmpty()
                && trimmed.equals(defaultImage)) return false;
        // The bundled fallback counts as "no cover".
        if (trimmed.endsWith(DEFAULT_IMAGE_FILE)) return false;
        // A web link counts as a cover without any file check; fileThere is ignored for it.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return true;
        return fileThere;
    }

    /**
     * A song with a known artist and album, larger than 1 MiB, whose album art
     * should be looked for: it has neither a link cover nor Android art.
     */
    public static boolean wanted(String artist, String album, String unknownValue,
                                 long fileBytes, boolean linkCover,
                                 boolean androidArt) {
        // The size must be strictly over 1048576 bytes (1 MiB), so a file of exactly 1 MiB is not
        // wanted. Artist and album are compared to unknownValue without regard to case.
        return artist != null && album != null
                && !artist.trim().isEmpty() && !album.trim().isEmpty()
                && !(unknownValue != null
                && (artist.equalsIgnoreCase(unknownValue)
                || album.equalsIgnoreCase(unknownValue)))
                && fileBytes > 1048576L
                && !linkCover
                && !androidArt;
    }
}
