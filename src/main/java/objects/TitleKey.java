package objects;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TitleKey {

    private TitleKey() { }

    public static final String JS_SPACE =
            "\\t\\n\\u000b\\f\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff";

    public static String jsTrim(String s) {
        return s.replaceAll("^[" + JS_SPACE + "]+|[" + JS_SPACE + "]+\\z", "");
    }

    private static final Pattern MARKS =
            Pattern.compile("[\\u0300-\\u036f]");
    private static final Pattern NOT_LETTER_OR_DIGIT =
            Pattern.compile("[^\\p{L}\\p{N}]");

    public static String norm(String s) {
        if (s == null) return "";
        String nfkd = Normalizer.normalize(s, Normalizer.Form.NFKD);
        return NOT_LETTER_OR_DIGIT.matcher(MARKS.matcher(nfkd).replaceAll("")
                .toLowerCase(Locale.ROOT)).replaceAll("");
    }

    private static final String KEYWORDS =
            "remaster|remastered|remastering|live|feat|ft|featuring|bonus|deluxe|edition|version"
                    + "|mono|stereo|explicit|clean|anniversary|expanded|reissue|demo|radio edit";

    private static final String WS = "[ \\t]";
    private static final Pattern KEYWORD = Pattern.compile(
            "(?:^|[^A-Za-z0-9])(?:" + KEYWORDS + ")(?![A-Za-z0-9])", Pattern.CASE_INSENSITIVE);
    private static final Pattern WITH    = Pattern.compile("^" + WS + "*with" + WS, Pattern.CASE_INSENSITIVE);
    private static final Pattern BRACKET = Pattern.compile(WS + "*[(\\[{]([^()\\[\\]{}]*)[)\\]}]" + WS + "*\\z");
    private static final Pattern DASH    = Pattern.compile(WS + "+[-\\u2013\\u2014]" + WS + "+([^\\-\\u2013\\u2014]*)\\z");
    private static final Pattern FEAT    = Pattern.compile(WS + "+(?:feat\\.?|ft\\.?|featuring)" + WS + "+[^ \\t][\\s\\S]*\\z", Pattern.CASE_INSENSITIVE);

    private static String trimWs(String s) { return s.replaceAll("^" + WS + "+|" + WS + "+\\z", ""); }
    private static String trimEndWs(String s) { return s.replaceAll(WS + "+\\z", ""); }

    public static String stripTitle(String title) {
        if (title == null || title.isEmpty()) return "";
        String s = trimWs(Normalizer.normalize(title, Normalizer.Form.NFKD));
        for (int guard = 0; guard < 6; guard++) {
            String next = s;

            Matcher b = BRACKET.matcher(next);
            if (b.find() && (KEYWORD.matcher(b.group(1)).find() || WITH.matcher(b.group(1)).find())) {
                next = trimEndWs(next.substring(0, b.start()));
            }

            Matcher dash = DASH.matcher(next);
            if (dash.find() && KEYWORD.matcher(dash.group(1)).find()) {
                next = trimEndWs(next.substring(0, dash.start()));
            }

            Matcher feat = FEAT.matcher(next);
            if (feat.find()) {
                next = trimEndWs(next.substring(0, feat.start()));
            }
            if (next.equals(s)) break;
            s = next;
        }
        return s;
    }

    public static String titleKey(String title) {
        String base = norm(stripTitle(title));
        return base.isEmpty() ? norm(title) : base;
    }
}
