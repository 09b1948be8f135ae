/*
 * Builds the title sent to a cast device, adding the tuning in Hz when it differs from the song's
 * base.
 */
package managers.cast.engine;

import java.util.Locale;

/**
 * Titles shown on a cast device.
 */
public final class CastTitles {

    private CastTitles() {
    }

    /**
     * The title with the tuning it is cast at, e.g. "Song (432 Hz)". The title stays as it is when
     * nothing is re-tuned: no target, or a target within 0.5 Hz of the song's base (a base of 0 or
     * less counts as 440 Hz).
     */
    public static String castTitle(String title, double targetHz, double baseHz) {
        if (title == null) return null;
        double base = baseHz > 0 ? baseHz : 440d;
        // E.g. target 432 with base 0: the base becomes 440, which is 8 Hz away, giving "Song (432
        // Hz)"; target 440.3 with base 440 is within 0.5, so the result is "Song".
        if (targetHz <= 0 || Math.abs(targetHz - base) < 0.5) return title;
        return title + " (" + formatHz(targetHz) + " Hz)";
    }

    /** "432" for a whole value, "431.5" otherwise. */
    static String formatHz(double hz) {
        // Values within 0.05 of a whole number print as whole, so 431.98 gives "432"; Locale.US
        // keeps a dot as the decimal separator.
        if (Math.abs(hz - Math.round(hz)) < 0.05) return String.valueOf(Math.round(hz));
        return String.format(Locale.US, "%.1f", hz);
    }
}
