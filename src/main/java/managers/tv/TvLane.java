package managers.tv;

import java.util.List;
import java.util.function.Function;

/**
 * Pure lane navigation for the TV screens. The current item is found by
 * identity inside the lane; when it is no longer there, the next step enters
 * the lane at the top. Stepping past either end wraps around.
 */
public final class TvLane {

    private TvLane() {}

    /** Index one step from {@code currentIndex}, wrapping, or -1 when the lane is empty. */
    public static int nextIndex(int currentIndex, int size, boolean forward) {
        if (size <= 0) return -1;
        // Covers the -1 returned by indexOf. Both directions then land on index 0, not on the last
        // item.
        if (currentIndex < 0 || currentIndex >= size) return 0; // unknown position - enter top of lane
        // Adding size keeps the sum non-negative before the modulo. With index 0 of 5 going
        // backward, (0 - 1 + 5) % 5 gives 4.
        return (currentIndex + (forward ? 1 : -1) + size) % size;
    }

    /**
     * The position of {@code id} in the lane, or -1 when it has no place in
     * it. A -1 here makes {@link #nextIndex} recover to the top of the lane.
     */
    public static <T> int indexOf(List<T> lane, String id, Function<T, String> idOf) {
        // A null id never matches, so the lookup yields -1 and the next step enters at the top.
        if (lane == null || id == null) return -1;
        for (int i = 0; i < lane.size(); i++) {
            T item = lane.get(i);
            if (item != null && id.equals(idOf.apply(item))) return i;
        }
        return -1;
    }

    /**
     * The index a next/previous step lands on in the given lane, looking up
     * the current item by id, or -1 when the lane is empty.
     */
    public static <T> int skipTarget(List<T> lane, String currentId, boolean forward,
                                     Function<T, String> idOf) {
        // Checked here so nextIndex never receives size 0 through this path.
        if (lane == null || lane.isEmpty()) return -1;
        return nextIndex(indexOf(lane, currentId, idOf), lane.size(), forward);
    }
}
