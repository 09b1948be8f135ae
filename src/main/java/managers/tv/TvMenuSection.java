package managers.tv;

import java.util.ArrayList;
import java.util.List;

/**
 * The order of the in-app TV menu's left rail. Rows are built from this list
 * rather than inline string arrays, so the order is one auditable list.
 */
public enum TvMenuSection {
    TUNING,
    SEARCH,
    VISUALIZER,
    APPEARANCE,
    SOUND,
    OUR_APPS,
    FEEDBACK,
    ABOUT;

    /** The visible sections in order; {@link #FEEDBACK} only when available. */
    public static List<TvMenuSection> visible(boolean feedbackAvailable) {
        List<TvMenuSection> out = new ArrayList<>();
        for (TvMenuSection s : values()) {
            // Skipping FEEDBACK shifts the positions of the later sections, so do not index rows
            // by ordinal.
            if (s == FEEDBACK && !feedbackAvailable) continue;
            out.add(s);
        }
        return out;
    }
}
