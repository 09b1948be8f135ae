/*
 * Casts a playing song to a loopback MiniRenderer the way a user does, then checks each control
 * step against the renderer's recorded events and transport state. The flow is: play the first
 * song, enter the renderer's address, enable Pro, open the cast sheet, tap the renderer row, seek,
 * pause, play and stop. After the stop, the phone must resume from the renderer's position. The
 * static helpers idle, waitFor and rowNamed are shared with CastFlowTest, and they mix virtual
 * main-looper time with real sleeps so the renderer's own threads can progress.
 */
package com.pelvinix.music_pitcher;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import dlna.MiniRenderer;
import managers.cast.engine.CastEngine;
import managers.data.MusicEventsManager;
import objects.Constants;
import view.custom.CastSheetView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Casting a playing song to a DLNA renderer on this machine, from the cast sheet, as the user does it:
 * the renderer (MiniRenderer, reached through the manual address) is listed, a tap sends the song and
 * it reads the stream; pause, seek and stop from the player reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class CastTest {

    private MiniRenderer renderer;

    // Ends any cast session, pauses the phone's player, closes the renderer and clears the Pro
    // flag. The stop step resumes local playback, so the player is paused here.
    @After
    public void tearDown() {
        CastEngine engine = CastEngine.peekInstance();
        if (engine != null) engine.stopCasting();
        if (MusicService.player != null) MusicEventsManager.pauseEvent(RuntimeEnvironment.getApplication(), false, false);
        if (renderer != null) renderer.close();
        Constants.proActivated = false;
    }

    @Test
    public void castsPlayingSongToRendererAndDrivesIt() throws Exception {
        Host.putSong("long_road.wav", "Long Road", "Anna Vale", "Sunrise", 30);
        renderer = new MiniRenderer("Test Renderer", InetAddress.getByName("127.0.0.1"), 0, 0);
        renderer.start();
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();

        // The user plays a song: a tap on its row.
        RecyclerView songs = (RecyclerView) AppDriver.find(main.mainPage, v -> v instanceof RecyclerView && v.isShown());
        assertNotNull("songs list", songs);
        assertTrue("song listed", waitFor(() -> {
            AppDriver.layout(root);
            return songs.getChildCount() > 0;
        }, 5000));
        songs.getChildAt(0).performClick();
        Host.runAll();
        assertTrue("the song plays", waitFor(() -> MusicService.player != null && MusicService.player.isPlayerPlaying(), 5000));

        // The renderer's address, as the user enters it in the sheet; Wi-Fi casting is a Pro job.
        MusicService.localDataBase.putString(CastSheetView.KEY_MANUAL_DLNA_IP, "127.0.0.1:" + renderer.ssdpPort());
        Constants.proActivated = true;

        // The user opens the cast sheet from the player.
        main.bigPlayerView.findViewById(R.id.np_cast).performClick();
        // Runs 50 ms of main-looper time so the sheet can open before it is searched for.
        idle();
        CastSheetView sheet = (CastSheetView) AppDriver.find(main.extraViewContainer,
                v -> v instanceof CastSheetView && v.isShown());
        assertNotNull("cast sheet", sheet);
        RecyclerView deviceList = sheet.findViewById(R.id.cast_sheet_list);
        final View[] row = new View[1];
        // Waits up to 15 s because the renderer is found through the manual address over the
        // network, not at once.
        assertTrue("renderer listed", waitFor(() -> {
            AppDriver.layout(root);
            row[0] = rowNamed(deviceList, "Test Renderer");
            return row[0] != null && deviceList.isShown();
        }, 15000));

        row[0].performClick();
        // The engine exists only after the row tap, so it is fetched here rather than earlier.
        CastEngine engine = CastEngine.peekInstance();
        assertTrue("casting", waitFor(() -> engine.getState() == CastEngine.SessionState.CASTING, 10000));
        assertTrue("renderer plays the stream", waitFor(() -> "PLAYING".equals(renderer.transportState())
                && renderer.bytesReceived() > 0 && renderer.format() != null, 10000));
        // Events are matched by prefix, so any port of the app's loopback HTTP stream satisfies
        // the SetAVTransportURI check.
        assertTrue("SetAVTransportURI and Play", has(renderer.events(), "SetAVTransportURI http://127.0.0.1:")
                && has(renderer.events(), "Play"));
        // Once the renderer plays, the local player must have stopped.
        assertFalse("local playback handed over", MusicService.player.isPlayerPlaying());

        // Seek: the user taps the middle of the player's seek bar.
        AppDriver.layout(root);
        SeekBar seekBar = main.bigPlayerView.findViewById(R.id.song_big_progress);
        assertTrue("the player shows the renderer's position", waitFor(() -> seekBar.getMax() > 0, 5000));
        // Half of the 30 s song is about 15 s. The prefix "Seek REL_TIME 0:00:1" matches any
        // target from 10 to 19 s, and the position check asks for at least 14000 ms.
        AppDriver.tap(seekBar, 0.5f);
        assertTrue("seek reaches the renderer", waitFor(() -> has(renderer.events(), "Seek REL_TIME 0:00:1"), 5000));
        assertTrue("renderer plays from there", waitFor(() -> renderer.positionMs() >= 14000, 5000));

        // Pause, then play again, from the player's play/pause button.
        View playPause = main.bigPlayerView.findViewById(R.id.carPlay_Button);
        // The same play/pause button toggles; the first click pauses and the second click below
        // resumes.
        playPause.performClick();
        assertTrue("pause reaches the renderer", waitFor(() -> "PAUSED_PLAYBACK".equals(renderer.transportState())
                && has(renderer.events(), "Pause at"), 5000));
        // Beyond the renderer's own state, the engine's isRemotePaused must also report the pause.
        assertTrue("the app knows the renderer paused", waitFor(engine::isRemotePaused, 2000));
        playPause.performClick();
        assertTrue("play reaches the renderer", waitFor(() -> "PLAYING".equals(renderer.transportState()), 5000));
        assertTrue("the app knows the renderer plays", waitFor(engine::isRemotePlaying, 2000));

        // Stop from the player's cast bar.
        View castBar = main.bigPlayerView.findViewById(R.id.cast_bar_container);
        assertEquals(View.VISIBLE, castBar.getVisibility());
        // The stop from the cast bar must end the session; IDLE is checked right after the
        // renderer reports STOPPED.
        main.bigPlayerView.findViewById(R.id.cast_bar_stop).performClick();
        assertTrue("stop reaches the renderer", waitFor(() -> "STOPPED".equals(renderer.transportState())
                && has(renderer.events(), "Stop at"), 5000));
        assertEquals(CastEngine.SessionState.IDLE, engine.getState());
        // The hand-back resumes local playback from the renderer's position, which was at least
        // 14000 ms after the seek.
        assertTrue("the phone plays on from the renderer's position", waitFor(() -> MusicService.player.isPlayerPlaying()
                && MusicService.player.getPlayedDuration() >= 14000, 5000));
    }

    // Returns true if any event starts with the given text; an empty list gives false.
    private static boolean has(List<String> events, String start) {
        for (String e : events) {
            if (e.startsWith(start)) return true;
        }
        return false;
    }

    // Advances the main looper by 50 ms of virtual time, running the tasks due in that span.
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    // Polls in real time, running the main looper and then sleeping 50 ms each round, so
    // background threads get wall-clock time while posted UI work still runs. One last check after
    // the deadline counts a condition that became true during the final sleep.
    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    // Looks only at the list's current child views, so a row not yet laid out gives null.
    // contentEquals compares the label's CharSequence with the name.
    static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.cast_device_name);
            if (label != null && name.contentEquals(label.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
