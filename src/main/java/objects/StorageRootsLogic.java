package objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure, Android-free decision logic for including extra removable storage
 * volumes in library scans, decided by path strings alone.
 */
public final class StorageRootsLogic {

    private StorageRootsLogic() { }

    /** Max label chars before the badge label is truncated with an ellipsis. */
    public static final int MAX_LABEL = 14;

    /** Pick the extra volumes to scan: removable, non-primary, mounted and
     *  readable volumes whose path neither overlaps the primary root, the SD
     *  root, nor an already picked volume, and under which the index reports
     *  audio. Returns an empty list on any error. */
    public static List<Vol> selectExtras(List<Vol> vols,
            String primaryRoot, String sdRoot, AudioIndex index) {
        List<Vol> out = new ArrayList<>();
        if (vols == null) return out;
        try {
            for (Vol v : vols) {
                if (v == null) continue;
                // Primary and non-removable volumes are never extras, whatever their path.
                if (!v.removable || v.primary) continue;          // internal handled by primaryRoot
                if (!v.mounted || !v.readable) continue;
                String r = norm(v.path);
                if (r == null) continue;
                // A null primary root overlaps nothing, so it filters out nothing.
                if (overlaps(r, norm(primaryRoot))) continue;    // nests or is nested by primary
                if (overlaps(r, norm(sdRoot))) continue;         // nests or is nested by the SD root
                boolean dup = false;                              // two vols mapping to one dir
                // Only volumes already accepted are compared, so of two overlapping volumes the
                // first in the list wins.
                for (Vol e : out) if (overlaps(r, norm(e.path))) { dup = true; break; }
                if (dup) continue;
                // With no index nothing qualifies, so the result is empty.
                if (index == null || !index.hasAudioUnder(r)) continue;
                out.add(v);
            }
        } catch (Exception ignored) {
            // Any exception from the index or the data discards all picks, so callers never see
            // half a list.
            return Collections.emptyList();                        // never emit a partial decision
        }
        return out;
    }

    /** Badge label for {@code root} if it is the path of a removable,
     *  non-primary volume with a usable label; else null. */
    public static String labelFor(List<Vol> vols, String root) {
        try {
            String r = norm(root);
            if (vols == null || r == null) return null;
            for (Vol v : vols) {
                if (v == null || !v.removable || v.primary) continue;
                // Exact match only after normalising; a path beneath a volume gets no label.
                if (r.equals(norm(v.path))) return shortLabel(v.label);
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** Trim the volume label to a one-row badge, or null when it is empty.
     *  Labels longer than MAX_LABEL are truncated with an ellipsis. */
    public static String shortLabel(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        // The result is at most MAX_LABEL chars, e.g. a 20-char label keeps its first 13 chars
        // (trailing spaces trimmed) plus "…".
        if (s.length() > MAX_LABEL) s = s.substring(0, MAX_LABEL - 1).trim() + "\u2026";
        return s;
    }

    // ---- path containment (pure string) ----

    /** True iff {@code path} is {@code root} or lies beneath it. */
    public static boolean isUnder(String path, String root) {
        String p = norm(path), r = norm(root);
        // Appending "/" stops "/storage/sd" from counting as under "/storage/s".
        return p != null && r != null && (p.equals(r) || p.startsWith(r + "/"));
    }

    /** True iff either path is the other or lies beneath it. */
    private static boolean overlaps(String a, String b) {
        return a != null && b != null && (isUnder(a, b) || isUnder(b, a));
    }

    /** Lexical: trim + strip trailing '/'; null when null or empty. */
    private static String norm(String p) {
        if (p == null) return null;
        String s = p.trim();
        while (s.length() > 1 && s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? null : s;
    }

    /** A storage volume as reported by the platform. */
    public static final class Vol {
        public final String path;
        public final String label;
        public final boolean removable;
        public final boolean primary;
        public final boolean mounted;
        public final boolean readable;

        public Vol(String path, String label, boolean removable, boolean primary, boolean mounted, boolean readable) {
            this.path = path;
            this.label = label;
            this.removable = removable;
            this.primary = primary;
            this.mounted = mounted;
            this.readable = readable;
        }
    }

    /** Tells whether any audio is known under a path. */
    public interface AudioIndex {
        boolean hasAudioUnder(String path);
    }
}
