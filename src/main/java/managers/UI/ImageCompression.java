/*
 * Shrinks images in two ways: getThumbnail decodes a content Uri into a bitmap reduced by a
 * power-of-two sample size, and compressFile rewrites a large image file in place as a JPEG whose
 * longer side is at most 1600 pixels. Both read only the bounds from a first stream, then open a
 * fresh stream for the real decode, because the first stream has already been consumed.
 * compressFile writes to a sibling .tmp file and swaps it in through a .bak rename. It returns the
 * same File object whether or not the contents changed.
 */
package managers.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageCompression {
    private static String TAG = ImageCompression.class.getName();
    /**
     * Quality on the 0–100 scale passed to Bitmap.compress for the JPEG rewrite.
     */
    private static final int JPEG_QUALITY = 88;
    private static final int MAX_ARTWORK_DIMENSION = 1600;
    /**
     * 2 MiB, or 2,097,152 bytes; a file at or below this that also fits within
     * MAX_ARTWORK_DIMENSION is left untouched.
     */
    private static final int MAX_UNCOMPRESSED_FILE_SIZE = 2 * 1024 * 1024;

    /**
     * Failures before the second decode leave thumbnail null, and the catch only prints the stack,
     * so callers must be ready for null.
     */
    public static android.graphics.Bitmap getThumbnail(android.net.Uri uri, Context mContext) {
        android.graphics.Bitmap thumbnail = null;
        try {
            Log.d(TAG, "getThumbnail: " + uri);
            java.io.InputStream input = mContext.getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.Options onlyBoundsOptions = new android.graphics.BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;//optional
            android.graphics.BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();
            // BitmapFactory reports -1 for both bounds when the stream cannot be decoded as an
            // image.
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return null;

            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                    : onlyBoundsOptions.outWidth;

            // Both operands are ints, so the quotient is truncated before it is widened: a
            // 1200-pixel side gives 2, a 999-pixel side gives 1, and any side up to 500 uses 1.0.
            double ratio = (originalSize > 500) ? (originalSize / 500) : 1.0;

            android.graphics.BitmapFactory.Options bitmapOptions = new android.graphics.BitmapFactory.Options();
            // For example, a 3000-pixel side gives a ratio of 6 and a sample size of 4, so the
            // decoded bitmap is about 750 pixels on that side.
            int sampleSizePowerOfTwo = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inSampleSize = sampleSizePowerOfTwo;
            bitmapOptions.inDither = true; //optional
            bitmapOptions.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
            input = mContext.getContentResolver().openInputStream(uri);
            thumbnail = android.graphics.BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
            Log.d(TAG, "getThumbnail success: " + thumbnail.getByteCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnail;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Rounds down to a power of two: 6.0 gives 4 and 8.0 gives 8. A ratio below 1 floors to 0,
        // whose highest bit is 0, so 1 is returned instead.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    public static File compressFile(File originalFile) {
        // A null argument comes straight back; a missing or zero-length file falls past the if and
        // is returned unchanged.
        if (originalFile == null) return originalFile;
        File uploadFile = originalFile;
        File tempOutputFile = null;
        try {
            if (originalFile.exists() && originalFile.length() != 0) {
                Log.d(TAG, "compressFile: " + originalFile.length());
                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                java.io.FileInputStream boundsStream = new java.io.FileInputStream(originalFile);
                android.graphics.BitmapFactory.decodeStream(boundsStream, null, bounds);
                boundsStream.close();

                // Non-positive bounds mean the file is not a decodable image, so it is uploaded as
                // it is.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    Log.d(TAG, "compressFile invalid image bounds");
                    return uploadFile;
                }

                int originalMaxDimension = Math.max(bounds.outWidth, bounds.outHeight);
                // Both limits must hold to skip the work, so a 3 MB image of 1000x800 is still
                // re-encoded even though no resizing happens.
                if (originalFile.length() <= MAX_UNCOMPRESSED_FILE_SIZE && originalMaxDimension <= MAX_ARTWORK_DIMENSION) {
                    Log.d(TAG, "compressFile not needed: " + originalFile.length() + ", " + bounds.outWidth + "x" + bounds.outHeight);
                    return uploadFile;
                }

                android.graphics.BitmapFactory.Options optionsImage = new android.graphics.BitmapFactory.Options();
                // For a 4000x3000 image the halves are 2000x1500; 2000/1 ≥ 1600 doubles the size
                // to 2, then 1000 and 750 are both below 1600, so the image decodes at 2000x1500.
                optionsImage.inSampleSize = calculateInSampleSize(bounds, MAX_ARTWORK_DIMENSION, MAX_ARTWORK_DIMENSION);
                // RGB_565 uses two bytes per pixel instead of four and drops alpha, which JPEG
                // output cannot hold anyway.
                optionsImage.inPreferredConfig = Bitmap.Config.RGB_565;
                optionsImage.inDither = true;
                java.io.FileInputStream in = new java.io.FileInputStream(originalFile);
                android.graphics.Bitmap bImage = android.graphics.BitmapFactory.decodeStream(in, null, optionsImage);
                in.close();
                if (bImage == null) {
                    Log.d(TAG, "compressFile decode failed");
                    return uploadFile;
                }

                int decodedMaxDimension = Math.max(bImage.getWidth(), bImage.getHeight());
                Bitmap compressedBitmap = bImage;
                // A power-of-two sample size can leave the image above the limit, so an exact
                // scale finishes the job: 2000x1500 gets a scale of 0.8 and becomes 1600x1200.
                if (decodedMaxDimension > MAX_ARTWORK_DIMENSION) {
                    float scale = MAX_ARTWORK_DIMENSION / (float) decodedMaxDimension;
                    // The floor of 1 keeps very thin images valid: a 1x5000 strip scales 1 by
                    // 0.32, which would otherwise round to 0.
                    int targetWidth = Math.max(1, Math.round(bImage.getWidth() * scale));
                    int targetHeight = Math.max(1, Math.round(bImage.getHeight() * scale));
                    compressedBitmap = Bitmap.createScaledBitmap(bImage, targetWidth, targetHeight, true);
                }

                // The temporary file sits in the same directory as the original, so the later
                // renames stay within one directory.
                tempOutputFile = new File(originalFile.getParentFile(), originalFile.getName() + ".tmp");
                if (tempOutputFile.exists()) {
                    boolean tempDeleted = tempOutputFile.delete();
                    Log.d(TAG, "compressFile temp deleted: " + tempDeleted);
                }

                java.io.FileOutputStream fos = new java.io.FileOutputStream(tempOutputFile);
                boolean encoded = compressedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
                fos.flush();
                fos.close();
                // The identity check stops the same bitmap being recycled twice when no scaling
                // happened. Both bitmaps are freed before the encode result is tested, so the
                // early return below cannot skip freeing them.
                if (compressedBitmap != bImage && !compressedBitmap.isRecycled()) {
                    compressedBitmap.recycle();
                }
                if (!bImage.isRecycled()) {
                    bImage.recycle();
                }
                if (!encoded) {
                    boolean tempDeleted = tempOutputFile.delete();
                    Log.d(TAG, "compressFile encode failed, temp deleted: " + tempDeleted);
                    return uploadFile;
                }

                // renameTo may fail if the target exists, so the original is moved aside first. If the
                // rename then fails, the original is moved back.
                File backupFile = new File(originalFile.getParentFile(), originalFile.getName() + ".bak");
                boolean originalMoved = originalFile.renameTo(backupFile);
                Log.d(TAG, "compressFile original moved: " + originalMoved);
                boolean renamed = originalMoved && tempOutputFile.renameTo(originalFile);
                if (renamed) {
                    boolean backupDeleted = backupFile.delete();
                    Log.d(TAG, "compressFile backup deleted: " + backupDeleted);
                } else {
                    if (originalMoved) {
                        boolean restored = backupFile.renameTo(originalFile);
                        Log.d(TAG, "compressFile original restored: " + restored);
                    }
                    boolean tempDeleted = tempOutputFile.delete();
                    Log.d(TAG, "compressFile temp deleted after rename failure: " + tempDeleted);
                }
                // The logged length is the new JPEG's size when renamed is true, and the
                // original's size otherwise.
                Log.d(TAG, "compressFile success: " + renamed + ", " + originalFile.length());
            }
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Out of memory compressing image: " + (originalFile != null ? originalFile.getPath() : ""));
            if (tempOutputFile != null && tempOutputFile.exists()) {
                boolean tempDeleted = tempOutputFile.delete();
                Log.d(TAG, "compressFile temp deleted after OOM: " + tempDeleted);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            if (tempOutputFile != null && tempOutputFile.exists()) {
                boolean tempDeleted = tempOutputFile.delete();
                Log.d(TAG, "compressFile temp deleted after error: " + tempDeleted);
            }
        }
        return uploadFile;
    }

    /**
     * Doubles the sample size until both halves divided by it fall below the limits, so the
     * decoded size stays under twice the request. For example, 3300x2000 has halves of 1650x1000:
     * 1650 ≥ 1600 gives 2, then 825 stops the loop, and the image decodes at 1650x1000.
     */
    private static int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight || (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
