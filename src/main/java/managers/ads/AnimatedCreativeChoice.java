package managers.ads;

import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Pure decision logic for animated top-of-player promotions. @see RemoteCampaignManifest
 */
public final class AnimatedCreativeChoice {
    /** AVIF support starts with Android 12 (API 31). */
    public static final int MIN_SDK_ANIMATED_AVIF = 31;

    /** Animated WebP is available from Android 9 (API 28). */
    public static final int MIN_SDK_ANIMATED_WEBP = 28;

    /** Android's AnimatedImageDrawable value for infinite playback. */
    public static final int REPEAT_INFINITE = -1;

    /**
     * Keyed by URL, process-wide and never trimmed except by forgetFailures; synchronized because
     * load callbacks may record failures off the main thread.
     */
    private static final Set<String> FAILED = Collections.synchronizedSet(new HashSet<>());

    public enum Format { STILL, AVIF, WEBP }

    private AnimatedCreativeChoice() {}

    /** AVIF is preferred over WebP when both variants exist. */
    public static Format choose(boolean animatorsEnabled, int sdkInt, boolean hasAvif, boolean hasWebp) {
        // Disabled animators always win, even when a variant exists and the SDK supports it.
        if (!animatorsEnabled) return Format.STILL;
        // AVIF is checked first, so on API 31+ a creative with both variants never gets WebP.
        if (hasAvif && sdkInt >= MIN_SDK_ANIMATED_AVIF) return Format.AVIF;
        // On API 28..30 an AVIF-only creative falls through to STILL here.
        if (hasWebp && sdkInt >= MIN_SDK_ANIMATED_WEBP) return Format.WEBP;
        return Format.STILL;
    }

    /**
     * Returns null for "show the still image": no creative, no eligible variant, or the chosen
     * variant failed before.
     */
    public static RemoteCampaignManifest.AnimatedFile animatedFile(RemoteCampaignManifest.Creative creative,
                                                                   boolean animatorsEnabled,
                                                                   int sdkInt) {
        if (creative == null) return null;

        Format format = choose(
                animatorsEnabled,
                sdkInt,
                creative.animatedAvif != null,
                creative.animatedWebp != null);

        // A failed AVIF does not fall back to WebP; the caller gets null and shows the still.
        switch (format) {
            case AVIF:
                return FAILED.contains(creative.animatedAvif.url) ? null : creative.animatedAvif;
            case WEBP:
                return FAILED.contains(creative.animatedWebp.url) ? null : creative.animatedWebp;
            case STILL:
            default:
                return null;
        }
    }

    /** Records an animated-file load failure so that file is not chosen again. */
    public static void rememberFailed(RemoteCampaignManifest.AnimatedFile file) {
        if (file != null) FAILED.add(file.url);
    }

    /**
     * Package-private so tests can reset the process-wide failure set.
     */
    static void forgetFailures() {
        FAILED.clear();
    }

    /** 0 plays means infinite looping; n plays (1..100) means n - 1 repeats; anything else is null. */
    public static Integer repeatCount(int plays) {
        // Example: plays 0 gives -1 (loop forever), plays 1 gives 0 repeats, plays 3 gives 2.
        if (plays == 0) return REPEAT_INFINITE;
        // PLAYS_UNKNOWN (-1) lands here and returns null, leaving the drawable's own repeat
        // setting.
        if (plays < 1 || plays > RemoteCampaignManifest.MAX_PLAYS) return null;
        return plays - 1;
    }

    /** Applies repeat metadata to Android's native AnimatedImageDrawable when available. */
    public static boolean applyPlays(Drawable drawable, int plays, int sdkInt) {
        Integer repeatCount = repeatCount(plays);
        // Short-circuit order keeps Api28 unreached below API 28, so AnimatedImageDrawable is
        // never touched there.
        return repeatCount != null
                && sdkInt >= Build.VERSION_CODES.P
                && Api28.setRepeatCount(drawable, repeatCount);
    }

    /**
     * Nested class keeps the AnimatedImageDrawable reference out of the outer class, which older
     * SDKs also load.
     */
    private static final class Api28 {
        static boolean setRepeatCount(Drawable drawable, int repeatCount) {
            // Returns false for any other drawable type, so the caller can tell the repeat count
            // was not applied.
            if (!(drawable instanceof AnimatedImageDrawable)) return false;
            ((AnimatedImageDrawable) drawable).setRepeatCount(repeatCount);
            return true;
        }
    }
}
