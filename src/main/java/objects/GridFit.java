package objects;

/**
 * The pure arithmetic behind fitting landscape covers into the grids, kept
 * away from android so it runs in plain tests: how many tiles fit a container,
 * and how wide a tile is inside a column.
 */
public final class GridFit {

    private GridFit() {
    }

    /** Fewest column slots a landscape tile may span. */
    public static final int MIN_LANDSCAPE_SPAN = 5;

    /** The landscape tile's share of the portrait one. */
    public static final float LANDSCAPE_SCALE = 0.7f;

    /** The landscape tile size: the portrait size scaled by {@link #LANDSCAPE_SCALE}, at least 1. */
    public static int landscapeTile(int portraitTilePx) {
        // Example: a 200 px portrait tile gives round(140.0) = 140 px.
        return Math.max(1, Math.round(portraitTilePx * LANDSCAPE_SCALE));
    }

    /**
     * The grid's column span: how many whole tiles with their gaps fit the width,
     * never less than {@code minSpan} (and never less than 1).
     */
    public static int span(int widthPx, int tilePx, int gapPx, int minSpan) {
        if (widthPx <= 0 || tilePx <= 0) return Math.max(1, minSpan);
        int slotPx = tilePx + Math.max(0, gapPx);
        // One extra gap is added because the last tile needs none after it: width 330, tile 100,
        // gap 10 fits 340 / 110 = 3.
        int fit = (widthPx + Math.max(0, gapPx)) / slotPx;
        return Math.max(Math.max(1, minSpan), fit);
    }

    /**
     * The tile width when the span divides the width: one column's share minus
     * the gap, at least 1; 0 for an empty width or span.
     */
    public static int tileInColumn(int widthPx, int span, int gapPx) {
        if (widthPx <= 0 || span <= 0) return 0;
        // Example: width 330 over span 3 leaves 110, minus a 10 gap gives 100.
        return Math.max(1, widthPx / span - Math.max(0, gapPx));
    }
}
