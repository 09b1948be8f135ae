package managers.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The pure model behind the TV home screen: compose the browse rows
 * (favorites first, recently played second, top stations third) and pick
 * where focus lands first.
 *
 * <p>Generic over the item type so this file stays free of Android classes
 * and host-testable without mocks.
 */
public final class TvHomeRows {

    private TvHomeRows() {
    }

    /** One composed row. */
    public enum Kind { FAVORITES, RECENTS, TOP }

    public static final class Row<T> {
        public final Kind kind;
        public final List<T> items;
        /** Show the matching skeleton shelf instead of items (top row only). */
        public final boolean loading;
        /** Show the recoverable "couldn't reach the directory" note. */
        public final boolean error;

        Row(Kind kind, List<T> items, boolean loading, boolean error) {
            this.kind = kind;
            this.items = items;
            this.loading = loading;
            this.error = error;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /**
     * Composes the home rows. The favorites and top rows are always present;
     * the recents row only when it has items. Each row's items are deduplicated
     * by {@code idOf}.
     *
     * @param top the top rank list. May be null while loading.
     * @param idOf stable item id used to drop duplicates within a row.
     *             Items with a null id are never dropped - a null id cannot be
     *             told apart from another null, so deduping on it would
     *             delete stations, not duplicates.
     */
    public static <T> List<Row<T>> compose(List<T> favorites, List<T> recents,
                                           List<T> top, boolean topLoading,
                                           boolean topError, Function<T, String> idOf) {
        // Row order is fixed: favorites, then recents when non-empty, then top. The list therefore
        // holds two or three rows, and row indexes shift by one when recents is absent.
        List<Row<T>> rows = new ArrayList<>(3);
        rows.add(new Row<>(Kind.FAVORITES, dedupe(favorites, idOf), false, false));
        List<T> recentItems = dedupe(recents, idOf);
        if (!recentItems.isEmpty()) {
            rows.add(new Row<>(Kind.RECENTS, recentItems, false, false));
        }
        // The top row is added even when empty, so its loading skeleton or error note has a place
        // to render while the list is null.
        rows.add(new Row<>(Kind.TOP, dedupe(top, idOf), topLoading, topError));
        return rows;
    }

    /**
     * First non-empty row, or -1. Used to land focus on the first row that
     * has items.
     */
    public static <T> int initialFocusRow(List<Row<T>> rows) {
        // Returns -1 only when every row is empty, for example favorites and top both empty with
        // no recents row.
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * The items with null entries and duplicate ids removed, first occurrence
     * kept. Null ids are never deduped (see {@link #compose}). A null list
     * yields an empty one.
     */
    public static <T> List<T> dedupe(List<T> items, Function<T, String> idOf) {
        List<T> out = new ArrayList<>();
        if (items == null) {
            return out;
        }
        // A HashSet of ids keeps the first occurrence. For ids a, b, a, only the first a and the b
        // survive, in that order.
        Set<String> seen = new HashSet<>();
        for (T item : items) {
            // Null entries are dropped here so idOf is never applied to null.
            if (item == null) {
                continue;
            }
            String id = idOf.apply(item);
            // Null ids pass through untouched: a seen-set cannot tell two
            // null ids apart.
            if (id == null || seen.add(id)) {
                out.add(item);
            }
        }
        return out;
    }
}
