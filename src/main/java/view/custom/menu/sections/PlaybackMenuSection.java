/*
 * Builds the playback rows of the side menu and keeps the target frequency and visualizer tips and
 * the two switches in fields, so that updateSwitchStates can re-read their stored values later.
 * The switches read and write MusicService.localDataBase directly. The rail rows and sheets hand
 * updateSwitchStates or the tip updates back as callbacks. The target frequency picker sends each
 * choice either to the subscription view, when the user is not entitled and the target is not
 * free, or to commitTargetFrequency. That method rewrites the shared pitch fields in Constants,
 * stores them, re-tunes the player and refreshes Main, recreating it when the LOVE mode turns on
 * or off.
 */
package view.custom.menu.sections;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import java.lang.ref.WeakReference;

import managers.UI.AlertHelper;
import managers.UI.Design;
import managers.UI.ExtraViewThemeHandler;
import managers.UI.PlayerUiHelper;
import managers.audioFx.AudioEngineConfig;
import managers.audioFx.PitchPreferences;
import managers.cast.MusicServiceGate;
import managers.data.MusicPlayingHelper;
import managers.other.IntentManager;
import managers.pulse.PulseTracker;

import objects.Constants;
import objects.DesignPalette;
import objects.NearestNote;
import objects.PitchEntitlements;
import objects.VisualizerSettings;

import view.custom.BasePicker;
import view.custom.BassVisualizer;
import view.custom.ProLabelView;
import view.custom.VisualizerShapes;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Playback menu section: the target frequency (with its picker), the visualizer settings,
 * advanced audio, listening settings, scrolling to the playing song and the lock-screen
 * controls.
 */
public class PlaybackMenuSection extends BaseMenuSection {

    /**
     * Used as the log tag and also passed as the caller tag to MusicPlayingHelper.isRadioActive.
     */
    private static final String TAG = "PlaybackMenuSection";

    /**
     * Accent colours for the rail rows as ARGB with full alpha; VIOLET marks advanced audio and
     * TEAL marks listening.
     */
    private static final int VIOLET = 0xFFA78BFA;
    private static final int TEAL = 0xFF2DD4BF;

