/*
 * Plays songs from the All songs page and checks each step by asking BASS which file its channel
 * is playing, not only what the UI shows. The static helpers here are shared by the other tests:
 * startMain waits for the first prepared song, findRow finds list rows by text, playingFile reads
 * the channel, and waitFor polls a condition. Each waitFor round runs Host's pending work, lets
 * real time pass for BASS, and idles Robolectric's main looper for the app's UI, so playback and
 * UI advance together until the condition holds or ten seconds pass.
 */
package com.pelvinix.music_pitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import objects.Constants;

/** Playing songs from the All songs page: the tap, the mini player, pause/resume, previous/next, the end of a song. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class PlaybackTest {

    @Test
    public void tapPlaysSongAndTransportFollows() throws Exception {
        // The last argument is the song's length in seconds; the 2 s songs keep every natural song
        // end well within waitFor's ten-second limit.
        Host.putSong("alpha.wav", "Alpha", "Anna Vale", "Sunrise", 2);
        Host.putSong("bravo.wav", "Bravo", "Anna Vale", "Sunrise", 8);
        Host.putSong("charlie.wav", "Charlie", "The Tunings", "Roads", 2);
        Main main = startMain();
        TextView miniTitle = main.findViewById(R.id.songName);

        // The user taps "Bravo" on the All songs page: BASS plays its file, the mini player names it.
        findRow(main.getWindow().getDecorView(), "Bravo").performClick();
        // File and mini-player title are checked together because the channel and the UI update at
        // different moments.
        waitFor("Bravo playing", () -> "bravo.wav".equals(playingFile()) && "Bravo".contentEquals(miniTitle.getText()));

        // The mini player's progress line (thousandths of the song) spans the whole song: 0.8 s into Bravo (8 s),
        // at 100, it is far from full.
        ProgressBar line = main.findViewById(R.id.mini_progress);
        // The line counts thousandths of the song: 0.8 s into an 8 s song is 0.8 / 8 = 10 %, a
        // progress of 100.
        waitFor("0.8 s in", () -> line.getVisibility() == View.VISIBLE && line.getProgress() >= 100);
        // Below max / 2 means less than 4 s of Bravo's 8 s.
        assertTrue(line.getProgress() < line.getMax() / 2);

        // The mini player's button pauses the channel and plays it on.
        View play = main.findViewById(R.id.btn_play_mini);
        play.performClick();
        // The paused state is read from BASS directly because playingFile returns null for a
        // paused channel.
        waitFor("paused", () -> BASS.BASS_ChannelIsActive(AudioPlayer432.channel) == BASS.BASS_ACTIVE_PAUSED);
        play.performClick();
        waitFor("resumed", () -> "bravo.wav".equals(playingFile()));

        // Previous goes to "Alpha" (2 s); at its end the next song, "Bravo", starts by itself.
        main.findViewById(R.id.carPrevious_Button).performClick();
        // Previous from Bravo, the second song in the list, lands on Alpha, the first.
        waitFor("Alpha playing", () -> "alpha.wav".equals(playingFile()) && "Alpha".contentEquals(miniTitle.getText()));
        // No tap comes between these waits: Alpha's 2 s run out and the app moves to Bravo on its
        // own.
        waitFor("Bravo after Alpha's end", () -> "bravo.wav".equals(playingFile()) && "Bravo".contentEquals(miniTitle.getText()));

        // Next goes on to "Charlie" (2 s), the last song: at its end the list stops, it does not wrap.
        main.findViewById(R.id.carNext_Button).performClick();
        waitFor("Charlie playing", () -> "charlie.wav".equals(playingFile()) && "Charlie".contentEquals(miniTitle.getText()));
        // Null here means the channel stopped after Charlie, since repeat is still off.
        waitFor("end of the list", () -> playingFile() == null);
        // The pause gives a late auto-advance or wrap time to happen before the assertion, so a
        // stopped list is proven rather than caught between songs.
        settle();
        assertNull(playingFile());
        // After the list ends the selection stays on the last song, which is why play below
        // resumes Charlie.
        assertEquals("Charlie", Constants.selectedSongToPlay.getTitle());

        // Repeat one: play goes on with Charlie, and its end starts it again.
        View repeat = main.findViewById(R.id.carRepeat_Button);
        repeat.performClick();
        // One tap of the repeat button sets isRepeat to 1 (repeat one); a second tap sets it to 2
        // below.
        assertEquals(1, Constants.isRepeat);
        play.performClick();
        waitFor("Charlie again", () -> "charlie.wav".equals(playingFile()));
        long restarted = System.currentTimeMillis();
        // 2500 ms is longer than Charlie's 2 s, so finding it still playing after that time means
        // its end restarted it.
        waitFor("Charlie repeated", () -> System.currentTimeMillis() - restarted > 2500 && "charlie.wav".equals(playingFile()));

        // Repeat all: the end of the last song wraps to the first.
        repeat.performClick();
        assertEquals(2, Constants.isRepeat);
        // Charlie is looping when repeat all is set; its next end wraps to the first song instead
        // of starting Charlie again.
        waitFor("Alpha after Charlie", () -> "alpha.wav".equals(playingFile()) && "Alpha".contentEquals(miniTitle.getText()));
    }

    /** Lets the app run on for a moment. */
    static void settle() throws Exception {
        // Reuses waitFor's loop, so the app's work and the main looper keep running during the 500
        // ms.
        long until = System.currentTimeMillis() + 500;
        waitFor("a moment", () -> System.currentTimeMillis() > until);
    }

    /** Starts the launcher activity the way the device does, with the songs already on the storage. */
    static Main startMain() throws Exception {
        Main main = AppDriver.startMain();
        // With no song stored from before, the app selects the first one and prepares it.
        waitFor("first song prepared", () -> AudioPlayer432.channel != 0);
        return main;
    }

    /** The file name of the song the BASS channel is playing now, or null when nothing plays. */
    static String playingFile() {
        int channel = AudioPlayer432.channel;
        // A paused or stopped channel counts as nothing playing, so callers cannot tell pause from
        // stop through this method.
        if (channel == 0 || BASS.BASS_ChannelIsActive(channel) != BASS.BASS_ACTIVE_PLAYING) return null;
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        // The file name is read from the tempo stream's source channel, the one opened from the
        // file; no info or no name also gives null.
        if (!BASS.BASS_ChannelGetInfo(BASS_FX.BASS_FX_TempoGetSource(channel), info) || info.filename == null) return null;
        // getName drops the directory, so callers compare against bare names such as "bravo.wav".
        return new File(info.filename).getName();
    }

    /** The row of a list whose visible text is the given one. */
    static View findRow(View v, String text) {
        // Only shown TextViews whose text equals the given text exactly are considered.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            View p = v;
            while (p.getParent() instanceof View && !(p.getParent() instanceof RecyclerView)) p = (View) p.getParent();
            // A matching text outside any RecyclerView is not a row; the search then goes on and
            // the first row found depth-first, in child order, wins.
            if (p.getParent() instanceof RecyclerView) return p;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findRow(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Lets the app and the clock run (in real time) until the condition holds. */
    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        // The deadline is ten seconds of real time; every wait in these tests fails with its own
        // label after that.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached: " + what);
            // Each round runs Host's pending work, sleeps 20 ms so BASS plays on in real time,
            // then advances the main looper by the same 20 ms so the app's timers keep pace.
            Host.runAll();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
