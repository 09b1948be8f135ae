package view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import managers.UI.AlertHelper;
import managers.UI.ExtraViewThemeHandler;

/**
 * The welcome card: what the player does (plays the library re-tuned to 432 Hz), where the
 * target and the settings are, and a button to start.
 */
public final class WelcomeScreen {

    private WelcomeScreen() {
    }

    public static void show(Context context) {
        try {
            final float d = context.getResources().getDisplayMetrics().density;
            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            ScrollView scroll = new ScrollView(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.bg_styled_popup);
            int pad = (int) (22 * d);
            root.setPadding(pad, pad, pad, pad);
            scroll.addView(root);

            TextView title = new TextView(context);
            title.setText(AlertHelper.getStringByVersion(context, R.string.welcome_title));
            title.setTextColor(Color.WHITE);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(20);
            root.addView(title);

            int[] lines = {R.string.welcome_line_tuning, R.string.welcome_line_target,
                    R.string.welcome_line_menu};
            for (int line : lines) {
                TextView t = new TextView(context);
                t.setText("\u2022  " + AlertHelper.getStringByVersion(context, line));
                t.setTextColor(Color.WHITE);
                t.setAlpha(0.85f);
                t.setTextSize(14);
                t.setLineSpacing(0f, 1.1f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int) (12 * d);
                root.addView(t, lp);
            }

            TextView start = new TextView(context);
            start.setText(R.string.welcome_start);
            start.setGravity(Gravity.CENTER);
            int bp = (int) (12 * d);
            start.setPadding(bp, bp, bp, bp);
            LinearLayout.LayoutParams startLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            startLp.topMargin = (int) (22 * d);
            root.addView(start, startLp);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, start, true);
            start.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            dialog.setView(scroll);
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
