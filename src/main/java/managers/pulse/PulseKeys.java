package managers.pulse;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and key formats shared by the Pulse code, written to match
 * JavaScript's String(number) and Date#toISOString.
 */
public final class PulseKeys {

    private PulseKeys() {
    }

    /** Makes a value usable as a Parse object key: '$' and '.' become '_'. */
    public static String sanitizeKey(Object key) {
        if (key == null) {
            // A null key becomes the text "null", which is what JS String(null) gives.
            return "null";
        }
        return String.valueOf(key).replace('$', '_').replace('.', '_');
    }

    /**
     * Approximates JS String(number): integral values below 1e15 print as
     * integers, others with up to ten decimals and trailing zeros removed.
     */
    public static String jsNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            // JSON has no literal for these.
            return "0";
        }
        // Integral values under 1e15 go through long, so 440.0 gives "440" instead of Java's
        // "440.0".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        // Locale.US keeps the decimal point a '.'; for example 98.5 formats as "98.5000000000",
        // which becomes "98.5".
        String text = String.format(Locale.US, "%.10f", value);
        text = text.replaceAll("0+$", "");
        // A value whose decimals are all zero leaves a trailing '.', which is cut off here.
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    /** String(freq) then sanitizeKey. */
    public static String freqKey(double freq) {
        return sanitizeKey(jsNumber(freq));
    }

    /**
     * Week bucket: the UTC date of the local midnight that starts the
     * Sunday-based week the timestamp falls in.
     */
    public static String weekKey(long ms, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(ms);
        int day = cal.get(Calendar.DAY_OF_WEEK); // 1 = SUNDAY
        // Steps back to Sunday; e.g. a Wednesday (day 4) goes back 3 days, and the Calendar rolls
        // across month and year borders.
        cal.add(Calendar.DAY_OF_MONTH, -(day - 1));
        return utcDateOfLocalMidnight(cal, tz);
    }

    /** Month bucket: UTC date of local midnight on the 1st. */
    public static String monthKey(long ms, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(ms);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return utcDateOfLocalMidnight(cal, tz);
    }

    /** Hour bucket: the local hour 0-23 with no padding. */
    public static String hourKey(long ms, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(ms);
        return sanitizeKey(cal.get(Calendar.HOUR_OF_DAY));
    }

    private static String utcDateOfLocalMidnight(Calendar localCal, TimeZone tz) {
        // Local midnight of that calendar date, then its date in UTC.
        Calendar mid = Calendar.getInstance(tz);
        // Clearing first drops leftover fields such as milliseconds, so the time is exactly local
        // midnight.
        mid.clear();
        mid.set(localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH),
                localCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // East of UTC, local midnight falls on the previous UTC date, so the key can be the day
        // before the local date.
        utc.setTimeInMillis(mid.getTimeInMillis());
        return String.format(Locale.US, "%04d-%02d-%02d",
                utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1,
                utc.get(Calendar.DAY_OF_MONTH));
    }

    /** UTC timestamp in the form of JS Date#toISOString(). */
    public static String isoUtc(long ms) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(ms);
        // Month is zero-based in Calendar, hence the +1; milliseconds are padded to three digits,
        // as toISOString does.
        return String.format(Locale.US,
                "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1,
                utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.HOUR_OF_DAY),
                utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND),
                utc.get(Calendar.MILLISECOND));
    }
}
