/*
 * Fills in missing album covers in the background. It takes a snapshot of the shared
 * MusicService.songsList and looks at the first 50 songs. For each file over 1 MiB that has no art
 * but has a real artist and album, it asks Last.fm through album.getinfo and then, if that finds
 * nothing, through track.getinfo. An image URL is picked from the XML reply, saved to storage and
 * attached to the song. The shared Constants.searchingAlbums flag and the network state gate the
 * scan before it starts and again before each song. At the end the flag is cleared, "FINISHED" is
 * broadcast to the UI and stopSelf is called.
 */
package managers.other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import managers.UI.ImagesHelper;
import managers.UI.MediaBroadcastManager;
import managers.background.NetworkHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.XmlHelper;

import objects.Constants;
import objects.Song;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlbumCoversAutoFind extends MyServiceImpl2 {

    /**
     * Fully qualified class name, used as the log tag for every message this class writes.
     */
    public static String TAG = AlbumCoversAutoFind.class.getName();
    /**
     * Job identifier passed along with every enqueueWork call made for this class.
     */
    public static final int JOB_ID = 432;
    /**
     * Set true once the loop reaches its first song and false in the finishing block. onHandleWork
     * skips starting a new scan while it is true.
     */
    private boolean isRunning = false;

    /**
     * Entry point for callers. The intent's contents are never read; onHandleWork only needs it to
     * be non-null.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AlbumCoversAutoFind.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent does nothing: no folders are created, no scan runs and no broadcast is
        // sent.
        if (intent == null) return;
        try {
            // Runs on every handled intent, even one that is then skipped because a scan is
            // already running.
            StorageHelper.createFoldersIfNeeded(AlbumCoversAutoFind.this);
            if (!isRunning) {
                startAlbumCoverScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /////// album art auto fill in
    public void startAlbumCoverScan() {
        Log.d(TAG, "startAlbumCoverScan");

        // A null or empty list returns here, before the finishing block. In that case
        // searchingAlbums stays as it was, no FINISHED broadcast is sent and stopSelf is not
        // called.
        if (MusicService.songsList == null || MusicService.songsList.size() <= 0) return;


        // Per-session cap on songs examined. The loop always starts at index 0, so with 120 songs
        // only indices 0 to 49 are ever looked at.
        int songAlbumArtSearchAttemptsPerSession = 50;


        try {

            if (Constants.searchingAlbums &&
                    !NetworkHelper.isNetworkOffline(AlbumCoversAutoFind.this)) {

                // Iterates over a copy, so changes to the shared list during the scan cannot shift
                // indices or throw a concurrent modification error here.
                List<Song> songsListToScan = new ArrayList<>(MusicService.songsList);
                // For example, 8 songs gives 8 iterations and 300 songs gives 50.
                int songsToScan = Math.min(songAlbumArtSearchAttemptsPerSession, songsListToScan.size());
                for (int i = 0; i < songsToScan; i++) {

                    isRunning = true;

                    Song song = songsListToScan.get(i);

                    // Rechecked before every song, so clearing searchingAlbums or losing the
                    // network stops the scan at the next song and still reaches the finishing
                    // block.
                    if (!Constants.searchingAlbums ||
                            NetworkHelper.isNetworkOffline(AlbumCoversAutoFind.this)) {
                        break;
                    }

                    File file = new File(song.getPath());
                    long lengthInBytes = file.length();
                    // The threshold is 1,048,576 bytes, so a 900 KB file is skipped. File.length
                    // returns 0 for a path that does not exist, so missing files are skipped too.
                    if (lengthInBytes > (1024 * 1024)) {
                        try {
                            boolean artExists = checkIfArtExists(song);
                            Log.d(TAG, "art exists? " + artExists);

                            // A lookup happens only with no existing art and a non-default artist
                            // and album. Both fields are compared against
                            // Constants.songArtistDefaultValue, case-insensitively.
                            if (!artExists &&
                                    song.getArtist() != null &&
                                    !song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue) &&
                                    song.getAlbum() != null &&
                                    !song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)) {

                                // The name returned here is the destination name that the
                                // downloaded image is saved under.
                                String songAlbumArt = SongsMetaDataHelper.generateAlbumArtFileName(song, false);

                                // try to get using album id
                                boolean result = retrieveAlbumArtByAlbumId(song, songAlbumArt);

                                // try to get using track
                                if (!result) {
                                    // Reached only when the album lookup reported no usable image
                                    // URL.
                                    retrieveAlbumArtByTrackId(song, songAlbumArt);
                                }
                            } else if (song.getArtist() == null ||
                                    song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                                Log.d(TAG, song.getTitle());
                                Log.d(TAG, "artist null");
                            } else if (song.getAlbum() == null ||
                                    song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                                Log.d(TAG, song.getTitle());
                                Log.d(TAG, "album null");
                            } else if (artExists) {
                                Log.d(TAG, song.getTitle());
                                Log.d(TAG, "art exists");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether the loop finished, broke early or threw, so the flag is always reset once a
        // scan gets past the empty-list check.
        try {
            Log.d(TAG, "Finished");
            isRunning = false;
            // Clearing the shared flag means a later scan does nothing unless something sets
            // searchingAlbums to true again.
            Constants.searchingAlbums = false;
            songsAlbumArtSaveToDbTask(true);
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if any one of the three art fields is non-null. If reading them throws, the result
     * stays false and the song is treated as lacking art.
     */
    private boolean checkIfArtExists(Song song) {
        boolean result = false;
        try {
            String songTitle = song.getTitle();
            Object cleanAlbumArtForDisplay = song.getCleanAlbumArtForDisplay();
            String cleanAlbumArt = song.getCleanAlbumArt();
            Uri cleanAlbumArtUri = song.getCleanAlbumArtUri();
            Log.d(TAG, "checkIfArtExists song: " + songTitle);
            Log.d(TAG, "checkIfArtExists 1: " + cleanAlbumArtForDisplay);
            Log.d(TAG, "checkIfArtExists 2: " + cleanAlbumArt);
            Log.d(TAG, "checkIfArtExists 3: " + cleanAlbumArtUri);

            if (cleanAlbumArtForDisplay != null) {
                result = true;
            } else if (cleanAlbumArt != null) {
                result = true;
            } else if (cleanAlbumArtUri != null) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Queries Last.fm album.getinfo with the cleaned album name and the artist. Errors are logged
     * only; returns whether an album image was found.
     */
    public boolean retrieveAlbumArtByAlbumId(Song song, String songAlbumArt) {
        try {
            String trackName = song.getTitle();
            // Remove stuff between brackets
            trackName = trackName.replaceAll("\\[.*?\\]", "").trim();
            trackName = SongsMetaDataHelper.getOnlyStrings(trackName);
            Log.d(TAG, "retrieveAlbumArtByAlbumId: trackName = " + trackName);

            String albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByAlbumId: albumName = " + albumName);

            String artistName = song.getArtist();
            Log.d(TAG, "retrieveAlbumArtByAlbumId: artistName = " + artistName);


            String newAlbumName = albumName;
            // Remove stuff between brackets
            newAlbumName = newAlbumName.replaceAll("\\[.*?\\]", "").trim();
            newAlbumName = SongsMetaDataHelper.getOnlyStrings(newAlbumName);
            Log.d(TAG, "retrieveAlbumArtByAlbumId: new albumName = " + newAlbumName);


            // Values are URL-encoded as UTF-8, so a space becomes "+" and "AC/DC" becomes
            // "AC%2FDC" without breaking the query. The caller has already ensured artist and
            // album are non-null.
            String albumUrl = "https://ws.audioscrobbler.com/2.0/?" +
                    "method=album.getinfo" +
                    "&api_key=" + "YOUR_LASTFM_API_KEY" +
                    "&autocorrect=" + URLEncoder.encode("1", "UTF-8") +
                    "&artist=" + URLEncoder.encode(artistName, "UTF-8") +
                    "&album=" + URLEncoder.encode(newAlbumName, "UTF-8");

            XmlHelper xmlHelper = new XmlHelper();
            String xml = xmlHelper.getXmlFromUrl(AlbumCoversAutoFind.this, albumUrl);
            // A null or empty reply skips parsing and falls through to return false.
            if (xml != null && xml.length() > 0) {
                String url = getAlbumArtUrlFromXml(xmlHelper, xml);
                saveAlbumArtToLocalIfNeeded(song, songAlbumArt, url);
                // The result comes from checking the chosen URL itself, not from whether the
                // download and save succeeded.
                return StorageHelper.isLegitImageFile(url);
            } else {
                Log.d(TAG, "xml null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same cleaning as the album lookup, but the query uses the cleaned title and artist. No
     * result is returned, so the caller does not learn whether it worked.
     */
    public void retrieveAlbumArtByTrackId(Song song, String songAlbumArt) {
        try {
            String trackName = song.getTitle();
            // Remove stuff between brackets
            trackName = trackName.replaceAll("\\[.*?\\]", "").trim();
            trackName = SongsMetaDataHelper.getOnlyStrings(trackName);
            Log.d(TAG, "retrieveAlbumArtByArtistId: trackName = " + trackName);

            String albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByArtistId: albumName = " + albumName);

            String artistName = song.getArtist();
            Log.d(TAG, "retrieveAlbumArtByArtistId: artistName = " + artistName);


            String newAlbumName = albumName;
            // Remove stuff between brackets
            newAlbumName = newAlbumName.replaceAll("\\[.*?\\]", "").trim();
            newAlbumName = SongsMetaDataHelper.getOnlyStrings(newAlbumName);
            Log.d(TAG, "retrieveAlbumArtByArtistId: new albumName = " + newAlbumName);


            String albumUrl = "https://ws.audioscrobbler.com/2.0/?" +
                    "method=track.getinfo" +
                    "&api_key=" + "YOUR_LASTFM_API_KEY" +
                    "&autocorrect=" + URLEncoder.encode("1", "UTF-8") +
                    "&track=" + URLEncoder.encode(trackName, "UTF-8") +
                    "&artist=" + URLEncoder.encode(artistName, "UTF-8");

            XmlHelper xmlHelper = new XmlHelper();
            String xml = xmlHelper.getXmlFromUrl(AlbumCoversAutoFind.this, albumUrl);
            if (xml != null && xml.length() > 0) {
                String url = getAlbumArtUrlFromXml(xmlHelper, xml);
                saveAlbumArtToLocalIfNeeded(song, songAlbumArt, url);
            } else {
                Log.d(TAG, "xml null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes up to three passes over every image element in document order and returns the first
     * whose size is "medium", then "large", then "small". A reply listing small, large and medium
     * returns the medium URL. An image with no size attribute yields an empty string and never
     * matches. Returns null if nothing matches or parsing throws.
     */
    private String getAlbumArtUrlFromXml(XmlHelper xmlHelper, String xml) {
        try {
            NodeList nl = xmlHelper.getDomElement(xml).getElementsByTagName("image");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e2 = (Element) nl.item(i);
                String size = e2.getAttribute("size");
                String image = xmlHelper.getElementValue(e2);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + size + " = " + image);
                if (size.contentEquals("medium")) {
                    return image;
                }
            }

            for (int i = 0; i < nl.getLength(); i++) {
                Element e2 = (Element) nl.item(i);
                String size = e2.getAttribute("size");
                String image = xmlHelper.getElementValue(e2);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + size + " = " + image);
                if (size.contentEquals("large")) {
                    return image;
                }
            }
            for (int i = 0; i < nl.getLength(); i++) {
                Element e2 = (Element) nl.item(i);
                String size = e2.getAttribute("size");
                String image = xmlHelper.getElementValue(e2);
                Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + size + " = " + image);
                if (size.contentEquals("small")) {
                    return image;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stops silently when the song is null or the URL fails the image-file check. Errors from
     * saving and attaching are printed and swallowed.
     */
    private void saveAlbumArtToLocalIfNeeded(final Song song, String songAlbumArt, String url) {
        try {
            Log.d(TAG, "saveAlbumArtToLocalIfNeeded");
            if (song == null ||
                    !StorageHelper.isLegitImageFile(url)) return;
            try {
                // Downloads the image into storage under the generated art name. A null path means
                // nothing is attached.
                String internalPath = StorageHelper.saveOnlineImageToStorage(AlbumCoversAutoFind.this, url, songAlbumArt);
                if (internalPath == null) {
                    return;
                }
                Log.d(TAG, "internalPath: " + internalPath);
                // A non-empty saved path is attached to the song directly.
                if (internalPath.length() > 0) {
                    saveAlbumArtFromUrl(song, internalPath);
                } else {
                    Bitmap internalImage = ImagesHelper.loadImageFromStorage(internalPath);
                    if (internalImage == null) {
                        return;
                    }
                    String externalPath = StorageHelper.saveLocalImageToStorage(songAlbumArt, internalImage);
                    if (externalPath == null) {
                        return;
                    }
                    Log.d(TAG, "externalPath: " + externalPath);
                    if (externalPath.length() > 0) {
                        saveAlbumArtFromUrl(song, externalPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards against an empty path again, then passes the path to
     * SongsMetaDataHelper.saveAlbumArtToSong with its last two arguments null.
     */
    private void saveAlbumArtFromUrl(final Song song, String externalPath) {
        try {

            if (externalPath.length() > 0) {
                Log.d(TAG, "saveAlbumArtFromUrl");
                SongsMetaDataHelper.saveAlbumArtToSong(
                        AlbumCoversAutoFind.this,
                        song,
                        externalPath,
                        null,
                        null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sends the "FINISHED" broadcast when asked. The scan's finishing block always passes
     * true.
     */
    public void songsAlbumArtSaveToDbTask(boolean sendBroadcastToUI) {
        Log.d(TAG, "songsAlbumArtSaveToDbTask");
        if (sendBroadcastToUI) {
            MediaBroadcastManager.artSearchUIBroadcast(this, "FINISHED");
        }
    }
}
