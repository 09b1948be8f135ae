package objects;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pure state machine behind listening activity: a map of local calendar day to
 * seconds listened, persisted as a compact string ("yyyy-MM-dd=seconds;...").
 * Every operation here is pure string-in/string-out, so it is testable without
 * a device. {@link #KEEP} days of history are retained.
 */
public final class ListenDays {

    /** Days of history retained; older entries are dropped on every add. */
    public static final int KEEP = 60;

    /** Store key. */
    public static final String KEY = "pulse_listen_days";

    private ListenDays() {}

    /**
     * Parse the stored string; tolerant of missing and malformed fragments.
     * Day keys are ISO local dates, so the TreeMap iterates chronologically.
     */
    public static TreeMap<LocalDate, Long> parse(String stored) {
        TreeMap<LocalDate, Long> days = new TreeMap<>();
        if (stored == null || stored.isEmpty()) return days;
        for (String part : stored.split(";")) {
            int eq = part.indexOf('=');
            // Also skips fragments starting with '=' that have no date before them.
            if (eq <= 0) continue;
            try {
                LocalDate day = LocalDate.parse(part.substring(0, eq).trim());
                long sec = Long.parseLong(part.substring(eq + 1).trim());
                // Zero and negative seconds are dropped, so serialize() never writes them back.
                if (sec > 0) days.merge(day, sec, Long::sum); // merge duplicate dates
            } catch (Exception ignored) { } // one corrupt fragment must not nuke the rest
        }
        return days;
    }

    /** Serialize back, dropping empty days. */
    public static String serialize(Map<LocalDate, Long> days) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<LocalDate, Long> e : days.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Credit {@code listenedMs} of playback to {@code today} and return the new
     * stored string, pruned to the last {@link #KEEP} days relative to today.
     */
    public static String add(String stored, LocalDate today, long listenedMs) {
        TreeMap<LocalDate, Long> days = parse(stored);
        // Negative input counts as zero; sub-second remainders are truncated, so 1,999 ms credits
        // 1 second.
        long sec = Math.max(0, listenedMs) / 1000;
        if (sec > 0) days.merge(today, sec, Long::sum);
        // prune: keep only the last KEEP days up to today
        days.headMap(today.minusDays(KEEP - 1), false).clear();
        return serialize(days);
    }

    /**
     * The last {@code count} days' seconds, oldest first, ending at
     * {@code today} (absent days read as 0) — the card's bar series.
     */
    public static long[] series(Map<LocalDate, Long> days, LocalDate today, int count) {
        long[] out = new long[Math.max(0, count)];
        for (int i = 0; i < out.length; i++) {
            // Index 0 is the oldest day, count minus 1 days before today; the last index is today.
            Long v = days.get(today.minusDays(out.length - 1 - i));
            out[i] = v == null ? 0 : v;
        }
        return out;
    }

    /** Seconds summed over the last {@code count} days ending today. */
    public static long secondsInLastDays(Map<LocalDate, Long> days, LocalDate today, int count) {
        long total = 0;
        for (long v : series(days, today, count)) total += v;
        return total;
    }

    /** Days with any listening inside the last {@code count} days ending today. */
    public static int daysListened(Map<LocalDate, Long> days, LocalDate today, int count) {
        int r = 0;
        for (long v : series(days, today, count)) if (v > 0) r++;
        return r;
    }

    /**
     * Current streak: consecutive listening days counted from today; if today
     * has no listening yet, the streak counts back from yesterday (a brand-new
     * day should not read as "streak broken"). Capped at {@link #KEEP}.
     */
    public static int streak(Map<LocalDate, Long> days, LocalDate today) {
        LocalDate day = has(days, today) ? today : today.minusDays(1);
        int n = 0;
        // The cap stops the walk after KEEP days, which add() never exceeds.
        while (n < KEEP && has(days, day)) {
            n++;
            day = day.minusDays(1);
        }
        return n;
    }

    /** Seconds listened Sunday..today of the current calendar week. */
    public static long calendarWeekSeconds(Map<LocalDate, Long> days, LocalDate today) {
        // A Sunday yields 0, so only one day is summed; a Saturday yields 6, summing seven days.
        int daysSinceSunday = today.getDayOfWeek().getValue() % 7; // Mon=1..Sat=6, Sun=7 -> 0
        return secondsInLastDays(days, today, daysSinceSunday + 1);
    }

    private static boolean has(Map<LocalDate, Long> days, LocalDate day) {
        Long v = days.get(day);
        return v != null && v > 0;
    }
}
