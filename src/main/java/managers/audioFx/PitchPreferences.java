package managers.audioFx;

import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.NearestNote;

/**
 * The pitch half of the chain: the selected pitch mode and the custom
 * frequency target.
 */
public final class PitchPreferences {
    private PitchPreferences() {}

    /**
     * Resolve a requested pitch mode + custom target-Hz combo into the values
     * that should actually be stored. A target that parses into the 0–20000
     * range becomes the custom target with its semitone change; a target in the
     * LOVE window collapses to the LOVE mode with the custom pitch turned off.
     * Unparseable or out-of-range inputs keep {@code fallbackTargetHz}.
     */
    public static Resolved resolve(int whichPitch, boolean useCustomPitch,
                                   String customTargetHz, float customBaseHz,
                                   float fallbackTargetHz) {
        // Uses the LOVE value from Constants; the overload below lets callers supply it.
        return resolve(whichPitch, useCustomPitch, customTargetHz, customBaseHz,
                fallbackTargetHz, Constants.SWITCH_PITCH.LOVE.getValue());
    }

    /** Resolver with the LOVE mode value passed in. */
    public static Resolved resolve(int whichPitch, boolean useCustomPitch,
                                   String customTargetHz, float customBaseHz,
                                   float fallbackTargetHz, int loveValue) {
        int resolvedWhichPitch = whichPitch;
        boolean resolvedUseCustomPitch = useCustomPitch;
        float resolvedTargetHz = fallbackTargetHz;
        float resolvedCustomChange = 0f;

        // When the custom pitch is off, the mode passes through unchanged and the target stays at
        // the fallback.
        if (useCustomPitch) {
            float parsedHz = parseHz(customTargetHz);
            // The LOVE window is checked before the range test, so a LOVE-window value never
            // becomes a custom target.
            if (NearestNote.wasLoveWindow(parsedHz)) {
                resolvedWhichPitch = loveValue;
                resolvedUseCustomPitch = false;
            } else if (parsedHz > 0f && parsedHz < 20000f) {
                resolvedTargetHz = parsedHz;
                resolvedCustomChange = AudioEngineConfig.calculatePitchSemitones(
                        customBaseHz, parsedHz, Constants.pitch432Change);
            }
        }
        return new Resolved(resolvedWhichPitch, resolvedUseCustomPitch,
                resolvedTargetHz, resolvedCustomChange);
    }

    public static final class Resolved {
        public final int whichPitch;
        public final boolean useCustomPitch;
        public final float customTargetHz;
        public final float customPitchChange;
        Resolved(int whichPitch, boolean useCustomPitch, float customTargetHz, float customPitchChange) {
            this.whichPitch = whichPitch;
            this.useCustomPitch = useCustomPitch;
            this.customTargetHz = customTargetHz;
            this.customPitchChange = customPitchChange;
        }
    }
    public static void setNearestNote(LocalDataBase db, boolean on) {
        // The in-memory flag is set before the write, so it takes effect even if persisting fails.
        AudioEngineConfig.nearestNote = on;
        try {
            if (db != null) db.putString("nearest_note_tuning", on ? "on" : "off");
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Returns -1 for null, blank or non-numeric input; note that "NaN" and "Infinity" parse.
     */
    public static float parseHz(String raw) {
        if (raw == null) return -1f;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return -1f;
        try {
            return Float.parseFloat(trimmed);
        } catch (NumberFormatException e) {
            return -1f;
        }
    }
    public static void load(LocalDataBase db) {
        if (db == null) return;
        try {
            AudioEngineConfig.nearestNote = NearestNote.parse(
                    db.getString("nearest_note_tuning"));
        } catch (Exception e) { AudioEngineConfig.nearestNote = true; }
        try {
            Resolved r = resolve(
                    db.getInt("which_pitch"),
                    db.getBoolean("use_custom_pitch"),
                    db.getString("custom_target_hz"),
                    Constants.customBaseHz,
                    Constants.customTargetHz);
            Constants.whichPitch = r.whichPitch;
            Constants.useCustomPitch = r.useCustomPitch;
            Constants.customTargetHz = r.customTargetHz;
            // The pitch change is only stored while a custom target is in use.
            if (r.useCustomPitch) Constants.customPitchChange = r.customPitchChange;
        } catch (Exception e) { e.printStackTrace(); }
    }
}
