package objects;

/**
 * The widget's card colour and the text colours drawn on it.
 */
public final class WidgetColor {

    public static final int DEFAULT_CARD = 0xFF263238;
    public static final int LIGHT_PRIMARY = 0xFFFFFFFF;
    public static final int DARK_PRIMARY = 0xFF1A1A1A;

    /** Contrast of white against the card below which dark content is used
     *  (the WCAG large-text ratio). */
    static final double KEEP_WHITE_FROM_CONTRAST = 3.0;

    /** Alpha of secondary text. */
    static final int SECONDARY_ALPHA = 191;

    private WidgetColor() {}

    /**
     * Which tint the widget paints with: the adaptive art colour when
     * enabled and known, else the user's own pref, else the primary
     * colour, else the default card.
     */
    public static int resolve(boolean adaptive, int adaptiveArgb, int prefArgb,
                              int primaryArgb) {
        // Zero stands for "unset" at each level, so a fully transparent black tint can never be
        // chosen.
        if (adaptive && adaptiveArgb != 0) return opaque(adaptiveArgb);
        if (prefArgb != 0) return opaque(prefArgb);
        if (primaryArgb != 0) return opaque(primaryArgb);
        return DEFAULT_CARD;
    }

    /** True when dark content belongs on this card, judged by the
     *  contrast of white against it. */
    public static boolean darkContentOn(int argb) {
        // Below 3.0 dark text is used; white on the default card is well above that, so it keeps
        // light text.
        return contrast(LIGHT_PRIMARY, argb) < KEEP_WHITE_FROM_CONTRAST;
    }

    /** WCAG contrast ratio, 1.0–21.0, symmetric in its arguments. */
    static double contrast(int a, int b) {
        double la = relativeLuminance(a), lb = relativeLuminance(b);
        // The 0.05 offsets keep the denominator above zero; white on black gives 1.05 / 0.05 = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    public static int textOn(int backgroundArgb) {
        return darkContentOn(backgroundArgb) ? DARK_PRIMARY : LIGHT_PRIMARY;
    }

    /** Secondary text: the text colour at the secondary alpha. */
    public static int secondaryTextOn(int backgroundArgb) {
        // 191 is 0xBF, about 75 % opacity, placed in the top byte after the old alpha is masked
        // off.
        return (textOn(backgroundArgb) & 0x00FFFFFF) | (SECONDARY_ALPHA << 24);
    }

    /**
     * A card tint from the artwork palette: the vibrant colour (or the
     * dominant one when there is none), darkened further when the
     * dominant colour is light. 0 means "no art", which resolve() skips.
     */
    public static int fromPalette(int dominant, int vibrant) {
        // The dominant colour decides whether art exists; a vibrant colour with no dominant one
        // still returns 0.
        if (dominant == 0) return 0;
        int tint = vibrant != 0 ? vibrant : dominant;
        // A light dominant colour gets an extra darkening step.
        if (tooLight(dominant)) tint = blendTowardBlack(tint, 0.5f);
        return blendTowardBlack(tint, 0.25f);
    }

    /** True when a colour's perceived brightness is above one half. */
    static boolean tooLight(int argb) {
        // This is one minus brightness, so below 0.5 means bright, e.g. pure white gives 0.
        double lightness = 1.0 - (red(argb) * 0.299 + green(argb) * 0.587
                + blue(argb) * 0.114) / 255.0;
        return lightness < 0.5;
    }

    /** Mix a colour toward opaque black by the given fraction. */
    static int blendTowardBlack(int argb, float ratio) {
        float keep = 1f - ratio;
        // Alpha moves toward 255 while colour channels scale down, e.g. red 200 at 0.25 becomes
        // 150.
        return ((int) (alpha(argb) * keep + ratio * 255f) << 24)
                | ((int) (red(argb) * keep) << 16)
                | ((int) (green(argb) * keep) << 8)
                | (int) (blue(argb) * keep);
    }

    /** Relative luminance per WCAG 2.x (sRGB linearised). */
    static double relativeLuminance(int argb) {
        return 0.2126 * linear(red(argb)) + 0.7152 * linear(green(argb))
                + 0.0722 * linear(blue(argb));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // 0.03928 is the sRGB linear-segment threshold used in the WCAG formula.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int alpha(int argb) { return (argb >>> 24) & 0xFF; }

    private static int red(int argb) { return (argb >> 16) & 0xFF; }

    private static int green(int argb) { return (argb >> 8) & 0xFF; }

    private static int blue(int argb) { return argb & 0xFF; }

    private static int opaque(int color) {
        // Forces full opacity so the card never shows through.
        return 0xFF000000 | color;
    }
}
