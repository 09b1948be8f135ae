/*
 * Connects a MediaBrowserCompat to MusicService, the way a car head unit does. It walks the browse
 * tree from "root" through the tabs to the song list, then asks the session callback to play one
 * song. A second connection, with the recent hint, must offer exactly that song. One subscription
 * callback records each parent's children in a map keyed by parent id, and waitFor polls until the
 * expected key arrives.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.PlaybackTest.playingFile;
import static com.pelvinix.music_pitcher.PlaybackTest.startMain;
import static com.pelvinix.music_pitcher.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Android Auto browses the library through MusicService as a media browser service, and plays what it picks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class AutoBrowseTest {

    @Test
    public void browserBrowsesTheLibraryAndPlaysASong() throws Exception {
        Host.putSong("november.wav", "November", "Anna Vale", "Sunrise", 30);
        Host.putSong("oscar.wav", "Oscar", "The Tunings", "Roads", 30);
        startMain();

        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read.
        boolean[] connected = new boolean[1];
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }
                }, null);
        browser.connect();
        waitFor("browser connected", () -> connected[0]);
        // A browser that connects without hints gets the normal "root".
        assertEquals("root", browser.getRoot());

        Map<String, List<MediaItem>> loaded = new HashMap<>();
        MediaBrowserCompat.SubscriptionCallback collect = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                loaded.put(parentId, children);
            }
        };
        browser.subscribe("root", collect);
        waitFor("root children", () -> loaded.containsKey("root"));
        List<String> tabs = ids(loaded.get("root"));
        assertTrue(tabs.toString(), tabs.contains("tab/playlists") && tabs.contains("tab/albums") && tabs.contains("tab/artists"));

        browser.subscribe("tab/playlists", collect);
        waitFor("playlists tab", () -> loaded.containsKey("tab/playlists"));
        // The all-songs entry comes first in the playlists tab.
        assertEquals("tab/all_songs", loaded.get("tab/playlists").get(0).getMediaId());

        browser.subscribe("tab/all_songs", collect);
        waitFor("all songs", () -> loaded.containsKey("tab/all_songs"));
        List<MediaItem> songs = loaded.get("tab/all_songs");
        List<String> titles = new ArrayList<>();
        for (MediaItem item : songs) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
            // Every song item must be playable, so a car can start it directly.
            assertTrue(item.isPlayable());
        }
        assertEquals(List.of("November", "Oscar"), titles);

        browser.subscribe("tab/albums", collect);
        waitFor("albums tab", () -> loaded.containsKey("tab/albums"));
        // The two songs are on different albums, so the albums tab lists two entries.
        assertEquals(2, loaded.get("tab/albums").size());

        // The car plays the song the driver picks.
        MediaItem oscar = songs.get(1);
        // Calls the session callback directly with the media id from the browse list and no
        // extras, as the system does when the driver picks an item.
        MediaSessionTest.systemCallback().onPlayFromMediaId(oscar.getMediaId(), null);
        waitFor("Oscar playing", () -> "oscar.wav".equals(playingFile()));
        // The first browser is released before the second connects with different hints.
        browser.disconnect();

        // The system's playback resumption asks for the recent root: it holds the song last played.
        Bundle hints = new Bundle();
        // EXTRA_RECENT asks the service for the root used to resume playback; the test expects
        // "recent_root".
        hints.putBoolean(MediaBrowserServiceCompat.BrowserRoot.EXTRA_RECENT, true);
        boolean[] recentConnected = new boolean[1];
        MediaBrowserCompat recent = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        recentConnected[0] = true;
                    }
                }, hints);
        recent.connect();
        waitFor("recent browser connected", () -> recentConnected[0]);
        assertEquals("recent_root", recent.getRoot());
        recent.subscribe("recent_root", collect);
        waitFor("recent children", () -> loaded.containsKey("recent_root"));
        // The recent root holds exactly one item, and the next line checks that it is the song
        // just played.
        assertEquals(1, loaded.get("recent_root").size());
        assertEquals(oscar.getMediaId(), loaded.get("recent_root").get(0).getMediaId());
        recent.disconnect();
    }

    // Collects the media ids in list order, so the tab check can use contains.
    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }
}
