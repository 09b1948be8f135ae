/*
 * Seeds two WAVs, starts the host, gives MusicService a LocalDataBase, then runs
 * getAllMusicInDevice. It checks that MusicService.songsList and recentSongsList are filled from
 * the media rows and that the seeded song's fields come through.
 */
package managers.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvinix.music_pitcher.Host;
import com.pelvinix.music_pitcher.MusicService;

import java.io.File;

import managers.data.database.LocalDataBase;
import objects.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The library every page shows is read from MediaStore into MusicService's lists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.JobSchedulerWithWork.class)
public class SongsQueryManagerTest {

    @Test
    public void songsAreFilledFromTheMediaStoreRows() throws Exception {
        File morning = Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 2);
        Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 3);
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        // MusicService.localDataBase is a static field, so it is assigned here before
        // getAllMusicInDevice runs.
        MusicService.localDataBase = new LocalDataBase(app);

        SongsQueryManager.getAllMusicInDevice(app, true);

        assertEquals(2, MusicService.songsList.size());
        Song song = null;
        // The song is matched by path, so the list order does not matter; if no path matched, song
        // stays null and the next line fails.
        for (Song s : MusicService.songsList) if (s.getPath().equals(morning.getAbsolutePath())) song = s;
        assertEquals("Morning Light", song.getTitle());
        assertEquals("Anna Vale", song.getArtist());
        assertEquals("Sunrise", song.getAlbum());
        // A 2-second file comes back as the string "2000", in milliseconds.
        assertEquals("2000", song.getDur());
        assertEquals(2, MusicService.recentSongsList.size());
    }
}
