/*
 * Runs the whole cover and artist fill from the side menu in one test. Two songs are put on the
 * device first; then Main starts and Pro is turned on. The test checks that the larger song's
 * cover is stored as a file and embedded in the audio file itself, and that the artist's photo and
 * bio are cached. After "Done" rebuilds the screen, it fetches the smaller song's cover through
 * "Edit song info" and checks that the artist page shows the bio. assertPicture checks that a path
 * names a file that decodes as an image.
 */
package com.pelvinix.music_pitcher;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import managers.background.ArtistArtFetcher;
import objects.Constants;
import objects.Song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The album-cover and artist-photo jobs from the start: the side menu's "Art and artist info", "Fill now"
 * (a Pro feature: the test's own call sets Pro) stores the library's album covers (Last.fm album.getinfo
 * and its image host), also into the songs' files, and its artists' photos and bios (ArtistArtFetcher), from
 * the web stand-ins. A song the fill left out gets its album's cover through "Edit song info", "Get".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class ArtFillTest {

    @Test
    public void fillStoresCoversAndArtistPhotos() throws Exception {
        // Covers are looked up for songs over 1 MiB only: 70 s of 8 kHz 16-bit audio; the 5 s song is left out.
        Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 70);
        Host.putSong("salt_and_cedar.wav", "Salt and Cedar", "Anna Vale", "Tidewater", 5);
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        // The controller is kept so that screen.get() can return the activity again after "Done"
        // rebuilds the screen.
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        Host.runAll();
        Main main = screen.get();
        View root = main.getWindow().getDecorView();
        // Pro is set before the menu is opened, so the fill option is offered.
        Constants.proActivated = true;

        main.findViewById(R.id.more_button).performClick();
        // The menu is laid out before tapText searches it.
        AppDriver.settle(root);
        AppDriver.tapText(main.menuView, "Files");
        AppDriver.tapText(main.menuView, "Art and artist info");
        Dialog popup = ShadowDialog.getLatestDialog();
        // The dialog has its own window, which settle never lays out, so it is laid out here
        // before its button is searched for.
        AppDriver.layout(popup.getWindow().getDecorView());
        AppDriver.tapText(popup.getWindow().getDecorView(), "Fill now");
        // Both conditions are needed: the album search flag must be cleared and the artist extras
        // must be cached. The limit is 20 seconds.
        AppDriver.waitUntil(root, 20000, "the fill", () -> !Constants.searchingAlbums
                && ArtistArtFetcher.getCachedArtistExtras(main, "The Tunings") != null);

        Song song = MusicService.songsList.get(0);
        // Checking the title first makes sure index 0 is the large song.
        assertEquals("Night Drive", song.getTitle());
        assertPicture(song.getAlbumArtLink());
        // the cover went into the song's file as the picture itself, not as a link to the stored copy
        Artwork inFile = AudioFileIO.read(new File(song.getPath())).getTag().getFirstArtwork();
        // Not linked means the picture bytes are embedded in the tag; the next line compares them
        // byte for byte with the stored cover.
        assertFalse(inFile.isLinked());
        assertArrayEquals(Files.readAllBytes(new File(song.getAlbumArtLink()).toPath()), inFile.getBinaryData());
        String[] artist = ArtistArtFetcher.getCachedArtistExtras(main, "The Tunings");
        // Index 0 of the cached extras holds the photo's path and index 1 holds the bio.
        assertPicture(artist[0]);
        assertTrue(artist[1], artist[1].startsWith("The Tunings are a four-piece indie rock band"));

        // "Done" closes the summary and rebuilds the screen. The left-out song's "Edit song info", "Get" looks
        // its album's cover up online.
        AppDriver.waitUntil(root, 20000, "the fill's summary",
                () -> AppDriver.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Done") != null);
        AppDriver.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Done");
        LibraryUi.settle();
        // The activity is fetched again after the rebuild, and its new window is laid out before
        // any rows are looked up.
        Main again = screen.get();
        AppDriver.layout(again.getWindow().getDecorView());
        LibraryUi.tap(LibraryUi.row(again.mainPage, "Salt and Cedar", R.id.song_rl).findViewById(R.id.more));
        LibraryUi.choose("Edit song info");
        LibraryUi.tap(again.extraViewContainer.findViewById(R.id.download_album));
        Song small = MusicService.songsList.get(1);
        assertEquals("Salt and Cedar", small.getTitle());
        // The cover download runs in the background, so the test polls until a link is set.
        AppDriver.waitUntil(again.getWindow().getDecorView(), 20000, "the cover of Tidewater", () -> small.getAlbumArtLink() != null);
        assertPicture(small.getAlbumArtLink());

        // The artist's page shows the bio above the artist's songs
        LibraryUi.tap(again.artistsPage, "The Tunings", R.id.song_rl);
        ViewGroup bio = again.getInnerContainerView().findViewById(R.id.expand_text_view);
        assertTrue("the bio is shown", bio.isShown());
        assertTrue(((TextView) bio.getChildAt(0)).getText().toString().startsWith("The Tunings are a four-piece indie rock band"));
    }

    // inJustDecodeBounds reads only the image header; a positive width and height show that the
    // file decodes as a picture. A null path fails at the first check.
    private static void assertPicture(String path) {
        assertNotNull("a stored picture", path);
        assertTrue(path, new File(path).isFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertTrue(path + " is a picture", bounds.outWidth > 0 && bounds.outHeight > 0);
    }
}
