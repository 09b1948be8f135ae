package view.custom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;

import managers.UI.ExtraViewThemeHandler;

import objects.Constants;

import view.containers.ExtraViewContainer;

/**
 * The credits panel: the app and its version, then the libraries and engines the player is
 * built on, each with its maker and licence.
 */
public class CreditsView extends RelativeLayout {

    /** Library, maker, licence. */
    private static final String[][] CREDITS = {
            {"BASS, BASS_FX, BASSALAC", "Un4seen Developments", "BASS licence"},
            {"AndroidX, Material Components", "Google", "Apache License 2.0"},
            {"Glide", "Bump Technologies", "BSD, part MIT and Apache 2.0"},
            {"jaudiotagger", "jthink", "LGPL 2.1"},
            {"Parse Android SDK", "Parse Community", "BSD"},
            {"OkHttp", "Square", "Apache License 2.0"},
            {"RoundedImageView", "Vince Mi", "Apache License 2.0"},
            {"LovelyDialog", "Yaroslav Shevchuk", "Apache License 2.0"},
            {"DiscreteSeekBar", "Gustavo Claramunt", "Apache License 2.0"},
            {"SlidingLayer", "6 Wunderkinder", "Apache License 2.0"},
            {"FastScroll", "L4 Digital", "Apache License 2.0"},
            {"Color Picker", "QuadFlask", "Apache License 2.0"},
            {"RecyclerView Merge Adapter", "Martijn van der Woude", "Apache License 2.0"}
    };

    private ExtraViewContainer extraViewContainer;
    private View header;
    private View close;

    public CreditsView(Context context) {
        super(context);
        init();
    }

    public CreditsView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_credits, this);
        header = findViewById(R.id.header);
        close = findViewById(R.id.close);
        LinearLayout content = findViewById(R.id.credits_content);
        LinearLayout buttons = findViewById(R.id.credits_buttons);

        TextView app = text(getContext().getString(R.string.credits_app, version()), 16f, true);
        content.addView(app);
        TextView intro = text(getContext().getString(R.string.credits_intro), 13f, false);
        intro.setPadding(0, dp(6), 0, dp(14));
        content.addView(intro);
        for (String[] credit : CREDITS) {
            TextView name = text(credit[0], 15f, true);
            name.setPadding(0, dp(10), 0, 0);
            content.addView(name);
            TextView by = text(credit[1] + " \u00B7 " + credit[2], 12f, false);
            by.setAlpha(0.75f);
            content.addView(by);
        }

        Button done = new Button(getContext());
        done.setText(R.string.credits_done);
        done.setAllCaps(false);
        buttons.setGravity(Gravity.END);
        buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        header.setBackgroundColor(Constants.primaryColor);
        try {
            ExtraViewThemeHandler.applyContainerTheming(findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, header);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, done);
        } catch (Exception e) {
            e.printStackTrace();
        }

        close.setOnClickListener(v -> hide());
        done.setOnClickListener(v -> hide());
    }

    private void hide() {
        if (extraViewContainer != null) extraViewContainer.hideView(close, this);
    }

    private String version() {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    private TextView text(String value, float sp, boolean bold) {
        TextView t = new TextView(getContext());
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
