package objects;

/**
 * The palette the screen paints from, derived from the user's theme colors.
 * Color roles, not themes: {@code dark} only flips which ink sits on these
 * surfaces. Pure math with no Android dependency.
 */
public final class DesignPalette {

    /** Paper - the dark-mode foreground. */
    public static final int PAPER = 0xFFF5F3FA;
    /** Ink - the light-mode foreground. */
    public static final int INK = 0xFF1C1B1F;
    /** The dark field the primary color is blended into in dark mode. */
    public static final int NIGHT = 0xFF0E0D14;
    /** Dark text used on bright fills. */
    public static final int ON_BRIGHT = 0xFF0C0B12;

    /**
     * All colors are packed as ARGB ints and fixed at construction.
     */
    public final int primary;
    public final int media;
    public final int base;
    public final int glow;
    public final int ground;
    public final boolean dark;
    public final int fg;
    public final int fg2;
    public final int fg3;
    public final int s1;
    public final int s2;
    public final int s3;
    public final int line;
    public final int primaryText;
    public final int sheet;
    public final int nav;
    public final int onPrimary;
    public final int onMedia;      // ink on a light media fill
    public final int confirmStart;
    public final int confirmEnd;
    public final int onConfirm;

    /**
     * A value of 0 for primary, media or widget means "not set" and selects a fallback.
     */
    public DesignPalette(int primary, int media, int widget, boolean dark) {
        this.dark = dark;
        // OPAQUE the named colors first - passed through raw they would carry
        // any caller's alpha down every derived constant underneath.
        this.primary = opaque(primary == 0 ? 0xFFEE4A9A : primary);
        this.media = (media == 0) ? this.primary : opaque(media);   // 0 falls back to the primary color
        if (dark) {
            // A near-black chosen color survives as the base; anything
            // mid/light is replaced by the primary blended into the night.
            this.base = (widget != 0 && luminance(widget) < 0.25) ? opaque(widget)
                    : blend(this.primary, NIGHT, 0.86f);
            this.glow = blend(this.base, this.primary, 0.34f);
            this.ground = blend(this.base, 0xFF000000, 0.12f);
            this.fg = PAPER;
            this.fg2 = alpha(PAPER, 0.70f);
            this.fg3 = alpha(PAPER, 0.48f);
            this.s1 = alpha(0xFFFFFFFF, 0.06f);
            this.s2 = alpha(0xFFFFFFFF, 0.10f);
            this.s3 = alpha(0xFFFFFFFF, 0.16f);
            this.line = alpha(0xFFFFFFFF, 0.08f);
            this.primaryText = blend(this.primary, 0xFFFFFFFF, 0.38f);
            this.sheet = blend(this.base, 0xFF1B1A22, 0.30f);
            this.nav = blend(this.base, 0xFF000000, 0.18f);
        } else {
            // Light mode keeps the widget color only if its luminance is above 0.55. Otherwise 88%
            // white is mixed into the primary.
            this.base = (widget != 0 && luminance(widget) > 0.55) ? opaque(widget)
                    : blend(this.primary, 0xFFFFFFFF, 0.88f);
            this.glow = blend(this.base, this.primary, 0.16f);
            this.ground = blend(this.base, 0xFFFFFFFF, 0.6f);
            this.fg = INK;
            this.fg2 = alpha(INK, 0.70f);
            this.fg3 = alpha(INK, 0.56f);
            this.s1 = alpha(INK, 0.05f);
            this.s2 = alpha(INK, 0.08f);
            this.s3 = alpha(INK, 0.13f);
            this.line = alpha(INK, 0.09f);
            this.primaryText = blend(this.primary, 0xFF000000, 0.12f);
            this.sheet = blend(this.base, 0xFFFFFFFF, 0.55f);
            this.nav = blend(this.base, 0xFFFFFFFF, 0.45f);
        }
        // Dark ink on the primary needs 1.4 times white's contrast to be chosen. This leans toward
        // white text on mid-tone primaries.
        this.onPrimary = contrast(INK, this.primary) > contrast(0xFFFFFFFF, this.primary) * 1.4
                ? INK : 0xFFFFFFFF;
        // White wins on a tie.
        this.onMedia = contrast(ON_BRIGHT, this.media) > contrast(0xFFFFFFFF, this.media)
                ? ON_BRIGHT : 0xFFFFFFFF;
        // The confirm gradient starts at the media color; a near-black one is
        // lifted toward light so it never collapses into a black button.
        this.confirmStart = (luminance(this.media) < 0.03)
                ? blend(this.media, 0xFFFFFFFF, 0.22f) : this.media;
        this.confirmEnd = blend(this.confirmStart, 0xFFFFFFFF, 0.28f);
        // The text color is judged at the midpoint of the gradient, because both ends are seen
        // behind it.
        int seam = blend(this.confirmStart, this.confirmEnd, 0.5f);
        this.onConfirm = contrast(ON_BRIGHT, seam) >= contrast(0xFFFFFFFF, seam)
                ? ON_BRIGHT : 0xFFFFFFFF;
    }

    /** Per-channel linear mix of two ARGB colors, t = weight of b. */
    public static int blend(int a, int b, float t) {
        float it = 1f - t;
        int ar = (a >>> 24) & 0xFF, ag = (a >> 16) & 0xFF,
                ab = (a >> 8) & 0xFF, aa = a & 0xFF;
        int br = (b >>> 24) & 0xFF, bg = (b >> 16) & 0xFF,
                bb = (b >> 8) & 0xFF, ba = b & 0xFF;
        return (Math.round(ar * it + br * t) << 24)
                | (Math.round(ag * it + bg * t) << 16)
                | (Math.round(ab * it + bb * t) << 8)
                | Math.round(aa * it + ba * t);
    }

    /**
     * Replaces the alpha channel and keeps the RGB. The value is clamped, so a = 0.5 gives 128 and
     * an out-of-range a cannot spill into other bits.
     */
    public static int alpha(int argb, float a) {
        return (Math.max(0, Math.min(255, Math.round(a * 255f))) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * A top color composited over a ground with its alpha honored. Both
     * inputs are forced opaque first: only the alpha channel of {@code top}
     * decides the mix.
     */
    public static int over(int top, int ground) {
        return opaque(blend(opaque(ground), opaque(top), ((top >>> 24) & 0xFF) / 255f));
    }

    /** WCAG relative luminance, 0 (black) to 1 (white). */
    public static double luminance(int argb) {
        // The alpha channel is ignored, so a translucent color is measured as if it were opaque.
        return 0.2126 * lin((argb >> 16) & 0xFF)
                + 0.7152 * lin((argb >> 8) & 0xFF)
                + 0.0722 * lin(argb & 0xFF);
    }

    /**
     * Symmetric, and ranges from 1 (equal colors) to 21: for white on black, (1 + 0.05) / (0 +
     * 0.05) = 21.
     */
    public static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double lin(int c) {
        // Converts a 0..255 sRGB channel to linear light, with a linear segment near black.
        double s = c / 255.0;
        return s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
    }

    /**
     * Forces alpha to 0xFF and keeps the RGB untouched.
     */
    public static int opaque(int argb) {
        return 0xFF000000 | (argb & 0xFFFFFF);
    }
}
