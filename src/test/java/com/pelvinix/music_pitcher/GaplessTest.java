/*
 * Checks gapless playback by watching BASS channel handles. It turns the setting on, plays Papa
 * and seeks near its end. While Papa still plays, it records which handles just above Papa's are
 * open. When Quebec takes over, Quebec's channel must be one of those handles.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/** With gapless playback on, the next song's stream is opened before the current one ends and takes over at its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class GaplessTest {

    @Test
    public void nextSongIsPreparedAndTakesOverAtTheEnd() throws Exception {
        Host.putSong("papa.wav", "Papa", "Anna Vale", "Sunrise", 12);
        Host.putSong("quebec.wav", "Quebec", "Anna Vale", "Sunrise", 12);
        Main main = startMain();
        // What the "Gapless" switch of the advanced audio settings stores.
        MusicService.localDataBase.putBoolean("audio_gapless", true);
        findRow(main.getWindow().getDecorView(), "Papa").performClick();
        waitFor("Papa playing", () -> "papa.wav".equals(playingFile()));
        // Papa's BASS channel handle, used as the lower bound of the scan below.
        int papa = AudioPlayer432.channel;

        // The user drags the now-playing seek bar near the end.
        AppDriver.layout(main.getWindow().getDecorView());
        SeekBar seek = main.findViewById(R.id.song_big_progress);
        waitFor("seek bar knows the length", () -> seek.getMax() > 10000);
        // 0.85 of 12 s is about 10.2 s, past the 9000 ms checked next.
        AppDriver.tap(seek, 0.85f);
        waitFor("near the end", () -> MusicService.player.getPositionMs() > 9000);

        // While Papa still plays, the channels open are noted; the one that plays Quebec must be among them.
        Set<Integer> openBeforeEnd = new HashSet<>();
        // Each poll while Papa plays rescans handles papa+1 to papa+499, clearing the set first,
        // so it holds the last scan before the switch. The wait ends once Papa is no longer the
        // file playing.
        waitFor("Papa's end", () -> {
            if ("papa.wav".equals(playingFile())) {
                openBeforeEnd.clear();
                BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
                for (int h = papa + 1; h < papa + 500; h++) {
                    if (BASS.BASS_ChannelGetInfo(h, info)) openBeforeEnd.add(h);
                }
                return false;
            }
            return true;
        });
        waitFor("Quebec playing", () -> "quebec.wav".equals(playingFile()));
        // Quebec's stream must have been open before Papa ended, rather than opened afterwards.
        assertTrue("Quebec's stream was opened before Papa ended", openBeforeEnd.contains(AudioPlayer432.channel));
    }
}
