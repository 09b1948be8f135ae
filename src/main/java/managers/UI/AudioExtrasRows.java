/*
 * Builds the audio settings rows into `body`: a between-songs section (gapless switch, crossfade
 * slider), a loudness section (ReplayGain mode choice, ReplayGain preamp slider, clip-guard
 * switch) and an EQ preamp slider. Each row starts from a value read from
 * `MusicService.localDataBase`. Its callback writes the new value back under the same key, then
 * notifies `TrackTransition` or `GainStage`. The ReplayGain preamp and clip-guard rows are kept in
 * `gated`, so the mode choice can hide or show them. When not entitled, the crossfade and both
 * preamp sliders start from zero, label themselves PRO and take `requestPro` as their locked-tap
 * action.
 */
package managers.UI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.audioFx.GainStage;
import managers.audioFx.TrackTransition;

import objects.ReplayGain;
import objects.TransitionPlan;

/**
 * Settings rows for the between-song transition, ReplayGain and the preamp.
 * Each row writes its value straight to the local database and applies it
 * right away.
 */
public final class AudioExtrasRows {

    private AudioExtrasRows() {
    }

    public static void bind(Context c, ViewGroup body, boolean entitled,
                            int accent, Runnable requestPro) {
        // Nothing is built without the database, since every row reads its start value from it and
        // writes back to it.
        if (MusicService.localDataBase == null) return;
        // Without entitlement the Pro rows show PRO and a tap opens the paywall.
        final Runnable lockTap = entitled ? null : requestPro;

        // -- Between songs -----------------------------------------------
        SettingRows.section(body, c.getString(R.string.aas_between_songs), false);

        SettingRows.switchRow(body, c.getString(R.string.aas_gapless),
                c.getString(R.string.aas_gapless_tip),
                MusicService.localDataBase.getBoolean("audio_gapless"),
                accent, null,
                on -> {
                    MusicService.localDataBase.putBoolean("audio_gapless", on);
                    TrackTransition.settingsChanged();
                });

        // When not entitled, the stored value is ignored and the slider starts at 0. Otherwise the
        // stored seconds go through `clampCrossfade` first.
        final int fade = entitled
                ? TransitionPlan.clampCrossfade(
                MusicService.localDataBase.getInt("audio_crossfade_s"))
                : 0;
        // The slider's maximum is 12. The label reads PRO when locked, the off text for values
        // below 1 (so 0 means off), and otherwise the seconds string, e.g. 5 gives the seconds
        // text with 5.
        SettingRows.sliderRow(body, c.getString(R.string.aas_crossfade),
                c.getString(R.string.aas_crossfade_tip),
                12, fade, accent,
                v -> !entitled ? c.getString(R.string.pro)
                        : v < 1 ? c.getString(R.string.aas_off)
                        : c.getString(R.string.aas_seconds, v),
                lockTap,
                v -> {
                    MusicService.localDataBase.putInt("audio_crossfade_s", v);
                    TrackTransition.settingsChanged();
                });

        // -- Loudness ------------------------------------------------------
        SettingRows.section(body, c.getString(R.string.aas_loudness), false);

        // Read once, both to preselect the choice and to set the gated rows' first visibility near
        // the end of `bind`.
        final ReplayGain.Mode mode = ReplayGain.mode(
                MusicService.localDataBase.getString("replaygain_mode"));
        // Preamp and clip-guard hide while ReplayGain is off.
        final View[] gated = new View[2];

        // The selected index is treated as a `ReplayGain.Mode` ordinal in both directions, so
        // these three labels must stay in the order of the enum's constants.
        SettingRows.choiceRow(body, c.getString(R.string.aas_replaygain),
                c.getString(R.string.aas_replaygain_tip),
                new String[]{c.getString(R.string.aas_off),
                        c.getString(R.string.aas_rg_track),
                        c.getString(R.string.aas_rg_album)},
                mode.ordinal(), accent, null,
                i -> {
                    ReplayGain.Mode m = ReplayGain.Mode.values()[i];
                    MusicService.localDataBase.putString("replaygain_mode",
                            ReplayGain.store(m));
                    int vis = m == ReplayGain.Mode.OFF ? View.GONE : View.VISIBLE;
                    // Relies on both `gated` slots having been assigned by the two rows created
                    // further down in `bind`.
                    for (View v : gated) v.setVisibility(vis);
                    GainStage.applyNow();
                });

        final int steps = ReplayGain.PREAMP_STEPS;
        // `stepOf` turns a dB value into a slider position. Without entitlement, the position for
        // 0 dB is used instead of the stored value.
        final int stored = ReplayGain.stepOf(entitled
                ? MusicService.localDataBase.getFloat("replaygain_preamp_db") : 0f);
        // `.row` is kept so the mode choice above can hide or show this slider.
        gated[0] = SettingRows.sliderRow(body, c.getString(R.string.aas_rg_preamp),
                c.getString(R.string.aas_rg_preamp_tip),
                steps, stored, accent,
                i -> entitled
                        ? ReplayGain.label(ReplayGain.preampAt(i))
                        : c.getString(R.string.pro),
                lockTap,
                i -> {
                    MusicService.localDataBase.putFloat("replaygain_preamp_db",
                            ReplayGain.preampAt(i));
                    GainStage.applyNow();
                }).row;

        gated[1] = SettingRows.switchRow(body, c.getString(R.string.aas_rg_clip),
                c.getString(R.string.aas_rg_clip_tip),
                MusicService.localDataBase.getBoolean("replaygain_prevent_clipping"),
                accent, null,
                on -> {
                    MusicService.localDataBase.putBoolean(
                            "replaygain_prevent_clipping", on);
                    GainStage.applyNow();
                }).row;

        // The same OFF-hides rule as the choice callback, applied once now that both gated rows
        // exist.
        int vis = mode == ReplayGain.Mode.OFF ? View.GONE : View.VISIBLE;
        for (View v : gated) v.setVisibility(vis);

        // Added outside `gated`, so it stays visible whatever the ReplayGain mode is.
        preampRow(c, body, entitled, accent, lockTap,
                c.getString(R.string.aas_preamp_tip));
    }

    /**
     * EQ preamp slider. Stores the absolute dB of the chosen step.
     */
    private static void preampRow(Context c, ViewGroup body, boolean entitled,
                                  int accent, Runnable lockTap, String tip) {
        int steps = ReplayGain.PREAMP_STEPS;
        // Uses its own key, `eq_preamp_db`, but the same step scale as the ReplayGain preamp
        // (`PREAMP_STEPS`, `stepOf`, `preampAt`).
        float db = entitled
                ? MusicService.localDataBase.getFloat("eq_preamp_db") : 0f;
        int pos = ReplayGain.stepOf(db);
        SettingRows.sliderRow(body,
                c.getString(R.string.aas_preamp), tip,
                steps, pos, accent,
                i -> entitled ? ReplayGain.label(ReplayGain.preampAt(i))
                        : c.getString(R.string.pro),
                lockTap,
                i -> {
                    MusicService.localDataBase.putFloat("eq_preamp_db",
                            ReplayGain.preampAt(i));
                    GainStage.applyNow();
                });
    }
}
