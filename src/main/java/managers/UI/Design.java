/*
 * Builds the app's shared drawing pieces from the current `DesignPalette`: rounded, outlined, pill
 * and sheet shapes, the page gradient, ripple wrappers and the confirm-button look. It also
 * provides dp conversion and null-tolerant tint, text and background setters. `palette()` builds
 * the palette from three `Constants` colours plus the dark flag from `isDark()`. It keeps a single
 * cached instance, rebuilt only when a key combined from those inputs changes. Every member is
 * static and the constructor is private, so nothing instantiates the class.
 */
package managers.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.google.android.material.button.MaterialButton;

import objects.Constants;
import objects.DesignPalette;

/**
 * Primitive-drawing layer over {@link DesignPalette}: shapes, ripples and
 * text styling built from the current palette.
 */
public final class Design {

    private Design() {
    }

    // ---- Theme / palette snapshot ---------------------------------------
    // Cached by its inputs so per-row drawing does not rebuild the palette
    // on every bind.

    private static DesignPalette cached;
    /**
     * Key of the inputs `cached` was built from, compared on every `palette()` call.
     */
    private static int cachedKey;

    public static DesignPalette palette() {
        boolean dark = isDark();
        // Combines the inputs into one int. For example, colours 1, 2 and 3 in dark mode give
        // ((1*31+2)*31)+3+1 = 1027. Int arithmetic wraps silently for large colour values.
        int key = ((Constants.primaryColor * 31 + Constants.primaryBottomColor) * 31)
                + Constants.primaryWidgetColor + (dark ? 1 : 0);
        // Rebuilt on first use, or whenever any colour or the dark flag changes the key.
        if (cached == null || cachedKey != key) {
            cached = new DesignPalette(Constants.primaryColor,
                    Constants.primaryBottomColor, Constants.primaryWidgetColor, dark);
            cachedKey = key;
        }
        return cached;
    }

    public static boolean isDark() {
        try {
            // A stored theme colour of 0 means dark.
            return MusicService.localDataBase == null
                    || MusicService.localDataBase
                    .getInt("main_theme_color") == 0;
        } catch (Exception e) {
            return true;
        }
    }

    // ---- dp helpers -----------------------------------------------------

    public static float dp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    public static int dpi(Context c, float v) {
        // Rounds to the nearest whole pixel, e.g. 1.5 px becomes 2.
        return Math.round(dp(c, v));
    }

    // ---- Drawables ------------------------------------------------------

    public static GradientDrawable rounded(Context c, int fill, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    public static GradientDrawable outlined(Context c, int fill, int stroke,
                                            float radiusDp, float widthDp) {
        GradientDrawable d = rounded(c, fill, radiusDp);
        // The stroke is at least 1 px, so a width that rounds to 0 px still draws an outline.
        d.setStroke(Math.max(1, dpi(c, widthDp)), stroke);
        return d;
    }

    public static GradientDrawable pill(Context c, int fill) {
        // GradientDrawable limits the radius to half the shorter side, so this oversized radius
        // yields fully round ends at any size.
        return rounded(c, fill, 999f);
    }

    /** Bottom sheet: only the top corners rounded. */
    public static GradientDrawable sheet(Context c, int fill, float topRadiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        float r = dp(c, topRadiusDp);
        // The radii are four x/y pairs, clockwise from top-left. Only the top-left and top-right
        // corners get `r`; the bottom corners stay square.
        d.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return d;
    }

    /**
     * The app's background: a top-to-bottom linear gradient of glow, base
     * and ground.
     */
    public static GradientDrawable page(DesignPalette p) {
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{p.glow, p.base, p.ground});
        d.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return d;
    }

    // ---- Ripple ---------------------------------------------------------
    // The ripple is clipped by an opaque mask shaped like the content.

    public static Drawable pressable(Drawable content, DesignPalette p) {
        return pressable(content, p.s3);
    }

    public static Drawable pressable(Drawable content, int rippleColor) {
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        // Only GradientDrawable content can pass its corner shape to the mask. Any other drawable
        // gets an unrounded mask, and a getter that throws leaves the mask as far as it got.
        if (content instanceof GradientDrawable) {
            try {
                mask.setCornerRadii(((GradientDrawable) content).getCornerRadii());
            } catch (Exception ignored) {
            }
            try {
                mask.setCornerRadius(((GradientDrawable) content).getCornerRadius());
            } catch (Exception ignored) {
            }
        }
        // The opaque white mask only bounds where the ripple draws; its colour is never shown.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask);
    }

    // ---- The confirm gradient -------------------------------------------

    public static Drawable confirm(Context c, DesignPalette p) {
        // The gradient and its mask share the same 14dp radius, so the press ripple stays inside
        // the rounded button. The ripple colour is `onConfirm` passed through
        // `DesignPalette.alpha` with 0.18.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{p.confirmStart, p.confirmEnd});
        g.setCornerRadius(dp(c, 14));
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(dp(c, 14));
        return new RippleDrawable(ColorStateList.valueOf(
                DesignPalette.alpha(p.onConfirm, 0.18f)), g, mask);
    }

    /**
     * Makes a view read as the confirm button: the gradient background,
     * with its text and icons coloured by the on-confirm token. State
     * animators and elevation are removed.
     */
    public static void styleConfirm(View v) {
        DesignPalette p = palette();
        v.setBackground(confirm(v.getContext(), p));
        // Removes the state animator and elevation so the view stays flat on the gradient instead
        // of gaining a shadow or lift.
        v.setStateListAnimator(null);
        v.setElevation(0f);
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextColor(p.onConfirm);
            // Also tints compound drawables, so icons placed beside the text follow the on-confirm
            // colour. MaterialButton icons are handled separately below.
            TextViewCompat.setCompoundDrawableTintList(tv,
                    ColorStateList.valueOf(p.onConfirm));
        }
        if (v instanceof MaterialButton) {
            ((MaterialButton) v)
                    .setIconTint(ColorStateList.valueOf(p.onConfirm));
        }
    }

    public static Drawable iconRipple(DesignPalette p) {
        // With neither content nor mask, the ripple is unbounded and may draw beyond the view's
        // bounds.
        return new RippleDrawable(ColorStateList.valueOf(p.s3), null, null);
    }

    // ---- Tinting --------------------------------------------------------

    public static void tint(ImageView v, int color) {
        // Null views are ignored here, as in `text` and `background` below.
        if (v == null) return;
        v.setImageTintList(ColorStateList.valueOf(color));
    }

    public static Typeface medium() {
        // Resolves the font by family name, so the result depends on the fonts the device
        // provides.
        return Typeface.create("sans-serif-medium",
                Typeface.NORMAL);
    }

    public static Typeface bold() {
        return Typeface.create("sans-serif",
                Typeface.BOLD);
    }

    public static void text(TextView t, int color) {
        if (t != null) t.setTextColor(color);
    }

    public static void background(View v, Drawable d) {
        if (v != null) v.setBackground(d);
    }
}
