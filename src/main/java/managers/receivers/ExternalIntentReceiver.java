/*
 * Routes an external intent to the screen whose Constants.TYPE_FRAGMENT value sits in the
 * Constants.EXTERNAL_INTENT_ACTION int extra. Main is held weakly and handed unchanged to each
 * IntentManager or PlayerUiHelper route. Every exception is printed and swallowed, so a malformed
 * intent never reaches the caller.
 */
package managers.receivers;

import android.content.Intent;
import android.util.Log;

import com.pelvinix.music_pitcher.Main;

import java.lang.ref.WeakReference;

import managers.UI.PlayerUiHelper;
import managers.other.IntentManager;

import objects.Constants;
import objects.Song;

/**
 * Opens in Main what an intent carrying Constants.EXTERNAL_INTENT_ACTION points at. The extra
 * holds the Constants.TYPE_FRAGMENT value of the screen to open; the item comes from the extras
 * IntentManager reads ("album_id", "artist", "genre", "playlist_id", "song_id" or "song_path").
 */
public class ExternalIntentReceiver {
    public static String TAG = "managers.receivers.ExternalIntentReceiver";

    public static void handleExternalIntent(final WeakReference<Main> mainWeakReference, Intent intent) {
        try {
            // A missing extra reads as -1 and is compared against the same values as any other
            // number.
            int type = intent.getIntExtra(Constants.EXTERNAL_INTENT_ACTION, -1);
            Log.d(TAG, "handleExternalIntent: " + type);

            if (type == Constants.TYPE_FRAGMENT.ALBUMS_INNER.getValue()) {
                IntentManager.goAlbum(mainWeakReference, intent);
            } else if (type == Constants.TYPE_FRAGMENT.ARTISTS_INNER.getValue() || type == Constants.TYPE_FRAGMENT.ARTISTS_ALBUMS_INNER.getValue()) {
                IntentManager.goArtist(mainWeakReference, intent);
            } else if (type == Constants.TYPE_FRAGMENT.GENRES_INNER.getValue()) {
                IntentManager.goGenre(mainWeakReference, intent);
            } else if (type == Constants.TYPE_FRAGMENT.PLAYLISTS_INNER.getValue()) {
                IntentManager.goPlaylist(mainWeakReference, intent, false);
            } else if (type == Constants.TYPE_FRAGMENT.ALL_SONGS.getValue()) {
                Song song = IntentManager.getSong(intent);
                // If no song can be resolved from the extras, nothing opens and nothing is logged.
                if (song != null) {
                    PlayerUiHelper.goSelectedSongInAllSongs(mainWeakReference, song);
                }
            } else {
                Log.d(TAG, "unknown external intent");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
