package objects;

import java.util.Locale;

/**
 * Splits a hero heading into an optional upper-cased label and the rest: a
 * known prefix ending in ':' first, else a short single-word label before the
 * first colon ("Mix: ..."). A label with a space or longer than 16 characters
 * is not split off.
 */
public final class HeroTitle {

    private HeroTitle() {}

    public static String[] split(String title) {
        return split(title, null, Locale.ROOT);
    }

    /**
     * The result is always {label, rest}; label is "" when nothing splits off.
     */
    public static String[] split(String title, String[] knownLabels, java.util.Locale roundingLocale) {
        if (title == null) {
            return new String[] {"", ""};
        }
        String t = title.trim();
        Locale rounding = roundingLocale != null ? roundingLocale : Locale.ROOT;
        if (knownLabels != null) {
            for (String value : knownLabels) {
                if (value == null) continue;
                String label = value.trim();
                // A known label needs at least one character before its colon and must match from
                // the start, case-sensitively.
                if (label.length() < 2 || !label.endsWith(":") || !t.startsWith(label)) continue;
                String rest = t.substring(label.length()).trim();
                // A heading that is only the label stays whole.
                if (rest.isEmpty()) return new String[] {"", t};
                return new String[] {
                        label.substring(0, label.length() - 1).trim().toUpperCase(rounding),
                        rest,
                };
            }
        }
        int c = t.indexOf(':');
        // A colon at the first or last position gives no split, for example ":x" or "Mix:".
        if (c <= 0 || c >= t.length() - 1) {
            return new String[] {"", t};
        }
        String label = t.substring(0, c).trim();
        String rest = t.substring(c + 1).trim();
        // "Mix: Chill" splits into {"MIX", "Chill"}; "Late Night: Chill" stays whole because the
        // label has a space.
        if (rest.isEmpty() || label.isEmpty() || label.length() > 16 || label.contains(" ")) {
            return new String[] {"", t};
        }
        return new String[] {label.toUpperCase(rounding), rest};
    }
}
