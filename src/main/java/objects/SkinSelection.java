package objects;

import java.util.List;

/**
 * Which skin the app is currently using.
 *
 * Matching is on the colors a skin produces; the last picked name only
 * chooses among skins whose colors match.
 */
public final class SkinSelection {

    public static final String PREF_CURRENT_SKIN = "current_skin_name";

    private SkinSelection() { }

    /** True iff the skin has exactly these colors and darkness. */
    public static boolean matches(Skin skin, boolean dark,
                                  int primary, int media, int widget) {
        return skin != null
                && skin.dark == dark
                && skin.primary == primary
                && skin.media == media
                && skin.widget == widget;
    }

    /** The index of the skin the app is currently using, or -1.
     *
     *  Always -1 when adaptive. Among skins matching the colors, the one
     *  named [lastName] (ignoring case) wins; otherwise the first match in
     *  list order is returned. */
    public static int currentIndex(List<Skin> skins, boolean dark,
                                   int primary, int media, int widget,
                                   boolean adaptive, String lastName) {
        // A null list or adaptive mode never reports a selection.
        if (skins == null || adaptive) return -1;
        int firstByColor = -1;
        for (int i = 0; i < skins.size(); i++) {
            Skin s = skins.get(i);
            if (!matches(s, dark, primary, media, widget)) continue;
            // A name match counts only when its colors also match, so a renamed skin with other
            // colors is not picked.
            if (lastName != null && !lastName.isEmpty()
                    && s.name.equalsIgnoreCase(lastName)) {
                return i;
            }
            // Remembers the earliest color match as a fallback while still scanning for a name
            // match.
            if (firstByColor < 0) firstByColor = i;
        }
        return firstByColor;
    }
}
