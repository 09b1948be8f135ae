package objects;

import java.lang.ref.WeakReference;

/**
 * "PLAYING FROM" attribution context.
 *
 * The shown label is a projection of (source page × is-page-playing) plus an explicit
 * context record that wins while the recorded list plays. The record keeps both the
 * legacy and the redesign label so the render-time flag picks between them.
 */
public final class PlayingFrom {

    /** Which label a projection should render from. */
    public enum Use {
        PAGE,      // the shown page's own label
        RECORDED,  // the recorded context label
        ALL_SONGS  // the neutral default
    }

    /**
     * This is a weak reference, so recording a list does not keep that list alive; once it is
     * collected, isRecorded returns false.
     */
    private static WeakReference<Object> recordedList;
    private static String recordedLegacy;
    private static String recordedSource;

    private PlayingFrom() {
    }

    /** The list pages — the ones whose shown label is ascribable by page. */
    public static boolean isListPage(int pageId) {
        return pageId == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()
                || pageId == Constants.TYPE_FRAGMENT.FOLDERS.getValue()
                || pageId == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()
                || pageId == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue()
                || pageId == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()
                || pageId == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue();
    }

    /**
     * The page label when a list page shows the playing list; otherwise the recorded
     * label while the recorded list plays; otherwise the page label on list pages and
     * all songs elsewhere.
     */
    public static Use decide(int pageId, boolean isStableSession, boolean contextValid) {
        // A list page with a stable session shows its own label even when a recorded context
        // exists.
        if (isListPage(pageId) && isStableSession) {
            return Use.PAGE;
        }
        if (contextValid) {
            return Use.RECORDED;
        }
        // Without a valid context, list pages still fall back to their own label and all other
        // pages show all songs.
        return isListPage(pageId) ? Use.PAGE : Use.ALL_SONGS;
    }

    /** Record one context — the list handed to the player plus both label forms (legacy +
     *  redesign). A null list is ignored. */
    public static synchronized void record(Object list, String legacyLabel, String redesignLabel) {
        if (list == null) {
            return;
        }
        // The list and both labels are replaced together under the class lock, so readers never
        // see labels from two different records.
        recordedList = new WeakReference<>(list);
        recordedLegacy = legacyLabel;
        recordedSource = redesignLabel;
    }

    /** True iff the given list is the recorded context. */
    public static synchronized boolean isRecorded(Object list) {
        // This is an identity check, so an equal but distinct list does not count as recorded.
        return list != null && recordedList != null && recordedList.get() == list;
    }

    /** The recorded label in the requested mode. */
    public static synchronized String recordedLabel(boolean redesign) {
        return redesign ? recordedSource : recordedLegacy;
    }

    /** Forget the recorded context. */
    public static synchronized void clear() {
        recordedList = null;
        recordedLegacy = null;
        recordedSource = null;
    }
}
