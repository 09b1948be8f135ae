package managers.UI;

/**
 * Pure decision rules for the song-picker Sort button: the stored sort choice
 * ({@value #PREF_KEY}) and its mapping to dialog rows.
 */
public class PickerSortLogic {

    /** The app-data key for the picker sort. Holds one of {@link #OPTIONS}. */
    public static final String PREF_KEY = "sort_picker_by";

    /**
     * These values are stored under PREF_KEY and matched without regard to case. Renaming one
     * makes older stored values fall back to BY_NAME.
     */
    public static final String BY_NAME = "name";
    public static final String BY_DATE = "date";
    public static final String BY_ARTIST = "artist";
    public static final String BY_ALBUM = "album";

    /** Canonical dialog-row order. */
    public static final String[] OPTIONS = new String[] {
            BY_NAME, BY_DATE, BY_ARTIST, BY_ALBUM
    };

    private PickerSortLogic() {
    }

    /** Sorting is skipped while the list is being rearranged. */
    public static boolean shouldSort(boolean isRearrange) {
        return !isRearrange;
    }

    /** Clamps a stored value to a dialog row key, falling back to BY_NAME. */
    public static String sanitize(String stored) {
        if (stored == null) return BY_NAME;
        for (String option : OPTIONS) {
            // Matching trims and ignores case, so a stored " Artist " maps to BY_ARTIST. The
            // stored value is not rewritten.
            if (option.equalsIgnoreCase(stored.trim())) return option;
        }
        return BY_NAME;
    }

    /** Returns the index in {@link #OPTIONS} of the stored value, or 0 if none matches. */
    public static int activeIndex(String stored) {
        String value = sanitize(stored);
        for (int i = 0; i < OPTIONS.length; i++) {
            if (OPTIONS[i].equals(value)) {
                return i;
            }
        }
        // Cannot be reached, because sanitize always returns an entry of OPTIONS. It keeps the
        // return type total.
        return 0;
    }

    /**
     * Maps a tapped dialog row to the lowercase sort key; an out-of-range index falls back to BY_NAME.
     */
    public static String optionForRow(int rowIndex) {
        // A negative or too-large row gives BY_NAME, so a row index of 4 with four options maps to
        // "name".
        return rowIndex >= 0 && rowIndex < OPTIONS.length ? OPTIONS[rowIndex] : BY_NAME;
    }
}
