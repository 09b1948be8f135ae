package objects;

/*
 * Pure size math for squeezing the player's layout so the artwork keeps its wanted size
 * when the user has enlarged text or display size.
 */
public final class ArtSqueeze {
    /*
     * Squeeze levels: NONE, then 1 to MAX_LEVEL.
     */
    public static final int MAX_LEVEL = 3;
    public static final int NONE = 0;

    /*
     * The share of the area width the artwork wants.
     */
    public static final float WANTED_SHARE = 0.6f;
    /*
     * The most text may grow over its design size once the squeeze is on - see textCap.
     */
    public static final float TEXT_CAP = 1.3f;

    private ArtSqueeze() {
    }

    /*
     * True when the user enlarged the font, or the display density is above the stable one.
     */
    public static boolean userEnlarged(float fontScale, int densityDpi, int stableDensityDpi) {
        // The 1.01 margin ignores font scales close to 1.0. A stable density of 0 or below is
        // taken as unknown, so only the font can count.
        return fontScale > 1.01f || stableDensityDpi > 0 && densityDpi > stableDensityDpi;
    }

    /*
     * The level the squeeze settles at this frame: one step up while the artwork fits smaller
     * than wanted, none outside enlarged portrait.
     */
    public static int next(int level, boolean portrait, boolean enlarged, int fit, int wanted) {
        if (!portrait || !enlarged) {
            return NONE;
        }
        // An out-of-range level is clamped first, so -2 reads as 0 and 7 reads as MAX_LEVEL.
        int current = Math.max(0, Math.min(MAX_LEVEL, level));
        // The level moves at most one step per call and never steps down while still in enlarged
        // portrait. Example: level 1 with fit 500 and wanted 600 gives 2.
        return fit < wanted && current < MAX_LEVEL ? current + 1 : current;
    }

    /*
     * Tighter spacing from the first level on.
     */
    public static boolean tightSpacing(int level) {
        return level >= 1;
    }

    /*
     * The largest text size over the design size, from the first level on; 0 means no cap.
     */
    public static float textCap(int level) {
        return level >= 1 ? TEXT_CAP : 0f;
    }

    /*
     * The text size after the level's cap, or the current size when no cap applies.
     */
    public static float capTextPx(float currentPx, float designPx, int level) {
        float cap = textCap(level);
        if (cap <= 0f) {
            return currentPx;
        }
        // The cap only shrinks text and never enlarges it. Example: design 20px with cap 1.3 gives
        // a limit of 26px, so 30px becomes 26px and 24px stays 24px.
        return Math.min(currentPx, designPx * cap);
    }

    /*
     * Actions show icons only at the highest level.
     */
    public static boolean iconOnlyActions(int level) {
        return level >= 3;
    }

    /*
     * The next-song line is hidden from level 2 on.
     */
    public static boolean hidesNextLine(int level) {
        return level >= 2;
    }

    /*
     * True when the measured height is this container's own, not one still lagging behind
     * its parent.
     */
    public static boolean measuresNow(int ownHeight, int parentHeight) {
        // One pixel of slack lets rounding pass. Example: own 999 with parent 1000 still counts as
        // measured now.
        return ownHeight >= parentHeight - 1;
    }

    /*
     * The artwork size that fits the area inside its margins, at most maxPx.
     */
    public static int fitPx(int areaW, int areaH, int maxPx, int marginPx) {
        int margins = marginPx * 2;
        // The result can be zero or negative when the margins exceed the area. Example: area
        // 1080x900 with margin 40 and max 800 gives min(800, 1000, 820) = 800.
        return Math.min(maxPx, Math.min(areaW - margins, areaH - margins));
    }

    /*
     * The artwork size wanted for the area width, at most maxPx.
     */
    public static int wantedPx(int areaW, int maxPx) {
        // Example: an area 1080 wide gives round(648.0) = 648, which is then capped at maxPx.
        return Math.min(maxPx, Math.round(areaW * WANTED_SHARE));
    }
}
