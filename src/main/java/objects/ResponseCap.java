package objects;

import java.util.Locale;

/**
 * Size guard for downloads of untrusted remote bodies. Responses carrying a
 * stream media type are allowed to keep streaming past the cap; everything
 * else is bounded.
 */
public final class ResponseCap {
    /** Cap for a human-readable status page. */
    public static final int STATUS_PAGE_MAX_CHARS = 256 * 1024;

    private ResponseCap() {
    }

    /** True when a response is exempt from the cap (a stream body). */
    public static boolean isStreamType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String lower = contentType.trim().toLowerCase(Locale.ROOT);
        // Only prefixes are checked, so parameters such as "; charset=" still match. A missing
        // type counts as bounded.
        return lower.startsWith("audio/")
                || lower.startsWith("video/")
                || lower.startsWith("application/ogg")
                || lower.startsWith("application/octet-stream")
                || lower.startsWith("application/vnd.apple.mpegurl")
                || lower.startsWith("application/x-mpegurl");
    }

    /** True when reading {@code nextChunk} more chars would pass maxChars; a non-positive cap disables. */
    public static boolean exceeds(int readSoFar, int nextChunk, int maxChars) {
        // Widened to long so readSoFar + nextChunk cannot overflow int near Integer.MAX_VALUE.
        return maxChars > 0 && (long) readSoFar + nextChunk > maxChars;
    }
}
