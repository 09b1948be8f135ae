package managers.cast;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import managers.UI.ImagesHelper;
import managers.cast.engine.CastEngine;

import objects.Constants;
import objects.Song;

/**
 * Builds cover JPEGs for casting from the song's stored art.
 *
 * Uses {@link ImagesHelper#getSongBitmap(Context, Song, boolean)} to load the art. The bitmap is scaled to fit
 * {@link #MAX_DIMENSION_PX} on its longest edge and re-encoded as JPEG.
 */
public class CastArtFactory implements CastEngine.ArtProvider {

    private static final int MAX_DIMENSION_PX = 512;
    private static final int JPEG_QUALITY = 85;

    private final Context appContext;

    public CastArtFactory(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public byte[] artJpegFor(String sourcePathOrUrl) {
        // A null source means no cover; callers get null, never an empty array.
        if (sourcePathOrUrl == null) return null;
        try {
            // Reuses the selected song when its path matches, so its stored art is used; otherwise
            // a Song is built from the path alone.
            Song song = Constants.selectedSongToPlay != null
                    && sourcePathOrUrl.equals(Constants.selectedSongToPlay.getPath())
                    ? Constants.selectedSongToPlay
                    : new Song(sourcePathOrUrl);
            Bitmap source = ImagesHelper.getSongBitmap(appContext, song, true);
            if (source == null || source.isRecycled()) return null;
            Bitmap scaled = scaleDown(source);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            // Only the scaled copy is recycled; the source bitmap belongs to the loader.
            if (scaled != source) scaled.recycle();
            byte[] jpeg = out.toByteArray();
            return jpeg.length > 0 ? jpeg : null;
        } catch (Throwable e) {
            // Throwable, not Exception: any error while loading or encoding the art leaves the cast without a cover
            // instead of propagating.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shrinks so the longest edge is at most 512 px, keeping aspect ratio. Example: 2000x1000
     * gives scale 0.256 and 512x256. Smaller or empty bitmaps come back unchanged, as does the
     * source on any error.
     */
    private static Bitmap scaleDown(Bitmap source) {
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            int longest = Math.max(width, height);
            if (longest <= MAX_DIMENSION_PX || longest <= 0) return source;
            float scale = (float) MAX_DIMENSION_PX / longest;
            // Each side is at least 1 px, so a very thin image never scales to zero width or
            // height.
            int newWidth = Math.max(1, Math.round(width * scale));
            int newHeight = Math.max(1, Math.round(height * scale));
            return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        } catch (Throwable e) {
            e.printStackTrace();
            return source;
        }
    }
}
