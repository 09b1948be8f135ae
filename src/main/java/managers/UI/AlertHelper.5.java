package managers.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;
import java.util.Locale;
import java.util.function.Consumer;
import managers.audioFx.StudioEngine;
import objects.Constants;
import objects.TipsCatalog;
import view.custom.AdvancedAudioLink;
import view.custom.AudioLivePanel;
import view.tips.TipsActivity;

public class AlertHelper {

    public static void showAdvancedAudioSettings(final Context context, final Runnable onChanged) {
        try {
            // Without the settings store, nothing is shown, because every row reads from and
            // writes to it.
            if (MusicService.localDataBase == null) return;
            final float d = context.getResources().getDisplayMetrics().density;
            // Forces full opacity on the primary color, so a stored color with a zero alpha byte
            // still draws visibly, e.g. 0x00336699 becomes 0xFF336699.
            final int accent = Constants.primaryColor | 0xFF000000;
            // HQ pitch switch opens the subscription view unless the user is entitled
            final boolean qualityOk = AudioPlayer432.qualityEntitled();

            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            final View view = LayoutInflater.from(context).inflate(R.layout.view_audio_settings, null);

            // Live panel; its upgrade action opens the subscription view
            AudioLivePanel.bind(context, view.findViewById(R.id.live_panel), qualityOk, () -> {
                try {
                    dialog.dismiss();
                    Main main = findMain(context);
                    if (main != null && main.extraViewContainer != null)
                        main.extraViewContainer.initSubscriptionView("live_engine");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Live readout opens the target frequency picker, the EQ card opens the equalizer
            openFrom(view.findViewById(R.id.live_readout), context.getString(R.string.live_open_target), () -> {
                dialog.dismiss();
                Main main = findMain(context);
                if (main != null && main.menuView != null) main.menuView.openTargetFrequencyDialog();
            });
            openFrom(view.findViewById(R.id.live_eq_card), context.getString(R.string.live_open_eq), () -> {
                dialog.dismiss();
                Main main = findMain(context);
                if (main != null && main.extraViewContainer != null)
                    main.extraViewContainer.initEqualizerControlsView(main.toolbarHeaderView);
            });

            // ---- Output engine: mutually exclusive visual selector cards ---
            final View cardOpenSL = view.findViewById(R.id.aas_out_opensl);
            final View cardAudioTrack = view.findViewById(R.id.aas_out_audiotrack);

            // ---- Fade, sample rate and buffer rows ---
            final View rowFade = view.findViewById(R.id.aas_fade_row);
            final SwitchCompat swFade = view.findViewById(R.id.aas_fade);
            final TextView tvFadeTip = view.findViewById(R.id.aas_fade_tip);
            final View rowHq = view.findViewById(R.id.aas_hq_rate_row);
            final SwitchCompat swHq = view.findViewById(R.id.aas_hq_rate);
            final TextView tvBuf = view.findViewById(R.id.aas_buffer_value);
            final SeekBar seekBuf = view.findViewById(R.id.aas_buffer_seek);
            // HQ pitch switch
            final View rowHqPitch = view.findViewById(R.id.aas_hq_pitch_row);
            final SwitchCompat swHqPitch = view.findViewById(R.id.aas_hq_pitch);
            final TextView tvHqPitchTip = view.findViewById(R.id.aas_hq_pitch_tip);

            final boolean studioOk = StudioEngine.available();

            // Pro-lock overlay is visible only for non-entitled users
            view.findViewById(R.id.aas_quality_pro).setVisibility(qualityOk ? View.GONE : View.VISIBLE);

            // themed switch appearance (thumb and track follow the accent)
            final int off = 0xFFBDBDBD;
            final int blank = 0x55FFFFFF;
            final ColorStateList thumb = new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}}, new int[]{accent, off});
            final ColorStateList track = new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{(accent & 0x00FFFFFF) | 0x80000000, blank});
            for (SwitchCompat sw : new SwitchCompat[]{swFade, swHq, swHqPitch}) {
                sw.setThumbTintList(thumb);
                sw.setTrackTintList(track);
                // Switches are display-only; the parent row's click listener owns toggling, so a
                // tap on the switch cannot flip it without the stored flag and refresh.
                sw.setClickable(false);
                sw.setFocusable(false);
            }
            // accent-tinted progress and thumb
            seekBuf.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
            seekBuf.setThumbTintList(android.content.res.ColorStateList.valueOf(accent));

            final Runnable refresh = () -> {
                // The supported_device flag picks the output; true means the AudioTrack card is
                // selected and false means OpenSL.
                final boolean ds = MusicService.localDataBase.getBoolean("supported_device");
                styleVisualizerCard(cardOpenSL, !ds, accent, d);
                styleVisualizerCard(cardAudioTrack, ds, accent, d);

                // fade is unavailable on the AudioTrack output: clear any stored flag
                if (ds && MusicService.localDataBase.getBoolean("fade_on"))
                    MusicService.localDataBase.putBoolean("fade_on", false);
                swFade.setChecked(!ds && MusicService.localDataBase.getBoolean("fade_on"));
                rowFade.setEnabled(!ds);
                rowFade.setAlpha(ds ? 0.45f : 1.0f);
                tvFadeTip.setText(ds
                        ? R.string.aas_fade_needs
                        : R.string.aas_fade_tip);

                // hi-res row is only shown for the AudioTrack output
                rowHq.setVisibility(ds ? View.VISIBLE : View.GONE);
                swHq.setChecked(MusicService.localDataBase.getBoolean("hq_sample_rate"));
                // HQ pitch is on only for entitled users
                swHqPitch.setChecked(qualityOk
                        && MusicService.localDataBase.getBoolean("audio_hq_pitch"));
                tvHqPitchTip.setText(!studioOk
                        ? R.string.aas_hq_pitch_unavailable
                        : (AudioPlayer432.studioEngineFellBack() && swHqPitch.isChecked()
                        ? R.string.aas_hq_pitch_fell_back
                        : R.string.aas_hq_pitch_tip));

                // expose switch semantics + the ON/OFF state to screen readers
                announceAsSwitch(rowFade, swFade.isChecked());
                announceAsSwitch(rowHq, swHq.isChecked());
                announceAsSwitch(rowHqPitch, swHqPitch.isChecked());

                // Runs on every refresh, including the first one before the dialog is shown, so
                // callers get onChanged once when the dialog opens.
                if (onChanged != null) onChanged.run();
            };

            // selector taps share one handler
            final Consumer<Boolean> selectDeviceSupport = (isDs) -> {
                // Tapping the card that is already selected returns early, which avoids an engine
                // restart that would change nothing.
                if (MusicService.localDataBase.getBoolean("supported_device") == isDs)
                    return; // already selected
                MusicService.localDataBase.putBoolean("supported_device", isDs);
                refresh.run();
                // The stored flag is written before the restart, and the restart reads the new
                // engine choice from it.
                AudioPlayer432.restartBASS(context); // restart output with the new engine
            };
            cardOpenSL.setOnClickListener(v -> selectDeviceSupport.accept(false));
            cardAudioTrack.setOnClickListener(v -> selectDeviceSupport.accept(true));

            // fade toggle — ignored on the AudioTrack output
            rowFade.setOnClickListener(v -> {
                if (MusicService.localDataBase.getBoolean("supported_device"))
                    return; // row is dimmed on this output
                MusicService.localDataBase.putBoolean("fade_on", !MusicService.localDataBase.getBoolean("fade_on"));
                refresh.run();
            });

            // hi-res sample rate toggle
            rowHq.setOnClickListener(v -> {
                MusicService.localDataBase.putBoolean("hq_sample_rate", !MusicService.localDataBase.getBoolean("hq_sample_rate"));
                refresh.run();
                AudioPlayer432.restartBASS(context); // reload with the new rate
            });

            // Buffer slider — live value label, committed on release and when
            // the dialog closes.
            final boolean[] dragging = {false};
            // Writes the slider value as milliseconds with no scaling, so the stored value is
            // whatever range the layout gives the SeekBar.
            final Runnable commitBuffer = () -> {
                final int ms = seekBuf.getProgress();
                // Skipping an unchanged value matters because the dismiss listener and
                // onStopTrackingTouch can both call this; without the check each call would
                // restart the engine again.
                if (ms == MusicService.localDataBase.getInt("realtime_buffer_ms")) return;
                MusicService.localDataBase.putInt("realtime_buffer_ms", ms);
                AudioPlayer432.restartBASS(context);
                if (onChanged != null) onChanged.run();
            };
            // The slider and label are set from the stored value before the listener is attached,
            // so this setup does not trigger a commit.
            final int savedBuf = MusicService.localDataBase.getInt("realtime_buffer_ms");
            seekBuf.setProgress(savedBuf);
            tvBuf.setText(context.getString(R.string.aas_buffer_value, savedBuf));
            seekBuf.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                    tvBuf.setText(context.getString(R.string.aas_buffer_value, p));
                    // Only keyboard or D-pad steps commit here; during a touch drag the commit
                    // waits for onStopTrackingTouch, so dragging does not restart the engine on
                    // every intermediate value.
                    if (fromUser && !dragging[0]) commitBuffer.run(); // key steps
                }
                @Override public void onStartTrackingTouch(SeekBar sb) { dragging[0] = true; }
                @Override public void onStopTrackingTouch(SeekBar sb) {
                    dragging[0] = false;
                    commitBuffer.run();
                }
            });

            // Pro-gated audio switches open the audio quality subscription view
            final Runnable openAudioSubscription = () -> {
                try {
                    dialog.dismiss();
                    Main main = findMain(context);
                    if (main != null && main.extraViewContainer != null)
                        main.extraViewContainer.initSubscriptionView("audio_quality");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // HQ pitch toggle; non-entitled users are sent to the subscription view
            rowHqPitch.setOnClickListener(v -> {
                // Non-entitled taps never change the stored flag; they dismiss this dialog and
                // open the subscription view.
                if (!qualityOk) { openAudioSubscription.run(); return; }
                MusicService.localDataBase.putBoolean("audio_hq_pitch",
                        !MusicService.localDataBase.getBoolean("audio_hq_pitch"));
                // turning it on completes the "studio" tip
                if (MusicService.localDataBase.getBoolean("audio_hq_pitch"))
                    TipsActivity.mark("studio", TipsCatalog.State.DONE);
                refresh.run(); // sync the tips line with the engine result
                // Applies the quality change in place, where the other rows restart the engine.
                AudioPlayer432.applyQualityOptionsNow();
            });

            // extra audio rows
            AudioExtrasRows.bind(context, view.findViewById(R.id.aas_more), qualityOk, accent,
                    openAudioSubscription);

            // Sets the initial card, switch and tip states from the stored values before the
            // dialog is shown.
            refresh.run();

            final View doneBtn = view.findViewById(R.id.aas_done);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, doneBtn);
            doneBtn.setOnClickListener(v -> dialog.dismiss());

            dialog.setView(view);
            dialog.setCancelable(true);
            // show() returns the Dialog that is needed for the dismiss listener and the width
            // change.
            final Dialog shown = dialog.show();
            // commit a pending buffer value when the dialog closes
            shown.setOnDismissListener(di -> commitBuffer.run());
            applyWideDialogWidth(context, shown);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs the studio engine self-test off the UI thread and shows the report.
    private static boolean runStudioSelfTest(Context context, View anchor) {
        Toast.makeText(context, "Studio engine self-test…", Toast.LENGTH_SHORT).show();
        // Both self-tests run on a worker thread so the UI thread is not blocked; results are
        // joined into one report.
        new Thread(() -> {
            String a = StudioEngine.selfTest(44100);
            String b = StudioEngine.selfTest(48000);
            int ch = AudioPlayer432.channel;
            String live = StudioEngine.isAttached(ch)
                    ? String.format(Locale.ROOT,
                    "Playing now: engine on, load %.1f%%, latency %d ms",
                    100f * StudioEngine.load(ch), StudioEngine.latencyMs(ch))
                    : "Playing now: engine off (SoundTouch)";
            final String result = a + "\n\n" + b + "\n\n" + live
                    + (AudioPlayer432.studioEngineFellBack()
                    ? "\n\nFell back this session (overload)" : "");
            // Posting through the anchor view moves the dialog back to the UI thread, because a
            // dialog cannot be shown from the worker.
            anchor.post(() -> new AlertDialog.Builder(context)
                    .setTitle("Studio engine self-test")
                    .setMessage(result)
                    .setPositiveButton(android.R.string.ok, null)
                    .show());
        }, "studio-selftest").start();
        // Always returns true, whatever the self-test reports.
        return true;
    }

    public static void showListeningSettings(final Context context, final Runnable onChanged) {
        try {
            // Same guard as the audio settings dialog, since the listening rows depend on the
            // store.
            if (MusicService.localDataBase == null) return;
            final int accent = Constants.primaryColor | 0xFF000000;

            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            final View view = LayoutInflater.from(context).inflate(R.layout.view_listening, null);
            ((ImageView) view.findViewById(R.id.lh_icon)).setColorFilter(accent);

            ListeningPopup.bind(context, view.findViewById(R.id.lh_rows), accent, onChanged, () -> {
                try {
                    dialog.dismiss();
                    Main main = findMain(context);
                    if (main != null && main.extraViewContainer != null)
                        main.extraViewContainer.initSubscriptionView("sleep_timer_end");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // link to the advanced audio settings below the rows
            ((LinearLayout) view.findViewById(R.id.lh_rows)).addView(
                    AdvancedAudioLink.cast(context, dialog::dismiss),
                    AdvancedAudioLink.params(context));

            final View doneBtn = view.findViewById(R.id.lh_done);
            ExtraViewThemeHandler.applyButtonGroupTheming(null, null, doneBtn);
            doneBtn.setOnClickListener(v -> dialog.dismiss());

            dialog.setView(view);
            dialog.setCancelable(true);
            applyWideDialogWidth(context, dialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Makes TalkBack treat the row as a checkable switch with the given state.
    private static void announceAsSwitch(View row, final boolean checked) {
        // Replaces the row's delegate each time refresh runs, because the captured checked value
        // is fixed when the delegate is made.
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

    /**
     * Backup pre-dialog: from Android 10 on, "Backup now" triggers the system
     * backup via BackupManager.dataChanged(); below that it explains and opens
     * the manual backup/restore question.
     */
    public static void showBackupPopup(final Context context) {
        try {
            // Android 10 (API 29) is the cutoff; at or above it the button asks for a system
            // backup, below it the dialog leads to the manual backup question.
            final boolean hasGoogleBackup = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            final int accent = Constants.primaryColor | 0xFF000000;
            final LovelyCustomDialog dialog = new LovelyCustomDialog(context, R.style.transLovelyDialog);
            final View view = LayoutInflater.from(context).inflate(R.layout.view_backup, null);

            ((ImageView) view.findViewById(R.id.backup_icon)).setColorFilter(accent);
            ((TextView) view.findViewById(R.id.backup_title))
                    .setText(getStringByVersion(context, R.string.backup_data));
            for (int id : new int[]{R.id.backup_row_1, R.id.backup_row_2, R.id.backup_row_3}) {
                ((TextView) view.findViewById(id)).setCompoundDrawableTintList(ColorStateList.valueOf(accent));
            }

            final TextView note = view.findViewById(R.id.backup_note);
            final TextView backupNow = view.findViewById(R.id.backup_now);
            // Below Android 10 the subtitle is hidden and the note and button text switch to the
            // manual-backup wording.
            if (!hasGoogleBackup) {
                view.findViewById(R.id.backup_subtitle).setVisibility(View.GONE);
                note.setText(R.string.backup_dialog_description);
                backupNow.setText(R.string.backup_data_backup);
            }

            final View cancel = view.findViewById(R.id.backup_cancel);
            ExtraViewThemeHandler.applyButtonGroupTheming(cancel, null, backupNow, true);
            cancel.setOnClickListener(v -> dialog.dismiss());
            backupNow.setOnClickListener(v -> {
                dialog.dismiss();
                try {
                    if (hasGoogleBackup) {
                        // dataChanged only marks data for backup; the system decides when the
                        // backup runs.
                        new BackupManager(context).dataChanged();
                        PlayerUiHelper.showSpecialToast(context,
                                context.getString(R.string.backup_google_triggered), Toast.LENGTH_SHORT);
                    } else {
                        Main main = findMain(context);
                        // Without a Main activity in this context the tap only closes the dialog.
                        if (main != null) backupRestoreQuestion(main);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            dialog.setView(view);
            dialog.setCancelable(true);
            applyStandardDialogWidth(context, dialog.show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rounded card background: accent fill and stroke when selected, neutral otherwise.
    private static void styleVisualizerCard(View card, boolean selected, int accent, float d) {
        GradientDrawable gd = new GradientDrawable();
        // Sizes are given in dp and scaled by density, so at density 2.0 the radius is 28 px and
        // the selected stroke is 3 px.
        gd.setCornerRadius(14 * d);
        if (selected) {
            gd.setColor((accent & 0x00FFFFFF) | 0x2E000000); // 18% accent fill
            // The int cast drops the fraction, so a 1.5 dp stroke at density 1.0 draws as 1 px.
            gd.setStroke((int) (1.5f * d), accent);
        } else {
            gd.setColor(0x12FFFFFF); // subtle neutral fill
            gd.setStroke((int) (1.0f * d), 0x26FFFFFF);
        }
        card.setBackground(gd);
        // The selected state is set along with the background, so state-based drawables and
        // accessibility also reflect the chosen card.
        card.setSelected(selected);
    }

}
