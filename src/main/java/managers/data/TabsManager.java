/*
 * Maps the app's tab types to visible tab positions and titles. A fixed list of seven types is the
 * universe. Saved selections pass through sanitizeTabs, which drops unknown types and duplicates
 * and falls back to all tabs, so getVisibleTabs returns a non-empty list. Position and type
 * lookups fall back to position 0 and ALL_SONGS when a value is missing. Titles come from string
 * resources, with 432 swapped for 528 when the LOVE pitch mode is selected.
 */
package managers.data;

import android.content.Context;
import android.text.TextUtils;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import managers.data.database.LocalDataBase;

import objects.Constants;

public class TabsManager {

    /**
     * LocalDataBase key holding the ordered list of visible tab type values.
     */
    public static final String KEY_VISIBLE_TABS = "visible_tabs";


    public static boolean isTabsProLocked() {
        // Locked unless either the pro flag or the subscription flag is set.
        return !Constants.proActivated && !Constants.subscriptionActivated;
    }

    // True when the two tab lists differ at most in the given tab type.
    public static boolean isRadioOnlyChange(
        java.util.List<Integer> persisted,
        java.util.List<Integer> toSave,
        int radioTab
    ) {
        // Order still matters: [ALL_SONGS, ALBUMS, RADIO] against [ALL_SONGS, ALBUMS] is a
        // radio-only change, but [ALBUMS, ALL_SONGS] against [ALL_SONGS, ALBUMS] is not. A null
        // list strips to an empty one.
        return stripType(persisted, radioTab).equals(stripType(toSave, radioTab));
    }

