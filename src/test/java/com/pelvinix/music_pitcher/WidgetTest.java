/*
 * Adds a widget instance through Robolectric's ShadowAppWidgetManager, starts a song from the
 * list, and checks that the widget's views follow the player. The title and subtitle show the
 * playing song, the play button pauses and resumes the BASS channel, and the next button moves
 * both the player and the widget title to the second song. Starting, row lookup and polling come
 * from PlaybackTest, and every check polls with waitFor rather than asserting at once.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import managers.UI.MusicManagerWidget;

/** The home-screen widget shows the playing song and its buttons drive playback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class WidgetTest {

    @Test
    public void widgetShowsThePlayingSongAndPauses() throws Exception {
        Host.putSong("lima.wav", "Lima", "Anna Vale", "Sunrise", 30);
        Host.putSong("mike.wav", "Mike", "The Tunings", "Roads", 30);
        Main main = startMain();
        // The user puts the widget on the home screen.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Host.runAll comes before the row tap, so the work queued when the widget was added is
        // done before playback begins.
        int widget = widgets.createWidget(MusicManagerWidget.class, R.layout.widget_layout);
        Host.runAll();
        findRow(main.getWindow().getDecorView(), "Lima").performClick();
        waitFor("Lima playing", () -> "lima.wav".equals(playingFile()));
        waitFor("widget shows Lima", () -> {
            // The widget's views are looked up again on every poll rather than held, so each check
            // reads the latest update.
            TextView title = widgets.getViewFor(widget).findViewById(R.id.widget_title);
            TextView artist = widgets.getViewFor(widget).findViewById(R.id.widget_subtitle);
            return "Lima".contentEquals(title.getText()) && "Anna Vale".contentEquals(artist.getText());
        });

        // The widget's play/pause button pauses, and again plays on.
        widgets.getViewFor(widget).findViewById(R.id.widget_play).performClick();
        // Pause is read from the BASS channel state itself, by comparing AudioPlayer432.channel's
        // activity with BASS_ACTIVE_PAUSED.
        waitFor("paused from the widget", () -> BASS.BASS_ChannelIsActive(AudioPlayer432.channel) == BASS.BASS_ACTIVE_PAUSED);
        widgets.getViewFor(widget).findViewById(R.id.widget_play).performClick();
        waitFor("playing from the widget", () -> "lima.wav".equals(playingFile()));

        // Next from the widget: the widget follows the new song.
        widgets.getViewFor(widget).findViewById(R.id.widget_next).performClick();
        // Mike is the row after Lima. The condition holds only once both the player and the widget
        // title have moved to it.
        waitFor("widget shows the next song", () -> "mike.wav".equals(playingFile())
                && "Mike".contentEquals(((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_title)).getText()));
    }
}
