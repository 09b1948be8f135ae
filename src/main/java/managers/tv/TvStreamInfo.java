package managers.tv;

import java.util.Locale;

/**
 * Pure, Android-free formatters for the TV visualizer's "what is this stream?" readout, so the
 * ICY-header bitrate rule, the per-codec
 * labelling, and the laundered-catalog handling are unit-testable off-device.
 *
 * <p>Two sources feed the line:
 * <ul>
 *   <li><b>Live</b> (preferred) — the codec and bitrate read from the playing stream.</li>
 *   <li><b>Catalog</b> (fallback, before/without a live read) — what Radio Browser claims about
 *       the station. A catalog bitrate of {@link #CATALOG_UNKNOWN_KBPS} is treated as
 *       "unknown" and laundered to 0.</li>
 * </ul>
 */
public final class TvStreamInfo {

    private TvStreamInfo() {}

    /** Catalog bitrate value that is treated as "unknown". */
    public static final int CATALOG_UNKNOWN_KBPS = 64;

    /** Live stream-type codes mapped by {@link #codecName}. */
    static final int CTYPE_STREAM_OGG = 65538;
    static final int CTYPE_STREAM_MP3 = 65541;
    static final int CTYPE_STREAM_FLAC = 67840;
    static final int CTYPE_STREAM_FLAC_OGG = 67841;
    static final int CTYPE_STREAM_AAC = 68352;
    static final int CTYPE_STREAM_MP4 = 68353;
    static final int CTYPE_STREAM_OPUS = 70144;

    /**
     * Human codec name for a live {@code streamType} code, or {@code ""} for an
     * unrecognized one (so the line just omits the codec).
     */
    public static String codecName(int streamType) {
        switch (streamType) {
            case CTYPE_STREAM_MP3:
                return "MP3";
            case CTYPE_STREAM_OGG:
                return "Vorbis";
            case CTYPE_STREAM_OPUS:
                return "Opus";
            case CTYPE_STREAM_FLAC:
            case CTYPE_STREAM_FLAC_OGG:
                return "FLAC";
            case CTYPE_STREAM_AAC:
            case CTYPE_STREAM_MP4:
                return "AAC";
            default:
                return "";
        }
    }

    /**
     * Human codec name from a catalog {@code codec} string (e.g. {@code MP3}, {@code AAC},
     * {@code AAC+}, {@code OGG}, {@code OPUS}, {@code FLAC}, {@code HLS}). Other short names are
     * passed through uppercased; long ones are dropped.
     */
    public static String codecFromCatalog(String catalogCodec) {
        if (catalogCodec == null) return "";
        String c = catalogCodec.trim().toUpperCase(Locale.US);
        if (c.isEmpty() || c.equals("UNKNOWN")) return "";
        // Any AAC variant, such as "AAC+", collapses to plain "AAC".
        if (c.startsWith("AAC")) return "AAC";
        if (c.equals("OGG")) return "Vorbis";
        if (c.equals("OPUS")) return "Opus";
        // These names are already uppercase, so they pass through unchanged.
        if (c.equals("MP3") || c.equals("FLAC") || c.equals("HLS")) return c;
        // Other containers
        return c.length() <= 8 ? c : "";
    }

    /**
     * The catalog's bitrate for display: its value (never negative), but 0 when it's the
     * {@link #CATALOG_UNKNOWN_KBPS} placeholder.
     */
    public static int catalogBitrate(int catalogBitrate) {
        // The placeholder is checked before clamping, so 64 gives 0 and -5 also gives 0.
        return catalogBitrate == CATALOG_UNKNOWN_KBPS ? 0 : Math.max(0, catalogBitrate);
    }

