/*
 * Turns song artwork into bitmaps, views and theme colours for the player UI. getSongBitmap tries
 * the song's HTTP link, content URI, stored file path, the user's default image and finally a
 * bundled drawable, and passes whatever it finds through rescaleBitmap to cap memory and crop to a
 * square. loadImageFromStorage and getBitmap decode with a bounds pass, calculateInSampleSize and
 * RGB_565 to keep decodes small. decideColorsFromArt samples a Palette in the background and may
 * overwrite the shared colours in Constants, and every caller can also receive the colours through
 * OnAmbientColorChange.
 */
package managers.UI;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import managers.background.ThreadPoolManager;
import managers.callbacks.OnAmbientColorChange;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.Song;

public class ImagesHelper {
    /**
     * Log tag shared by every method in the class.
     */
    private static String TAG = "managers.UI.ImagesHelper";

    /**
     * Loads ONLY the song metadata ART (no default image fallback)
     *
     * @param song      - song to check
     * @param ImageView - view to load the art to
     */
    @SuppressLint("CheckResult")
    public static void setOneTimeMetaAlbumCover(Context context, Song song, ImageView ImageView) {
        // Any failure here, including a null song or a Glide error, is only printed, so the view
        // is left cleared or unchanged.
        try {
            Object imageObj = song.getAlbumArtForDisplay(false);
            Log.d(TAG, "Metadata image: " + imageObj);
            // Clearing first cancels any request still bound to this view, so an older load cannot
            // land after this one.
            Glide.with(context).clear(ImageView);
            // Calls getAlbumArtForDisplay(false) again rather than reusing imageObj, and if Glide
            // cannot load it the view shows default_thumb.
            Glide.with(context)
                    .load(song.getAlbumArtForDisplay(false))
                    .error(R.drawable.default_thumb)
                    .into(ImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the image at the given path, bypassing the cache (no default image fallback)
     *
     * @param path      - image path to load
     * @param ImageView - view to load the art to
     */
    @SuppressLint("CheckResult")
    public static void setOneTimeMetaAlbumCoverFromPath(Context context, String path, ImageView ImageView) {
        try {
            Log.i(TAG, "setOneTimeMetaAlbumCoverFromPath - " + path);
            // Cancels any pending request on the view before the new load starts.
            Glide.with(context).clear(ImageView);
            // The signature is the current time, so each call gets a fresh cache key and the file
            // is re-read even if it changed at the same path.
            Glide.with(context)
                    .load(path)
                    .fitCenter()
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .error(R.drawable.default_thumb)
                    .into(ImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Context is held weakly; if the Main activity has been collected, get() yields null and the
     * exception is silently swallowed, as is any other error, including a null bitmap.
     */
    public static void decideLayoutColorsAccordingToSong(final WeakReference<Main> context, final OnAmbientColorChange ambientColorChange) {
        Log.d(TAG, "decideLayoutColorsAccordingToSong");
        try {
            // With no selected song there is nothing to sample, so no callback fires and the
            // shared colours stay as they are.
            if (Constants.selectedSongToPlay == null) {
                return;
            }
            // The thumbnail bitmap is passed straight into decideColorsFromArt, whose listener
            // runs asynchronously, so the colours change only after this method has returned.
            Bitmap bitmap = Constants.selectedSongToPlay.getThumbAlbumArtBitmap(context.get());

            decideColorsFromArt(context.get(), ambientColorChange, bitmap);

            Log.d(TAG, "decided Layout Colors According To Song: " + bitmap.getByteCount());

        } catch (Exception ignored) {
        }
    }

    /**
     * Colours arrive later through the listener, not as a return value; a null bitmap throws
     * inside Palette.from and is printed here without any callback.
     */
    public static void decideColorsFromArt(Context context, final OnAmbientColorChange ambientColorChange, Bitmap bitmap) {
        try {
            Log.d(TAG, "decideRadioColorsFromArt: " + bitmap.getByteCount());

            // Six colours is a small palette sample, which keeps generation cheap on
            // thumbnail-sized art.
            Palette.from(bitmap)
                    .maximumColorCount(6)
                    .generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            try {

                                // The dominant swatch drives the background; the vibrant swatch
                                // colours the primary text and falls back to the dominant one when
                                // the art has no vibrant colour.
                                Palette.Swatch swatchDominant = palette.getDominantSwatch();
                                Palette.Swatch swatchVibrant = palette.getVibrantSwatch();
                                if (swatchVibrant == null) swatchVibrant = swatchDominant;

                                // If even the dominant swatch is missing, nothing is applied and
                                // no callback fires.
                                if (swatchDominant != null) {
                                    int backColor = swatchDominant.getRgb();
                                    int primaryTextColor = swatchVibrant.getRgb();
                                    int secondaryTextColor = swatchDominant.getTitleTextColor();

                                    Log.d(TAG, "onPaletteLoaded backgroundColor:" + backColor);
                                    Log.d(TAG, "onPaletteLoaded primaryTextColor:" + primaryTextColor);
                                    Log.d(TAG, "onPaletteLoaded secondaryTextColor: " + secondaryTextColor);

                                    // A zero colour is replaced by the matching current value in
                                    // Constants; when adaptive colours are on, those are the
                                    // values set for the previous song.
                                    if (backColor == 0)
                                        backColor = Constants.primaryBottomColor;
                                    if (primaryTextColor == 0) primaryTextColor = Constants.primaryColor;
                                    if (secondaryTextColor == 0)
                                        secondaryTextColor = Constants.primaryWidgetColor;

                                    // All three colours are blended halfway to black when the
                                    // background is light; for example a white background
                                    // (255,255,255) becomes a mid grey of about 127 per channel.
                                    if (decideIfTooLight(backColor)) {
                                        // Darken colors so UI remains readable
                                        backColor = ColorUtils.blendARGB(backColor, Color.BLACK, 0.5f);
                                        primaryTextColor = ColorUtils.blendARGB(primaryTextColor, Color.BLACK, 0.5f);
                                        secondaryTextColor = ColorUtils.blendARGB(secondaryTextColor, Color.BLACK, 0.5f);
                                    }

                                    // The shared colours change only when the adaptive_colors
                                    // setting is on; the callbacks below fire either way.
                                    if (MusicService.localDataBase.getBoolean("adaptive_colors")) {
                                        // Apply the new colors
                                        Constants.primaryColor = backColor;
                                        Constants.primaryBottomColor = primaryTextColor;
                                        // The widget colour is the primary text colour pushed a
                                        // quarter of the way toward black.
                                        Constants.primaryWidgetColor = ColorUtils.blendARGB(primaryTextColor, Color.BLACK, 0.25f);
                                    }

                                    // Callbacks for immediate UI hookup
                                    if (ambientColorChange != null) {
                                        // Callbacks get the darkened colours, which may differ
                                        // from the swatch values logged above.
                                        ambientColorChange.onBackColorChange(backColor);
                                        ambientColorChange.onPrimaryColorChange(primaryTextColor);
                                        ambientColorChange.onSecondaryColorChange(secondaryTextColor);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses Rec. 601 luma weights: 1 minus luma/255 above 0.5 means the luma is below 127.5, so
     * pure black (luma 0) gives 1.0 and counts as dark.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean decideIfDark(int color) {
        try {
            return (1 - ((0.299 * Color.red(color)) + (0.587 * Color.green(color))
                    + (0.114 * Color.blue(color))) / 255) > 0.500;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports a colour as too light when its luma exceeds 127.5; for example (200,200,200) gives 1
     * − 200/255 ≈ 0.22, below 0.5, so it returns true.
     */
    public static boolean decideIfTooLight(int color) {
        try {
            return 1 - ((0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255) < 0.5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scales only the alpha channel and rounds it; for example factor 0.5 on an opaque colour
     * gives alpha round(127.5) = 128 with RGB unchanged.
     */
    public static int adjustAlpha(float factor, int color) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * Builds a 2x2 mosaic from up to the first four entries; null or recycled entries leave a
     * black quadrant, but the other entries keep their positions.
     */
    public static Bitmap combineAlbumArt(ArrayList<Bitmap> bitmaps) {
        if (bitmaps == null || bitmaps.isEmpty()) return null;

        // The first usable bitmap sets the tile size for the whole mosaic, even if it is not at
        // index 0.
        Bitmap firstNonNull = null;
        for (Bitmap bm : bitmaps) {
            if (bm != null && !bm.isRecycled()) {
                firstNonNull = bm;
                break;
            }
        }
        if (firstNonNull == null) return null;

        // Force a consistent size for cover mosaics
        int target = 256; // px
        // The tile is the width of that bitmap, capped at 256 px; a 300 px-wide first image gives
        // 256 px tiles and a 512x512 cover, while a 100 px image gives 200x200.
        int tile = Math.min(firstNonNull.getWidth(), target);

        Bitmap cover = null;
        try {
            // RGB_565 uses 2 bytes per pixel and has no alpha, so a 512x512 cover takes 512 KB.
            cover = Bitmap.createBitmap(tile * 2, tile * 2, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(cover);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);

            // paint background
            canvas.drawColor(Color.BLACK);

            // Index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right; entries past
            // four are ignored.
            int count = Math.min(bitmaps.size(), 4);
            for (int i = 0; i < count; i++) {
                Bitmap bm = bitmaps.get(i);
                if (bm == null || bm.isRecycled()) continue;
                int col = (i % 2) * tile;
                int row = (i / 2) * tile;

                RectF dest = new RectF(col, row, col + tile, row + tile);
                // With a null source rect, the whole bitmap is stretched into the square tile
                // whatever its aspect ratio.
                canvas.drawBitmap(bm, null, dest, paint);
            }

            return cover;
        } catch (OutOfMemoryError e) {
            // On failure the partly drawn cover is recycled and null is returned, so callers must
            // handle a missing mosaic.
            Log.e(TAG, "Error combining album art: " + e.getMessage());
            if (cover != null && !cover.isRecycled()) {
                cover.recycle();
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error combining album art: " + e.getMessage());
            if (cover != null && !cover.isRecycled()) {
                cover.recycle();
            }
            return null;
        }
    }

    /**
     * Loads a Bitmap from a file given its absolute path with memory protection.
     */
    public static Bitmap loadImageFromStorage(String path) {
        // Returns null for an empty path, an unreadable or non-image file, an out-of-memory error
        // or any other exception.
        if (path == null || path.isEmpty()) return null;

        try {
            // First, decode dimensions only using a temporary options object
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels; both
            // stay non-positive when the file cannot be decoded.
            decodeOptions.inJustDecodeBounds = true;

            // This populates decodeOptions.outWidth and decodeOptions.outHeight
            BitmapFactory.decodeFile(path, decodeOptions);

            // Check if the file is a valid image
            if (decodeOptions.outWidth <= 0 || decodeOptions.outHeight <= 0) {
                Log.w(TAG, "Invalid image dimensions for: " + path);
                return null;
            }

            // Calculate sample size using the local decodeOptions object
            int sampleSize = calculateInSampleSize(decodeOptions, 1024, 1024);

            // RESET and configure final options
            BitmapFactory.Options finalOptions = new BitmapFactory.Options();
            // A fresh Options object is used so the bounds-only flag and out fields from the first
            // pass cannot leak into the real decode.
            finalOptions.inJustDecodeBounds = false;
            finalOptions.inSampleSize = sampleSize;
            // RGB_565 halves memory compared with ARGB_8888 and drops transparency; dithering
            // reduces the banding this causes.
            finalOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            finalOptions.inDither = true;

            // 16KB decode buffer
            finalOptions.inTempStorage = new byte[16 * 1024];

            // Example: a 4000x3000 image gets sample size 2 and decodes to 2000x1500, which at 2
            // bytes per pixel is 6,000,000 bytes.
            Bitmap bitmap = BitmapFactory.decodeFile(path, finalOptions);

            if (bitmap != null) {
                // Log the actual memory usage for debugging
                Log.d(TAG, "loadImageFromStorage: " + bitmap.getByteCount() +
                        " bytes, " + bitmap.getWidth() + "x" + bitmap.getHeight());

                // Additional safety check
                if (bitmap.getByteCount() > 4 * 1024 * 1024) {
                    // Above 4 MB (4,194,304 bytes) the bitmap is halved once more; the 2000x1500
                    // example becomes 1000x750, and the full-size original is recycled.
                    Log.w(TAG, "Bitmap too large, scaling down: " + path);
                    Bitmap scaled = Bitmap.createScaledBitmap(
                            bitmap,
                            bitmap.getWidth() / 2,
                            bitmap.getHeight() / 2,
                            true
                    );
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    return scaled;
                }
            }

            return bitmap;

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory loading image: " + path);
            // Requests a garbage collection after an out-of-memory error, then reports failure
            // with null.
            System.gc();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error loading image from storage: " + path, e);
            return null;
        }
    }

    /**
     * Calculates an appropriate inSampleSize to fit images into the target dimensions.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Returns the largest power of two that keeps both halved dimensions at or above the
        // request, so the decoded image never falls below the requested size on either side.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the request on both sides keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Example with a 256 request: 1000x1000 halves to 500; 500/1 ≥ 256 gives 2, then 500/2
            // = 250 stops the loop, so 2 is returned and the decode is 500x500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Retrieves a song's image, falling back to a placeholder if allowed.
     */
    public static Bitmap getSongBitmap(final Context context, final Song thisSong, boolean rescale) {
        // Public entry that allows the bundled drawable as a last resort.
        return getSongBitmap(context, thisSong, rescale, true);
    }

    /**
     * Always rescales, and returns null instead of a placeholder when no real art is found.
     */
    public static Bitmap getSongArtWithoutPlaceholder(final Context context, final Song thisSong) {
        return getSongBitmap(context, thisSong, true, false);
    }

    /**
     * Sources are tried in a fixed order and the first usable bitmap is returned through
     * rescaleBitmap; null comes back for a null song or context, or when every source fails and
     * placeholders are not allowed.
     */
    private static Bitmap getSongBitmap(final Context context, final Song thisSong, boolean rescale, boolean allowPlaceholder) {
        if (thisSong == null || context == null) return null;

        Log.d(TAG, "getSongBitmap: " + thisSong.getPath());

        Bitmap thisSongArt = null;

        try {
            // Priority 1: HTTP Art
            if (thisSong.getAlbumArtLink() != null && thisSong.getAlbumArtLink().contains("http")) {
                // Use smaller targets if rescale is true
                int targetSize = rescale ? 512 : 1024;
                // Glide's submit().get() blocks the calling thread until the download finishes;
                // the override gives 512 px when rescaling and 1024 px otherwise.
                try {
                    thisSongArt = Glide.with(context).asBitmap()
                            .load(thisSong.getAlbumArtLink())
                            .override(targetSize, targetSize)
                            .centerCrop()
                            .error(R.drawable.default_station_thumb)
                            .submit()
                            .get();

                    if (thisSongArt != null && !thisSongArt.isRecycled()) {
                        Log.d(TAG, "getSongBitmap from HTTP: " + thisSongArt.getByteCount() + " bytes");
                        return rescaleBitmap(rescale, thisSongArt);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load HTTP album art: " + thisSong.getAlbumArtLink(), e);
                    // Don't let HTTP failure prevent trying other methods
                    thisSong.setAlbumArtLink(null); // Clear broken link
                    if (Constants.selectedSongToPlay != null) {
                        Constants.selectedSongToPlay.setAlbumArtLink(null);
                    }
                }
            }

            // Priority 2: URI Art
            if (thisSongArt == null && thisSong.getCleanAlbumArtUri() != null) {
                try {
                    // The check above uses getCleanAlbumArtUri but the load uses getAlbumArtUri,
                    // and passing true forces a 256x256 result.
                    thisSongArt = getBitmap(context.getContentResolver(), thisSong.getAlbumArtUri(), true);
                    if (thisSongArt != null && !thisSongArt.isRecycled()) {
                        Log.d(TAG, "getSongBitmap from URI: " + thisSongArt.getByteCount() + " bytes");
                        return rescaleBitmap(rescale, thisSongArt);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load album art from URI", e);
                }
            }

            // Priority 3: Storage Art
            if (thisSongArt == null && thisSong.getCleanAlbumArt() != null) {
                // The stored art path goes through the sampled, memory-capped file decoder.
                try {
                    thisSongArt = loadImageFromStorage(thisSong.getCleanAlbumArt());
                    if (thisSongArt != null && !thisSongArt.isRecycled()) {
                        Log.d(TAG, "getSongBitmap from storage: " + thisSongArt.getByteCount() + " bytes");
                        return rescaleBitmap(rescale, thisSongArt);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load album art from storage", e);
                }
            }

            // Priority 4: Default Image
            if (thisSongArt == null) {
                try {
                    // The user's default image path comes from the shared settings store and is
                    // skipped when it is empty.
                    String imagePath = MusicService.localDataBase.getString("default_image");
                    if (imagePath != null && imagePath.length() > 0) {
                        thisSongArt = loadImageFromStorage(imagePath);
                        if (thisSongArt != null && !thisSongArt.isRecycled()) {
                            Log.d(TAG, "getSongBitmap from default image: " + thisSongArt.getByteCount() + " bytes");
                            return rescaleBitmap(rescale, thisSongArt);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load default image", e);
                }
            }

            // Final Fallback: Default Resource Image
            if (thisSongArt == null && allowPlaceholder) {
                // Reached only when every source above failed and placeholders are allowed.
                try {
                    Log.d(TAG, "No album art found, using default - " + thisSong.getTitle());
                    // Radio streams get the station thumbnail and other songs get the generic one.
                    int resId = MusicPlayingHelper.isRadioActive(thisSong, TAG) ?
                            R.drawable.default_station_thumb : R.drawable.default_thumb;

                    // The size applies only when the drawable has to be rasterized; a bitmap
                    // resource keeps its own size.
                    int size = rescale ? 256 : 512;
                    BitmapDrawable bitmapDrawable = drawableBitmap(context, resId, size);

                    if (bitmapDrawable != null) {
                        Bitmap resourceBitmap = bitmapDrawable.getBitmap();
                        if (resourceBitmap != null && !resourceBitmap.isRecycled()) {
                            // A copy is returned because a BitmapDrawable from resources can share
                            // its bitmap with the resource cache, and callers or rescaleBitmap may
                            // recycle the result.
                            Bitmap copiedBitmap = resourceBitmap.copy(resourceBitmap.getConfig(), false);
                            thisSongArt = copiedBitmap;
                            thisSong.setAlbumArtLink(null);
                            if (Constants.selectedSongToPlay != null) {
                                Constants.selectedSongToPlay.setAlbumArtLink(null);
                            }
                            Log.d(TAG, "getSongBitmap from default drawable: " + thisSongArt.getByteCount() + " bytes");
                            return rescaleBitmap(rescale, thisSongArt);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load default image", e);
                }
            }

        } catch (OutOfMemoryError e) {
            // After running out of memory, any art already loaded is recycled, and a 64x64 station
            // thumbnail is returned only when placeholders are allowed.
            Log.e(TAG, "Out of memory in getSongBitmap for: " + thisSong.getTitle());
            System.gc();
            if (thisSongArt != null && !thisSongArt.isRecycled()) {
                thisSongArt.recycle();
                thisSongArt = null;
            }
            if (!allowPlaceholder) {
                return null;
            }
            // Small placeholder to keep memory use low after running out of memory
            try {
                BitmapDrawable fallbackDrawable = drawableBitmap(context, R.drawable.default_station_thumb, 64);
                if (fallbackDrawable != null) {
                    return Bitmap.createScaledBitmap(fallbackDrawable.getBitmap(), 64, 64, true);
                }
            } catch (Exception fallbackError) {
                Log.e(TAG, "Even fallback failed", fallbackError);
            }
        } catch (Exception e) {
            Log.e(TAG, "General error in getSongBitmap", e);
        }

        return null;
    }

    /**
     * Returns null for a null URI or resolver, a stream that will not open, a failed decode or any
     * exception; with forceResize the result is always exactly 256x256.
     */
    public static final Bitmap getBitmap(ContentResolver cr, Uri url, final boolean forceResize) {
        if (url == null || cr == null) return null;

        InputStream input = null;
        try {
            Log.d(TAG, "getBitmap " + url.getPath());
            input = cr.openInputStream(url);
            if (input == null) {
                return null;
            } else {
                // The resize path reads the stream twice: once for bounds and once for pixels.
                if (forceResize) {
                    // Get dimensions first
                    BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
                    sizeOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, null, sizeOptions);

                    // Close and reopen stream
                    input.close();
                    // The bounds pass has already consumed the stream, so it must be reopened
                    // before decoding pixels.
                    input = cr.openInputStream(url);
                    if (input == null) return null;

                    // Calculate sample size
                    int sampleSize = calculateInSampleSize(sizeOptions, 256, 256);

                    // Decode with sample size
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    // The sample size aims for at least 256 px per side before the exact scale
                    // below.
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inSampleSize = sampleSize;
                    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    decodeOptions.inDither = true;
                    decodeOptions.inTempStorage = new byte[16 * 1024];

                    Bitmap result = BitmapFactory.decodeStream(input, null, decodeOptions);
                    if (result != null) {
                        // Scale to exact size if needed
                        Bitmap finalResult = Bitmap.createScaledBitmap(result, 256, 256, true);
                        // The scaled copy is always squashed to 256x256, whatever the aspect
                        // ratio; the intermediate decode is recycled unless createScaledBitmap
                        // handed back the same object.
                        if (!result.isRecycled() && result != finalResult) {
                            result.recycle();
                        }
                        Log.d(TAG, "getBitmap (Resized) - " + finalResult.getByteCount() + " bytes");
                        return finalResult;
                    }
                } else {
                    // No resize - load with config limits
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Without resizing, the full image is decoded, only reduced to 2 bytes per
                    // pixel by RGB_565.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    options.inTempStorage = new byte[16 * 1024];

                    Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                    if (bitmap != null) {
                        Log.d(TAG, "getBitmap - " + bitmap.getByteCount() + " bytes");
                    }
                    return bitmap;
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory loading bitmap from URI: " + url);
            System.gc();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error loading bitmap from URI: " + url, e);
            return null;
        } finally {
            // The finally block closes whichever stream is open on every path, including the
            // reopened one.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing input stream", e);
                }
            }
        }
        // Reached when the resize path decodes nothing.
        return null;
    }

    /**
     * Never recycles the bitmap passed in; it may return that same object, a downscaled or cropped
     * copy, or a 64x64 thumbnail after an out-of-memory error.
     */
    public static Bitmap rescaleBitmap(boolean rescale, Bitmap thisSongArt) {
        if (thisSongArt == null || thisSongArt.isRecycled()) return null;

        Bitmap resizedAlbumArt = thisSongArt;
        try {
            // First, check if we need to downscale
            boolean needsDownscale = rescale && thisSongArt.getByteCount() > (2 * 1024 * 1024);

            // Downscaling runs only when rescale is true and the bitmap exceeds 2 MB (2,097,152
            // bytes).
            if (needsDownscale) {
                // Downscale in halving steps
                int attempts = 0;
                int maxAttempts = 3;

                // At most three halvings. Example: a 4-byte-per-pixel 2000x2000 bitmap (16,000,000
                // bytes) becomes 1000x1000 (4,000,000 bytes), then 500x500 (1,000,000 bytes), and
                // stops after two steps.
                while (needsDownscale && attempts < maxAttempts) {
                    // Each side is floored at 128 px, so small images are not halved below that.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            resizedAlbumArt,
                            Math.max(resizedAlbumArt.getWidth() / 2, 128),
                            Math.max(resizedAlbumArt.getHeight() / 2, 128),
                            true
                    );

                    Log.d(TAG, "Song Art Down Sample iteration " + (attempts + 1) + ", size: " + scaledBitmap.getByteCount() + " bytes");

                    // Intermediate copies from earlier iterations are recycled, but the caller's
                    // original is kept.
                    if (resizedAlbumArt != thisSongArt && !resizedAlbumArt.isRecycled()) {
                        resizedAlbumArt.recycle();
                    }

                    resizedAlbumArt = scaledBitmap;

                    attempts++;
                    if (resizedAlbumArt.getByteCount() <= 2 * 1024 * 1024) {
                        needsDownscale = false;
                    }
                }
            }

            // Crop to square if needed (for consistency in UI)
            if (resizedAlbumArt != null && !resizedAlbumArt.isRecycled()) {
                // Non-square art is centre-cropped to its shorter side; for example 600x400 gives
                // a 400x400 crop at x=100, y=0.
                int width = resizedAlbumArt.getWidth();
                int height = resizedAlbumArt.getHeight();

                if (width != height) {
                    int size = Math.min(width, height);
                    int x = (width - size) / 2;
                    int y = (height - size) / 2;

                    // Ensure valid dimensions
                    x = Math.max(0, Math.min(x, width - size));
                    y = Math.max(0, Math.min(y, height - size));

                    if (size > 0) {
                        Bitmap croppedBitmap = Bitmap.createBitmap(resizedAlbumArt, x, y, size, size);

                        // Clean up the unsquare bitmap
                        if (resizedAlbumArt != thisSongArt && resizedAlbumArt != croppedBitmap && !resizedAlbumArt.isRecycled()) {
                            // The pre-crop copy is freed only if it was created here and is not
                            // the object the crop returned.
                            resizedAlbumArt.recycle();
                        }
                        resizedAlbumArt = croppedBitmap;

                        Log.d(TAG, "Final bitmap: " + resizedAlbumArt.getWidth() + "x" + resizedAlbumArt.getHeight() + ", " + resizedAlbumArt.getByteCount() + " bytes");
                    } else {
                        Log.e(TAG, "Invalid crop size calculated");
                    }
                }
            }

            // A square bitmap that needed no downscale comes back as the same object that was
            // passed in.
            return resizedAlbumArt;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory in rescaleBitmap");
            System.gc();
            // On running out of memory, any intermediate copy is freed and a 64x64 version of the
            // original is attempted instead.
            if (resizedAlbumArt != thisSongArt && !resizedAlbumArt.isRecycled()) {
                resizedAlbumArt.recycle();
            }
            // Fall back to a small thumbnail of the original
            try {
                return Bitmap.createScaledBitmap(thisSongArt, 64, 64, true);
            } catch (Exception scaleError) {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in rescaleBitmap", e);
            // Use the original on error
            if (resizedAlbumArt != thisSongArt && !resizedAlbumArt.isRecycled()) {
                resizedAlbumArt.recycle();
            }
            // On other errors the untouched original is returned.
            return thisSongArt;
        }
    }

    /**
     * Clears Glide's in-memory cache at once and its disk cache in the background; a null context
     * does nothing.
     */
    public static void clearGlideMemory(Context context) {
        if (context == null) {
            return;
        }

        // The application context is used so the background task does not hold an activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        try {
            // Glide requires clearMemory on the main thread, so callers should invoke this method
            // from there.
            Glide.get(appContext).clearMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Glide requires clearDiskCache off the main thread, so it runs on the shared thread
            // pool.
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This is Glide's default internal disk cache folder; clearing is skipped
                        // when it does not exist or cannot be read.
                        File imageCacheDir = new File(appContext.getCacheDir(), "image_manager_disk_cache");
                        if (!imageCacheDir.exists() || !imageCacheDir.canRead()) {
                            Log.d(TAG, "Glide disk cache is not ready/readable; skip clearDiskCache");
                            return;
                        }

                        Glide.get(appContext).clearDiskCache();
                    } catch (Exception diskCacheError) {
                        Log.w(TAG, "Unable to clear Glide disk cache", diskCacheError);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing resource or any error; the size matters only when the drawable
     * has to be rasterized.
     */
    static BitmapDrawable drawableBitmap(Context context, int drawableId, int size) {
        try {
            Drawable vectorDrawable = ContextCompat.getDrawable(context, drawableId);
            if (vectorDrawable == null) {
                return null;
            }

            // Bitmap resources are returned as they are, so their bitmap may be shared with the
            // resource cache.
            if (vectorDrawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) vectorDrawable);
            }

            // Other drawables, such as vectors, are drawn onto a size-by-size ARGB_8888 bitmap
            // that keeps transparency.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, size, size);
            vectorDrawable.draw(canvas);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }

}
