package objects;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/*
 * Parses the A432PLAYER mark.
 */
public final class A432Mark {
    /*
     * What the field is called in the file.
     */
    public static final String FIELD = "A432PLAYER";

    private static final Pattern KEY = Pattern.compile("^[a-z][a-z0-9]{0,15}$");
    private static final Pattern VALUE = Pattern.compile(
        "^[^;=\\t\\n\\u000b\\f\\r " + "\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF" + "]{1,100}$");
    private static final Pattern HASH = Pattern.compile("^sha256:[0-9a-f]{64}$");
    private static final Pattern VERSION = Pattern.compile("^[0-9]{1,3}$");

    private A432Mark() {
    }

    /*
     * The hash a mark claims, or null when the mark is missing or broken: it needs a
     * version of at least 1, every key and value legal, and no duplicate keys.
     */
    public static String hash(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        String hash = null;
        int version = 0;
        Set<String> seen = new HashSet<>();
        for (String pair : TitleKey.jsTrim(raw).split(";")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 1) {
                return null;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (!KEY.matcher(key).matches() || !VALUE.matcher(value).matches() || !seen.add(key)) {
                return null;
            }
            if ("v".equals(key)) {
                version = VERSION.matcher(value).matches() ? Integer.parseInt(value) : 0;
            } else if ("hash".equals(key)) {
                if (!HASH.matcher(value).matches()) {
                    return null;
                }
                hash = value;
            }
        }
        return version >= 1 ? hash : null;
    }
}