    /**
     * These stay null until createSectionContent has run, which is why every update method checks
     * them before touching them.
     */
    private TextView targetTip;
    private TextView visualizerTip;
    private SwitchCompat scrollSongSwitch;
    private SwitchCompat lockScreenSwitch;

    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.PLAYBACK;
    }

    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // The order of these calls is the order of the rows in the section.
        createTargetFrequencyOption(inflater, container);
        createVisualizerOption(inflater, container);
        createAdvancedAudioOption(container);
        createListeningOption(container);
        createScrollSongToggle(inflater, container);
        createLockScreenToggle(inflater, container);
    }

    private void createTargetFrequencyOption(LayoutInflater inflater, LinearLayout container) {
        targetTip = clickableOption(inflater, container, R.string.menu_target_pitch_title,
                this::openTargetFrequencyDialog);
        // The tip is filled at build time; later changes reach it through updateSwitchStates.
        updateTargetTip();
    }

    private void createVisualizerOption(LayoutInflater inflater, LinearLayout container) {
        visualizerTip = clickableOption(inflater, container, R.string.pb_visualizer_title,
                this::openVisualizerSettings);
        updateVisualizerTip();
    }

    /** Adds a row that closes the menu and then runs action; returns the row's tip. */
    private TextView clickableOption(LayoutInflater inflater, LinearLayout container, int titleRes,
                                     Runnable action) {
        // The row is inflated with attachToRoot false and added at the end, so its layout params
        // come from the container without attaching it twice.
        View item = inflater.inflate(R.layout.menu_item_clickable, container, false);
        ((TextView) item.findViewById(R.id.menu_text)).setText(getStringByVersion(titleRes));
        // The menu is closed before the action runs, so the dialog or sheet opens over the screen
        // and not over the menu.
        item.setOnClickListener(v -> {
            closeMenu();
            action.run();
        });
        container.addView(item);
        // The tip view is looked up on the inflated row and handed back for the caller to keep in
        // a field.
        return item.findViewById(R.id.menu_tip);
    }

    /** Rail row that opens the advanced audio settings. */
    private void createAdvancedAudioOption(LinearLayout container) {
        featureRow(container, Feature.RAIL, 0,
                getStringByVersion(R.string.aas_menu_title),
                getStringByVersion(R.string.adv_link_sub),
                getStringByVersion(R.string.aas_menu_badge),
                VIOLET, v -> {
                    closeMenu();
                    openAdvancedAudio();
                });
    }

    /** Rail row that opens the listening settings (headphones, buttons, sleep endings). */
    private void createListeningOption(LinearLayout container) {
        featureRow(container, Feature.RAIL, 0,
                getStringByVersion(R.string.lh_title),
                getStringByVersion(R.string.lh_link_sub),
                null,
                TEAL, v -> {
                    closeMenu();
                    // updateSwitchStates is handed over as a callback, so the sheet can have this
                    // section's switches and tips re-read.
                    AlertHelper.showListeningSettings(context, this::updateSwitchStates);
                });
    }

    private void createScrollSongToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        scrollSongSwitch = item.findViewById(R.id.menu_switch);
        scrollSongSwitch.setText(getStringByVersion(R.string.pb_scroll_song));
        TextView tip = item.findViewById(R.id.menu_tip);
        tip.setText(getStringByVersion(R.string.pb_scroll_song_tip));
        // The click handler flips the stored value instead of reading the switch, so each tap
        // inverts the key: stored false becomes true whatever the switch shows.
        scrollSongSwitch.setChecked(MusicService.localDataBase.getBoolean("scroll_to_song"));
        scrollSongSwitch.setOnClickListener(v -> MusicService.localDataBase.putBoolean("scroll_to_song",
                !MusicService.localDataBase.getBoolean("scroll_to_song")));
        container.addView(item);
    }

    private void createLockScreenToggle(LayoutInflater inflater, LinearLayout container) {
        View item = inflater.inflate(R.layout.menu_item_switch, container, false);
        lockScreenSwitch = item.findViewById(R.id.menu_switch);
        lockScreenSwitch.setText(getStringByVersion(R.string.pb_lockscreen));
        TextView tip = item.findViewById(R.id.menu_tip);
        tip.setText(getStringByVersion(R.string.pb_lockscreen_tip));
        // The stored key means "off", so the switch shows its inverse.
        lockScreenSwitch.setChecked(!MusicService.localDataBase.getBoolean("lockscreen_off"));
        // OnClickListener is used, not a checked-change listener, so the setChecked calls in
        // updateSwitchStates never write back to the store.
        lockScreenSwitch.setOnClickListener(v -> {
            MusicService.localDataBase.putBoolean("lockscreen_off",
                    !MusicService.localDataBase.getBoolean("lockscreen_off"));
            // By now the switch shows the new state: unchecked hides the controls, checked shows
            // them again while a media session exists.
            if (!lockScreenSwitch.isChecked()) {
                // Example: lockscreen_off stored false and the switch checked; a tap unchecks the
                // switch and stores true, so LOCKSCREEN_HIDE is sent to the service.
                IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.LOCKSCREEN_HIDE.getValue());
            } else if (Constants.mediaSessionCompat != null) {
                IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.LOCKSCREEN_SHOW.getValue());
            }
        });
        container.addView(item);
    }

    @Override
    public void updateState() {
        updateSwitchStates();
    }

    /** Re-reads the switches and the target and visualizer tips. */
    public void updateSwitchStates() {
        // A failure in any step is printed, and the steps after it are skipped for this refresh.
        try {
            if (scrollSongSwitch != null) {
                scrollSongSwitch.setChecked(MusicService.localDataBase.getBoolean("scroll_to_song"));
            }
            if (lockScreenSwitch != null) {
                lockScreenSwitch.setChecked(!MusicService.localDataBase.getBoolean("lockscreen_off"));
            }
            updateTargetTip();
            updateVisualizerTip();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTargetTip() {
        if (targetTip == null) return;
        // The regex inserts a space between a digit and "Hz", so "432Hz" becomes "432 Hz"; labels
        // that already have the space are left as they are.
        targetTip.setText(PlayerUiHelper.getActiveTuningLabel(context).replaceAll("(\\d)Hz", "$1 Hz"));
    }

    private void updateVisualizerTip() {
        if (visualizerTip == null) return;
        // The stored int chooses the placement text: off unless isOn accepts it, big for FULL, and
        // small for any other value that is on.
        int select = MusicService.localDataBase.getInt(VisualizerSettings.KEY);
        int placement;
        if (!VisualizerSettings.isOn(select)) {
            placement = R.string.selected_visualiser_off;
        } else if (select == VisualizerSettings.FULL) {
            placement = R.string.selected_visualiser_big;
        } else {
            placement = R.string.selected_visualiser_small;
        }
        // The tip joins placement and style with a middle dot, giving for example "<placement> ·
        // <style>".
        visualizerTip.setText(getStringByVersion(placement) + " \u00B7 "
                + context.getString(VisualizerShapes.labelRes(BassVisualizer.style())));
    }

    /** The visualizer sheet: on/off, placement and style. */
    public void openVisualizerSettings() {
        if (context == null) return;
        // Two callbacks are handed over: the first refreshes the tip and may swap the visualizer
        // live, the second only refreshes the tip.
        AlertHelper.showVisualizerSettings(context, () -> {
            updateVisualizerTip();
            // The visualizer is swapped live only while something plays; otherwise the next
            // playback picks the new choice up.
            try {
                // The swap runs only when context is Main and either radio is active or the player
                // exists and is playing.
                if (context instanceof Main && (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG)
                        || (MusicService.player != null && MusicService.player.isPlayerPlaying()))) {
                    ((Main) context).continueLoad(Constants.TYPE_CALLBACK.CHANGE_VISUALISER.getValue(), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, this::updateVisualizerTip);
    }

    /** The advanced audio sheet: output engine, fade, sample rate, buffer and more. */
    public void openAdvancedAudio() {
        if (context == null) return;
        AlertHelper.showAdvancedAudioSettings(context, this::updateSwitchStates);
    }

    /**
     * The target frequency picker: the known presets (432 is free, the rest need Pro), a typed
     * frequency and the nearest-note refinement.
     */
    public void openTargetFrequencyDialog() {
        if (context == null) return;
        try {
            final Context c = context;
            // d is the display density; dp sizes are multiplied by it, so the 12 dp margin below
            // becomes 36 px at density 3.
            final float d = c.getResources().getDisplayMetrics().density;
            final DesignPalette p = Design.palette();
            final boolean entitled = Constants.isProEntitled();
            final boolean nearest = AudioEngineConfig.nearestNote;
            // The current target is read once as a float and compared against the presets to mark
            // the selected row.
            final float current = (float) MusicServiceGate.resolveCurrentTargetHz();

            final LovelyCustomDialog dialog = new LovelyCustomDialog(c, R.style.transLovelyDialog);
            LinearLayout root = BasePicker.popupColumn(c, dialog, d, 18);
            BasePicker.addTitle(root, getStringByVersion(R.string.menu_target_pitch_title), 16);
            BasePicker.addSubtitle(root, d, getStringByVersion(R.string.tf_subtitle));

            // matchPreset gives null when the current target is no preset; then no row is marked
            // and the typed field may be prefilled.
            Float currentPreset = NearestNote.matchPreset(current);
            for (final float preset : NearestNote.PRESETS) {
                // The null check has to come first, because comparing the Float with a float
                // unboxes it.
                boolean selected = currentPreset != null && currentPreset == preset;
                final boolean locked = !entitled && !PitchEntitlements.isTargetFree(preset);
                LinearLayout row = BasePicker.addChoiceRow(root, d, 9, selected,
                        NearestNote.fmtHz(preset) + " Hz", NearestNote.detail(preset, nearest), 0.75f, 12);
                // Locked rows still respond to clicks; the click closes the dialog and opens the
                // subscription view instead of committing.
                if (locked) row.addView(new ProLabelView(c));
                row.setOnClickListener(v -> {
                    BasePicker.dismiss(dialog);
                    if (locked) {
                        openSubscription("frequency_switch");
                    } else {
                        commitTargetFrequency(preset);
                    }
                });
            }

            // A typed target; only Pro may use one.
            final EditText input = new EditText(c);
            TextView set = new TextView(c);
            LinearLayout customRow = BasePicker.addInputRow(root, d, input, R.string.tf_custom_hint,
                    set, R.string.tf_custom_set);
            // The field is prefilled only while a custom pitch is active and the current target
            // matched no preset.
            if (Constants.useCustomPitch && currentPreset == null) {
                input.setText(NearestNote.fmtHz(Constants.customTargetHz));
            }
            // The Pro label is only a marker; a typed target that isTargetFree accepts is still
            // committed without Pro.
            if (!entitled) customRow.addView(new ProLabelView(c));
            set.setOnClickListener(v -> {
                float hz = PitchPreferences.parseHz(input.getText().toString());
                // The test is written as a negated range, so NaN fails as well; 20000 is rejected
                // and 19999.5 accepted. On failure the dialog stays open and shows the error.
                if (!(hz > 0f && hz < 20000f)) {
                    input.setError(c.getString(R.string.tf_custom_invalid));
                    return;
                }
                BasePicker.dismiss(dialog);
                // This is the same gate as the preset rows: without Pro, only targets that
                // isTargetFree accepts are committed.
                if (!entitled && !PitchEntitlements.isTargetFree(hz)) {
                    openSubscription("frequency_switch");
                } else {
                    commitTargetFrequency(hz);
                }
            });

            // Nearest-note refinement of the presets.
            LinearLayout nearestRow = new LinearLayout(c);
            nearestRow.setOrientation(LinearLayout.HORIZONTAL);
            nearestRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView nearestText = new TextView(c);
            nearestText.setText(R.string.tf_nearest_note);
            nearestText.setTextColor(Color.WHITE);
            nearestText.setTextSize(14);
            nearestRow.addView(nearestText, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final SwitchCompat nearestSwitch = new SwitchCompat(c);
            nearestSwitch.setChecked(nearest);
            styleSwitch(nearestSwitch, p);
            nearestRow.addView(nearestSwitch);
            // Toggling stores the preference and re-applies pitch on the player. The dialog is
            // then closed and opened again so the preset rows show details built with the new
            // setting.
            nearestSwitch.setOnCheckedChangeListener((b, on) -> {
                PitchPreferences.setNearestNote(MusicService.localDataBase, on);
                if (MusicService.player != null) MusicService.player.applyCurrentPitchParams();
                BasePicker.dismiss(dialog);
                openTargetFrequencyDialog();
            });
            LinearLayout.LayoutParams nearestLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nearestLp.topMargin = (int) (12 * d);
            root.addView(nearestRow, nearestLp);

            TextView close = BasePicker.addButton(root, d, dialog, R.string.close, 14, 10, 14);
            // Close and Set are themed together as one button group.
            ExtraViewThemeHandler.applyButtonGroupTheming(close, null, set, true);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes targetHz the tuning songs are played at: 432 and 528 select their presets, any other
     * value becomes the custom target. The choice is stored, the player re-tuned and the tuning
     * shown on the menu, player and lists refreshed.
     */
    public void commitTargetFrequency(float targetHz) {
        try {
            // This is the same range as the typed input; out-of-range values return at once and
            // nothing is changed or stored.
            if (!(targetHz > 0f && targetHz < 20000f)) return;
            final int love = Constants.SWITCH_PITCH.LOVE.getValue();
            // wasLove is taken before any field changes, so the check further down can tell
            // whether LOVE mode was entered or left.
            boolean wasLove = Constants.whichPitch == love && !Constants.useCustomPitch;
            Float preset = NearestNote.matchPreset(targetHz);
            // Example: 432 while whichPitch is LOVE becomes PURE; 432 under any other mode keeps
            // the mode, and in both cases custom pitch is turned off.
            if (preset != null && preset == 432f) {
                // NONE and PURE both play 432, so either is kept; only LOVE is switched.
                if (Constants.whichPitch == love) Constants.whichPitch = Constants.SWITCH_PITCH.PURE.getValue();
                Constants.useCustomPitch = false;
            } else {
                // Other targets, such as 440 or 528, go through PitchPreferences.resolve with the
                // target as a string. Its mode and custom flag are copied into Constants, and the
                // custom fields are written only when the result uses a custom pitch.
                PitchPreferences.Resolved r = PitchPreferences.resolve(Constants.whichPitch, true,
                        String.valueOf(targetHz), Constants.customBaseHz, Constants.customTargetHz);
                Constants.whichPitch = r.whichPitch;
                Constants.useCustomPitch = r.useCustomPitch;
                if (r.useCustomPitch) {
                    Constants.customTargetHz = r.customTargetHz;
                    Constants.customPitchChange = r.customPitchChange;
                    // The raw targetHz is stored as text, so the dialog can prefill it when it is
                    // next opened.
                    MusicService.localDataBase.putString("custom_target_hz", String.valueOf(targetHz));
                }
            }
            // Mode and custom flag are stored on every commit, including the 432 branch, which
            // writes no custom fields.
            MusicService.localDataBase.putInt("which_pitch", Constants.whichPitch);
            MusicService.localDataBase.putBoolean("use_custom_pitch", Constants.useCustomPitch);
            Log.d(TAG, "target " + targetHz + " -> which_pitch " + Constants.whichPitch
                    + ", custom " + Constants.useCustomPitch);

            if (MusicService.player != null) {
                MusicService.player.applyCurrentPitchParams();
            }
            // The section's tips are refreshed here, before Main is looked up, so they change even
            // when no Main is found.
            updateSwitchStates();
            // Tracking runs in its own try, so a failure there does not stop the screen refresh
            // below.
            try {
                PulseTracker.pitchCommitted(targetHz, Constants.customBaseHz, Constants.selectedSongToPlay,
                        MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Main main = findMain();
            // Without a Main, the choice is still stored and applied to the player; only the
            // screen refresh is skipped.
            if (main == null) return;
            boolean isLove = Constants.whichPitch == love && !Constants.useCustomPitch;
            // Texts across the app say 528 instead of 432 in the LOVE mode, so a change in or out
            // of it rebuilds the screen.
            if (wasLove != isLove) {
                // recreate rebuilds the whole screen, so the smaller refreshes below are not
                // needed and the method returns.
                main.recreate();
                return;
            }
            // Outside a LOVE change, only the menu header, the big player's bypass button and the
            // list adapters are refreshed.
            if (main.menuView != null) main.menuView.refreshTargetFrequencyHeader();
            if (main.bigPlayerView != null) main.bigPlayerView.handleBigPlayerBypassButton();
            PlayerUiHelper.notifyAllAdapters(new WeakReference<>(main));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSubscription(String trigger) {
        // The in-screen subscription view is preferred; the alert is the fallback when no
        // container has been set.
        if (extraViewContainer != null) {
            extraViewContainer.initSubscriptionView(trigger);
        } else {
            AlertHelper.showSubscriptionView(context, trigger);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.playback_menu_header;
    }
}
