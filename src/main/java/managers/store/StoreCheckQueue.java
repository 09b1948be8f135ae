package managers.store;

import java.util.ArrayList;
import java.util.List;

/*
 * Serialises the availability checks. Callers that ask while a check runs join it, and a
 * forced request that arrives during a normal check is queued for one forced rerun instead
 * of being answered from the normal one.
 *
 * Every listener in a group gets the same result.
 *
 * Generic over the listener so it can be tested without Android classes.
 */
final class StoreCheckQueue<L> {

    enum Action {
        START,
        START_FORCED,
        JOINED,
        QUEUED_FORCED
    }

    private final List<L> current = new ArrayList<>();
    private final List<L> afterRerun = new ArrayList<>();
    private boolean inFlight;
    /** Whether the in-flight request is a forced one. */
    private boolean inFlightForced;
    /** True when someone asked for a FORCED result while a normal one was running. */
    private boolean rerunForced;

    /**
     * Records a request and says whether the caller has to start a check, joined one, or was
     * queued for a forced rerun.
     */
    Action request(L listener, boolean force) {
        // The first caller starts the check, and its force flag decides which kind.
        if (!inFlight) {
            inFlight = true;
            inFlightForced = force;
            if (listener != null) current.add(listener);
            return force ? Action.START_FORCED : Action.START;
        }
        // A forced request during a forced check simply joins, since that answer is already
        // forced.
        if (force && !inFlightForced) {
            rerunForced = true;
            // Kept apart so these listeners are not answered from the normal check.
            if (listener != null) afterRerun.add(listener);
            return Action.QUEUED_FORCED;
        }
        // A null listener still joins but receives nothing.
        if (listener != null) current.add(listener);
        return Action.JOINED;
    }

    /** Consumes the waiters for the request that just finished. */
    List<L> finish() {
        List<L> done = new ArrayList<>(current);
        current.clear();
        // Callers follow this with takeRerun. Until then a queued forced rerun stays pending.
        inFlight = false;
        inFlightForced = false;
        return done;
    }

    /** After {@link #finish}: true when a forced re-check was queued. Promotes its waiters to
        the current group so they get the fresher answer. */
    boolean takeRerun() {
        if (!rerunForced) return false;
        rerunForced = false;
        // Left in flight so requests that arrive before the rerun starts join it.
        inFlight = true;
        inFlightForced = true;
        current.addAll(afterRerun);
        afterRerun.clear();
        return true;
    }

    boolean inFlight() {
        return inFlight;
    }
}
