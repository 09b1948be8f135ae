/*
 * Builds Glide RequestOptions that fix the decode size for cover images. Each public method takes
 * a base size from the target view, the screen or a density-based default, multiplies it by a
 * factor for the device's memory tier, and clamps the long and short sides to caps for that tier.
 * The tier is worked out again from ActivityManager memory classes on every call. Overloads that
 * take a model add an ObjectKey signature, so Glide's cache key changes when a local file is
 * rewritten at the same path.
 */
package managers.UI;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

public class ImageQualityHelper {

    private enum DeviceTier {
        LOW, MID, HIGH
    }

    @NonNull
    public static RequestOptions heroCoverOptions(@NonNull Context context, @Nullable ImageView target) {
        DeviceTier tier = getDeviceTier(context);
        Size size = getTargetSize(context, target, true);
        // Hero covers use the screen as a fallback size and allow the largest caps; for example, a
        // 1080x600 view on a HIGH device becomes 1350x750, which fits under 2560x1600 unchanged.
        float multiplier = (tier == DeviceTier.HIGH)
                ? 1.25f
                : (tier == DeviceTier.MID) ? 1.0f : 0.75f;
        int maxShortSide = (tier == DeviceTier.HIGH)
                ? 1600
                : (tier == DeviceTier.MID) ? 1080 : 720;
        int maxLongSide = (tier == DeviceTier.HIGH)
                ? 2560
                : (tier == DeviceTier.MID) ? 1920 : 1280;

        return overrideOptions(size, multiplier, maxShortSide, maxLongSide);
    }

    @NonNull
    public static RequestOptions heroCoverOptions(@NonNull Context context, @Nullable ImageView target, @Nullable Object model) {
        return withStableSignature(heroCoverOptions(context, target), model);
    }

    @NonNull
    public static RequestOptions squareCoverOptions(@NonNull Context context, @Nullable ImageView target) {
        DeviceTier tier = getDeviceTier(context);
        Size size = getTargetSize(context, target, false);
        float multiplier = (tier == DeviceTier.HIGH)
                ? 1.35f
                : (tier == DeviceTier.MID) ? 1.0f : 0.85f;
        int maxSide = (tier == DeviceTier.HIGH)
                ? 1280
                : (tier == DeviceTier.MID) ? 900 : 600;

        return overrideOptions(size, multiplier, maxSide, maxSide);
    }

    @NonNull
    public static RequestOptions squareCoverOptions(@NonNull Context context, @Nullable ImageView target, @Nullable Object model) {
        return withStableSignature(squareCoverOptions(context, target), model);
    }

    @NonNull
    public static RequestOptions squareCoverOptions(@NonNull Context context, int side, @Nullable Object model) {
        DeviceTier tier = getDeviceTier(context);
        float multiplier = (tier == DeviceTier.HIGH)
                ? 1.35f
                : (tier == DeviceTier.MID) ? 1.0f : 0.85f;
        int maxSide = (tier == DeviceTier.HIGH)
                ? 1280
                : (tier == DeviceTier.MID) ? 900 : 600;
        int safeSide = Math.max(1, side);

        return withStableSignature(overrideOptions(new Size(safeSide, safeSide), multiplier, maxSide, maxSide), model);
    }

    @NonNull
    public static RequestOptions headerCoverOptions(@NonNull Context context, @Nullable ImageView target) {
        DeviceTier tier = getDeviceTier(context);
        Size size = getTargetSize(context, target, true);
        // MID and LOW share a factor of 1.0 and differ only in caps: with a 1080x2400 screen
        // fallback, MID gives 900x1280.
        float multiplier = (tier == DeviceTier.HIGH) ? 1.25f : 1.0f;
        int maxShortSide = (tier == DeviceTier.HIGH)
                ? 1200
                : (tier == DeviceTier.MID) ? 900 : 640;
        int maxLongSide = (tier == DeviceTier.HIGH)
                ? 1800
                : (tier == DeviceTier.MID) ? 1280 : 960;

        return overrideOptions(size, multiplier, maxShortSide, maxLongSide);
    }

    @NonNull
    public static RequestOptions headerCoverOptions(@NonNull Context context, @Nullable ImageView target, @Nullable Object model) {
        return withStableSignature(headerCoverOptions(context, target), model);
    }

    @NonNull
    public static RequestOptions tinyCoverOptions(@NonNull Context context, @Nullable ImageView target) {
        Size size = getTargetSize(context, target, false);
        // Tiny covers ignore the device tier and cap both sides at 128, whatever the view size.
        return overrideOptions(size, 1.0f, 128, 128);
    }

