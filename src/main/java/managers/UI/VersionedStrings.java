package managers.UI;

/**
 * Pure transform adapting source strings to the build: in the radio flavor the player name is
 * replaced with the radio header, and "432" becomes "528" when the pitch setup calls for it,
 * unless the string already mentions 528.
 */
public class VersionedStrings {

    private VersionedStrings() {}

    public static String apply(String s, boolean radioFlavor, String playerName, String headerRadio,
                               boolean altFlavor, boolean nonePitch, boolean lovePitch) {
        if (s == null) return null;
        // replaceAll treats playerName as a regex pattern and headerRadio as a replacement string.
        // Regex characters in playerName, or a $ or \ in headerRadio, change the result.
        if (radioFlavor) s = s.replaceAll(playerName, headerRadio);
        // 432 → 528 only for strings that don't already carry a 528 of their own.
        boolean contains = s.contains("528");
        // With nonePitch set, only the alternate flavor gets 528, and lovePitch is ignored.
        if (nonePitch) {
            if (altFlavor && !contains) s = s.replaceAll("432", "528");
        } else if (lovePitch && !contains) {
            s = s.replaceAll("432", "528");
        }
        return s;
    }
}
