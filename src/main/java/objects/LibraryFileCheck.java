package objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Why a playback target is unplayable, which scan folder a file must join to
 * become playable, and path helpers for scan folders.
 */
public final class LibraryFileCheck {
    /** Which repair offer the player shows. */
    public enum Reason {
        /** The path lies outside every scan folder: add its folder as a scan folder. */
        FILTERED,
        /** Anything else: the file is simply not indexed. */
        NOT_INDEXED
    }

    private LibraryFileCheck() {}

    /** Classifies one unplayable file from its path and the user's scan folders. */
    public static Reason reason(String path, List<String> scanFolders) {
        return isFiltered(path, scanFolders) ? Reason.FILTERED : Reason.NOT_INDEXED;
    }

    /**
     * Whether the offer should show at all: the path is known, no scan folder
     * contains it, and there is at least one scan folder.
     */
    public static boolean isFiltered(String path, List<String> scanFolders) {
        if (path == null || scanFolders == null || scanFolders.isEmpty()) {
            return false;
        }
        for (String folder : scanFolders) {
            // This is a plain substring test, not a path-boundary test: "/Music" counts as
            // containing "/storage/x/Music2/a.mp3".
            if (folder != null && !folder.isEmpty() && path.contains(folder)) {
                return false;
            }
        }
        return true;
    }

    /** The parent directory a repair adds to the settings. */
    public static String folderToAdd(String filePath) {
        if (filePath == null) {
            return null;
        }
        int slash = filePath.lastIndexOf('/');
        // A file at the root ("/a.mp3") or with no slash gives null, not "/".
        return slash > 0 ? filePath.substring(0, slash) : null;
    }

    /**
     * The resulting scan-folder list for the offer's Add action: duplicates
     * and blanks removed, order preserved, the new folder last.
     */
    public static ArrayList<String> withFolder(List<String> scanFolders, String folder) {
        ArrayList<String> out = new ArrayList<>();
        if (scanFolders != null) {
            for (String existing : scanFolders) {
                // Exact string comparison, so "/a" and "/a/" are both kept.
                if (existing != null && !existing.isEmpty() && !out.contains(existing)) {
                    out.add(existing);
                }
            }
        }
        if (folder != null && !folder.isEmpty() && !out.contains(folder)) {
            out.add(folder);
        }
        return out;
    }

    /**
     * Display label for one scan folder. Outside directory view: its last
     * segment. In directory view: the volume label followed by the path below
     * that volume's root ("Label › Music › Albums"), or the full path when the
     * folder is under neither root.
     */
    public static String display(String folder, boolean directoryView, String internalRoot, String internalLabel,
            String sdRoot, String sdLabel) {
        if (folder == null) {
            return "";
        }
        // For "/x/Music/" last is empty, and outside directory view the full folder is returned.
        String last = folder.substring(folder.lastIndexOf('/') + 1);
        if (!directoryView) {
            return last.isEmpty() ? folder : last;
        }
        String root;
        String label;
        if (isUnder(folder, internalRoot)) {
            root = internalRoot;
            label = internalLabel;
        } else if (isUnder(folder, sdRoot)) {
            root = sdRoot;
            label = sdLabel;
        } else {
            return folder;
        }
        String base = trimmed(root);
        // With root "/storage/emulated/0" and folder "/storage/emulated/0/Music/Albums", rel is
        // "Music/Albums" and the label becomes "Label › Music › Albums"; the exact root gives the
        // label alone.
        String rel = folder.length() > base.length() ? folder.substring(base.length() + 1) : "";
        StringBuilder out = new StringBuilder(label);
        for (String part : rel.split("/")) {
            if (!part.isEmpty()) {
                out.append(" › ").append(part);
            }
        }
        return out.toString();
    }

    private static String trimmed(String internalRoot) {
        return internalRoot.endsWith("/")
                ? internalRoot.substring(0, internalRoot.length() - 1) : internalRoot;
    }

    /** Exact root or a child of it — a sibling that merely shares a prefix is not. */
    private static boolean isUnder(String path, String root) {
        if (root == null || root.isEmpty()) {
            return false;
        }
        String base = trimmed(root);
        // Trimming the root's slash first makes "/root/" and "/root" behave alike, and the added
        // "/" keeps "/root2" out.
        return path.equals(base) || path.startsWith(base + "/");
    }

    /**
     * Maps a document id back to a physical path, decided by the id's volume
     * scheme: "raw" ids already hold an absolute path, "primary" maps to the
     * internal root, "home" to the internal root + /Documents, and other
     * volumes to /storage/<scheme>. msf:/audio:/document: ids have no path
     * form and return null.
     */
    public static String pathFromDocumentId(String documentId, String internalRoot) {
        if (documentId == null) {
            return null;
        }
        // A missing scheme, such as ":x" or an id without a colon, has no path.
        int colon = documentId.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String scheme = documentId.substring(0, colon);
        String rel = documentId.substring(colon + 1);
        if (scheme.equals("raw")) {
            // A raw id whose remainder is not absolute gives null.
            return rel.startsWith("/") ? rel : null; // already a path
        }
        if (scheme.equals("msf") || scheme.equals("audio") || scheme.equals("document")) {
            return null;
        }
        if (scheme.equals("primary")) {
            // "primary:Music/a.mp3" with root "/storage/emulated/0/" becomes
            // "/storage/emulated/0/Music/a.mp3".
            return internalRoot != null ? trimmed(internalRoot) + "/" + rel : null;
        }
        if (scheme.equals("home")) {
            // home ids are relative to the Documents folder of the internal root.
            return internalRoot != null ? trimmed(internalRoot) + "/Documents/" + rel : null;
        }
        // "1234-ABCD:Music" becomes "/storage/1234-ABCD/Music".
        return "/storage/" + scheme + "/" + rel; // other volume: root is /storage/<scheme>
    }

    /**
     * The physical path embedded in a URI path (from "/storage/" or, failing
     * that, "/sdcard/" on), or null when it carries none.
     */
    public static String pathInsideUriPath(String path) {
        if (path == null) return null;
        // "/storage/" is checked before "/sdcard/", so a path holding both starts at "/storage/".
        int at = path.indexOf("/storage/");
        if (at >= 0) return path.substring(at);
        int sd = path.indexOf("/sdcard/");
        if (sd >= 0) return path.substring(sd);
        return null;
    }
}