    @NonNull
    public static RequestOptions tinyCoverOptions(@NonNull Context context, @Nullable ImageView target, @Nullable Object model) {
        return withStableSignature(tinyCoverOptions(context, target), model);
    }

    @NonNull
    private static RequestOptions withStableSignature(@NonNull RequestOptions options, @Nullable Object model) {
        // A null model, or a model with no signature, leaves the options as they are.
        Object signature = getStableSignature(model);
        if (signature == null) {
            return options;
        }
        return options.signature(new ObjectKey(signature));
    }

    @Nullable
    private static Object getStableSignature(@Nullable Object model) {
        if (model instanceof String) {
            String filePath = (String) model;
            // The prefix check also matches https, so remote URLs are used as their own key.
            if (filePath.startsWith("http")) {
                return filePath;
            }
            File file = new File(filePath);
            if (file.exists()) {
                // Length and modification time are folded into the key, so a file rewritten at the
                // same path gets a fresh cache entry. A path that does not exist falls through and
                // returns the plain string.
                return filePath + ":" + file.length() + ":" + file.lastModified();
            }
        }

        // Any non-String model is used unchanged as the ObjectKey, so its equals and hashCode
        // decide cache hits.
        return model;
    }

    @NonNull
    private static RequestOptions overrideOptions(@NonNull Size base, float multiplier, int maxShortSide, int maxLongSide) {
        int width = Math.max(1, Math.round(base.width * multiplier));
        int height = Math.max(1, Math.round(base.height * multiplier));
        int overrideWidth;
        int overrideHeight;
        // A square counts as landscape. Each side is clipped on its own, so the aspect ratio
        // changes when only one cap bites: 1080x2400 under a 900/1280 cap becomes 900x1280.
        if (width >= height) {
            overrideWidth = Math.min(width, maxLongSide);
            overrideHeight = Math.min(height, maxShortSide);
        } else {
            overrideWidth = Math.min(width, maxShortSide);
            overrideHeight = Math.min(height, maxLongSide);
        }
        return new RequestOptions().override(overrideWidth, overrideHeight);
    }

    @NonNull
    private static DeviceTier getDeviceTier(@NonNull Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return DeviceTier.LOW;
            }
            int memoryClass = activityManager.getMemoryClass();
            // Without the large-heap flag the large class equals the normal class, so reaching
            // HIGH needs a memory class of at least 384.
            int largeMemoryClass = isLargeHeapEnabled(context)
                    ? activityManager.getLargeMemoryClass()
                    : memoryClass;

            // For example, a memory class of 256 with no large heap is not LOW, because 256 > 192,
            // and not HIGH, because 256 < 384, so it lands in MID.
            if (activityManager.isLowRamDevice() || memoryClass <= 128 || largeMemoryClass <= 192) {
                return DeviceTier.LOW;
            }
            if (memoryClass >= 256 && largeMemoryClass >= 384) {
                return DeviceTier.HIGH;
            }
            return DeviceTier.MID;
        } catch (Exception ignore) {
            return DeviceTier.LOW;
        }
    }

    private static boolean isLargeHeapEnabled(@NonNull Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        } catch (Exception ignore) {
            return false;
        }
    }

    @NonNull
    private static Size getTargetSize(@Nullable Context context,
                                      @Nullable ImageView target,
                                      boolean allowScreenFallback) {
        int width = getViewDimension(target, true);
        int height = getViewDimension(target, false);
        // The screen fallback applies only when the caller allows it (the hero and header covers),
        // and only to the missing axis.
        if ((width <= 0 || height <= 0) && context != null && allowScreenFallback) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (width <= 0) {
                width = metrics.widthPixels;
            }
            if (height <= 0) {
                height = metrics.heightPixels;
            }
        }

        // The last resort is 256 dp wide, with the height copying the width when missing: at
        // density 3.0 that gives 768x768.
        if (context != null && (width <= 0 || height <= 0)) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (width <= 0) {
                width = Math.round(metrics.density * 256f);
            }
            if (height <= 0) {
                height = width;
            }
        }

        return new Size(Math.max(1, width), Math.max(1, height));
    }

    private static int getViewDimension(@Nullable ImageView target, boolean widthAxis) {
        if (target == null) {
            return 0;
        }
        // A view reports 0 until laid out, so layout params are tried next; MATCH_PARENT and
        // WRAP_CONTENT are negative and therefore yield 0.
        int value = widthAxis ? target.getWidth() : target.getHeight();
        if (value > 0) {
            return value;
        }

        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params == null) {
            return 0;
        }
        int layoutValue = widthAxis ? params.width : params.height;
        if (layoutValue > 0) {
            return layoutValue;
        }
        return 0;
    }

    private static class Size {
        final int width;
        final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

}
