package objects;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure Pulse data helpers.
 *
 * Best-pitch choice, compact week/month summaries, and free-tier limits are decided
 * here so the screen can stay display-only and the logic can be unit-tested without Android.
 */
public final class PulseInsights {
    private PulseInsights() {}

    /** Standard concert pitch in Hz. */
    public static final int STANDARD_HZ = 440;
    /** Best Frequency free preview keeps only the strongest rows. */
    public static final int FREE_LIST_SIZE = 5;
    /** Song Frequencies rows shown on the free tier. */
    public static final int FREE_SONG_ROWS = 3;
    /** Pro cap for each community/personal list. */
    public static final int PRO_LIST_SIZE = 20;

    public enum Scope { WEEK, MONTH, ALL }

    /** One ranked bucket: a display Hz and its percent share (0..1). */
    public static final class Share {
        public final int hz;
        public final double share;

        Share(int hz, double share) {
            this.hz = hz;
            this.share = share;
        }
    }

    /** Your vs Community comparison aligned by display Hz. Missing side = -1. */
    public static final class Compare {
        public final int hz;
        public final double you;        // 0..1, or -1 when you have no row for this Hz
        public final double community;  // 0..1, or -1 when community has no row for this Hz

        Compare(int hz, double you, double community) {
            this.hz = hz;
            this.you = you;
            this.community = community;
        }
    }

    /** Weekly/monthly/all-time seconds plus the previous comparison bucket when known. */
    public static final class Period {
        public final long seconds;
        public final long previous;  // -1 means no comparison yet

        Period(long seconds, long previous) {
            this.seconds = seconds;
            this.previous = previous;
        }

        public long delta() { return previous >= 0 ? seconds - previous : 0; }

        public boolean hasPrevious() { return previous >= 0; }
    }

    /** Map a raw detected Hz to the user-facing Hz, preserving 444 vs 528. */
    public static int currentHz(double rawHz, boolean preferNotation) {
        // The negated comparison also rejects NaN, which a plain rawHz <= 0 check would let
        // through; -1 is the "no reading" value.
        if (!(rawHz > 0) || Double.isInfinite(rawHz)) return -1;
        Float preset = NearestNote.matchPreset(rawHz);
        // A 528 preset match takes precedence over rounding, so a reading near 528 never shows as,
        // for example, 527.
        if (preset != null && preset == 528f) {
            return preferNotation ? 444 : 528;
        }
        return (int) Math.round(rawHz);
    }

    /** Round a persisted frequency, mapping 528 bins to 444. */
    public static int displayHz(double hz) {
        if (!(hz > 0) || Double.isInfinite(hz)) return -1;
        int rounded = (int) Math.round(hz);
        // Persisted 528 values always display as 444, so history groups with the
        // notation-preferring live view.
        return rounded == 528 ? 444 : rounded;
    }

    /** Your own playback frequency ranking, summed by user-facing Hz. */
    public static List<Share> myFrequencies(JSONObject summary) {
        Map<Integer, Double> totals = new LinkedHashMap<>();
        JSONArray frequencies = summary == null ? null : summary.optJSONArray("frequencies");
        double total = 0.0;
        for (int i = 0; frequencies != null && i < frequencies.length(); i++) {
            JSONObject item = frequencies.optJSONObject(i);
            if (item == null) continue;
            int hz = displayHz(item.optDouble("hz", -1));
            double count = item.optDouble("count", 0);
            // Rows whose Hz does not resolve or whose count is zero, negative or NaN are dropped
            // before the total, so shares always sum to 1 over the kept rows.
            if (hz <= 0 || !(count > 0)) continue;
            totals.merge(hz, count, Double::sum);
            total += count;
        }
        List<Share> out = new ArrayList<>();
        // An empty or all-invalid summary yields an empty list, never a division by zero.
        if (total <= 0) return out;
        for (Map.Entry<Integer, Double> e : totals.entrySet()) {
            out.add(new Share(e.getKey(), e.getValue() / total));
        }
        sortShares(out);
        return out;
    }

    /** Published community Song Frequencies from a pulse response. */
    public static List<Share> pulseFrequencies(JSONObject pulse) {
        Map<Integer, Double> rows = new LinkedHashMap<>();
        JSONArray top = pulse == null ? null : pulse.optJSONArray("topPitches");
        for (int i = 0; top != null && i < top.length(); i++) {
            JSONObject item = top.optJSONObject(i);
            if (item == null) continue;
            int hz = displayHz(item.optDouble("freq", -1));
            double pct = item.optDouble("pct", 0);
            if (hz <= 0 || !(pct > 0)) continue;
            // Two raw pitches that display as the same Hz, such as 528 and 444, add their
            // published percents into one row.
            rows.merge(hz, pct, Double::sum);
        }
        List<Share> out = new ArrayList<>();
        for (Map.Entry<Integer, Double> e : rows.entrySet()) {
            out.add(new Share(e.getKey(), e.getValue()));
        }
        sortShares(out);
        return out;
    }

