package objects;

/**
 * Which card groups a radio search shows, per scope.
 * One definition so the tabs and their rebuild rows can never disagree —
 * produce each group only when its scope returns true.
 */
public final class RadioSections {
    /** Horizontal scope tabs. */
    public static final int ALL = -1;
    /**
     * ALL is -1 so it never collides with a stored tab index.
     */
    public static final int DISCOVER = 0;
    public static final int SEARCH = 1;
    public static final int LIBRARY = 2;

    private RadioSections() {
    }

    /** A stored scope coerced into range; anything but SEARCH or LIBRARY falls back to DISCOVER. */
    public static int sanitize(int scope) {
        // ALL is not storable either; a stored -1 comes back as DISCOVER.
        return scope == SEARCH || scope == LIBRARY ? scope : DISCOVER;
    }

    /** The browser header search row shows only for ALL/SEARCH. */
    public static boolean searchRow(int scope) {
        // Identical to results() and browse(); keep them in step so the header row and its groups
        // appear together.
        return scope == ALL || scope == SEARCH;
    }

    /** Live-search groups — ALL and SEARCH only. */
    public static boolean results(int scope) {
        return scope == ALL || scope == SEARCH;
    }

    /** Browse groups — ALL and SEARCH only. */
    public static boolean browse(int scope) {
        return scope == ALL || scope == SEARCH;
    }

    /** The library's own group — ALL and LIBRARY only. */
    public static boolean library(int scope) {
        return scope == ALL || scope == LIBRARY;
    }

    /** The discover group — ALL and DISCOVER only. */
    public static boolean discover(int scope) {
        return scope == ALL || scope == DISCOVER;
    }

}
