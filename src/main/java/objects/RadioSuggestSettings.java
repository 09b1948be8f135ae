package objects;

import java.util.Locale;

/**
 * Model of the radio suggestion on/off settings — which suggestion families
 * are shown.
 *
 * Pure and Android-free so the gate-combination branches are unit-tested.
 */
public final class RadioSuggestSettings {
    /** Every suggestion family. */
    public enum Kind {
        DISCOVER, PLAYING, SEARCH, PULSE;
    }

    /** Master switch — suppresses every kind when set. */
    public static final String KEY_OFF = "radio_suggest_off";

    /** Per-kind key. */
    public static String keyOff(Kind kind) {
        // Example: PULSE gives "radio_suggest_off_pulse". Renaming an enum constant orphans stored
        // settings.
        return "radio_suggest_off_" + kind.name().toLowerCase(Locale.ROOT);
    }

    /** Minimal preference-read abstraction so the gates are testable on JVM. */
    public interface Store {
        boolean get(String key);
    }

    private RadioSuggestSettings() {
    }

    /** True when the master switch is on (suggestions enabled). */
    public static boolean mainOn(Store s) {
        // Keys store "off" flags, so an unset key reads as on; a null store means all suggestions
        // show.
        return s == null || !s.get(KEY_OFF);
    }

    /** True when the given family is on. */
    public static boolean kindOn(Store s, Kind kind) {
        return s == null || !s.get(keyOff(kind));
    }

    /**
     * The showing gate: master on AND the family on AND (PULSE needs the
     * Pulse plan). The other families have no Pulse requirement.
     */
    public static boolean shows(Store s, Kind kind, boolean inPulsePlan) {
        // A PULSE suggestion outside the plan is hidden even when both of its switches are on.
        return mainOn(s) && kindOn(s, kind) && (kind != Kind.PULSE || inPulsePlan);
    }

    /** Number of enabled families, 0 when the master switch is off (UI summary). */
    public static int onCount(Store s) {
        if (!mainOn(s)) {
            return 0;
        }
        int n = 0;
        for (Kind kind : Kind.values()) {
            if (kindOn(s, kind)) {
                // PULSE is counted even without the plan; this reports switches, not what shows.
                n++;
            }
        }
        return n;
    }
}
