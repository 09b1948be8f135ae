/*
 * Builds the General section of the app menu: a timer row plus switches for the sticky setting,
 * keeping the screen on and the landscape widget. Each switch is seeded from
 * MusicService.localDataBase when built and written back on click. updateState re-reads the stored
 * flags and the pro status to resync the switches and the PRO overlay. The landscape row is
 * wrapped in a RelativeLayout so a ProLabelView can cover it, and changing that setting is allowed
 * only with pro or an active subscription.
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.other.IntentManager;

import objects.Constants;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * General menu section - handles general app settings
 */
public class GeneralMenuSection extends BaseMenuSection {

    // UI elements
    private LinearLayout timerContainer;
    private SwitchCompat stickySwitch;
    private SwitchCompat keepScreenSwitch;
    private SwitchCompat landscapeSwitch;
    private ProLabelView landscapeProLabel;

    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.GENERAL;
    }

    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
            createTimerSetting(inflater, container);
            createStickyToggle(inflater, container);
            createKeepScreenToggle(inflater, container);
            createLandscapeToggle(inflater, container);
        }

    private void createTimerSetting(LayoutInflater inflater, LinearLayout optionContainer) {
        View timerOption = inflater.inflate(R.layout.menu_item_clickable, optionContainer, false);
        timerContainer = (LinearLayout) timerOption;
        TextView timerText = timerOption.findViewById(R.id.menu_text);
        TextView timerTipText = timerOption.findViewById(R.id.menu_tip);
        timerText.setText(getStringByVersion(R.string.timer_setting));
        timerTipText.setText(getStringByVersion(R.string.timer_setting_tip));
        timerContainer.setOnClickListener(v -> {
            closeMenu();
            // Closes the menu first, then opens the countdown view; if extraViewContainer is null,
            // only the close happens.
            if (extraViewContainer != null) extraViewContainer.initCountDownView(null);
        });

        optionContainer.addView(timerOption);
    }

    private void createStickyToggle(LayoutInflater inflater, LinearLayout optionContainer) {
        View stickyOption = inflater.inflate(R.layout.menu_item_switch, optionContainer, false);
        stickySwitch = stickyOption.findViewById(R.id.menu_switch);
        stickySwitch.setText(getStringByVersion(R.string.sticky_title));

        TextView stickyTipText = stickyOption.findViewById(R.id.menu_tip);
        stickyTipText.setText(getStringByVersion(R.string.sticky_tip));

        stickySwitch.setChecked(MusicService.localDataBase.getBoolean("sticky_on"));

        stickySwitch.setOnClickListener(v -> {
            // Flips the flag from its stored value, not from the switch, then starts the music
            // service with the RESTART_AUDIO_MANAGER callback value as its extra.
            MusicService.localDataBase.putBoolean("sticky_on",
                    !MusicService.localDataBase.getBoolean("sticky_on"));
            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.RESTART_AUDIO_MANAGER.getValue());
        });

        optionContainer.addView(stickyOption);
}

    private void createKeepScreenToggle(LayoutInflater inflater, LinearLayout optionContainer) {
        View keepScreenOption = inflater.inflate(R.layout.menu_item_switch, optionContainer, false);
        keepScreenSwitch = keepScreenOption.findViewById(R.id.menu_switch);
        keepScreenSwitch.setText(getStringByVersion(R.string.keep_screen_on));

        TextView keepScreenTipText = keepScreenOption.findViewById(R.id.menu_tip);
        keepScreenTipText.setText(getStringByVersion(R.string.keep_screen_on_tip));

        // The shared Constants.isKeepScreen is resynced from storage each time the row is built,
        // because the click handler toggles that flag instead of reading the switch.
        Constants.isKeepScreen = MusicService.localDataBase.getBoolean("keep_screen_on");
        keepScreenSwitch.setChecked(Constants.isKeepScreen);

        keepScreenSwitch.setOnClickListener(v -> {
            try {
                Constants.isKeepScreen = !Constants.isKeepScreen;
                MusicService.localDataBase.putBoolean("keep_screen_on", Constants.isKeepScreen);

                // The window flag is applied at once. The cast to Main sits inside the try, so a
                // non-Main context is only printed, but by then the flag and the stored value have
                // already changed.
                if (Constants.isKeepScreen) {
                    ((Main) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    ((Main) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        optionContainer.addView(keepScreenOption);
    }

    private void createLandscapeToggle(LayoutInflater inflater, LinearLayout optionContainer) {
        // Inflate base layout and insert into a container that supports overlays
        View landscapeOption = inflater.inflate(R.layout.menu_item_switch, optionContainer, false);
        landscapeSwitch = landscapeOption.findViewById(R.id.menu_switch);
        landscapeSwitch.setText(getStringByVersion(R.string.landscape_widget));

        TextView landscapeTipText = landscapeOption.findViewById(R.id.menu_tip);
        landscapeTipText.setText(getStringByVersion(R.string.landscape_widget_tip));

        // create new layout to group all and be able to use pro label over this section
        RelativeLayout layout = new RelativeLayout(context);
        // The wrapper takes the layout params the inflater made for optionContainer, so it sits in
        // the list like a normal row, while the row itself fills the wrapper.
        layout.setLayoutParams(landscapeOption.getLayoutParams());
        landscapeOption.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        landscapeProLabel = new ProLabelView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        landscapeProLabel.setLayoutParams(params);

        layout.addView(landscapeOption);
        // The label is added after the row, so it is drawn on top, covering the whole row.
        layout.addView(landscapeProLabel);

        // Switch is on unless landscape has been turned off
        landscapeSwitch.setChecked(!MusicService.localDataBase.getBoolean("landscape_off"));

        landscapeSwitch.setOnClickListener(v -> {
            // Without pro or a subscription, the stored value stays unchanged and the subscription
            // view opens with "landscape". The switch still flips visually on click, and
            // updateSwitchStates sets it back to match storage. With access, the inverted flag is
            // saved before Main.initConfig runs.
            if (Constants.proActivated || Constants.subscriptionActivated) {
                MusicService.localDataBase.putBoolean("landscape_off",
                        !MusicService.localDataBase.getBoolean("landscape_off"));
                ((Main) context).initConfig();
            } else {
                // Prompt upgrade
                if (extraViewContainer != null) extraViewContainer.initSubscriptionView("landscape");
            }
        });

        optionContainer.addView(layout);
    }

    @Override
    public void updateState() {
        updateSwitchStates();
        updateProLabels();
    }

    private void updateSwitchStates() {
        boolean stickyOn = MusicService.localDataBase.getBoolean("sticky_on");
        boolean keepScreenOn = MusicService.localDataBase.getBoolean("keep_screen_on");
        // This stored flag is the inverse of the switch, so a true value means the switch should
        // be off.
        boolean landscapeOff = MusicService.localDataBase.getBoolean("landscape_off");

        if (stickySwitch != null) {
            // A switch is set only when it disagrees with storage. A null switch means its row has
            // not been built.
            if (stickySwitch.isChecked() != stickyOn) {
                stickySwitch.setChecked(stickyOn);
            }
        }

        if (keepScreenSwitch != null) {
            if (keepScreenSwitch.isChecked() != keepScreenOn) {
                keepScreenSwitch.setChecked(keepScreenOn);
            }
        }

        if (landscapeSwitch != null) {
            boolean want = !landscapeOff;
            if (landscapeSwitch.isChecked() != want) {
                landscapeSwitch.setChecked(want);
            }
        }
    }

    private void updateProLabels() {
        // Either pro or a subscription counts, the same check the landscape click uses; the
        // overlay is hidden when either is active and shown otherwise.
        boolean isPro = Constants.proActivated || Constants.subscriptionActivated;
        
        if (landscapeProLabel != null) {
            landscapeProLabel.setVisibility(isPro ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.general_menu_header;
    }
}
