package objects;

/**
 * The pure decisions behind the duration cache:
 *   - a learned duration is always served,
 *   - a failed duration is only served for the same path.
 */
public final class DurationCache {

    private DurationCache() {}

    /** Failure marker stored in place of a duration (millis are never < 0). */
    public static final long FAILED = Long.MIN_VALUE;

    /**
     * The duration to serve for a row, or null when it must be fetched.
     * {@code cached} is the learned value (0 = not known, FAILED = a failed
     * attempt); {@code failedPath} is the path the failure belongs to.
     */
    public static Long known(long cached, String failedPath, String path) {
        if (cached > 0) {
            return cached;                      // a learned duration wins
        }
        // A null path never matches, so it always leads to a fetch. A failure recorded for another
        // path is ignored.
        if (path != null && path.equals(failedPath)) {
            return FAILED;                      // same file: keep the known failure
        }
        return null;                            // never failed for this path: fetch
    }

    /**
     * Whether a write from an in-flight fetch may land: only if the read
     * and the current state still belong to the same path AND the same cache
     * generation.
     */
    public static boolean mayKeep(String readPath, int readGen,
                                  String currentPath, int currentGen) {
        // A generation mismatch means the cache was reset after the read started, so the write is
        // dropped whatever the path.
        if (readGen != currentGen) return false;
        // A null read path is never kept.
        return readPath != null && readPath.equals(currentPath);
    }
}
