/*
 * Builds the Listening settings screen into a host view group and writes a one-line summary of it,
 * with both reading their state from the keyed settings store held on MusicService. Each switch or
 * choice row saves its own key when changed, and most also run the caller's change callback. Some
 * rows depend on others: sticky mode dims the headphone pause row, and the two auto-resume
 * switches dim the "only if paused" row. One-element arrays let listeners reach rows that are
 * built after them. The sleep-timer rows follow the Quality entitlement and send taps to the
 * paywall when it is missing.
 */
package managers.UI;

import android.content.Context;
import android.view.ViewGroup;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.other.IntentManager;

import objects.Constants;
import objects.HeadsetButton;
import objects.SleepTimerEnd;

/**
 * Listening — how the player behaves around audio hardware: sticky mode, headphone/button
 * handling, casting, and the entitlement-gated sleep-timer endings.
 */
public final class ListeningPopup {

    /**
     * Not meant to be created; everything is reached through static methods.
     */
    private ListeningPopup() {}

    // ---- headphone button index ↔ Action mapping (press only accepts next/prev/nothing) ----

    private static final HeadsetButton.Action[] PRESS_ACTIONS = {
            HeadsetButton.Action.NEXT, HeadsetButton.Action.PREVIOUS, HeadsetButton.Action.NOTHING
    };

    /**
     * Linear search of PRESS_ACTIONS: PREVIOUS gives 1, and any action not in the array falls
     * through to the last index, 2, which is NOTHING.
     */
    private static int pressIndex(HeadsetButton.Action a) {
        for (int i = 0; i < PRESS_ACTIONS.length; i++)
            if (PRESS_ACTIONS[i] == a) return i;
        return PRESS_ACTIONS.length - 1; // unmapped value -> nothing
    }

