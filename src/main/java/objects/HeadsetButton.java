package objects;

import android.view.KeyEvent;

/** Headset button policy. */
public final class HeadsetButton {
    /**
     * Preference keys holding the stored double- and triple-press actions, written by store() and
     * read back by parse().
     */
    public static final String KEY_DOUBLE = "headset_double_press";
    public static final String KEY_TRIPLE = "headset_triple_press";
    /** Window within which consecutive presses are counted together. */
    public static final long WINDOW_MS = 450;
    /**
     * Used nowhere in this class.
     */
    public static final long LEGACY_DOUBLE_MS = 800;
    public static final Action DEFAULT_DOUBLE = Action.NEXT;
    public static final Action DEFAULT_TRIPLE = Action.NOTHING;

    public enum Action { TOGGLE, NEXT, PREVIOUS, NOTHING }

    private HeadsetButton() {}

    /**
     * Unknown or null strings give the fallback; "toggle" has no stored form, so TOGGLE is never
     * returned.
     */
    public static Action parse(String stored, Action fallback) {
        if (stored == null) return fallback;
        switch (stored) {
            case "next": return Action.NEXT;
            case "previous": return Action.PREVIOUS;
            case "nothing": return Action.NOTHING;
            default: return fallback;
        }
    }

    /**
     * TOGGLE and NOTHING both store as "nothing", so a stored TOGGLE reads back as NOTHING.
     */
    public static String store(Action action) {
        switch (action) {
            case NEXT: return "next";
            case PREVIOUS: return "previous";
            case TOGGLE:
            case NOTHING:
            default: return "nothing";
        }
    }

    /** True when the actions equal the defaults (double = next, triple = nothing). */
    public static boolean legacy(Action doubleAction, Action tripleAction) {
        return doubleAction == Action.NEXT && tripleAction == Action.NOTHING;
    }

    /** Action for the settled press count; three or more presses use the triple action. */
    public static Action resolve(int presses, Action doubleAction, Action tripleAction) {
        // Zero or negative counts, such as a take() on an empty counter, do nothing.
        if (presses <= 0) return Action.NOTHING;
        if (presses == 1) return Action.TOGGLE;
        if (presses == 2) return doubleAction;
        return tripleAction;
    }

    /**
     * KEYCODE_HEADSETHOOK is always counted; MEDIA_PLAY_PAUSE only when the
     * output is neither a car nor a TV.
     */
    public static boolean countsPresses(int keyCode, boolean car, boolean tv) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !car && !tv);
    }

    /** Press-count bookkeeping. */
    public static final class Counter {
        private int count;
        private long last;

        /** Record one press and return the count to settle this window. */
        public int press(long now) {
            // A press extends the window only if it comes no more than 450 ms after the last one
            // and the clock has not gone back; otherwise counting restarts at 1. Presses at 0, 400
            // and 800 count 1, 2, 3; a press at 900 after 400 restarts at 1.
            count = count > 0 && now >= last && now - last <= WINDOW_MS ? count + 1 : 1;
            last = now;
            return count;
        }

        /** True once three presses are recorded. */
        public boolean complete() { return count >= 3; }

        /** Returns the count to settle and clears the bookkeeping. */
        public int take() {
            // Only the count is cleared, so the next press starts fresh because count is 0.
            int n = count;
            count = 0;
            return n;
        }
    }
}
