/*
 * Extends the count-down widget into a sleep-timer panel. Every constructor runs init, which
 * themes the layout, wires two timer-ending option rows, shows or hides their padlock badges by
 * entitlement, hooks the close, ok, reset and cancel buttons and fills the preset buttons. Each
 * button handler hides the soft keyboard, and ok, reset and cancel also clear focus from the hour,
 * minute and second fields before calling the inherited preStart and start, reset or stop. The
 * option rows keep their on/off flags in MusicService.localDataBase under string keys. Only the
 * constructor taking an ExtraViewContainer sets the container that close and the subscription
 * prompt go through.
 */
package view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.evritia.widget.CountDownView;

import managers.UI.ExtraViewThemeHandler;

import objects.Constants;
import objects.SleepTimerEnd;

import view.containers.ExtraViewContainer;

public class CustomCountDownView extends CountDownView {
    /**
     * Set only by the two-argument constructor and left null by the others, which the row-click
     * path checks before use.
     */
    private ExtraViewContainer extraViewContainer;

    public CustomCountDownView(Context context) {
        super(context);
        init();
    }

    public CustomCountDownView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }

    public CustomCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomCountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Theming runs inside its own try, so a failure there is only printed and the bindings,
     * padlocks, listeners and presets below are still set up.
     */
    private void init() {
        header.setBackgroundColor(Constants.primaryColor);
        try {
            ExtraViewThemeHandler.applyContainerTheming(this.findViewById(R.id.extra_view_ll));
            ExtraViewThemeHandler.applyCompleteTheming(this, header);
            ExtraViewThemeHandler.applyButtonGroupTheming
                    (findViewById(R.id.cancel), findViewById(R.id.reset), findViewById(R.id.ok));
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindTimerEnding(R.id.timer_finish_song_row, R.id.timer_finish_song_switch,
                "sleep_finish_song");
        bindTimerEnding(R.id.timer_fade_row, R.id.timer_fade_switch,
                "sleep_fade_out");
        // Padlock badges show only when the user is not entitled to the feature.
        int inUse = AudioPlayer432.qualityEntitled()
                ? android.view.View.GONE : android.view.View.VISIBLE;
        // Each badge is looked up on its own and nulls are skipped, so a layout without one of
        // them still works; both get GONE when entitled and VISIBLE otherwise.
        int[] padlocks = {R.id.timer_finish_song_pro, R.id.timer_fade_pro};
        for (int padlockId : padlocks) {
            android.view.View padlock = findViewById(padlockId);
            if (padlock != null) {
                padlock.setVisibility(inUse);
            }
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                extraViewContainer.hideView(close, CustomCountDownView.this);
            }
        });
        ((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                mHours.clearFocus();
                mMinutes.clearFocus();
                mSeconds.clearFocus();

                preStart();
                start();
            }
        });

        ((Button) findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHours.clearFocus();
                mMinutes.clearFocus();
                mSeconds.clearFocus();

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                reset();
            }
        });

        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHours.clearFocus();
                mMinutes.clearFocus();
                mSeconds.clearFocus();

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                stop();
            }
        });

        setupPresets();
    }

    // Fills the time fields with a preset duration and dismisses the keyboard.
    private void applyPreset(int hours, int minutes) {
        // Pads to two digits, so applyPreset(1, 30) writes 01, 30 and 00; seconds are always set
        // to zero.
        mHours.setText(String.format("%02d", hours));
        mMinutes.setText(String.format("%02d", minutes));
        mSeconds.setText("00");
        mHours.clearFocus();
        mMinutes.clearFocus();
        mSeconds.clearFocus();
        // Unlike the button handlers, this null-checks the manager and uses this view's window
        // token rather than a clicked view's.
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void setupPresets() {
        // Each row holds a button id followed by the hours and minutes it fills in, so preset_90m
        // gives 1 h 30 min.
        final int[][] presets = {
                // id, hours, minutes
                {R.id.preset_5m, 0, 5},
                {R.id.preset_10m, 0, 10},
                {R.id.preset_15m, 0, 15},
                {R.id.preset_30m, 0, 30},
                {R.id.preset_45m, 0, 45},
                {R.id.preset_1h, 1, 0},
                {R.id.preset_90m, 1, 30},
                {R.id.preset_2h, 2, 0}
        };
        for (int[] preset : presets) {
            // Buttons missing from the inflated layout are skipped, and h and m are copied into
            // finals so each lambda keeps its own row's values.
            View button = findViewById(preset[0]);
            if (button != null) {
                final int h = preset[1];
                final int m = preset[2];
                button.setOnClickListener(click -> applyPreset(h, m));
            }
        }
    }

    // Wires a sleep-timer ending option row to its switch and stored flag;
    // non-entitled users are sent to the subscription view instead.
    private void bindTimerEnding(int rowId, int switchId, final String key) {
        try {
            View row = findViewById(rowId);
            final SwitchCompat sw = (SwitchCompat) findViewById(switchId);
            // When the row, the switch or the database is absent, the method returns early and
            // sets no listener, so that option does nothing.
            if (row == null || sw == null || MusicService.localDataBase == null) {
                return;
            }
            // Forcing the top byte to 0xff makes the colour opaque whatever alpha primaryColor
            // holds: 0x3366CC becomes 0xFF3366CC, and the checked track then uses it at alpha 128,
            // giving 0x803366CC.
            int accent = 0xff000000 | Constants.primaryColor;
            // States are matched in order: the checked set comes first, then the empty set, which
            // matches anything and so acts as the unchecked fallback. Swapping them would make
            // every state look unchecked.
            int[][] states = {{android.R.attr.state_checked}, {}};
            sw.setThumbTintList(new ColorStateList(states,
                    new int[]{accent, 0xffbdbdbd}));
            sw.setTrackTintList(new ColorStateList(states, new int[]{
                    ColorUtils.setAlphaComponent(accent, 128), 0x55888888}));

            // The shown state takes the entitlement into account, not just the stored flag.
            sw.setChecked(SleepTimerEnd.effective(
                    MusicService.localDataBase.getBoolean(key),
                    AudioPlayer432.qualityEntitled()));
            announce(row, sw.isChecked());

            // Entitlement is checked on each click, not only at bind time, so a change in
            // entitlement takes effect without rebinding.
            row.setOnClickListener(click -> {
                if (!AudioPlayer432.qualityEntitled()) {
                    if (extraViewContainer != null) {
                        extraViewContainer.initSubscriptionView("sleep_timer_end");
                    }
                    return;
                }
                // The new value negates the stored flag, not the switch, and is then written back
                // and mirrored on the switch and its accessibility state.
                boolean next = !MusicService.localDataBase.getBoolean(key);
                MusicService.localDataBase.putBoolean(key, next);
                sw.setChecked(next);
                announce(row, next);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the row's accessibility delegate with one that reports a checkable switch in the
     * given state. The state is captured by value, so this must be called again after each change,
     * as the click handler does.
     */
    private static void announce(View row, final boolean checked) {
        ViewCompat.setAccessibilityDelegate(row, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Switch");
                info.setCheckable(true);
                info.setChecked(checked);
            }
        });
    }
}
