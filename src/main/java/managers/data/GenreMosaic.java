package managers.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Builds one square mosaic from four tile files. Synchronous; call from a worker.
 */
public final class GenreMosaic {
    public static final int SIZE = 600;

    private GenreMosaic() {}

    /**
     * Composites the first four of {@code tiles} into a single {@code size}x{@code size}
     * JPEG at {@code out}, written via a temp file and renamed so {@code out} is never
     * half-written. Returns false (leaving no partial file) on any failure; does NOT fall
     * back to a single image - that decision lives in the caller.
     */
    public static boolean build(List<File> tiles, File out, int size) {
        if (tiles == null || tiles.size() < 4 || out == null || size < 2) return false;

        // Each tile fills one quarter of the square, e.g. 300x300 for SIZE 600, in a 2x2 grid.
        int quarter = size / 2;
        File tmp = new File(out.getPath() + ".mosaic.tmp");
        Bitmap canvas = null;
        try {
            canvas = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(canvas);
            c.drawColor(Color.BLACK);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            for (int i = 0; i < 4; i++) {
                Bitmap tile = decode(tiles.get(i), quarter);
                // Returning here still runs finally, which recycles the canvas.
                if (tile == null) return false; // partial canvas is recycled; no file was written yet
                try {
                    // Center-crop the tile to a square rather than stretching it.
                    int tw = tile.getWidth(), th = tile.getHeight();
                    int side = Math.min(tw, th);
                    // E.g. a 400x300 tile gives side 300 and src (50,0)-(350,300).
                    Rect src = new Rect((tw - side) / 2, (th - side) / 2,
                            (tw - side) / 2 + side, (th - side) / 2 + side);
                    int left = (i % 2) * quarter;
                    int top = (i / 2) * quarter;
                    c.drawBitmap(tile, src, new Rect(left, top, left + quarter, top + quarter), paint);
                } finally {
                    tile.recycle();
                }
            }

            File parent = out.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                if (!canvas.compress(Bitmap.CompressFormat.JPEG, 90, fos)) return false;
            }
            // An empty output is treated as failure so a zero-length image never replaces the old
            // one.
            if (tmp.length() == 0) return false;
            if (out.exists() && !out.delete()) return false;
            return tmp.renameTo(out);
        } catch (Throwable t) {
            return false;
        } finally {
            if (canvas != null) canvas.recycle();
            // On success the rename moved it away, so this removes only leftover temp files.
            if (tmp.exists()) tmp.delete(); // on success the rename moved it away, so this is a no-op
        }
    }

    /** Decodes {@code f} at the largest power-of-two sample keeping it at least {@code minSize} px. */
    static Bitmap decode(File f, int minSize) {
        if (f == null || !f.isFile()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= minSize) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), opts);
    }
}
