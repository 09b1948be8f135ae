package objects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Pure rules for the station access tiers - no Android imports, unit-tested directly.
 *
 * The free tier limits favouriting beyond {@link #FREE_FAVOURITES}. Searching and
 * playback are never limited.
 */
public final class RadioAccess {
    private RadioAccess() {}

    /** Non-pro listeners may keep this many favourite stations. */
    public static final int FREE_FAVOURITES = 3;

    /** true -> searching is a free feature. */
    public static boolean canSearch() {
        return true;
    }

    /**
     * true -> {@code position} is a real entry in the list being shown and
     * playback may start from it.
     */
    public static boolean canPlay(int position) {
        // The position is checked only for being non-negative, not against the list size.
        return position >= 0;
    }

    /**
     * true -> a station may be added as a favourite. Pro is unlimited; free
     * listeners may hold {@link #FREE_FAVOURITES} and must upgrade to add more.
     */
    public static boolean canAddFavourite(int favouritesAlreadyHeld, boolean pro) {
        // With 3 held, a free listener cannot add a fourth; pro is never limited.
        return pro || favouritesAlreadyHeld < FREE_FAVOURITES;
    }

    /** The maximum favourite count for a given entitlement, or -1 when unlimited. */
    public static int favouritesLimit(boolean pro) {
        return pro ? -1 : FREE_FAVOURITES;
    }

    /**
     * Push {@code stationId} to the front of the recents, de-duplicated and capped.
     * Blank/null ids are ignored. Pure so the front-of-list + cap rules are tested.
     */
    public static List<String> pushRecent(List<String> recents, String stationId, int cap) {
        List<String> out = new ArrayList<>();
        // The new id is added before the cap check, so with cap 0 the result still holds this id.
        if (stationId != null && stationId.length() > 0) out.add(stationId);
        if (recents != null) {
            for (String id : recents) {
                // Skipping the id that equals stationId removes its older copy, so it appears only
                // at the front.
                if (id == null || id.equals(stationId)) continue;
                if (out.size() >= cap) break;
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Reorder {@code items} to match {@code orderIds} (dropping ids no longer present),
     * capped at {@code cap}.
     */
    public static <T> List<T> orderLike(List<String> orderIds, List<T> items,
                                        Function<T, String> idOf, int cap) {
        List<T> out = new ArrayList<>();
        if (orderIds == null || items == null) return out;
        for (String id : orderIds) {
            // The loop uses continue rather than break, but nothing is added once the cap is
            // reached.
            if (id == null || out.size() >= cap) continue;
            for (T item : items) {
                // Only the first item with a given id is taken; ids with no matching item are
                // dropped.
                if (item != null && id.equals(idOf.apply(item))) {
                    out.add(item);
                    break;
                }
            }
        }
        return out;
    }
}
