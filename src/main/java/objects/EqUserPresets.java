package objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's own EQ presets, kept pure so the layout, the naming rules, and
 * the dirty check can be checked by tests. Saved as one small JSON list.
 *
 * <p>User presets are numbered from {@link #FIRST_INDEX} up, after the built-in ones.
 */
public final class EqUserPresets {

    /** Where user presets start in the player's numbering, after the built-in ones. */
    public static final int FIRST_INDEX = 11;

    /** The most presets kept. */
    public static final int MAX_PRESETS = 20;

    /** Longer names get cut. */
    public static final int MAX_NAME = 24;

    /** The stored list of presets, as JSON. */
    public static final String KEY_LIST = "eq_user_presets";

    private EqUserPresets() {
    }

    /** A saved preset: a stable id and the name shown. */
    public static final class Preset {
        public final int id;
        public final String name;

        public Preset(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The preset key for an id. */
    public static String key(int id) {
        return "user_" + id;
    }

    /** Parse the stored list, empty (never null) for an empty or damaged one. */
    public static List<Preset> read(String stored) {
        List<Preset> out = new ArrayList<>();
        if (stored == null || stored.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(stored);
            // Stops at MAX_PRESETS, so a longer stored list is cut to its first twenty valid
            // entries.
            for (int i = 0; i < arr.length() && out.size() < MAX_PRESETS; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                int id = o.optInt("id", -1);
                String name = clean(o.optString("name", ""));
                // A negative or missing id, a blank name, or an id already taken drops the entry;
                // the first of two with one id wins.
                if (id >= 0 && !name.isEmpty() && find(out, id) < 0) {
                    out.add(new Preset(id, name));
                }
            }
        } catch (Exception ignored) {
            // Any parse failure discards the whole list rather than keeping the entries read so
            // far.
            return new ArrayList<>();
        }
        return out;
    }

    /** Render the list for storing. */
    public static String write(List<Preset> presets) {
        JSONArray arr = new JSONArray();
        try {
            for (Preset p : presets) {
                arr.put(new JSONObject().put("id", p.id).put("name", p.name));
            }
        } catch (Exception ignored) {
        }
        return arr.toString();
    }

    /** Trim, collapse inner spaces, cap the length. */
    public static String clean(String name) {
        if (name == null) return "";
        String c = name.trim().replaceAll("\\s+", " ");
        // Trimmed again after the cut, so a name cut at a space never ends in one.
        return c.length() > MAX_NAME ? c.substring(0, MAX_NAME).trim() : c;
    }

    /**
     * Add a preset, or hand back the one already there when the name matches one,
     * ignoring case. Null when the name is empty or the list is full.
     */
    public static Preset save(List<Preset> presets, String name) {
        String cleaned = clean(name);
        if (cleaned.isEmpty()) return null;
        for (Preset p : presets) {
            // A duplicate name is matched before the full check, so saving an existing name works
            // even with twenty presets.
            if (p.name.toLowerCase(Locale.ROOT).equals(cleaned.toLowerCase(Locale.ROOT))) {
                return p;
            }
        }
        if (presets.size() >= MAX_PRESETS) return null;
        int id = 0;
        // The new id is one past the highest, so ids of deleted presets are not reused while a
        // higher one remains.
        for (Preset p : presets) id = Math.max(id, p.id + 1);
        Preset created = new Preset(id, cleaned);
        presets.add(created);
        return created;
    }

    /** Remove by id. Returns true only if something was removed. */
    public static boolean remove(List<Preset> presets, int id) {
        int i = find(presets, id);
        if (i < 0) return false;
        presets.remove(i);
        return true;
    }

    /** Position by id, or -1 when there is none. */
    public static int find(List<Preset> presets, int id) {
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).id == id) return i;
        }
        return -1;
    }

    /** The player's number for a preset id, or -1 when there is none. */
    public static int indexOf(List<Preset> presets, int id) {
        int i = find(presets, id);
        // Player numbers follow list position, so removing a preset shifts the numbers of those
        // after it.
        return i < 0 ? -1 : FIRST_INDEX + i;
    }

    /** The preset behind a player number, or null for built-ins and unknowns. */
    public static Preset at(List<Preset> presets, int index) {
        int i = index - FIRST_INDEX;
        return i >= 0 && i < presets.size() ? presets.get(i) : null;
    }

    /**
     * True when the band gains or the effect values have moved off the values a
     * preset set. Gains may drift by up to half a unit. Null arrays or arrays of
     * mismatched length count as unchanged.
     */
    public static boolean differs(double[] bands, int[] effects,
                                  float[] refBands, float[] refEffects) {
        if (bands == null || effects == null || refBands == null || refEffects == null) return false;
        if (bands.length != refBands.length || effects.length != refEffects.length) return false;
        for (int i = 0; i < bands.length; i++) {
            // Example: 3.4 against 3.0 still counts as unchanged; 3.6 does not.
            if (Math.abs(bands[i] - refBands[i]) > 0.5) return true;
        }
        for (int i = 0; i < effects.length; i++) {
            // Effects are compared against the stored value rounded to the nearest whole number.
            if (effects[i] != Math.round(refEffects[i])) return true;
        }
        return false;
    }

    /** The preset names in the player's order, as an unmodifiable list. */
    public static List<String> names(List<Preset> presets) {
        List<String> out = new ArrayList<>();
        for (Preset p : presets) out.add(p.name);
        return Collections.unmodifiableList(out);
    }

    /**
     * Where the selection is after deleting {@code removedIndex}: deleting the
     * active preset falls back to 0; deleting a user preset before it shifts the
     * active number down by one; otherwise it stays put.
     */
    public static int indexAfterRemove(int selected, int removedIndex) {
        if (selected == removedIndex) return 0;
        // Deleting a built-in, below FIRST_INDEX, never shifts the selection.
        if (selected > removedIndex && removedIndex >= FIRST_INDEX) return selected - 1;
        return selected;
    }
}
