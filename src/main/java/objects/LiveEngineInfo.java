package objects;

import java.util.Locale;

/**
 * Pure formatting/mapping helpers for the Live technical-info lines (formatName,
 * rate, cents, shiftedHz).
 */
public final class LiveEngineInfo {

    private LiveEngineInfo() {}

    /** BASS_CHANNELINFO.ctype -> short, user-facing format name in upper case;
     * unknown/none -> "". */
    public static String formatName(int ctype) {
        // Any ctype whose high word is 0x0004 (WAV by codec) or 0x0005 (PCM and float WAV) reads
        // as WAV, before the exact-match table below.
        if ((ctype & 0x40000) != 0 && ((ctype & 0xFFFF0000) == 0x00040000 || (ctype & 0xFFFF0000) == 0x00050000)) return "WAV";
        switch (ctype) {
            case 0x00010002: return "OGG";   // BASS_CTYPE_STREAM_OGG
            case 0x00010003: return "MP1";   // BASS_CTYPE_STREAM_MP1
            case 0x00010004: return "MP2";   // BASS_CTYPE_STREAM_MP2
            case 0x00010005: return "MP3";   // BASS_CTYPE_STREAM_MP3
            case 0x00010006: return "AIFF";  // BASS_CTYPE_STREAM_AIFF
            case 0x00010500: return "WV";    // BASS_CTYPE_STREAM_WV
            case 0x00010700: return "APE";   // BASS_CTYPE_STREAM_APE
            case 0x00010900: return "FLAC";  // BASS_CTYPE_STREAM_FLAC
            case 0x00010B00: return "AAC";   // BASS_CTYPE_STREAM_AAC
            case 0x00010B01: return "MP4";   // BASS_CTYPE_STREAM_MP4
            case 0x00010D00: return "MIDI";  // BASS_CTYPE_STREAM_MIDI
            case 0x00010E00: return "ALAC";  // BASS_CTYPE_STREAM_ALAC
            case 0x00011200: return "OPUS";  // BASS_CTYPE_STREAM_OPUS
            case 0x00011700: return "DSD";   // BASS_CTYPE_STREAM_DSD
            default: return "";
        }
    }

    /** 44100 -> "44.1k", 48000 -> "48k", 96000 -> "96k" (drops a trailing ".0"). */
    public static String rate(int hz) {
        if (hz <= 0) return "";
        double k = hz / 1000.0;
        // Whole kilohertz drop the decimal; others keep one digit, so 22050 gives "22.1k" via
        // rounding.
        return (k == Math.rint(k) ? String.valueOf((long) k) : String.format(Locale.ROOT, "%.1f", k)) + "k";
    }

    /** The frequency realizing a pitch shift: base × 2^(semitones/12). */
    public static double shiftedHz(double baseHz, double semitones) {
        return baseHz * Math.pow(2.0, semitones / 12.0);
    }

    /** Signed, one-decimal cents readout for a shift: "−49.8" / "+12.5" / "0.0",
     * formatted in the default locale; the minus sign is the typographic U+2212. */
    public static String cents(double semitones) {
        // Rounds to one decimal of cents, e.g. 0.125 semitones gives 12.5 cents, and -0.0001
        // rounds to 0 with no sign.
        double c = Math.round(semitones * 1000.0) / 10.0;
        String mag = String.format(java.util.Locale.getDefault(), "%.1f", Math.abs(c));
        return c < 0 ? "\u2212" + mag : (c > 0 ? "+" + mag : mag);
    }

    /** Whether a semitones value is no pitch shift at all. */
    public static boolean unshifted(double semitones) {
        // Values within 1e-4 semitones count as unshifted, below the 0.1-cent readout.
        return Math.abs(semitones) < 1e-4;
    }
}
