/*
 * Fixed catalog of in-app tips and the rules for surfacing them. Each tip's progress is kept as an
 * int per tip id (0 new, 1 seen, 2 done). ordered filters the catalog by flavor and by whether
 * conditional tips are on, then sorts lower states first and higher priority first. featured,
 * newCount and autoPick all build on that ordering. autoPick adds gates for the session, expanded
 * views, a three-day gap, earlier pops and engaged tips, and advance only moves a stored state
 * forward.
 */
package objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TipsCatalog {

    public static final String KEY_SHOW   = "tips_show";
    public static final String KEY_PREFIX = "tip_state_";

    public enum State {
        NEW, SEEN, DONE
    }

    /**
     * This encoding sets the sort order NEW < SEEN < DONE, and null maps to 0.
     */
    public static int store(State s) {
        return s == State.DONE ? 2 : s == State.SEEN ? 1 : 0;
    }

    public static State stateOf(int stored) {
        // Unknown stored values such as 3 or -1 read back as NEW.
        return stored == 2 ? State.DONE : stored == 1 ? State.SEEN : State.NEW;
    }

    public enum Thumb {
        PULSE, STUDIO, BARS, LYRICS, RADIO, BACKUP, STAR, EQ, USB,
        AUTO, HEART, GLOBE, MOON
    }

    /**
     * playerOnly tips are dropped in the radio flavor and radioOnly tips outside it; conditional
     * tips appear only when the caller enables them.
     */
    public static final class Tip {
        public final String id;
        public final Thumb thumb;
        public final Action action;
        public final int priority;
        public final boolean playerOnly;

        public final boolean radioOnly;

        public final boolean conditional;
        /**
         * The shorter constructors default conditional and radioOnly to false.
         */
        Tip(String id, Thumb thumb, Action action, int priority, boolean playerOnly) {
            this(id, thumb, action, priority, playerOnly, false);
        }
        Tip(String id, Thumb thumb, Action action, int priority, boolean playerOnly, boolean conditional) {
            this(id, thumb, action, priority, playerOnly, conditional, false);
        }
        Tip(String id, Thumb thumb, Action action, int priority, boolean playerOnly, boolean conditional, boolean radioOnly) {
            this.id = id; this.thumb = thumb; this.action = action;
            this.priority = priority; this.playerOnly = playerOnly;
            this.conditional = conditional;
            this.radioOnly = radioOnly;
        }
    }

    public enum Action {
        PULSE, ADVANCED_AUDIO, VISUALIZER, RADIO, BACKUP, RATE, FOLDERS, EDIT_SONG,
        LYRICS, RADIO_LIBRARY, RADIO_SEARCH, SLEEP_TIMER, NONE
    }

    public static final List<Tip> ALL;
    static {
        // Priorities are all distinct, and ordered re-sorts the list, so the insertion order here
        // does not decide display order.
        List<Tip> t = new ArrayList<>();

        t.add(new Tip("pulse",      Thumb.PULSE,  Action.PULSE,                  100, false));
        t.add(new Tip("studio",     Thumb.STUDIO, Action.ADVANCED_AUDIO,          90, false));
        t.add(new Tip("visualizer", Thumb.BARS,   Action.VISUALIZER,              80, false));
        t.add(new Tip("lyrics",     Thumb.LYRICS, Action.LYRICS,                  70, true));
        t.add(new Tip("autofill",   Thumb.AUTO,   Action.EDIT_SONG,               65, true));
        t.add(new Tip("radio",      Thumb.RADIO,  Action.RADIO,                   60, true));
        t.add(new Tip("backup",     Thumb.BACKUP, Action.BACKUP,                  50, true));
        t.add(new Tip("rate",       Thumb.STAR,   Action.RATE,                    40, false));
        t.add(new Tip("usb",        Thumb.USB,    Action.FOLDERS,                 30, true, true));

        t.add(new Tip("radio_favorites", Thumb.HEART, Action.RADIO_LIBRARY,       75, false, false, true));
        t.add(new Tip("radio_browse",    Thumb.GLOBE, Action.RADIO_SEARCH,        72, false, false, true));
        t.add(new Tip("radio_sleep",     Thumb.MOON,  Action.SLEEP_TIMER,         55, false, false, true));
        ALL = t;
    }

    private TipsCatalog() {}

    public static List<Tip> ordered(boolean radioFlavor, Map<String, Integer> states) {
        return ordered(radioFlavor, states, false);
    }

    public static List<Tip> ordered(boolean radioFlavor, Map<String, Integer> states,
                                    boolean conditionalOn) {
        List<Tip> out = new ArrayList<>();
        for (Tip tip : ALL) {
            // Example: the radio flavor drops "lyrics" and keeps "radio_favorites", and the player
            // flavor does the reverse; "usb" shows in either only with conditionalOn.
            if ( radioFlavor && tip.playerOnly) continue;
            if (!radioFlavor && tip.radioOnly ) continue;
            if (!conditionalOn && tip.conditional) continue;
            out.add(tip);
        }
        out.sort((a, b) -> {
            // Round-tripping through stateOf clamps unknown values to NEW. Example: a DONE "pulse"
            // (priority 100) sorts after a NEW "rate" (priority 40).
            int sa = store(stateOf(get(states, a.id)));
            int sb = store(stateOf(get(states, b.id)));
            if (sa != sb) return Integer.compare(sa, sb);
            return Integer.compare(b.priority, a.priority);
        });
        return out;
    }

    public static Tip featured(List<Tip> ordered, Map<String, Integer> states) {
        for (Tip t : ordered) {
            // Given a list from ordered with the same states, this returns the highest-priority
            // NEW tip, or null if none is NEW.
            if (stateOf(get(states, t.id)) == State.NEW) return t;
        }
        return null;
    }

    public static int newCount(boolean radioFlavor, Map<String, Integer> states) {
        return newCount(radioFlavor, states, false);
    }

    public static int newCount(boolean radioFlavor, Map<String, Integer> states,
                               boolean conditionalOn) {
        int n = 0;
        for (Tip t : ordered(radioFlavor, states, conditionalOn)) {
            if (stateOf(get(states, t.id)) == State.NEW) n++;
        }
        return n;
    }

    public  static final long AUTO_AFTER_LISTEN_MS = 2 * 60 * 1000;
    /**
     * Three days, 259,200,000 ms, the minimum gap between automatic pops.
     */
    public  static final long AUTO_GAP_MS          = 3L * 24 * 60 * 60 * 1000;

    public static Tip autoPick(boolean radioFlavor, Map<String, Integer> states,
                               boolean conditionalOn,
                               Map<String, Long> poppedAt, long lastPopAt, long now,
                               boolean enabled, boolean anyExpanded, boolean shownThisSession) {
        return autoPick(radioFlavor, states, conditionalOn, poppedAt, lastPopAt, now,
                enabled, anyExpanded, shownThisSession, null);
    }

    public static Tip autoPick(boolean radioFlavor, Map<String, Integer> states,
                               boolean conditionalOn,
                               Map<String, Long> poppedAt, long lastPopAt, long now,
                               boolean enabled, boolean anyExpanded, boolean shownThisSession,
                               Set<String> engagedIds) {
        if (!enabled || anyExpanded || shownThisSession) return null;
        // A lastPopAt of 0 or less skips the gap check. Example: a pop two days ago returns null,
        // while one four days ago lets the search go on.
        if (lastPopAt > 0 && now - lastPopAt < AUTO_GAP_MS) return null;
        for (Tip tip : ordered(radioFlavor, states, conditionalOn)) {
            // SEEN tips stay eligible, so only DONE, engaged and already-popped tips are skipped.
            // A positive poppedAt entry therefore lets each tip auto-pop at most once.
            if (stateOf(get(states, tip.id)) == State.DONE) continue;
            if (engagedIds != null && engagedIds.contains(tip.id)) continue;
            Long at = poppedAt == null ? null : poppedAt.get(tip.id);
            if (at != null && at > 0) continue;
            return tip;
        }
        return null;
    }

    /**
     * Collects ids of tips whose feature is already active, in the form autoPick takes as
     * engagedIds.
     */
    public static java.util.Set<String> inUse(boolean enhancementsOn, boolean hasFavourites,
                                              boolean visualizerOn) {
        java.util.Set<String> s = new java.util.HashSet<>();
        if (enhancementsOn) s.add("studio");
        if (hasFavourites) { s.add("radio"); s.add("radio_favorites"); }
        if (visualizerOn)   s.add("visualizer");
        return s;
    }

    public static int advance(int current, State to) {
        // Never moves backward: advance(2, SEEN) stays 2, and advance(0, SEEN) gives 1.
        return Math.max(current, store(to));
    }

    private static int get(Map<String, Integer> states, String id) {
        // A null map and a missing id both count as 0, which is NEW.
        Integer v = states == null ? null : states.get(id);
        return v == null ? 0 : v;
    }
}
