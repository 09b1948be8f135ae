package objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tick list for the Edit Tags dialog: one row per pending song, and the parts
 * that song can receive (just the fields it needs, plus a cover or lyrics when
 * it has them). Everything starts ticked and nothing is written unless a tick
 * stays. All pure, so it runs in a test.
 */
public final class EditSelection {

    /** Part tokens for the cover and the lyrics, next to the field names. */
    public static final String COVER = "cover";
    public static final String LYRICS = "lyrics";

    /** id to the parts it can take. */
    private final Map<String, List<String>> possible = new LinkedHashMap<>();
    /** id to the parts that stay ticked. */
    private final Map<String, Set<String>> chosen = new LinkedHashMap<>();

    /** The parts a plan can apply: its fields, then cover, then lyrics. */
    public static List<String> parts(TagWritePlan.Pending p) {
        List<String> out = new ArrayList<>();
        if (p == null) return out;
        out.addAll(p.fields);
        if (p.cover) out.add(COVER);
        if (p.lyrics) out.add(LYRICS);
        return out;
    }

    /** Add a song; one with nothing to give is skipped, left out entirely. */
    public void add(String id, TagWritePlan.Pending p) {
        List<String> parts = parts(p);
        // A song with no parts never enters either map, so songs(), changes() and files() ignore
        // it.
        if (parts.isEmpty()) return;
        possible.put(id, parts);
        chosen.put(id, new LinkedHashSet<>(parts));
    }

    public List<String> songs() {
        return new ArrayList<>(possible.keySet());
    }

    public List<String> partsOf(String id) {
        List<String> p = possible.get(id);
        return p == null ? new ArrayList<>() : new ArrayList<>(p);
    }

    public boolean isChosen(String id, String part) {
        Set<String> c = chosen.get(id);
        return c != null && c.contains(part);
    }

    /** Tick or untick one part. A part the song cannot take does nothing. */
    public void toggle(String id, String part) {
        Set<String> c = chosen.get(id);
        // possible.get is only reached once chosen holds the id, since add fills both maps
        // together, so it cannot be null here.
        if (c == null || !possible.get(id).contains(part)) return;
        // remove reports whether the part was ticked; when it was not, the same call falls through
        // to ticking it, so one call flips the state.
        if (!c.remove(part)) c.add(part);
    }

    /** The state of one song's checkbox, for showing all, some, or none ticked. */
    public Mark mark(String id) {
        Set<String> c = chosen.get(id);
        List<String> all = possible.get(id);
        if (c == null || c.isEmpty()) return Mark.NONE;
        // chosen only ever holds parts from possible, so equal sizes means every part is ticked.
        return c.size() == all.size() ? Mark.ALL : Mark.SOME;
    }

    /** Untick a whole song when all of it is ticked, otherwise tick all of it. */
    public void toggleSong(String id) {
        Set<String> c = chosen.get(id);
        if (c == null) return;
        // Read the mark before clearing, since clearing would always turn it into NONE.
        boolean wasAll = mark(id) == Mark.ALL;
        c.clear();
        if (!wasAll) c.addAll(possible.get(id));
    }

    /** The state of the whole list at once, for the select-all box. */
    public Mark markAll() {
        boolean any = false, all = true;
        for (String s : possible.keySet()) {
            Mark m = mark(s);
            if (m != Mark.NONE) any = true;
            if (m != Mark.ALL) all = false;
        }
        // An empty list has no song marked, so any stays false and it reports NONE, never ALL.
        return all && any ? Mark.ALL : any ? Mark.SOME : Mark.NONE;
    }

    /** Tick everything, or untick everything when all was already ticked. */
    public void toggleAll() {
        // Decided once for the whole list, so every song ends up in the same state rather than
        // each flipping on its own.
        boolean wasAll = markAll() == Mark.ALL;
        for (String s : possible.keySet()) {
            Set<String> c = chosen.get(s);
            c.clear();
            if (!wasAll) c.addAll(possible.get(s));
        }
    }

    /** How many parts stay ticked across every song. */
    public int changes() {
        int n = 0;
        // Counts parts, not songs: two songs with three ticks each give 6.
        for (Set<String> c : chosen.values()) n += c.size();
        return n;
    }

    /** How many songs still have something ticked. */
    public int files() {
        int n = 0;
        for (Set<String> c : chosen.values()) if (!c.isEmpty()) n++;
        return n;
    }

    /** The parts ticked for one song, as a copy. */
    public Set<String> chosenOf(String id) {
        Set<String> c = chosen.get(id);
        return c == null ? new LinkedHashSet<>() : new LinkedHashSet<>(c);
    }

    // --- The state of a song's or the whole list's tick box. ---

    public enum Mark {
        ALL, SOME, NONE
    }
}
