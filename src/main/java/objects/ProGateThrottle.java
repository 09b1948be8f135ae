package objects;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pure helpers for the Pro gate throttle: a global ceiling of MAX_PER_DAY strong gates
 * in a rolling 24h window, plus a per-surface cooldown so the same surface never
 * re-prompts within PER_SURFACE_GAP_MS. No Android, no wall clock — every input is
 * passed in, so the whole policy is plain-JVM testable.
 */
public final class ProGateThrottle {

    /** How many strong Pro gates a free user may meet per rolling 24h. */
    public static final int MAX_PER_DAY = 3;

    /** Minimum quiet between repeats of the SAME surface. */
    public static final long PER_SURFACE_GAP_MS = 24L * 60L * 60L * 1000L;

    /** Rolling window for the global ceiling (24h). */
    public static final long WINDOW_MS = 24L * 60L * 60L * 1000L;

    /** The preference key for the serialized state. */
    public static final String PREF_KEY = "pro_gate_throttle";

    /** Fallback surface for missing or too-short triggers. */
    public static final String UNKNOWN_SURFACE = "unknown";

    public static final int MAX_SURFACE_LENGTH = 40;

    private ProGateThrottle() {
    }

    /**
     * Immutable persisted state: the rolling window start, the count inside
     * the window, and the last strong-open time per surface.
     */
    public static final class State {
        public final long windowStartMs;
        public final int countInWindow;
        public final Map<String, Long> lastBySurface;

        /**
         * The map is stored as given without a copy; record always builds a new map rather than
         * changing this one.
         */
        State(long windowStartMs, int countInWindow, Map<String, Long> lastBySurface) {
            this.windowStartMs = windowStartMs;
            this.countInWindow = countInWindow;
            this.lastBySurface = lastBySurface;
        }

        public static State empty() {
            return new State(0L, 0, new LinkedHashMap<String, Long>());
        }
    }

    /**
     * Sanitize a raw trigger into a key-safe surface: lowercase, every char outside
     * [a-z0-9_] replaced by '_', cut to MAX_SURFACE_LENGTH, reduced to UNKNOWN_SURFACE
     * when shorter than 2 chars. "pro_gate:radio_search" → "pro_gate_radio_search";
     * "art_info" stays "art_info".
     */
    public static String normalizeSurface(String trigger) {
        if (trigger == null) {
            return UNKNOWN_SURFACE;
        }
        // Locale.US keeps lowercasing independent of the device locale.
        String normalized = trigger.trim()
                .toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9_]", "_");
        if (normalized.length() > MAX_SURFACE_LENGTH) {
            normalized = normalized.substring(0, MAX_SURFACE_LENGTH);
        }
        // The length is checked after truncation and replacement, so inputs such as "" or "a"
        // become "unknown".
        if (normalized.length() < 2) {
            return UNKNOWN_SURFACE;
        }
        return normalized;
    }

    /**
     * May this surface open its strong Pro modal right now? Never for an entitled or
     * pro-by-default install. Otherwise both the per-surface cooldown and the global
     * daily ceiling must pass.
     */
    public static boolean allowed(String surface,
                                  boolean entitled,
                                  boolean proByDefaultFlavor,
                                  State state,
                                  long nowMs) {
        if (entitled || proByDefaultFlavor) {
            return false;
        }
        if (state == null) {
            state = State.empty();
        }

        // Per-surface cooldown: never repeat the same surface within the gap.
        Long last = state.lastBySurface.get(surface);
        // The surface passed in is looked up as given, so callers need to pass the result of
        // normalizeSurface for it to match the keys that record stores.
        if (last != null && nowMs - last < PER_SURFACE_GAP_MS) {
            return false;
        }

        // Global daily ceiling: stale window (or no window yet) always passes;
        // an active window passes only while it is below the max.
        boolean windowStale = state.windowStartMs <= 0L
                || nowMs - state.windowStartMs >= WINDOW_MS;
        // For example, with MAX_PER_DAY = 3, a fourth gate in the same 24 hours is refused until
        // the window rolls over.
        return windowStale || state.countInWindow < MAX_PER_DAY;
    }

    /**
     * Pure fold of one strong Pro gate. Rolls the window (resets it to nowMs + count 1
     * when stale), and prunes surfaces whose last strong-open fell outside the window.
     */
    public static State record(State state, String surface, long nowMs) {
        if (state == null) {
            state = State.empty();
        }

        boolean windowStale = state.windowStartMs <= 0L
                || nowMs - state.windowStartMs >= WINDOW_MS;
        long windowStartMs = windowStale ? nowMs : state.windowStartMs;
        // A stale window restarts at now with this gate as count 1.
        int countInWindow = windowStale ? 1 : state.countInWindow + 1;

        // Prune stale surfaces BEFORE adding this one, so the map cannot grow
        // without bound.
        Map<String, Long> next = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : state.lastBySurface.entrySet()) {
            Long at = entry.getValue();
            // This drops entries at or beyond WINDOW_MS and the current surface, which is re-added
            // last so that insertion order reflects recency.
            if (at != null && nowMs - at < WINDOW_MS && !surface.equals(entry.getKey())) {
                next.put(entry.getKey(), at);
            }
        }
        next.put(surface, nowMs);

        return new State(windowStartMs, countInWindow, next);
    }

    /**
     * Parse PREF_KEY. Layout: "windowStartMs;countInWindow;surfA=tsA,surfB=tsB".
     * Every malformed input degrades to State.empty().
     */
    public static State parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return State.empty();
        }
        try {
            // A limit of -1 keeps trailing empty fields, so "t;c;" still yields 3 parts.
            String[] parts = raw.split(";", -1);
            if (parts.length < 2) {
                return State.empty();
            }
            long windowStartMs = Long.parseLong(parts[0].trim());
            int countInWindow = Integer.parseInt(parts[1].trim());

            Map<String, Long> map = new LinkedHashMap<>();
            if (parts.length > 2 && !parts[2].trim().isEmpty()) {
                for (String pair : parts[2].split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0 || eq == pair.length() - 1) {
                        continue; // skip malformed/empty pairs, keep parsing
                    }
                    String surface = pair.substring(0, eq).trim();
                    // A non-numeric timestamp throws here, and the catch below turns the whole
                    // state into State.empty(), not just that entry.
                    long at = Long.parseLong(pair.substring(eq + 1).trim());
                    if (!surface.isEmpty()) {
                        map.put(surface, at);
                    }
                }
            }
            // Negative stored values are clamped to 0; a window start of 0 then reads as stale.
            return new State(Math.max(0L, windowStartMs), Math.max(0, countInWindow), map);
        } catch (Exception e) {
            return State.empty();
        }
    }

    /**
     * Serialize back to "windowStartMs;countInWindow;k=v,k=v". Null-value pairs
     * are skipped so no "k=null" is ever written.
     */
    public static String serialize(State state) {
        if (state == null) {
            // An empty string written back is parsed again as State.empty().
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(state.windowStartMs).append(';').append(state.countInWindow).append(';');

        boolean first = true;
        for (Map.Entry<String, Long> entry : state.lastBySurface.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (!first) {
                sb.append(',');
            }
            // Keys come from normalizeSurface, so in that case they contain no ';', ',' or '='
            // characters that would break parsing.
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        return sb.toString();
    }
}
