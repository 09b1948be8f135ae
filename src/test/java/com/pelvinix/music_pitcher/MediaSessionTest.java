/*
 * Checks the media notification and the media session while a song plays. The test reaches the
 * framework-level MediaSession.Callback by reflection into the support library's
 * MediaSessionCompat. Calling it goes the same way a press from a headset, the lock screen or a
 * car would, through the compat layer into the app. Each step is checked on three things: BASS's
 * channel state or the playing file, the playback state the session publishes, and the
 * notification's title.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.findRow;
import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import objects.Constants;

/** The media notification names the playing song; the media session's transport (headset, lock screen, car) drives playback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class MediaSessionTest {

    @Test
    public void notificationAndSessionTransport() throws Exception {
        // Thirty-second songs keep Juliet playing for the whole check, so it cannot end on its own
        // before the skip.
        Host.putSong("juliet.wav", "Juliet", "Anna Vale", "Sunrise", 30);
        Host.putSong("kilo.wav", "Kilo", "Anna Vale", "Sunrise", 30);
        Main main = startMain();
        findRow(main.getWindow().getDecorView(), "Juliet").performClick();
        waitFor("Juliet playing", () -> "juliet.wav".equals(playingFile()));

        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification names Juliet", () -> {
            // The app posts the notification under id 9. Until it is posted, getNotification
            // returns null and the wait keeps polling.
            Notification n = shadowOf(notifications).getNotification(9);
            return n != null && "Juliet".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        });

        // The session lives in a static on Constants, and it must exist once playback has started.
        assertNotNull(Constants.mediaSessionCompat);
        MediaControllerCompat controller = Constants.mediaSessionCompat.getController();
        waitFor("session metadata names Juliet", () -> "Juliet".equals(sessionTitle()));

        // What the system hands the session when a controller (headset, lock screen, car) presses pause.
        MediaSession.Callback system = systemCallback();
        system.onPause();
        // Pause has to show both in BASS's channel and in the state the controller reads.
        waitFor("paused from the session", () -> BASS.BASS_ChannelIsActive(AudioPlayer432.channel) == BASS.BASS_ACTIVE_PAUSED
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        system.onPlay();
        waitFor("playing from the session", () -> "juliet.wav".equals(playingFile())
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        system.onSkipToNext();
        // A skip from the session moves to the next row, Kilo.
        waitFor("next from the session", () -> "kilo.wav".equals(playingFile()));
        waitFor("notification names Kilo", () -> "Kilo".equals(String.valueOf(
                shadowOf(notifications).getNotification(9).extras.getCharSequence(Notification.EXTRA_TITLE))));
        waitFor("session metadata names Kilo", () -> "Kilo".equals(sessionTitle()));
    }

    /** The title in the metadata the session publishes (what the lock screen and the car show). */
    private static String sessionTitle() {
        try {
            // Reads the private fields mImpl and mMetadata of the support library. A renamed field
            // makes field throw, and that surfaces as an AssertionError.
            Object sessionImpl = field(MediaSessionCompat.class, "mImpl").get(Constants.mediaSessionCompat);
            MediaMetadataCompat metadata = (MediaMetadataCompat) field(sessionImpl.getClass(), "mMetadata").get(sessionImpl);
            return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared by that class itself, so the loop walks up
        // the superclasses. The nearest declaration wins.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The framework callback the app's MediaSessionCompat registered with its MediaSession. */
    static MediaSession.Callback systemCallback() throws Exception {
        Object sessionImpl = field(MediaSessionCompat.class, "mImpl").get(Constants.mediaSessionCompat);
        // getMethod finds public methods, including inherited ones.
        Method getCallback = sessionImpl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
        // mCallbackFwk is the framework callback that the compat callback registered with the
        // platform session.
        return (MediaSession.Callback) field(MediaSessionCompat.Callback.class, "mCallbackFwk").get(callback);
    }
}
