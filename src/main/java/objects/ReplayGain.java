/*
 * Turns stored preference strings and tag text into one playback gain in decibels. Tag strings are
 * read by parseGain, parsePeak and parseR128, which share number() for parsing, and their results
 * are collected into Tags. gainDb merges those tags with the mode, the preamps and the clipping
 * limit, then clamps the total. gainDbFor chooses between the full and the reduced inputs, linear
 * turns the decibel result into an amplitude factor, and label formats decibels for display. All
 * members are static and no mutable state is shared.
 */
package objects;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The normalization preference's model. Pure: picks the gain (and makes the
 * clipping decision) from a track's metadata — it never reads PCM.
 *
 * Android-free so it unit-tests on the JVM.
 */
public final class ReplayGain {
    private ReplayGain() {
    }

    public static final String KEY_MODE = "replaygain_mode";
    public static final String KEY_PREAMP = "replaygain_preamp_db";
    public static final String KEY_UNTAGGED = "replaygain_untagged_db";
    public static final String KEY_CLIP = "replaygain_prevent_clipping";
    public static final String KEY_EQ_PREAMP = "eq_preamp_db";

    /** The global selection. */
    public enum Mode {OFF, TRACK, ALBUM}

    /**
     * Only the exact lower-case strings match, so null, "Track" or any unknown value decodes to
     * OFF; store() gives the inverse mapping.
     */
    public static Mode mode(String stored) {
        if ("track".equals(stored)) {
            return Mode.TRACK;
        }
        if ("album".equals(stored)) {
            return Mode.ALBUM;
        }
        return Mode.OFF;
    }

    public static String store(Mode mode) {
        return mode == Mode.TRACK ? "track" : mode == Mode.ALBUM ? "album" : "off";
    }

    // ---- tag reading ----------------------------------------------------

    /** "-7.42 dB" / "0 dB" -> float; null for anything else. */
    public static Float parseGain(String value) {
        Float v = number(value);
        // A magnitude above 60 is rejected, so "-61 dB" returns null.
        return v == null || Math.abs(v) > 60f ? null : v;
    }

    /** Sample peak, linear. */
    public static Float parsePeak(String value) {
        Float v = number(value);
        // The peak must lie in (0, 10]; ruling out zero keeps the log10 in gainDb finite.
        return v == null || v <= 0f || v > 10f ? null : v;
    }