    /**
     * Reads the station's bitrate from its ICY/Icecast response headers.
     *
     * <ul>
     *   <li>{@code icy-br} or {@code ice-bitrate}, whichever valid one comes first</li>
     *   <li>leading digits only — {@code icy-br:128,} → {@code 128}</li>
     * </ul>
     *
     * @return the station-reported bitrate in kbps, or 0 when no such header is present /
     *         parseable / within 1..2000.
     */
    public static int bitrateFromHeaders(String[] headers) {
        if (headers == null) return 0;
        for (String h : headers) {
            if (h == null) continue;
            String t = h.trim().toLowerCase(Locale.US);
            // Matching happens on the lowercased text, so "ICY-BR:" and "icy-br:" both count.
            // Headers without a colon-delimited value are skipped.
            if (!(t.startsWith("icy-br:") || t.startsWith("ice-bitrate:"))) continue;
            String value = t.substring(t.indexOf(':') + 1).trim();
            // Take leading digits only (tolerates trailing text).
            int i = 0;
            while (i < value.length() && Character.isDigit(value.charAt(i))) i++;
            try {
                // A value with no leading digits gives an empty substring. parseInt then throws,
                // and the loop moves on to the next header.
                int kbps = Integer.parseInt(value.substring(0, i));
                // Zero and anything above 2000 are skipped, so a later valid header can still win.
                if (kbps > 0 && kbps <= 2000) return kbps;
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /**
     * {@code 44100} → {@code "44.1 kHz"}, {@code 48000} → {@code "48 kHz"}, {@code 24000} →
     * {@code "24 kHz"}. Whole thousands get no decimal, multiples of 100 get one decimal,
     * anything else two. {@code <= 0} → {@code ""}.
     */
    public static String sampleRate(int hz) {
        if (hz <= 0) return "";
        if (hz % 1000 == 0) return (hz / 1000) + " kHz";
        // Locale.US forces a '.' decimal point whatever the device locale. For example, 22050 is
        // shown as "22.05 kHz".
        if (hz % 100 == 0) return String.format(Locale.US, "%.1f kHz", hz / 1000f);
        return String.format(Locale.US, "%.2f kHz", hz / 1000f);
    }

    /** {@code 1}→{@code "Mono"}, {@code 2}→{@code "Stereo"}, {@code 6}→{@code "5.1"}, else {@code "&lt;n&gt; ch"} above 2, otherwise {@code ""}. */
    public static String channels(int chans) {
        if (chans == 1) return "Mono";
        if (chans == 2) return "Stereo";
        if (chans == 6) return "5.1";
        // Zero and negative counts fall through to "", so the channel part is left out of the
        // line.
        if (chans > 2) return chans + " ch";
        return "";
    }

    /**
     * The stream info line on the TV visualizer.
     *
     * Prefers live values when known, otherwise draws from the catalog:
     *    {@code codec \u00b7 kbps \u00b7 sampleRate \u00b7 channels}, skipping empty parts.
     *
     * <ul>
     *   <li>{@code liveCodec} — a {@link #codecName} name, or null/empty to use the catalog codec.</li>
     *   <li>{@code liveKbps} — the live bitrate, or 0 to fall back to the (laundered) {@code catalogBitrate}.</li>
     *   <li>{@code sampleRateHz} / {@code channels} — decoded-PCM rate and channels; 0/0 → omitted.</li>
     *   <li>{@code catalogCodec} / {@code catalogBitrate} - fallbacks
     *       used when {@code liveCodec}/{@code liveKbps} are unknown.</li>
     * </ul>
     */
    public static String line(String liveCodec, int liveKbps, int sampleRateHz, int channels,
                              String catalogCodec, int catalogBitrate) {
        String codec = (liveCodec != null && !liveCodec.isEmpty())
                ? liveCodec
                : codecFromCatalog(catalogCodec);
        // Only a positive live bitrate wins. Zero or negative values fall back to the laundered
        // catalog value.
        int bitrate = liveKbps > 0 ? liveKbps : catalogBitrate(catalogBitrate);
        StringBuilder sb = new StringBuilder();
        append(sb, codec);
        append(sb, bitrate > 0 ? bitrate + " kbps" : "");
        append(sb, sampleRate(sampleRateHz));
        append(sb, channels(channels));
        return sb.toString();
    }

    /**
     * Top tags of a station.
     * Joins the first {@code max} non-empty entries of the catalog's comma-separated {@code tags} with {@code " \u00b7 "}.
     */
    public static String tags(String catalogTags, int max) {
        if (catalogTags == null || max <= 0) return "";
        StringBuilder sb = new StringBuilder();
        String[] parts = catalogTags.split(",");
        int n = 0;
        for (String p : parts) {
            String t = p.trim();
            if (t.isEmpty()) continue;
            append(sb, t);
            // Blank entries do not count toward max. For example, "a,,b,c" with max 2 gives "a ·
            // b".
            if (++n >= max) break;
        }
        return sb.toString();
    }

    /** Append {@code part} to {@code sb}, separated by {@code " \u00b7 "}, skipping empties. */
    private static void append(StringBuilder sb, String part) {
        if (part == null || part.isEmpty()) return;
        // The separator goes only between parts, so an empty leading part never produces a leading
        // dot.
        if (sb.length() > 0) sb.append(" \u00b7 ");
        sb.append(part);
    }
}
