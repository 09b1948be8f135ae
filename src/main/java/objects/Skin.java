/*
 * Holds one theme as an immutable value and moves it to and from JSON, both singly and as a JSON
 * array string for storage. fromJson fills in defaults for missing keys. deserializeList builds on
 * it and skips anything that does not parse to a Skin, so stored data that is partly bad still
 * yields the good entries. builtIns returns a fresh list of the shipped skins on each call.
 */
package objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One theme: a named set of colors plus a background.
 */
public final class Skin {

    public final String name;
    public final boolean dark;
    public final int primary;
    public final int media;
    public final int widget;
    /** Empty when there is no background. */
    public final String background;
    public final boolean builtIn;
    public final boolean free;

    /**
     * This overload sets free to false.
     */
    public Skin(String name, boolean dark, int primary, int media, int widget, String background,
                boolean builtIn) {
        this(name, dark, primary, media, widget, background, builtIn, false);
    }

    public Skin(String name, boolean dark, int primary, int media, int widget, String background,
                boolean builtIn, boolean free) {
        this.name = name;
        this.dark = dark;
        this.primary = primary;
        this.media = media;
        this.widget = widget;
        // A null background is stored as "", so toJson always writes a string and readers never
        // see null.
        this.background = background == null ? "" : background;
        this.builtIn = builtIn;
        this.free = free;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Failures from put are printed and swallowed, and the object is returned with whatever
        // keys were already set.
        try {
            o.put("name", name);
            o.put("dark", dark);
            o.put("primary", primary);
            o.put("media", media);
            o.put("widget", widget);
            o.put("background", background);
            o.put("builtIn", builtIn);
            o.put("free", free);
        } catch (Exception e) { e.printStackTrace(); }
        return o;
    }

    public static Skin fromJson(JSONObject o) {
        // Missing keys fall back to defaults, so {} gives a dark skin named "Skin" with all three
        // colors 0, no background, not built in and not free.
        if (o == null) return null;
        try {
            return new Skin(
                    o.optString("name", "Skin"),
                    o.optBoolean("dark", true),
                    o.optInt("primary", 0),
                    o.optInt("media", 0),
                    o.optInt("widget", 0),
                    o.optString("background", ""),
                    o.optBoolean("builtIn", false),
                    o.optBoolean("free", false));
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    public static String serializeList(List<Skin> skins) {
        JSONArray a = new JSONArray();
        // A null list serialises as "[]", and null entries are skipped.
        if (skins != null) for (Skin s : skins) if (s != null) a.put(s.toJson());
        return a.toString();
    }

    public static List<Skin> deserializeList(String json) {
        List<Skin> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                // optJSONObject returns null for elements that are not objects, and fromJson then
                // returns null, so those are skipped. For example, [{"name":"A"},5] yields one
                // skin.
                Skin s = fromJson(a.optJSONObject(i));
                if (s != null) out.add(s);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return out;
    }

    /** The skins shipped with the app; Aurora and Porcelain are free. */
    public static List<Skin> builtIns() {
        List<Skin> out = Arrays.asList(
                new Skin("Aurora", true, -3726156, -1591221, -14739664, "", true, true),
                new Skin("Nightfall", true, -9675545, -12004916, -15461851, "", true, false),
                new Skin("Ember", true, -1292135, -680437, -14413799, "", true, false),
                new Skin("Verdant", true, -13652362, -4856235, -15720422, "", true, false),
                new Skin("Ocean", true, -13728034, -11214649, -15852758, "", true, false),
                new Skin("Obsidian", true, -7629402, -1591221, -15329251, "", true, false),
                new Skin("Porcelain", false, -5235297, -10727573, -1581841, "", true, true),
                new Skin("Sandstone", false, -4815318, -7710165, -792104, "", true, false),
                new Skin("Blossom", false, -2414729, -8635667, -531988, "", true, false));
        // Arrays.asList is fixed-size, so copying it gives callers a list they can add to or
        // remove from without affecting later calls.
        return new ArrayList<>(out);
    }
}