    private static void sortShares(List<Share> out) {
        // Highest share first; equal shares fall back to ascending Hz, so the order is stable
        // across runs.
        Collections.sort(out, (a, b) -> a.share != b.share
                ? Double.compare(b.share, a.share)
                : Integer.compare(a.hz, b.hz));
    }

    /**
     * Merge my + community rankings by display Hz (each keeps its own share; missing
     * side is {@code -1}). Capped at {@code limit}.
     */
    public static List<Compare> compare(List<Share> mine, List<Share> community, int limit) {
        Map<Integer, double[]> merged = new LinkedHashMap<>();
        for (Share your : mine) {
            // Your share goes in slot 0 and the community share in slot 1; -1 marks the side with
            // no row.
            merged.put(your.hz, new double[]{your.share, -1});
        }
        for (Share theirs : community) {
            double[] side = merged.get(theirs.hz);
            if (side == null) merged.put(theirs.hz, new double[]{-1, theirs.share});
            else side[1] = theirs.share;
        }
        List<Compare> out = new ArrayList<>();
        for (Map.Entry<Integer, double[]> e : merged.entrySet()) {
            out.add(new Compare(e.getKey(), e.getValue()[0], e.getValue()[1]));
        }
        Collections.sort(out, (a, b) -> {
            // Each row ranks by its larger side, so a Hz strong for only one side still ranks
            // high.
            double ma = Math.max(a.you, a.community);
            double mb = Math.max(b.you, b.community);
            return ma != mb
                    ? Double.compare(mb, ma)
                    : Integer.compare(a.hz, b.hz);
        });
        // The slice is copied so the returned list does not depend on the full list.
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    // ── Weekly/monthly summary parsing ────────────────────────────────────

    /** Sunday of the week containing {@code today}. */
    public static LocalDate weekStart(LocalDate today) {
        // ISO weekdays run Monday=1 to Sunday=7; modulo 7 makes Sunday 0, so a Sunday is its own
        // week start and a Wednesday (3) steps back three days.
        return today.minusDays(today.getDayOfWeek().getValue() % 7);
    }

    /**
     * A server {@code week} key ({@code yyyy-MM-dd}) belongs to the week starting at
     * {@code weekStart} when it is at most a day away, tolerating timezone differences.
     */
    public static boolean isWeekKeyFor(String weekKey, LocalDate weekStart) {
        LocalDate key = parseDay(weekKey);
        // The one-day tolerance accepts a Saturday or Monday key for a Sunday start; a key that
        // fails to parse never matches.
        return key != null && Math.abs(ChronoUnit.DAYS.between(weekStart, key)) <= 1;
    }

    /**
     * Contributed seconds for the last {@code count} calendar weeks (oldest->newest,
     * ending with this week), missing buckets = 0.
     */
    public static long[] weekSeries(JSONObject summary, LocalDate today, int count) {
        JSONArray weeks = summary == null ? null : summary.optJSONArray("weeks");
        LocalDate currentStart = weekStart(today);
        long[] out = new long[count];
        for (int i = 0; i < count; i++) {
            // Index count-1 is the current week; with count 3, index 0 is two weeks back.
            LocalDate wanted = currentStart.minusWeeks(count - 1 - i);
            for (int bucket = 0; weeks != null && bucket < weeks.length(); bucket++) {
                JSONObject week = weeks.optJSONObject(bucket);
                if (week == null || !isWeekKeyFor(week.optString("week", ""), wanted)) continue;
                // The first matching bucket wins; negative seconds clamp to 0.
                out[i] = Math.max(0, week.optLong("seconds", 0));
                break;
            }
        }
        return out;
    }

    /** Contributed seconds for the last {@code count} calendar months (oldest->newest). */
    public static long[] monthSeries(JSONObject summary, LocalDate today, int count) {
        JSONArray months = summary == null ? null : summary.optJSONArray("months");
        long[] out = new long[count];
        for (int i = 0; i < count; i++) {
            // Day 1 is set before subtracting months, so a date like the 31st cannot shift into
            // the wrong month.
            LocalDate month = today.withDayOfMonth(1).minusMonths(count - 1 - i);
            // Locale.ROOT keeps ASCII digits so the prefix can match server keys such as 2024-03.
            String prefix = String.format(Locale.ROOT, "%04d-%02d", month.getYear(), month.getMonthValue());
            for (int bucket = 0; months != null && bucket < months.length(); bucket++) {
                JSONObject current = months.optJSONObject(bucket);
                if (current == null || !current.optString("month", "").startsWith(prefix)) continue;
                out[i] = Math.max(0, current.optLong("seconds", 0));
                break;
            }
        }
        return out;
    }

    /**
     * The headline number for the selected period plus the previous comparison
     * (all-time has no previous bucket, so the delta stays unknown).
     *
     * @param localWeekSeconds this device's seconds this calendar week, used only
     *        for {@link Scope#WEEK}.
     */
    public static Period period(JSONObject summary, Scope scope, LocalDate today,
                                long localWeekSeconds) {
        if (scope == Scope.ALL) {
            JSONObject totals = summary == null ? null : summary.optJSONObject("totals");
            long lifetime = totals == null ? 0
                    : Math.max(0, totals.optLong("songSeconds", 0))
                      + Math.max(0, totals.optLong("radioSeconds", 0));
            long joined = 0;
            // Only the last 12 months are summed; the larger of this and the server lifetime total
            // is shown, so the headline never falls below the recent history.
            for (long s : monthSeries(summary, today, 12)) joined += s;
            return new Period(Math.max(lifetime, joined), -1);
        }
        if (scope == Scope.MONTH) {
            long[] months = monthSeries(summary, today, 2);
            // Index 1 is this month and index 0 the previous month, which is the comparison.
            return new Period(months[1], months[0]);
        }
        long[] weeks = weekSeries(summary, today, 2);
        // Local device seconds can run ahead of the server for the current week, so the larger
        // value is shown; the previous week stays server-only.
        return new Period(Math.max(weeks[1], Math.max(0, localWeekSeconds)), weeks[0]);
    }

    /** Song tracks played in the selected week/month (all-time sums track plays). */
    public static long songs(JSONObject summary, Scope scope, LocalDate today) {
        if (summary == null) return 0;
        if (scope == Scope.ALL) {
            JSONObject totals = summary.optJSONObject("totals");
            long track = totals == null ? 0 : Math.max(0, totals.optLong("songsPlayed", 0));
            long monthly = 0;
            JSONArray months = summary.optJSONArray("months");
            for (int i = 0; months != null && i < months.length(); i++) {
                JSONObject row = months.optJSONObject(i);
                if (row != null) monthly += Math.max(0, row.optLong("songs", 0));
            }
            // All-time uses the larger of the track total and the monthly song sum.
            return Math.max(track, monthly);
        }

        JSONArray buckets = summary.optJSONArray(scope == Scope.MONTH ? "months" : "weeks");
        LocalDate currentWeek = weekStart(today);
        String currentMonth = String.format(Locale.ROOT, "%04d-%02d", today.getYear(), today.getMonthValue());
        for (int i = 0; buckets != null && i < buckets.length(); i++) {
            JSONObject row = buckets.optJSONObject(i);
            if (row == null) continue;
            boolean match = scope == Scope.MONTH
                    ? row.optString("month", "").startsWith(currentMonth)
                    : isWeekKeyFor(row.optString("week", ""), currentWeek);
            // Only the first matching bucket counts.
            if (match) return Math.max(0, row.optLong("songs", 0));
        }
        return 0;
    }

    /**
     * Whether the published pulse ranking belongs to the CURRENT week/month.
     * A stale/different period's ranking is ignored rather than mislabeled.
     */
    public static boolean pulseMatches(JSONObject pulse, Scope scope, LocalDate today) {
        if (pulse == null || scope == Scope.ALL) return false;
        LocalDate key = parseDay(pulse.optString("periodKey", ""));
        if (key == null) return false;
        LocalDate start = scope == Scope.WEEK ? weekStart(today) : today.withDayOfMonth(1);
        // Month scope compares against the 1st of the month with the same one-day tolerance used
        // for weeks.
        return Math.abs(ChronoUnit.DAYS.between(start, key)) <= 1;
    }

    /**
     * "You vs average" ratio from the published average person and this scope's time.
     * Returns -1 when the published period does not match the selected one.
     */
    public static double youVsAverage(long yourSeconds, JSONObject pulse,
                                      Scope scope, LocalDate today) {
        if (!pulseMatches(pulse, scope, today)) return -1;
        double people = pulse.optDouble("contributingUsers", 0);
        double totalHours = pulse.optDouble("totalHealingHours", 0);
        if (!(people > 0) || !(totalHours > 0)) return -1;
        // Published hours become average seconds per person; 100 hours across 50 people is 7200 s
        // each.
        double averageSeconds = totalHours * 3600.0 / people;
        return Math.max(0, yourSeconds) / averageSeconds;
    }

    /** Large contribution ratios are easier to read as "34×" than "33.8×". */
    public static double roundRatio(double ratio) {
        if (!(ratio > 0)) return 0;
        // Ratios below 10 keep one decimal, with a floor of 0.1 so a tiny positive ratio never
        // shows as 0; 33.8 shows as 34.
        return ratio < 10 ? Math.max(0.1, Math.round(ratio * 10) / 10.0) : Math.round(ratio);
    }

    // ── Hour-of-day distribution (local time) ─────────────────────────────

    /**
     * This profile's listening seconds per local hour from the backend summary.
     * Null when the summary has no hours or there is no hourly signal.
     */
    public static long[] hours(JSONObject summary) {
        JSONArray raw = summary == null ? null : summary.optJSONArray("hours");
        if (raw == null) return null;
        long[] out = new long[24];
        boolean any = false;
        // Arrays shorter than 24 leave the remaining hours at 0; extra entries are ignored.
        for (int i = 0; i < 24 && i < raw.length(); i++) {
            out[i] = Math.max(0, raw.optLong(i, 0));
            any |= out[i] > 0;
        }
        // All-zero data returns null, like missing data, so callers check only one case.
        return any ? out : null;
    }

    /** The middle hour (0..23) of the busiest three-hour local window, or -1. */
    public static int peakHour(long[] hours) {
        if (hours == null) return -1;
        int best = -1;
        long bestMass = -1;
        for (int h = 0; h < 24; h++) {
            // The window wraps past midnight, so 23, 0 and 1 form one window.
            long mass = hours[h] + hours[(h + 1) % 24] + hours[(h + 2) % 24];
            // Strict greater-than keeps the earliest start among ties.
            if (mass > bestMass) {
                bestMass = mass;
                best = h;
            }
        }
        // The window start is converted to its middle hour; a window starting at 23 reports 0.
        return bestMass > 0 ? (best + 1) % 24 : -1;
    }

    // ── Free tier limits + display helpers ────────────────────────────────

    /** Rows shown for a list under the given tier (first {@code total} rows, Pro 20 cap). */
    public static int shownCount(int total, boolean entitled) {
        return Math.min(Math.max(0, total), entitled ? PRO_LIST_SIZE : FREE_LIST_SIZE);
    }

    /** The top-ranked frequency, or null when there are no rows. */
    public static Share mainFrequency(List<Share> mine) {
        // The list is expected to be already sorted, as myFrequencies returns it.
        return mine.isEmpty() ? null : mine.get(0);
    }

    /** Compact "7.2 h" / "45 min" duration. Units supplied by resources. */
    public static String compactDuration(long seconds, String hourUnit, String minuteUnit) {
        long safe = Math.max(0, seconds);
        // Under an hour shows whole minutes, truncated; 119 s shows as 1 min.
        if (safe < 3600) return (safe / 60) + " " + minuteUnit;
        double hours = safe / 3600.0;
        // The default locale may use a decimal comma, for example 7,2.
        if (hours < 10) return String.format(Locale.getDefault(), "%.1f", hours) + " " + hourUnit;
        return Math.round(hours) + " " + hourUnit;
    }

    private static LocalDate parseDay(String key) {
        if (key == null || key.length() < 10) return null;
        // Only the first 10 characters are parsed, so timestamp keys such as 2024-03-03T00:00Z
        // still work; any parse failure returns null.
        try { return LocalDate.parse(key.substring(0, 10)); } catch (Exception ignored) { return null; }
    }

    /**
     * Whether a Pulse summary has any real history: non-zero week/month buckets,
     * non-zero totals, or any non-empty ranking list.
     */
    public static boolean hasHistory(JSONObject summary) {
        if (summary == null) return false;
        for (String key : new String[]{"weeks", "months"}) {
            JSONArray buckets = summary.optJSONArray(key);
            for (int i = 0; buckets != null && i < buckets.length(); i++) {
                JSONObject bucket = buckets.optJSONObject(i);
                if (bucket != null && bucket.optLong("seconds", 0) > 0) return true;
            }
        }
        JSONObject totals = summary.optJSONObject("totals");
        if (totals != null && (totals.optLong("songSeconds", 0) > 0
                || totals.optLong("radioSeconds", 0) > 0
                || totals.optLong("songsPlayed", 0) > 0)) return true;
        for (String list : new String[]{"topArtists", "topTracks", "songPitches", "frequencies"}) {
            JSONArray rows = summary.optJSONArray(list);
            // Any non-empty ranking list counts as history, even with zero totals.
            if (rows != null && rows.length() > 0) return true;
        }
        return false;
    }

    /** An empty fetch would replace richer cache: keep the cache when true. */
    public static boolean keepCached(JSONObject fetched, JSONObject cached) {
        // This returns true only when the fetch is empty and the cache has data, so real data
        // always replaces the cache.
        return !hasHistory(fetched) && hasHistory(cached);
    }

    /** Whether the UI should render its blur teaser for the portion above the free limit. */
    public static boolean lockedMore(int total, boolean entitled) {
        return !entitled && total > FREE_LIST_SIZE;
    }
}