    private static java.util.ArrayList<Integer> stripType(java.util.List<Integer> tabs, int type) {
        java.util.ArrayList<Integer> out = new java.util.ArrayList<>();
        if (tabs != null) {
            for (Integer t : tabs) {
                // t is unboxed here, so values compare by number rather than by Integer identity.
                if (t != null && t != type) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    public static ArrayList<Integer> getAvailableTabs() {
        // This order is the default tab order and also the order sanitizeTabs falls back to.
        ArrayList<Integer> tabs = new ArrayList<>();

        tabs.add(Constants.TYPE_FRAGMENT.ALL_SONGS.getValue());
        tabs.add(Constants.TYPE_FRAGMENT.ALBUMS.getValue());
        tabs.add(Constants.TYPE_FRAGMENT.ARTISTS.getValue());
        tabs.add(Constants.TYPE_FRAGMENT.GENRES.getValue());
        tabs.add(Constants.TYPE_FRAGMENT.PLAYLISTS.getValue());
        tabs.add(Constants.TYPE_FRAGMENT.FOLDERS.getValue());
        tabs.add(Constants.TYPE_FRAGMENT.RADIO.getValue());

        return tabs;
    }

    public static ArrayList<Integer> getDefaultTabs() {
        return getAvailableTabs();
    }

    public static ArrayList<Integer> getVisibleTabs(LocalDataBase localDataBase) {
        if (localDataBase == null) {
            return getDefaultTabs();
        }

        ArrayList<Integer> saved = sanitizeTabs(localDataBase.getListInt(KEY_VISIBLE_TABS));
        // Missing or entirely invalid saved data comes back as all tabs in default order.
        return saved.isEmpty() ? getDefaultTabs() : saved;
    }

    public static void saveVisibleTabs(LocalDataBase localDataBase, List<Integer> tabs) {
        if (localDataBase == null) {
            return;
        }

        ArrayList<Integer> sanitized = sanitizeTabs(tabs);
        // An empty or entirely invalid selection is stored as the full default list.
        if (sanitized.isEmpty()) {
            sanitized = getDefaultTabs();
        }

        localDataBase.putListInt(KEY_VISIBLE_TABS, sanitized);
    }

    public static int getPositionForType(List<Integer> visibleTabs, int type) {
        if (visibleTabs == null || visibleTabs.isEmpty()) {
            return 0;
        }

        int position = visibleTabs.indexOf(type);
        // A type that is not shown falls back to the first tab instead of -1, so callers always
        // get a usable index.
        return position >= 0 ? position : 0;
    }

    public static int getPositionForType(LocalDataBase localDataBase, int type) {
        return getPositionForType(getVisibleTabs(localDataBase), type);
    }

    public static int getTypeForPosition(List<Integer> visibleTabs, int position) {
        // Out-of-range positions, such as 7 on a seven-tab list or -1, map to ALL_SONGS.
        if (visibleTabs == null || visibleTabs.isEmpty() || position < 0 || position >= visibleTabs.size()) {
            return Constants.TYPE_FRAGMENT.ALL_SONGS.getValue();
        }

        return visibleTabs.get(position);
    }

    public static int getTypeForPosition(LocalDataBase localDataBase, int position) {
        return getTypeForPosition(getVisibleTabs(localDataBase), position);
    }

    public static int getTitleResForType(int type) {
        if (type == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) {
            return R.string.header_all_songs;
        } else if (type == Constants.TYPE_FRAGMENT.ALBUMS.getValue()) {
            return R.string.header_album;
        } else if (type == Constants.TYPE_FRAGMENT.ARTISTS.getValue()) {
            return R.string.header_artist;
        } else if (type == Constants.TYPE_FRAGMENT.GENRES.getValue()) {
            return R.string.header_genre;
        } else if (type == Constants.TYPE_FRAGMENT.PLAYLISTS.getValue()) {
            return R.string.header_playlists;
        } else if (type == Constants.TYPE_FRAGMENT.FOLDERS.getValue()) {
            return R.string.header_folders;
        } else if (type == Constants.TYPE_FRAGMENT.RADIO.getValue()) {
            return R.string.header_radio;
        }

        // Unknown types get the all-songs title.
        return R.string.header_all_songs;
    }

    public static String getTabTitle(Context context, int type) {
        if (context == null) {
            return "";
        }

        return adjustTitleByVersion(context, context.getString(getTitleResForType(type)));
    }

    public static String getTabsSummary(Context context, List<Integer> tabs) {
        if (context == null || tabs == null || tabs.isEmpty()) {
            return "";
        }

        List<String> titles = new ArrayList<>();
        for (Integer type : tabs) {
            if (type == null) {
                continue;
            }
            String title = getTabTitle(context, type);
            // Skips null entries and empty titles so the summary has no stray separators; two tabs
            // titled A and B join as "A, B".
            if (!TextUtils.isEmpty(title)) {
                titles.add(title);
            }
        }

        return TextUtils.join(", ", titles);
    }

    private static ArrayList<Integer> sanitizeTabs(List<Integer> tabs) {
        // LinkedHashSet keeps first-seen order, so the caller's order survives while duplicates
        // collapse.
        Set<Integer> availableRaw = new LinkedHashSet<>();
        for (Integer type : getAvailableTabs()) {
            availableRaw.add(type);
        }

        Set<Integer> sanitized = new LinkedHashSet<>();
        if (tabs != null) {
            for (Integer t : tabs) {
                if (t == null) {
                    continue;
                }
                // Example: [FOLDERS, an unknown value, FOLDERS, ALBUMS] becomes [FOLDERS, ALBUMS].
                if (availableRaw.contains(t)) {
                    sanitized.add(t);
                }
            }
        }

        if (sanitized.isEmpty()) {
            sanitized.addAll(getAvailableTabs());
        }

        return new ArrayList<>(sanitized);
    }

    private static String adjustTitleByVersion(Context context, String title) {
        if (context == null || title == null) {
            return title;
        }
        // Titles change only in the LOVE mode; NONE and every other mode keep the resource text.
        if (Constants.whichPitch == Constants.SWITCH_PITCH.NONE.getValue()) {
            return title;
        }
        if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
            // replaceAll takes "432" as a regex, which here matches those literal digits
            // everywhere in the title.
            return title.replaceAll("432", "528");
        }
        return title;
    }
}