    /**
     * R128_* gain (Q7.8 fixed point) -> the ReplayGain scale (+5 dB).
     */
    public static Float parseR128(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Values outside the signed 16-bit range are rejected; "-1280" gives -5 + 5 = 0 dB and
            // "256" gives 1 + 5 = 6 dB.
            int q = Integer.parseInt(value.trim());
            if (q < -32768 || q > 32767) {
                return null;
            }
            return q / 256f + 5f;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Accepts an optional ASCII or Unicode minus, digits, an optional dot or comma decimal part
     * and an optional "dB", "db" or "DB" suffix, so "-7,42 dB" matches.
     */
    private static final Pattern NUMBER =
            Pattern.compile("^\\s*([+\\-\u2212]?\\d+(?:[.,]\\d+)?)\\s*(?:dB|db|DB)?\\s*$");

    private static Float number(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = NUMBER.matcher(value);
        if (!m.matches()) {
            return null;
        }
        try {
            // Float.parseFloat takes neither the Unicode minus nor a decimal comma, so both are
            // normalized first.
            return Float.parseFloat(m.group(1).replace('\u2212', '-').replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- the global preamp knob -----------------------------------------

    /** -12 to +6 dB in 0.5 steps; 0 = unity. */
    public static final float MIN_PREAMP = -12f;
    public static final float MAX_PREAMP = 6f;
    /**
     * (6 - (-12)) * 2 = 36, so knob steps run from 0 to 36.
     */
    public static final int PREAMP_STEPS = Math.round((MAX_PREAMP - MIN_PREAMP) * 2);

    /** Bounds of the total applied gain. */
    public static final float MIN_TOTAL = -24f;
    public static final float MAX_TOTAL = 12f;

    public static float preampAt(int step) {
        // Out-of-range steps are clamped; step 24 gives -12 + 24 * 0.5 = 0 dB.
        return MIN_PREAMP + Math.max(0, Math.min(PREAMP_STEPS, step)) * 0.5f;
    }

    public static int stepOf(float db) {
        // Rounds to the nearest half-dB step; 1.3 dB gives round(26.6) = 27, which preampAt maps
        // to 1.5 dB.
        return Math.round((clampPreamp(db) - MIN_PREAMP) * 2f);
    }

    public static float clampPreamp(float db) {
        return Math.max(MIN_PREAMP, Math.min(MAX_PREAMP, db));
    }

    /**
     * Total applied gain in dB: the tag gain for the mode (falling back to
     * the other tag) plus the preamp, or the untagged gain when no tag
     * exists; optionally limited by the peak, then the EQ preamp added and
     * the total clamped.
     */
    public static float gainDb(Mode mode, Tags tags, float rgPreampDb, float untaggedDb,
                               boolean preventClipping, float eqPreampDb) {
        float rg = 0f;
        if (mode != Mode.OFF) {
            Tags t = tags == null ? Tags.NONE : tags;
            // Gain and peak each fall back to the other tag separately, so the two can come from
            // different tags.
            Float gain = first(mode == Mode.ALBUM ? t.albumGain : t.trackGain,
                    mode == Mode.ALBUM ? t.trackGain : t.albumGain);
            Float peak = first(mode == Mode.ALBUM ? t.albumPeak : t.trackPeak,
                    mode == Mode.ALBUM ? t.trackPeak : t.albumPeak);
            if (gain == null) {
                // The untagged gain, clamped to the preamp range, replaces the tag gain and the
                // preamp together, and no peak limit applies.
                rg = clampPreamp(untaggedDb);
            } else {
                float applied = gain + clampPreamp(rgPreampDb);
                if (preventClipping && peak != null) {
                    // -20 * log10(peak) is the headroom; a peak of 1.25 caps the applied gain at
                    // about -1.94 dB.
                    applied = Math.min(applied, (float) (-20.0 * Math.log10(peak)));
                }
                rg = applied;
            }
        }
        // The EQ preamp is clamped to the preamp range before it is added, and the sum is limited
        // to -24..12 dB.
        return Math.max(MIN_TOTAL, Math.min(MAX_TOTAL, rg + clampPreamp(eqPreampDb)));
    }

    public static float gainDbFor(boolean entitled, Mode mode, Tags tags, float rgPreampDb,
                                  float untaggedDb, boolean preventClipping, float eqPreampDb) {
        // Without entitlement the preamp, untagged and EQ values become zero, but the mode and
        // clipping limit still apply.
        return entitled
                ? gainDb(mode, tags, rgPreampDb, untaggedDb, preventClipping, eqPreampDb)
                : gainDb(mode, tags, 0f, 0f, preventClipping, 0f);
    }

    public static float linear(float gainDb) {
        // 10^(dB/20); -6 dB gives about 0.501.
        return (float) Math.pow(10.0, gainDb / 20.0);
    }

    public static String label(float db) {
        // Magnitudes under 0.05 read as "0 dB"; others show one decimal, so -7.42 becomes a
        // Unicode minus followed by "7.4 dB".
        if (Math.abs(db) < 0.05f) {
            return "0 dB";
        }
        return (db > 0 ? "+" : "\u2212") + String.format(Locale.ROOT, "%.1f", Math.abs(db)) + " dB";
    }

    private static Float first(Float a, Float b) {
        return a != null ? a : b;
    }

    public static final class Tags {
        public static final Tags NONE = new Tags(null, null, null, null);
        public final Float trackGain;
        public final Float albumGain;
        public final Float trackPeak;
        public final Float albumPeak;

        public Tags(Float trackGain, Float albumGain, Float trackPeak, Float albumPeak) {
            this.trackGain = trackGain;
            this.albumGain = albumGain;
            this.trackPeak = trackPeak;
            this.albumPeak = albumPeak;
        }

        /**
         * Only gain tags count; peaks alone leave this false.
         */
        public boolean any() {
            return trackGain != null || albumGain != null;
        }
    }
}
