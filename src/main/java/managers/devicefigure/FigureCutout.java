/*
 * Works on packed ARGB ints in row-major order, at index y*w+x. isStudioShot judges from the
 * border whether a picture suits cutting, figure flood-fills from the border and clears the
 * background reachable through other background, and contentBounds boxes what stays visible for
 * the trim. All three rely on backdrop, which reads the colour from the border ring, and on
 * isBackground, which compares a pixel with that colour.
 */
package managers.devicefigure;

import java.util.ArrayDeque;

/**
 * Cuts a product figure out of a studio shot: a picture whose border is one plain light colour
 * (or already transparent). The background connected to the border is made transparent, and the
 * bounds of what is left give the trim.
 */
public final class FigureCutout {

    /** Alpha under which a pixel counts as transparent. */
    static final int CLEAR_ALPHA = 24;
    /** Largest per-channel distance from the background colour that still counts as background. */
    static final int TOLERANCE = 26;
    /** Share of border pixels that must be background for a studio shot. */
    static final double BORDER_SHARE = 0.9;
    /** Background brightness (0..255 average) from which an opaque backdrop counts as a studio one. */
    static final int MIN_BACKDROP_LEVEL = 200;
    /** Share of the picture the figure must at least cover. */
    static final double MIN_CONTENT_SHARE = 0.02;

    private FigureCutout() {}

    /**
     * True when the border is (nearly) all transparent or all one light colour and something else
     * is in the middle: a product shot on a plain backdrop rather than a scene.
     */
    public static boolean isStudioShot(int[] argb, int w, int h) {
        // Pictures under 3×3, or with fewer values than w*h, are never studio shots, so the loops
        // below stay inside the array.
        if (argb == null || w < 3 || h < 3 || argb.length < w * h) return false;
        int backdrop = backdrop(argb, w, h);
        int border = 0, plain = 0;
        for (int i : borderIndexes(w, h)) {
            border++;
            if (isBackground(argb[i], backdrop)) plain++;
        }
        // For 100×100 the ring has 396 pixels, and 0.9 of that is 356.4, so at least 357 must be
        // background.
        if (plain < border * BORDER_SHARE) return false;
        // An opaque backdrop must be light: dark or coloured walls are scenes, not studio shots.
        if (alpha(backdrop) >= CLEAR_ALPHA && level(backdrop) < MIN_BACKDROP_LEVEL) return false;
        int content = 0;
        for (int i = 0; i < w * h; i++) {
            if (!isBackground(argb[i], backdrop)) content++;
        }
        // Every non-background pixel counts, and enclosed light pixels count as background and are
        // left out; a 100×100 picture needs at least 200.
        return content >= w * h * MIN_CONTENT_SHARE;
    }

    /**
     * A copy of the picture with the backdrop made transparent: every background pixel reachable
     * from the border through background pixels. Light parts inside the figure stay.
     */
    public static int[] figure(int[] argb, int w, int h) {
        // Works on a copy; the caller's array is never changed.
        int[] out = argb.clone();
        // An empty size returns the copy before the border is read.
        if (w <= 0 || h <= 0) return out;
        int backdrop = backdrop(argb, w, h);
        boolean[] seen = new boolean[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Background border pixels seed a breadth-first fill; seen is set when a pixel is queued,
        // so no pixel is queued twice.
        for (int i : borderIndexes(w, h)) {
            if (!seen[i] && isBackground(argb[i], backdrop)) {
                seen[i] = true;
                queue.add(i);
            }
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            out[i] = 0x00000000;
            // Four-way neighbours; the x guards stop i-1 and i+1 from wrapping into the adjacent
            // row.
            int x = i % w, y = i / w;
            if (x > 0) visit(argb, i - 1, backdrop, seen, queue);
            if (x < w - 1) visit(argb, i + 1, backdrop, seen, queue);
            if (y > 0) visit(argb, i - w, backdrop, seen, queue);
            if (y < h - 1) visit(argb, i + w, backdrop, seen, queue);
        }
        return out;
    }

    /**
     * {left, top, right, bottom} of the visible pixels, right and bottom exclusive, or null when
     * nothing is visible.
     */
    public static int[] contentBounds(int[] argb, int w, int h) {
        // Starts as an empty box; if right is still -1 afterwards, no pixel was visible.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (alpha(argb[y * w + x]) < CLEAR_ALPHA) continue;
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
        if (right < 0) return null;
        return new int[]{left, top, right + 1, bottom + 1};
    }

    private static void visit(int[] argb, int i, int backdrop, boolean[] seen, ArrayDeque<Integer> queue) {
        // Non-background pixels are marked as well, so each is tested once and the fill stops at
        // the figure's edge.
        if (seen[i]) return;
        seen[i] = true;
        if (isBackground(argb[i], backdrop)) queue.add(i);
    }

    /**
     * The backdrop colour: transparent when most border pixels are, otherwise the average of the
     * opaque border pixels.
     */
    static int backdrop(int[] argb, int w, int h) {
        long r = 0, g = 0, b = 0;
        int opaque = 0, clear = 0;
        for (int i : borderIndexes(w, h)) {
            int c = argb[i];
            if (alpha(c) < CLEAR_ALPHA) {
                clear++;
                continue;
            }
            opaque++;
            r += (c >> 16) & 0xFF;
            g += (c >> 8) & 0xFF;
            b += c & 0xFF;
        }
        // Ties go to transparent, which also covers a border with no opaque pixel, where the
        // averages would divide by zero.
        if (clear >= opaque) return 0x00000000;
        // The averages truncate: border reds of 250 and 251 average to 250.
        return 0xFF000000 | ((int) (r / opaque) << 16) | ((int) (g / opaque) << 8) | (int) (b / opaque);
    }

    static boolean isBackground(int c, int backdrop) {
        if (alpha(c) < CLEAR_ALPHA) return true;
        // With a transparent backdrop only transparent pixels are background.
        if (alpha(backdrop) < CLEAR_ALPHA) return false;
        return Math.abs(((c >> 16) & 0xFF) - ((backdrop >> 16) & 0xFF)) <= TOLERANCE
                && Math.abs(((c >> 8) & 0xFF) - ((backdrop >> 8) & 0xFF)) <= TOLERANCE
                && Math.abs((c & 0xFF) - (backdrop & 0xFF)) <= TOLERANCE;
    }

    /** Indexes of the outermost ring of pixels, each once. */
    private static int[] borderIndexes(int w, int h) {
        // Each ring pixel is counted once: 4×3 gives 2*4+2*1 = 10, and a one-row or one-column
        // picture is all border.
        int count = h == 1 ? w : w == 1 ? h : 2 * w + 2 * (h - 2);
        int[] out = new int[count];
        int n = 0;
        for (int x = 0; x < w; x++) out[n++] = x;
        if (h > 1) for (int x = 0; x < w; x++) out[n++] = (h - 1) * w + x;
        if (w > 1) {
            for (int y = 1; y < h - 1; y++) {
                out[n++] = y * w;
                out[n++] = y * w + w - 1;
            }
        } else {
            for (int y = 1; y < h - 1; y++) out[n++] = y * w;
        }
        return out;
    }

    private static int alpha(int c) {
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
        return (c >>> 24) & 0xFF;
    }

    private static int level(int c) {
        // The integer mean of the three channels, in 0..255.
        return (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
    }
}
