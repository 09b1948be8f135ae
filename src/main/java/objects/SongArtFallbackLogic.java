package objects;

/**
 * Android-free helpers for the song album-art fallback chain.
 *
 * The art value is a resource id {@link Integer}, a {@link String} path,
 * or {@code null}.
 */
public final class SongArtFallbackLogic {

    private SongArtFallbackLogic() {}

    /**
     * True when {@code value} counts as "no real art":
     *
     *   1. {@code null} → default.
     *   2. {@code Integer == defaultThumbResId} → default.
     *   3. value equals the non-empty user default-image path → default.
     *   4. otherwise → real art.
     */
    public static boolean isDefaultThumb(Object value, int defaultThumbResId,
                                          String userDefaultImagePath) {
        if (value == null) {
            return true;
        }
        if (value instanceof Integer && ((Integer) value) == defaultThumbResId) {
            return true;
        }
        // Comparing through equals on the path means only a String can match; a non-default
        // Integer or other type counts as real art.
        return userDefaultImagePath != null
            && !userDefaultImagePath.isEmpty()
            && userDefaultImagePath.equals(value);
    }

    /**
     * Returns the non-empty override path when the cached art is a default,
     * otherwise the cached value unchanged.
     */
    public static Object chooseDisplayArt(Object cachedArt, String albumArtOverridePath,
                                           int defaultThumbResId,
                                           String userDefaultImagePath) {
        // An empty or null override never replaces the cached art, even when it is a default.
        if (albumArtOverridePath != null
            && !albumArtOverridePath.isEmpty()
            && isDefaultThumb(cachedArt, defaultThumbResId, userDefaultImagePath)) {
            return albumArtOverridePath;
        }
        return cachedArt;
    }
}
