package objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the stations to feature in the radio browser's horizontal band.
 *
 * Vote counts arrive as Strings and occasionally as junk or missing
 * entirely — both of which must quietly count as zero, not throw.
 */
public final class RadioFeatured {
    public static final int COUNT = 6;

    private RadioFeatured() {
    }

    /** Indices into votes[], most-popular first, capped at n. */
    public static List<Integer> pick(List<String> votes, int n) {
        List<Integer> idx = new ArrayList<>();
        if (votes == null || n <= 0) {
            return idx;
        }
        for (int i = 0; i < votes.size(); i++) {
            idx.add(i);
        }
        // Parse each vote exactly once instead of on every comparison.
        final long[] w = new long[votes.size()];
        for (int i = 0; i < w.length; i++) {
            w[i] = parse(votes.get(i));
        }
        // Descending by parsed votes; the sort is stable, so equal counts, including junk parsed
        // as zero, keep their input order.
        Collections.sort(idx, (a, b) -> Long.compare(w[b], w[a]));
        // Copied out of the sub-list view so callers get an independent list; n above the size
        // just returns every index.
        return new ArrayList<>(idx.subList(0, Math.min(n, idx.size())));
    }

    /** Whole-number vote count; null or unparseable counts as zero. */
    static long parse(String s) {
        if (s == null) {
            return 0L;
        }
        try {
            // Long.parseLong rejects decimals like "12.0" and anything over the long range, and
            // both count as zero.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

}
