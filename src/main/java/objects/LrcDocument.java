package objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An LRC lyrics document: the metadata tag lines plus the lyric lines, each
 * of which may carry a time stamp.
 *
 * The parser is total: a line it cannot read as stamped is kept as plain
 * (trimmed) text rather than dropped.
 */
public final class LrcDocument
{
    /** One lyric line. time &lt; 0 means "not stamped". */
    public static final class Line
    {
        /**
         * Milliseconds from the start; NONE (-1) marks an unstamped line, and every check in this
         * class tests time >= 0 rather than equality with NONE.
         */
        public long time;
        public String text;

        public Line(long time, String text)
        {
            this.time = time;
            this.text = text == null ? "" : text;
        }
    }

    public static final long NONE = -1;

    // A stamp is [mm:ss] / [mm:ss.cc] / [mm:ss.ccc] (a ':' before the fraction
    // is accepted too). A line may carry more than one stamp in front (a
    // repeated chorus: two stamps, one line).
    private static final Pattern STAMP = Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]");

    // ti/ar/al/offset/re/ve/length/lang ... #comments. Anything else in
    // brackets is treated as lyric data, not as a header tag.
    private static final Pattern TAG = Pattern.compile(
        "^\\[(ti|ar|al|au|by|offset|re|ve|length|lang|la|id|tool|#)\\s*:.*]$", Pattern.CASE_INSENSITIVE);

    /** The recognised metadata tag lines (trimmed), wherever they appeared. */
    public final List<String> tags = new ArrayList<>();

    /** All lyric lines: in time order when the document is synced, otherwise in file order. */
    public final List<Line> lines = new ArrayList<>();

    // -- parse / format ------------------------------------------------------

    public static LrcDocument parse(String content)
    {
        LrcDocument doc = new LrcDocument();

        if(content == null) return doc;

        // Decided once for the whole document: one stamp anywhere switches every line to the
        // synced rules, including skipping blanks and re-sorting.
        boolean synced = STAMP.matcher(content).find();
        // The -1 limit keeps trailing empty strings so plain documents keep their blank lines; the
        // synced path then skips them.
        String[] src = content.split("\\r?\\n", -1);

        for(String raw : src)
        {
            String line = raw.trim();

            if(TAG.matcher(line).matches())
            {
                doc.tags.add(line);
                continue;
            }

            if(!synced)
            {
                // No stamps anywhere: every line is lyric (trimmed); leading
                // blank lines are skipped.
                if(!line.isEmpty() || !doc.lines.isEmpty()) doc.lines.add(new Line(NONE, line));
                continue;
            }

            if(line.isEmpty()) continue;

            // All stamps at the FRONT of the line are its timing; whatever follows
            // is the text, including any stamps in the middle of it.
            Matcher stamps = STAMP.matcher(line);
            List<Long> times = new ArrayList<>(2);
            int textStart = 0;

            // Only stamps touching each other at the front count; "[00:01.00]a[00:02.00]b" yields
            // one time, with "a[00:02.00]b" as the text.
            while(stamps.find() && stamps.start() == textStart)
            {
                // Example: "[01:02.5]" gives 1*60000 + 2*1000 + 500 = 62500 ms.
                times.add(ms(stamps.group(1), stamps.group(2), stamps.group(3)));
                textStart = stamps.end();
            }

            String text = line.substring(textStart).trim();

            // No leading stamp: take the stamps from anywhere on the line and
            // keep the remaining text, whitespace-collapsed.
            if(times.isEmpty())
            {
                Matcher any = STAMP.matcher(line);

                while(any.find()) times.add(ms(any.group(1), any.group(2), any.group(3)));

                // Each stamp becomes a space first so words on both sides stay apart, then runs of
                // whitespace collapse to one.
                text = STAMP.matcher(line).replaceAll(" ").replaceAll("\\s+", " ").trim();
            }

            if(times.isEmpty())
            {
                // A synced document still keeps unreadable lines, unstamped; sortStable places
                // them after the stamped line before them.
                doc.lines.add(new Line(NONE, line));
            }
            else
            {
                // A line with several stamps becomes one Line per stamp, all sharing the same
                // text.
                for(long t : times) doc.lines.add(new Line(t, text));
            }
        }

        // Drop trailing blank unstamped lines.
        while(!doc.lines.isEmpty() && doc.lines.get(doc.lines.size() - 1).time == NONE && doc.lines.get(doc.lines.size() - 1).text.isEmpty())
        {
            doc.lines.remove(doc.lines.size() - 1);
        }

        // Only synced documents are reordered; plain ones keep file order.
        if(synced) sortStable(doc.lines);

        return doc;
    }

    /** Whether any line wears a stamp -- the reader's synced/plain switch. */
    public boolean synced()
    {
        for(Line l : lines) if(l.time >= 0) return true;
        return false;
    }

    /** The document back to text: the tag lines first, then the lines. Synced
     *  lines re-stamp in [mm:ss.cc] form; unstamped lines are written bare
     *  (never a fake zero stamp). */
    public String format()
    {
        StringBuilder out = new StringBuilder();

        for(String tag : tags) out.append(tag).append('\n');

        // Checked on the current lines, not on the parse-time flag, so stamps added by hand switch
        // the output to synced form.
        if(!synced())
        {
            // The lines, joined by single breaks.
            for(int i = 0; i < lines.size(); i++)
            {
                if(i > 0) out.append('\n');
                out.append(lines.get(i).text);
            }

            return out.toString();
        }

        for(Line l : lines)
        {
            if(l.time >= 0) out.append(stamp(l.time)).append(' ');

            out.append(l.text).append('\n');
        }

        // No trailing blank line: the file is exactly its lines.
        return out.toString().trim();
    }

    // -- playback ------------------------------------------------------------

    /** The index of the line the playhead sits on: the LAST stamped line at or
     *  before playPositionMs, or -1 before the first. Unstamped lines are
     *  skipped -- they have no moment to be on. */
    public int lineAt(long playPositionMs)
    {
        // Linear scan over all lines.
        int best = -1;

        for(int i = 0; i < lines.size(); i++)
        {
            long t = lines.get(i).time;

            // No break: lines are time-sorted, but the scan keeps going so that among equal times
            // the last index wins.
            if(t >= 0 && t <= playPositionMs) best = i;
        }

        return best;
    }

    /** The next line to stamp: the first unstamped line at or after fromIndex;
     *  if there is none, fromIndex itself when it is a valid index, else -1. */
    public int nextToSync(int fromIndex)
    {
        for(int i = Math.max(0, fromIndex); i < lines.size(); i++)
        {
            if(lines.get(i).time < 0) return i;
        }

        // Everything from fromIndex on is already stamped: stay on fromIndex so a re-stamp goes
        // there, rather than returning -1.
        if(fromIndex >= 0 && fromIndex < lines.size()) return fromIndex;

        return -1;
    }

    /** The line to move to after stamping index: {@link #nextToSync(int)} from
     *  the following line. */
    public int afterStamp(int index)
    {
        return nextToSync(index + 1);
    }

    // -- time helpers --------------------------------------------------------

    /** Write-format: [mm:ss.cc] (centiseconds, rounded). */
    public static String stamp(long ms)
    {
        // Negative times clamp to 0; +5 rounds to the nearest centisecond, so 62505 ms gives cs
        // 6251, written "[01:02.51]".
        long cs = (Math.max(0, ms) + 5) / 10;

        // Minutes are not capped at 59; 100 minutes prints "[100:00.00]".
        return String.format(Locale.US, "[%02d:%02d.%02d]", cs / 6000, (cs / 100) % 60, cs % 100);
    }

    /** Screen label: 1:42.50 style (no brackets). */
    public static String label(long ms)
    {
        if(ms < 0) return "";

        long cs = (ms + 5) / 10;

        return String.format(Locale.US, "%d:%02d.%02d", cs / 6000, (cs / 100) % 60, cs % 100);
    }

    /** One nudge step applied to a stamp, never below zero (and never
     *  on an unstamped line). */
    public static long nudge(long ms, long deltaMs)
    {
        // A -1 input stays NONE; a nudge below zero clamps to 0, so unstamped and zero-time stay
        // distinct.
        return ms < 0 ? NONE : Math.max(0, ms + deltaMs);
    }

    private static long ms(String mm, String ss, String fraction)
    {
        long frac = 0;

        if(fraction != null && !fraction.isEmpty())
        {
            frac = Long.parseLong(fraction);

            // The fraction is read as decimal digits: ".5" is 500 ms, ".50" is 500 ms, ".500" is
            // 500 ms.
            if(fraction.length() == 1) frac *= 100;
            else if(fraction.length() == 2) frac *= 10;
        }

        // Seconds are not range-checked; "[00:75]" is read as 75000 ms.
        return Long.parseLong(mm) * 60000 + Long.parseLong(ss) * 1000 + frac;
    }

    private static void sortStable(List<Line> lines)
    {
        // An unstamped line sorts with the time of the stamped line before it
        // (0 if none), so it stays right after that line; ties keep file order.
        List<Line> sorted = new ArrayList<>(lines.size());
        List<long[]> keyed = new ArrayList<>();

        long floor = 0;

        for(int i = 0; i < lines.size(); i++)
        {
            Line l = lines.get(i);

            // Example: times 5000, -1, 3000 get keys 5000, 5000, 3000 and sort to 3000, 5000, then
            // the unstamped line.
            long key = l.time >= 0 ? l.time : floor;

            if(l.time >= 0) floor = l.time;

            keyed.add(new long[]{ key, i });
        }

        // The index is the tie-breaker, so equal keys keep file order, keeping the unstamped line
        // after its anchor.
        keyed.sort((Comparator<long[]>) (a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));

        for(long[] k : keyed) sorted.add(lines.get((int) k[1]));

        lines.clear();
        lines.addAll(sorted);
    }
}
