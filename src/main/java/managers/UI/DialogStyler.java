package managers.UI;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.AbsLovelyDialog;

import objects.DesignPalette;

/**
 * Skins LovelyDialog dialogs with the current palette: the window sheet, the
 * colour band, the icon, the texts and the buttons.
 *
 * <p>Installed as the static {@code AbsLovelyDialog.styler}, so every dialog
 * built after {@link #install()} passes through {@link #style}.
 */
public final class DialogStyler implements AbsLovelyDialog.Styler {

    // Buttons drawn with the primary fill.
    private static final int[] PRIMARY_BUTTONS = {
            R.id.ld_btn_yes, R.id.ld_btn_confirm
    };
    // Buttons drawn with the neutral fill.
    private static final int[] SECONDARY_BUTTONS = {
            R.id.ld_btn_no, R.id.ld_btn_neutral, R.id.ld_btn_cancel,
            R.id.ld_btn_negative
    };

    public static void install() {
        // Replaces any previous styler; only dialogs built after this call are affected.
        AbsLovelyDialog.styler = new DialogStyler();
    }

    @Override
    public void style(AbsLovelyDialog<?> d, Dialog dialog, View root) {
        // Either one missing leaves the dialog unstyled.
        if (dialog == null || root == null) return;
        Context ctx = root.getContext();
        DesignPalette p = Design.palette();

        // -- Window --------------------------------------------------------
        // A dialog with a transparent window draws its own face and is left
        // unshaped.
        Window w = dialog.getWindow();
        // A missing or fully transparent decor background marks a dialog that draws its own face.
        boolean stylesOwn = w != null
                && isTransparent(w.getDecorView().getBackground());
        if (!stylesOwn && w != null) {
            int inset = Design.dpi(ctx, 22);
            int below = Design.dpi(ctx, 32);
            // The insets keep the rounded sheet 22dp from the sides and 32dp from top and bottom.
            w.setBackgroundDrawable(new InsetDrawable(
                    Design.rounded(ctx, p.sheet, 28), inset, below, inset, below));
            root.setBackground(Design.rounded(ctx, p.sheet, 28f));
            // Clipping to the outline makes children follow the 28dp corners.
            root.setClipToOutline(true);
        }

        // -- Color band ----------------------------------------------------
        // The band loses its background, and collapses when there is
        // neither an icon nor a top title.
        View colorArea = root.findViewById(R.id.ld_color_area);
        if (colorArea != null) {
            colorArea.setBackground(null);
            View topTitle = root.findViewById(R.id.ld_top_title);
            View icon = root.findViewById(R.id.ld_icon);
            // An icon counts only if it is a visible ImageView with a drawable.
            boolean hasIcon = icon instanceof ImageView
                    && icon.getVisibility() == View.VISIBLE
                    && ((ImageView) icon).getDrawable() != null;
            boolean hasTopTitle =
                    topTitle != null && topTitle.getVisibility() == View.VISIBLE;
            // Padding is still set after collapsing, so a later show keeps the 20dp top spacing.
            if (!hasIcon && !hasTopTitle) {
                colorArea.setVisibility(View.GONE);
            }
            colorArea.setPadding(colorArea.getPaddingLeft(), Design.dpi(ctx, 20),
                    colorArea.getPaddingRight(), Design.dpi(ctx, 4));
        }

        // -- Side column: shown only when it has content; the window then
        // takes 0.8 of the screen width, capped at 640dp.
        View side = root.findViewById(R.id.ld_side);
        if (side != null) {
            // The band, title or message with visible text count as content.
            boolean hasContent = sideHasContent(colorArea,
                    root.findViewById(R.id.ld_title), root.findViewById(R.id.ld_message));
            side.setVisibility(hasContent ? View.VISIBLE : View.GONE);
            if (w != null && hasContent) {
                // On a 1080px screen 0.8 gives 864px, which the 640dp cap limits.
                int land = Math.round(ctx.getResources().getDisplayMetrics().widthPixels * 0.8f);
                w.setLayout(Math.min(land, Design.dpi(ctx, 640)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        // -- Icon ----------------------------------------------------------
        // A bare glyph gets a disc and a tint; art is used as-is.
        styleIcon(ctx, p, root.findViewById(R.id.ld_icon));
        // Title sizes are in sp and bold; the message and subtitle use the default face.
        text(root, R.id.ld_top_title, p.fg, 19, true);
        text(root, R.id.ld_top_subtitle, p.fg2, 14, false);
        text(root, R.id.ld_title, p.fg, 18, true);
        text(root, R.id.ld_message, p.fg2, 14.5f, false);

        // Every button is a tinted pill. With three or more visible buttons
        // the horizontal padding shrinks so they fit.
        int living = 0;
        // Counted before styling, since the padding choice needs the total of visible buttons.
        for (int id : PRIMARY_BUTTONS) living += visible(root.findViewById(id));
        for (int id : SECONDARY_BUTTONS) living += visible(root.findViewById(id));
        // Three or more visible buttons use 12dp padding; fewer use 20dp.
        int pillPad = living >= 3 ? 12 : 20;
        for (int id : PRIMARY_BUTTONS) {
            pill(ctx, root.findViewById(id), p.primary, p.onPrimary, pillPad);
        }
        for (int id : SECONDARY_BUTTONS) {
            pill(ctx, root.findViewById(id), p.s2, p.fg, pillPad);
        }

        // Remaining default-coloured texts take the palette foreground.
        if (!stylesOwn) recolorDefaults(root, p);
    }

    /**
     * Whether the window background is missing or a fully transparent colour.
     */
    private static boolean isTransparent(Drawable d) {
        // A missing background counts as transparent.
        if (d == null) return true;
        if (d instanceof ColorDrawable) {
            return Color.alpha(((ColorDrawable) d).getColor()) == 0;
        }
        // Any other drawable type counts as opaque, even if it draws nothing.
        return false;
    }

    private static void styleIcon(Context ctx, DesignPalette p, View v) {
        if (!(v instanceof ImageView) || v.getVisibility() != View.VISIBLE) return;
        ImageView iv = (ImageView) v;
        Drawable d = iv.getDrawable();
        if (d == null) return;
        // Art keeps its own look: no padding, disc or tint.
        if (isArt(ctx, d)) {
            return;
        }
        int pad = Design.dpi(ctx, 12);
        iv.setPadding(pad, pad, pad, pad);
        iv.setBackground(Design.pill(ctx, p.primary));
        // An explicit glyph tint still wins.
        if (iv.getImageTintList() == null) iv.setColorFilter(p.onPrimary);
    }

    /**
     * Art versus glyph: a rounded bitmap, or a bitmap at least 56dp wide, is art.
     */
    private static boolean isArt(Context ctx, Drawable d) {
        if (d instanceof RoundedBitmapDrawable) {
            return true;
        }
        // Only bitmaps can be art; vector or other drawables are always treated as glyphs.
        return d instanceof BitmapDrawable
                && d.getIntrinsicWidth() >= Design.dpi(ctx, 56);
    }

    private static void text(View root, int id, int color, float sp, boolean bold) {
        View v = root.findViewById(id);
        if (!(v instanceof TextView)) return;
        TextView t = (TextView) v;
        t.setTextColor(color);
        t.setTypeface(bold ? Design.bold() : Typeface.DEFAULT);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private static boolean sideHasContent(View colorArea, View title, View message) {
        return shown(colorArea) || shown(title) || shown(message);
    }

    private static int visible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE ? 1 : 0;
    }

    private static void pill(Context ctx, View v, int fill, int fg, int padDp) {
        if (!(v instanceof TextView)) return;
        TextView b = (TextView) v;
        // The tint list is cleared first, otherwise it would recolour the new pill background.
        b.setBackgroundTintList(null);
        b.setBackground(Design.pressable(Design.pill(ctx, fill), Design.palette()));
        b.setTextColor(fg);
        b.setAllCaps(false);
        b.setLetterSpacing(0f);
        b.setTypeface(Design.medium());
        b.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14.5f);
        int pad = Design.dpi(ctx, padDp);
        b.setPadding(pad, 0, pad, 0);
        b.setGravity(android.view.Gravity.CENTER);
        // Both the TextView and View minimum heights are set, so 42dp holds either way.
        b.setMinHeight(Design.dpi(ctx, 42));
        b.setMinimumHeight(Design.dpi(ctx, 42));
        if (b.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                    b.getLayoutParams();
            // Narrower gaps between buttons when the padding is reduced.
            int gap = Design.dpi(ctx, padDp >= 20 ? 6 : 3);
            lp.setMargins(gap, Design.dpi(ctx, 8), gap, Design.dpi(ctx, 14));
            b.setLayoutParams(lp);
        }
    }

    /**
     * Walks the view tree and gives every non-button TextView without a
     * background whose text is plain black or white the palette foreground.
     */
    static void recolorDefaults(View v, DesignPalette p) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A ViewGroup is only walked, never recoloured itself.
            for (int i = 0; i < g.getChildCount(); i++) recolorDefaults(g.getChildAt(i), p);
            return;
        }
        if (!(v instanceof TextView) || v instanceof Button) return;
        if (v.getBackground() != null) return;
        TextView t = (TextView) v;
        // Alpha is masked off, so only exact black or white RGB is counted as default.
        int c = t.getCurrentTextColor() & 0xffffff;
        if (c == 0xffffff || c == 0) t.setTextColor(p.fg);
    }

    private static boolean shown(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView) {
            // A visible TextView counts as shown only if it has non-empty text.
            CharSequence s = ((TextView) v).getText();
            return s != null && s.length() > 0;
        }
        return true;
    }
}
