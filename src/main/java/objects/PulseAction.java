package objects;

import java.util.List;
import java.util.Locale;

/**
 * A one-slot memory of the in-app surface that was last left (a search
 * shortcut, a station, a tuning, the paywall), so it can be reopened later.
 *
 * Each leaving action replaces the previous one. The slot lives only in
 * memory and is never persisted; entries older than MAX_AGE_MS are
 * discarded when taken. Access is synchronized.
 */
public final class PulseAction {

    /** What a parked action recreates when it is reopened. */
    public enum Kind {
        /** An artist page: value = artist key, label = display name. */
        ARTIST,
        /** A genre search: value = genre key, label = display name. */
        GENRE,
        /** A tuning jump: number = tuning in whole Hz. */
        TUNING,
        /** The target picker. */
        TARGET_PICKER,
        /** A track: value = track key, number = tuning in Hz. */
        TRACK,
        /** A user preset: value = preset name, number = preset index. */
        PRESET,
        /** The paywall: value = trigger. */
        PAYWALL
    }

    /** Parked actions older than this are discarded when taken. */
    public static final long MAX_AGE_MS = 60_000;

    public final Kind kind;
    public final String value;
    public final int number;
    public final String label;

    private PulseAction(Kind kind, String value, int number, String label) {
        this.kind = kind;
        this.value = value;
        this.number = number;
        this.label = label;
    }

    // ----- constructors, one per jump-out surface --------------------------

    public static PulseAction artist(String key, String name) {
        return new PulseAction(Kind.ARTIST, key, 0, name);
    }

    public static PulseAction genre(String key, String display) {
        return new PulseAction(Kind.GENRE, key, 0, display);
    }

    /**
     * number holds whole Hz; value and label stay null for this kind.
     */
    public static PulseAction tuning(int hz) {
        return new PulseAction(Kind.TUNING, null, hz, null);
    }

    public static PulseAction targetPicker() {
        return new PulseAction(Kind.TARGET_PICKER, null, 0, null);
    }

    public static PulseAction track(String trackKey, int hz) {
        return new PulseAction(Kind.TRACK, trackKey, hz, null);
    }

    /**
     * slotIndex goes into number, matching the PRESET kind.
     */
    public static PulseAction preset(String name, int slotIndex) {
        return new PulseAction(Kind.PRESET, name, slotIndex, null);
    }

    /**
     * The tuning the app actually plays: a stored 444 with the nearest-note
     * choice becomes 528, anything else is passed through.
     */
    public static float appHz(int storedHz, boolean alias528) {
        // Only the exact pair 444 with alias528 is remapped; 444 without it stays 444.0, and 528
        // stored directly passes through unchanged.
        return storedHz == 444 && alias528 ? 528f : storedHz;
    }

    public static PulseAction paywall(String trigger) {
        return new PulseAction(Kind.PAYWALL, trigger, 0, null);
    }

    // ----- the one-slot memory ---------------------------------------------

    private static PulseAction pending;
    private static long leftAt;

    /** Parks the given action, replacing any earlier one. */
    public static synchronized void leave(PulseAction a) {
        leave(a, System.currentTimeMillis());
    }

    /**
     * Takes the clock as a parameter so expiry can be driven with fixed times; the public overload
     * supplies the wall clock.
     */
    static synchronized void leave(PulseAction a, long now) {
        // A later leave overwrites both the action and its stamp, so the age always counts from
        // the most recent leave.
        pending = a;
        leftAt = now;
    }

    /** True while an action is parked. */
    public static synchronized boolean waiting() {
        return pending != null;
    }

    /**
     * Consumes the parked action, or null when there is none - or it is older
     * than MAX_AGE_MS - or time went backwards (the stamp cannot be trusted,
     * so nothing is restored). Consumed either way: an expired memory is
     * discarded, not kept waiting.
     */
    public static synchronized PulseAction take() {
        return take(System.currentTimeMillis());
    }

    static synchronized PulseAction take(long now) {
        PulseAction a = pending;
        pending = null;
        // The slot is cleared before the checks, so an expired or mistimed action is dropped
        // rather than left for a later take. now < leftAt covers a clock set back after leaving.
        if (a == null || now < leftAt || now - leftAt > MAX_AGE_MS) return null;
        return a;
    }

    /**
     * Index of the preset whose name matches the given name, ignoring case and
     * anything that is not a letter or digit. -1 for null, blank, or no match.
     */
    public static int presetIndex(String artist, java.util.List<String> presetNames) {
        if (artist == null || presetNames == null) return -1;
        String s = squash(artist);
        // A name of only punctuation or spaces squashes to empty and must not match a preset name
        // that also squashes to empty.
        if (s.isEmpty()) return -1;
        for (int i = 0; i < presetNames.size(); i++) {
            // The first matching index wins when two preset names squash alike, e.g. "Solfeggio
            // 528" and "solfeggio-528".
            if (squash(presetNames.get(i)).equals(s)) return i;
        }
        return -1;
    }

    private static String squash(String s) {
        // Lower-cases and keeps only letters and digits of any script.
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
