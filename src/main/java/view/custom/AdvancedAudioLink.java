/*
 * Builds a tappable row that closes the sheet it sits in and then opens another settings sheet.
 * Three presets (listening, cast and advanced audio) pass a fixed title, optional badge, subtitle,
 * accent colour and target action to the general create method. That method lays out an accent
 * bar, a title with an optional badge, a subtitle and a chevron in one horizontal layout. params
 * supplies matching layout params for stacking the row under other content.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.R;

import managers.UI.AlertHelper;
import managers.UI.Design;

import objects.DesignPalette;

public final class AdvancedAudioLink {

    public static final int TEAL = 0xFF2DD4BF;
    public static final int SKY  = 0xFF60A5FA;

    private static final int VIOLET = 0xFFA78BFA;

    private AdvancedAudioLink() {}

    /**
     * The listening and cast presets pass 0 as the badge resource, so their badge view is hidden.
     */
    public static View listening(Context c, Runnable closeCurrentSheet) {
        return create(c, closeCurrentSheet, R.string.lh_title, 0, R.string.lh_link_sub,
                TEAL, () -> AlertHelper.showListeningSettings(c, null));
    }

    public static View cast(Context c, Runnable closeCurrentSheet) {
        return create(c, closeCurrentSheet,
                R.string.cast_open_picker_title, 0, R.string.cast_open_picker_tip,
                SKY, () -> CastSheetView.show(c));
    }

    public static View create(Context c, Runnable closeCurrentSheet) {
        return create(c, closeCurrentSheet, R.string.aas_menu_title, R.string.aas_menu_badge,
                R.string.adv_link_sub, VIOLET, () -> AlertHelper.showAdvancedAudioSettings(c, null));
    }

    /**
     * A badgeRes of 0 means no badge. titleRes and subRes are each resolved twice, once for the
     * text and once for the content description. closeCurrentSheet may be null.
     */
    public static View create(Context c, Runnable closeCurrentSheet, int titleRes, int badgeRes,
                               int subRes, int accent, Runnable openSheet) {
        DesignPalette p = Design.palette();
        // d is the pixel size of one dp, and every size below is multiplied by it, so 12*d is
        // 12dp.
        float d = Design.dpi(c, 1);
        // On light palettes the accent is mixed 45% toward black so the badge text keeps contrast;
        // on dark palettes it is used unchanged.
        int accentInk = p.dark ? accent : ColorUtils.blendARGB(accent, 0xFF000000, 0.45f);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding((int)(10*d), (int)(12*d), (int)(12*d), (int)(12*d));
        root.setBackground(Design.pressable(Design.rounded(c, p.s1, 16f), p));

        View bar = new View(c);
        // The bar fades from the full accent at the top to the accent at 35% alpha at the bottom.
        // It is 3dp by 34dp, with a 12dp gap before the labels.
        GradientDrawable barBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ accent, DesignPalette.alpha(accent, 0.35f) });
        barBg.setCornerRadius(2*d);
        bar.setBackground(barBg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                (int)(3*d), (int)(34*d));
        blp.setMarginEnd((int)(12*d));
        root.addView(bar, blp);

        LinearLayout labels = new LinearLayout(c);
        labels.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleRow = new LinearLayout(c);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(c);
        title.setText(titleRes);
        title.setTextColor(p.fg);
        title.setTypeface(Design.medium());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        titleRow.addView(title);

        TextView badge = new TextView(c);
        // The badge is always added. GONE removes it from layout, including its 8dp start margin,
        // so a badgeless title has no trailing gap.
        if (badgeRes != 0) badge.setText(badgeRes);
        else badge.setVisibility(View.GONE);
        badge.setTextColor(accentInk);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        badge.setTypeface(Design.bold());
        badge.setLetterSpacing(0.08f);
        badge.setBackground(Design.pill(c, DesignPalette.alpha(accent, 0.16f)));
        badge.setPadding((int)(7*d), (int)(2*d), (int)(7*d), (int)(2*d));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.setMarginStart((int)(8*d));
        titleRow.addView(badge, bp);

        labels.addView(titleRow);
        TextView sub = new TextView(c);
        sub.setText(subRes);
        sub.setTextColor(p.fg3);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        labels.addView(sub);
        // Width 0 with weight 1 gives the label column all the space left by the bar and the
        // chevron, which pushes the chevron to the end.
        root.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

        ImageView chev = new ImageView(c);
        chev.setImageResource(R.drawable.ms_chevron_right);
        chev.setImageTintList(ColorStateList.valueOf(p.fg3));
        // The chevron is decorative; the row's own content description covers what it means.
        chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(chev, new LinearLayout.LayoutParams((int)(20*d), (int)(20*d)));

        // The close callback runs first. openSheet is then posted to the main looper, so it runs
        // on a later main-thread pass after this click handler returns. Exceptions from closing or
        // posting are printed and swallowed; anything openSheet throws later happens outside this
        // try.
        root.setOnClickListener(v -> {
            try {
                if (closeCurrentSheet != null) closeCurrentSheet.run();
                new Handler(Looper.getMainLooper()).post(openSheet);
            } catch (Exception e) { e.printStackTrace(); }
        });

        // Screen readers hear "title. subtitle"; the badge text is left out.
        root.setContentDescription(c.getString(titleRes) + ". " + c.getString(subRes));
        return root;
    }

    /**
     * -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height. The 16dp top margin separates the
     * row from whatever precedes it.
     */
    public static android.widget.LinearLayout.LayoutParams params(Context c) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Design.dpi(c, 16);
        return lp;
    }
}
