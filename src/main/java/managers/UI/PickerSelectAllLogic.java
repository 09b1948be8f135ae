package managers.UI;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Pure decision rules for the song-picker "select all" action, operating only on ids.
 * Null ids are ignored.
 */
public final class PickerSelectAllLogic {

    private PickerSelectAllLogic() {
    }

    /**
     * True when every visible item is already selected — i.e. the next action is
     * deselect rather than select. False for an empty list (nothing visible ≠ all selected) and for
     * a null selection.
     */
    public static boolean isAllSelected(List<String> visibleIds, Collection<String> selectedIds) {
        if (visibleIds == null || visibleIds.isEmpty() || selectedIds == null) {
            return false;
        }
        // selectedIds.contains is called once per visible id, so the cost depends on the
        // collection type, for example a List against a HashSet.
        for (String id : visibleIds) {
            if (!selectedIds.contains(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the subset of {@code visibleIds} that are not already in {@code selectedIds},
     * de-duplicated (first occurrence wins), order-preserving. {@code selectedIds} may be null
     * (treated as empty) or contain extra ids (ignored). Empty when {@code visibleIds} is null/empty.
     */
    public static LinkedList<String> idsToSelect(List<String> visibleIds, Collection<String> selectedIds) {
        LinkedList<String> toSelect = new LinkedList<String>();
        if (visibleIds == null) {
            return toSelect;
        }
        // seen only drops repeats. With ["a","a","b"] and nothing selected, the result is
        // ["a","b"].
        Set<String> seen = new LinkedHashSet<String>();
        for (String id : visibleIds) {
            if (id == null) {
                continue;
            }
            // A repeated id is skipped before the selection test, so each id appears in the output
            // at most once.
            if (!seen.add(id)) {
                continue;
            }
            if (selectedIds == null || !selectedIds.contains(id)) {
                toSelect.add(id);
            }
        }
        return toSelect;
    }

    /**
     * Returns the subset of {@code visibleIds} that are currently selected — the set to clear when
     * every visible item is selected. De-duplicated, order-preserving, null ids skipped.
     */
    public static LinkedList<String> idsToDeselect(List<String> visibleIds, Collection<String> selectedIds) {
        LinkedList<String> toDeselect = new LinkedList<String>();
        // A null selection means nothing can be deselected. idsToSelect instead treats a null
        // selection as empty and selects all.
        if (visibleIds == null || selectedIds == null) {
            return toDeselect;
        }
        Set<String> seen = new LinkedHashSet<String>();
        for (String id : visibleIds) {
            if (id == null) {
                continue;
            }
            if (!seen.add(id)) {
                continue;
            }
            if (selectedIds.contains(id)) {
                toDeselect.add(id);
            }
        }
        return toDeselect;
    }
}