    /** Build the Listening controls into {@code host}. */
    public static void bind(Context ctx, ViewGroup host, int primary, Runnable onChanged, Runnable toPaywall) {
        // With no settings store nothing is added, and the host is left as it was.
        if (MusicService.localDataBase == null) return;

        // Notifies the caller after any change, if it passed a callback.
        Runnable changed = () -> {
            if (onChanged != null) onChanged.run();
        };

        // ---- Sticky mode; the headphone pause row dims while it's on.
        boolean sticky = MusicService.localDataBase.getBoolean("sticky_on");
        // Holds the headphone pause row so the sticky listener, which is made before that row
        // exists, can update it. It is filled in once the row is built below.
        final SettingRows.SwitchRow[] pauseRow = new SettingRows.SwitchRow[1];
        SettingRows.section(host, ctx.getString(R.string.lh_global), false);
        SettingRows.switchRow(host, ctx.getString(R.string.sticky_title),
                ctx.getString(R.string.sticky_tip), sticky, primary, null,
                on -> {
                    MusicService.localDataBase.putBoolean("sticky_on", on);
                    // The flag is saved before the service is asked to restart its audio manager.
                    IntentManager.startMusicServiceWithExtra(ctx, Constants.TYPE_CALLBACK.RESTART_AUDIO_MANAGER.getValue());
                    pauseRow[0].setAvailable(!on); // pause row is unavailable while sticky is on
                    pauseRow[0].setTip(ctx.getString(on ? R.string.lh_pause_sticky : R.string.lh_pause_tip));
                    changed.run();
                });

        // ---- Headphones card: a single "pause music when headphones disconnect" switch.
        SettingRows.section(host, ctx.getString(R.string.lh_headphones), false);
        // The starting tip and availability come from the saved sticky value, the same way the
        // sticky listener sets them on later toggles.
        final SettingRows.SwitchRow hpRow = SettingRows.switchRow(host, ctx.getString(R.string.lh_pause),
                ctx.getString(sticky ? R.string.lh_pause_sticky : R.string.lh_pause_tip),
                MusicService.localDataBase.getBoolean("headset_pause_on_disconnect"), primary, null,
                on -> {
                    MusicService.localDataBase.putBoolean("headset_pause_on_disconnect", on);
                    changed.run();
                });
        hpRow.setAvailable(!sticky);
        pauseRow[0] = hpRow;

        // Auto-resume on a wired plug or a Bluetooth reconnect. The "only when paused" row
        // dims while both wake-ups are off, because then it gates nothing.
        final SettingRows.SwitchRow[] resumeRow = new SettingRows.SwitchRow[1];
        // Reads the saved flags rather than the switch states, so each wake-up listener must save
        // its own flag before calling this. For example, wired on and Bluetooth off leaves the row
        // available.
        final Runnable refreshResume = () -> resumeRow[0].setAvailable(
                MusicService.localDataBase.getBoolean("listen_earphones")
                        || MusicService.localDataBase.getBoolean("headset_resume_bluetooth"));
        SettingRows.switchRow(host, ctx.getString(R.string.lh_resume_wired),
                ctx.getString(R.string.lh_resume_wired_tip),
                MusicService.localDataBase.getBoolean("listen_earphones"), primary, null,
                on -> {
                    MusicService.localDataBase.putBoolean("listen_earphones", on);
                    refreshResume.run();
                    changed.run();
                });
        SettingRows.switchRow(host, ctx.getString(R.string.lh_resume_bt),
                ctx.getString(R.string.lh_resume_bt_tip),
                MusicService.localDataBase.getBoolean("headset_resume_bluetooth"), primary, null,
                on -> {
                    MusicService.localDataBase.putBoolean("headset_resume_bluetooth", on);
                    refreshResume.run();
                    changed.run();
                });
        // The "only if paused" row is kept here so refreshResume can reach it, and that is why
        // refreshResume first runs only after this line.
        resumeRow[0] = SettingRows.switchRow(host, ctx.getString(R.string.lh_only_if),
                ctx.getString(R.string.lh_only_if_tip),
                MusicService.localDataBase.getBoolean("headset_resume_only_if_paused"), primary, null,
                on -> {
                    MusicService.localDataBase.putBoolean("headset_resume_only_if_paused", on);
                    changed.run();
                });
        // Applies the starting dimming, so with both wake-ups saved as off the row begins
        // unavailable.
        refreshResume.run();

        // ---- Headphone button: double/triple press can be next, previous or nothing.
        SettingRows.section(host, ctx.getString(R.string.lh_button), false);
        String[] pressLabels = {
                ctx.getString(R.string.lh_press_next),
                ctx.getString(R.string.lh_press_previous),
                ctx.getString(R.string.lh_press_nothing)
        };
        // The stored string is parsed with a default, and the picked index is mapped back through
        // PRESS_ACTIONS when saved. The order of pressLabels must therefore match PRESS_ACTIONS.
        SettingRows.choiceRow(host, ctx.getString(R.string.lh_double),
                ctx.getString(R.string.lh_double_tip), pressLabels,
                pressIndex(HeadsetButton.parse(MusicService.localDataBase.getString("headset_double_press"),
                        HeadsetButton.DEFAULT_DOUBLE)), primary, null,
                i -> MusicService.localDataBase.putString("headset_double_press", HeadsetButton.store(PRESS_ACTIONS[i])));
        // Same mapping as the double press, but this row has no tip.
        SettingRows.choiceRow(host, ctx.getString(R.string.lh_triple), null,
                pressLabels,
                pressIndex(HeadsetButton.parse(MusicService.localDataBase.getString("headset_triple_press"),
                        HeadsetButton.DEFAULT_TRIPLE)), primary, null,
                i -> MusicService.localDataBase.putString("headset_triple_press", HeadsetButton.store(PRESS_ACTIONS[i])));

        SettingRows.section(host, ctx.getString(R.string.lh_casting), false);
        // This switch and the sleep switches below only save their key and don't call the change
        // callback.
        SettingRows.switchRow(host, ctx.getString(R.string.cast_flow_mode_title),
                ctx.getString(R.string.cast_flow_tip),
                MusicService.localDataBase.getBoolean("cast_flow_mode"), primary, null,
                on -> MusicService.localDataBase.putBoolean("cast_flow_mode", on));

        // ---- Sleep timer endings (Quality-gated). Without entitlement the tap action
        //      leads to the paywall; once entitled it is null.
        boolean unlocked = AudioPlayer432.qualityEntitled();
        // Passed as the rows' tap action, so a null value leaves taps to the rows' normal
        // handling.
        Runnable sleepTap = unlocked ? null : toPaywall;
        SettingRows.section(host, ctx.getString(R.string.lh_sleep), false);
        // The shown state comes from SleepTimerEnd.effective of the saved flag and the
        // entitlement, and showing it doesn't change the saved flag.
        SettingRows.switchRow(host, ctx.getString(R.string.lh_finish_song),
                ctx.getString(R.string.lh_finish_song_tip),
                SleepTimerEnd.effective(MusicService.localDataBase.getBoolean("sleep_finish_song"), unlocked),
                primary, sleepTap,
                on -> MusicService.localDataBase.putBoolean("sleep_finish_song", on));
        SettingRows.switchRow(host, ctx.getString(R.string.lh_fade),
                ctx.getString(R.string.lh_fade_tip),
                SleepTimerEnd.effective(MusicService.localDataBase.getBoolean("sleep_fade_out"), unlocked),
                primary, sleepTap,
                on -> MusicService.localDataBase.putBoolean("sleep_fade_out", on));
    }

    /**
     * One-line state for the Listening card.
     */
    public static String summary(Context ctx) {
        // Returns an empty summary when there is no settings store.
        if (MusicService.localDataBase == null) return "";
        boolean sticky = MusicService.localDataBase.getBoolean("sticky_on");
        boolean wired = MusicService.localDataBase.getBoolean("listen_earphones");
        // Under sticky the wired setting decides; otherwise the headphone pause switch does.
        boolean pausesOnUnplug = sticky
                ? wired
                : MusicService.localDataBase.getBoolean("headset_pause_on_disconnect");
        boolean bt = MusicService.localDataBase.getBoolean("headset_resume_bluetooth");
        String head = ctx.getString(pausesOnUnplug ? R.string.lh_sum_pauses : R.string.lh_sum_keeps);
        String tail;
        // Picks the resume part: both wake-ups, wired only, Bluetooth only, or none.
        if (wired && bt) tail = ctx.getString(R.string.lh_sum_plays_both);
        else if (wired) tail = ctx.getString(R.string.lh_sum_plays_wired);
        else if (bt) tail = ctx.getString(R.string.lh_sum_plays_bt);
        else tail = null;
        // With no wake-up on, only the pause part is returned and the " · " separator is left out.
        return tail != null ? head + " · " + tail : head;
    }
}
