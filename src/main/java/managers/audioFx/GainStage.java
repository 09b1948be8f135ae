package managers.audioFx;

import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import managers.background.ThreadPoolManager;
import managers.data.MusicPlayingHelper;

import objects.Constants;
import objects.ReplayGain;
import objects.Song;

/**
 * The ReplayGain half of the chain: one place answering "what gain applies to
 * this song right now".
 *
 * Stateless: {@link ReplayGainReader} already caches the file scan it feeds to
 * the resolver, so a repeat call costs one map hit.
 */
public final class GainStage {
    private static final String TAG = "GainStage";

    private GainStage() {}

    /**
     * Everything that decides the gain, gathered in one place. The policy itself
     * lives in {@link ReplayGain#gainDbFor}; this is only the gathering: settings
     * off disk and tags off the local file.
     */
    public static float gainDb(String path, boolean localFile) {
        try {
            // Without a settings store, no gain is applied, and no tags are read.
            if (MusicService.localDataBase == null) return 0f;
            boolean quality = AudioPlayer432.qualityEntitled();
            ReplayGain.Mode mode = localFile
                    ? ReplayGain.mode(MusicService.localDataBase.getString("replaygain_mode"))
                    : ReplayGain.Mode.OFF;
            // The EQ preamp counts only for quality-entitled users; for others it is forced to 0.
            float eqPreamp = quality ? MusicService.localDataBase.getFloat("eq_preamp_db") : 0f;
            // No tag work at all when nothing asks for it.
            if (mode == ReplayGain.Mode.OFF && Math.abs(eqPreamp) < 0.01f) return 0f;

            // With the mode off, only the EQ preamp can reach this point, so the file scan is
            // skipped.
            ReplayGain.Tags tags = mode == ReplayGain.Mode.OFF
                    ? ReplayGain.Tags.NONE
                    : ReplayGainReader.read(path);
            return ReplayGain.gainDbFor(quality, mode, tags,
                    MusicService.localDataBase.getFloat("replaygain_preamp_db"),
                    MusicService.localDataBase.getFloat("replaygain_untagged_db"),
                    MusicService.localDataBase.getBoolean("replaygain_prevent_clipping"),
                    eqPreamp);
        } catch (Exception e) {
            Log.d(TAG, "gainDb: " + e);
            return 0f;
        }
    }

    /**
     * Runs on the caller's thread, so the tag read may touch the file here.
     */
    public static void apply(int channel, String path, boolean localFile) {
        set(channel, gainDb(path, localFile));
    }

    /**
     * Re-resolve the active song's gain and push it to the active channel. The
     * read is deferred off the caller thread; the set is channel-guarded because
     * playback can stop or advance before the worker runs.
     */
    public static void applyNow() {
        try {
            ThreadPoolManager.getThreadPool().execute(() -> {
                try {
                    // Song and channel are read together before the slow read, so the guard below
                    // compares against the channel as it was then.
                    Song song = Constants.selectedSongToPlay;
                    int channel = AudioPlayer432.getChannel();
                    if (song == null || song.getPath() == null || !AudioPlayer432.hasChannel()) return;
                    boolean localFile = !MusicPlayingHelper.isLiveRadioPath(song.getPath());
                    float db = gainDb(song.getPath(), localFile);
                    // If the channel changed during the read, the gain belongs to an old song and
                    // is dropped.
                    if (channel == AudioPlayer432.getChannel()) set(channel, db);
                } catch (Exception e) {
                    Log.d(TAG, "applyNow: " + e);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "applyNow: " + e);
        }
    }

    /** Sets the channel's VOLDSP gain; does nothing without a channel. */
    static void set(int channel, float db) {
        try {
            // 0 and -1 both mean no channel.
            if (channel == 0 || channel == -1) return;
            // The dB gain is converted to a linear factor for the VOLDSP attribute; a refusal is
            // only logged.
            if (!BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOLDSP, ReplayGain.linear(db))) {
                Log.d(TAG, "VOLDSP refused: " + BASS.BASS_ErrorGetCode());
            }
        } catch (Throwable t) {
            Log.d(TAG, "set: " + t);
        }
    }
}
