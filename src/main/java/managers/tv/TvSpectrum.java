package managers.tv;

/**
 * Pure, Android-free maths for the TV visualizer's FFT → band-bar mapping, so
 * the spacing + amplitude response is unit-testable off-device.
 *
 * <ul>
 *   <li>{@link #bandEdges} spreads the bars logarithmically across the spectrum
 *       (narrow low bands, wide high bands) when there are enough bins, and
 *       linearly otherwise.</li>
 *   <li>{@link #level} turns a band into a 0..1 display level with a fixed gain, and
 *       {@link #smooth} responds fast on the rising front, then decays slowly on the tail.</li>
 * </ul>
 */
public final class TvSpectrum {

    private TvSpectrum() {}

    /** Band-bar counts the user can step through. */
    public static final int[] BAR_COUNTS = {8, 16, 32};

    /** Default bar count — the middle of {@link #BAR_COUNTS}. */
    public static final int DEFAULT_BARS = 16;

    /**
     * Band edges (as start-bin boundaries) for {@code bandCount} bars over
     * {@code totalBins} bins, skipping the first {@code startBin} (DC + near-DC).
     *
     * <p>If no more than {@code startBin + bandCount} bins are available, a log spread
     * would leave many bars one bin wide or empty, so a LINEAR spread is used instead
     * (each bar ≈ an equal slice of the usable bins).
     *
     * <ul>
     *   <li>{@code bandEdges[i]} is the first bin of bar {@code i}; the bar covers
     *       {@code [bandEdges[i], bandEdges[i+1])}.</li>
     *   <li>Both branches end exactly at {@code totalBins}. The linear branch computes
     *       each edge on the integer grid (never from a truncated step).</li>
     * </ul>
     */
    public static int[] bandEdges(int bandCount, int totalBins, int startBin) {
        // Out-of-range counts are raised to 1, so the arrays are never empty and the division
        // below never divides by zero.
        if (bandCount < 1) bandCount = 1;
        if (startBin < 1) startBin = 1;
        // For example, with startBin 1 and 16 bars, any spectrum of 17 bins or fewer takes the
        // linear branch.
        if (totalBins <= startBin + bandCount) {
            // Spectrum too small for a strictly-increasing log ladder, so split evenly.
            final int[] edges = new int[bandCount + 1];
            for (int b = 0; b <= bandCount; b++) {
                // The long cast keeps the product from overflowing before the division. For
                // example, 10 usable bins and 4 bars give offsets 0, 2, 5, 7, 10.
                edges[b] = startBin + (int) ((long) (totalBins - startBin) * b / bandCount);
            }
            // The formula already lands on totalBins when b equals bandCount. This line restates
            // that end point explicitly.
            edges[bandCount] = totalBins;
            return edges;
        }
        final int[] edges = new int[bandCount + 1];
        final double loEdge = startBin;
        // This is the geometric ratio between edges. For example, from bin 1 to 512 with 8 bars
        // the ratio is 512^(1/8) ≈ 2.18.
        final double ratio = Math.pow(totalBins / loEdge, 1.0 / bandCount);
        edges[0] = startBin;
        for (int b = 1; b <= bandCount; b++) {
            int e = (int) Math.round(loEdge * Math.pow(ratio, b));
            // Force strict growth so no bar collapses to zero width.
            if (e <= edges[b - 1]) e = edges[b - 1] + 1;
            edges[b] = e;
        }
        // The forced growth above can overshoot totalBins. Pin the final edge to totalBins
        // and walk back from the top: each interior edge that is not below the next one
        // is pulled down to (next edge − 1).
        edges[bandCount] = totalBins;
        for (int b = bandCount - 1; b >= 1; b--) {
            // In the log branch totalBins exceeds startBin + bandCount, so this pull-down cannot
            // push an edge to or below edges[0].
            if (edges[b] >= edges[b + 1]) edges[b] = edges[b + 1] - 1;
        }
        return edges;
    }

    /**
     * RMS over {@code fft[from..to)} (exclusive end), scaled to 0..1 for display.
     * 0 for an empty/invalid range.
     */
    public static float level(float[] fft, int from, int to) {
        if (fft == null || from >= to || from < 0) return 0f;
        // An end index past the array is clipped to fft.length, so a partly out-of-range band
        // still averages the bins that exist.
        final int n = Math.min(to, fft.length);
        if (n <= from) return 0f;
        double sum = 0;
        for (int i = from; i < n; i++) {
            // The values are summed as given, not squared, so this is the square root of the mean
            // bin value. Negative input can make the sqrt NaN.
            sum += fft[i];
        }
        double rms = Math.sqrt(sum / (n - from));
        // Fixed display gain.
        rms *= 3.0;
        // A NaN fails both comparisons and is returned unchanged.
        if (rms < 0) rms = 0;
        // Hard cap at 1 (~ full scale) so a single hot band can't spike off the meter.
        if (rms > 1.0) rms = 1.0;
        return (float) rms;
    }

    /**
     * Asymmetric smoothing/response:
     * a fast rise so each bar follows the audio, then a slow fall for a smooth tail.
     */
    public static float smooth(float prev, float amp) {
        final float rise = 0.55f;
        final float fall = 0.18f;
        // Each frame closes 55% of the gap when rising and 18% when falling. For example, from 0
        // toward 1 the first frame reaches 0.55.
        float k = amp > prev ? rise : fall;
        return prev + (amp - prev) * k;
    }

}
