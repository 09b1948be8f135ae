package view.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
            LinearLayout root = BasePicker.popupColumn(context, dialog, d, 22);
            BasePicker.addTitle(root, AlertHelper.getStringByVersion(context, R.string.welcome_title), 20);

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

            TextView start = BasePicker.addButton(root, d, dialog, R.string.welcome_start, 12, 12, 22);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, start, true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
