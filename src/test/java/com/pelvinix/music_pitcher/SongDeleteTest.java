/*
 * Deletes a song through its row menu and plays both answers on the device's consent screen,
 * checking the file, Main's list and the MediaStore provider each time. deleteAndAnswer drives the
 * flow: Main asks through an intent sender, and the test starts PermissionActivity from the intent
 * that sender produced. It then clicks a button on the activity's alert and passes its result code
 * back to Main under the same request code.
 */
package com.pelvinix.music_pitcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.android.providers.media.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.pelvinix.music_pitcher.LibraryUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Delete song": the device asks for consent; on "Deny" the song stays, on "Allow" it leaves the storage and the library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class SongDeleteTest {

    @Test
    public void deniedDeleteKeepsTheSongAndAllowedDeleteRemovesIt() throws Exception {
        // The File is kept so the test can check the storage itself, not only the lists.
        File morning = Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 2);
        Main main = start();

        deleteAndAnswer(main, "Morning Light", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(morning.exists());
        // Deny leaves the file, the main list and the provider rows unchanged.
        assertEquals(Arrays.asList("Morning Light", "River Song"), texts(main.mainPage, R.id.songTitle));
        assertEquals(Arrays.asList("Morning Light", "River Song"), providerTitles());

        deleteAndAnswer(main, "Morning Light", DialogInterface.BUTTON_POSITIVE);
        assertFalse(morning.exists());
        assertEquals(Arrays.asList("River Song"), texts(main.mainPage, R.id.songTitle));
        assertEquals(Arrays.asList("River Song"), providerTitles());
        // Opening the Sunrise album checks that the album's inner list dropped the song too.
        tap(main.albumsPage, "Sunrise", R.id.song_rl);
        assertEquals(Arrays.asList("River Song"), texts(main.getInnerContainerView(), R.id.songTitle));
    }

    /** The song's menu, "Delete song", OK; then the user's answer on the device's consent screen goes back to Main. */
    private static void deleteAndAnswer(Main main, String title, int button) throws Exception {
        tap(row(main.mainPage, title, R.id.song_rl).findViewById(R.id.more));
        choose("Delete song");
        tap(dialog().findViewById(R.id.ld_btn_yes));
        // Main must ask through an intent sender with request code 9632, the same code its result
        // is later delivered under.
        assertEquals(9632, shadowOf(main).getLastIntentSenderRequest().requestCode);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity consent = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Host.runAll();
        assertTrue(consent.isFinishing());
        // The result is passed to Main by hand with null data, so Main acts on the result code
        // alone.
        shadowOf(main).callOnActivityResult(9632, shadowOf(consent).getResultCode(), null);
        settle();
    }

    private static List<String> providerTitles() {
        List<String> titles = new ArrayList<>();
        // Queries the provider directly, sorted by title, so the check does not rely on the app's
        // own lists.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, null, null, MediaStore.Audio.Media.TITLE)) {
            while (c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }
}
