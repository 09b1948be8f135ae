/*
 * Counts store item views: an item counts once it has been visible without a break for a minimum
 * time, and only once for this object's life. A caller polls with the keys visible now and a
 * timestamp. poll drops timers of keys that left the screen, starts timers for new keys, and moves
 * a key into counted once its unbroken time reaches the threshold. countedKeys and restoreCounted
 * carry the counted set across a recreation, so a key counted before is never returned by poll
 * again.
 */
package managers.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import managers.ads.AdAnalyticsQueue;

/**
 * Counts store item views: an item counts once it has been visible without a break for
 * {@link AdAnalyticsQueue#VIEWABLE_MIN_CONTINUOUS_MS}, and each item counts once per screen.
 */
public final class StoreViewability {

    /** Keys already counted, in the order they were counted. */
    private final Set<String> counted = new LinkedHashSet<>();
    /** Keys visible at the last poll, with the time they became visible. */
    private final Map<String, Long> visibleSince = new HashMap<>();

    /** Takes back the keys counted before a recreation; null is ignored. */
    public void restoreCounted(ArrayList<String> keys) {
        if (keys == null) return;
        for (String key : keys) {
            if (key != null) counted.add(key);
        }
    }

    public Collection<String> countedKeys() {
        // A copy in counted order, so callers can keep or change it without touching this object's
        // set.
        return new ArrayList<>(counted);
    }

    /**
     * Feeds the keys visible now and returns those that became countable at this poll. A key
     * missing from a poll starts its visible time again when it comes back.
     */
    public Iterable<String> poll(List<String> visibleKeys, long nowMs) {
        List<String> out = new ArrayList<>();
        // The LinkedHashSet drops nulls and duplicates but keeps first-seen order, so returned
        // keys follow the order of the poll's list.
        Set<String> visible = new LinkedHashSet<>();
        if (visibleKeys != null) {
            for (String key : visibleKeys) {
                if (key != null) visible.add(key);
            }
        }
        // Keys that left the screen lose their running time.
        Iterator<String> it = visibleSince.keySet().iterator();
        while (it.hasNext()) {
            if (!visible.contains(it.next())) it.remove();
        }
        for (String key : visible) {
            // Counted keys never get a timer again, however long they stay on screen.
            if (counted.contains(key)) continue;
            Long since = visibleSince.get(key);
            // First poll that sees the key: its timer starts now, so the elapsed time at this poll
            // is zero.
            if (since == null) {
                visibleSince.put(key, nowMs);
                since = nowMs;
            }
            // With threshold T, a key first seen at 1000 is returned by the first poll with nowMs
            // of at least 1000 + T, if every poll in between also listed it. Its timer is then
            // removed, because counted keys are skipped from here on.
            if (nowMs - since >= AdAnalyticsQueue.VIEWABLE_MIN_CONTINUOUS_MS) {
                counted.add(key);
                visibleSince.remove(key);
                out.add(key);
            }
        }
        return out;
    }
}
