/*
 * Opens PCM taps that feed the cast engine. A tap for the current media uses the live pitch
 * settings, with the selected song's 432 override applied. A tap for a Flow queue item uses the
 * path and pitch already stored on that item.
 */
package managers.cast;

import managers.cast.engine.CastEngine;
import managers.cast.engine.MediaInfo432;
import managers.cast.stream.BassPcmTap;
import managers.cast.stream.FlowPcmSource;
import managers.cast.stream.PcmSource;

import objects.Constants;
import objects.Song;

/**
 * Opens a {@link BassPcmTap} at the user's currently-applied listening pitch.
 */
public class BassTapFactory implements CastEngine.TapFactory {

    @Override
    public PcmSource create(MediaInfo432 media) throws Exception {
        // Stays false when no song is selected or reading the flag throws, so the pitch is then
        // computed as if the song had no 432 override.
        boolean override432 = false;
        try {
            Song currentSong = Constants.selectedSongToPlay;
            if (currentSong != null) override432 = currentSong.isOverride432();
        } catch (Exception e) {
            e.printStackTrace();
        }
        float pitch = BassPcmTap.currentPitchSemitones(override432);
        BassPcmTap tap = new BassPcmTap(media.sourcePathOrUrl, pitch);
        return tap;
    }

    /** Opens a tap for a Flow item's own path and pitch. */
    @Override
    public PcmSource createForFlowItem(FlowPcmSource.Item item) throws Exception {
        return new BassPcmTap(item.path, item.pitchSemitones);
    }
}
