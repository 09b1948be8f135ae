/*
 * Finds, downloads, embeds and removes song cover art, and also saves edited song metadata, lyrics
 * and an override flag, parses XML and ICY radio replies, and builds file names for stored art.
 * startAlbumCoverScan filters the library with coverWanted, then for each remaining song tries
 * retrieveAlbumArtByAlbumId and then retrieveAlbumArtByTrackId, and passes the resulting URL to
 * saveAlbumArtToLocalIfNeeded. That method downloads the image, writes it into the media store and
 * the audio file's tag through saveAlbumArtToSong, and records the path in the static maps
 * albumArtPerSong and albumArtPerAlbumId. When the scan ends, songsAlbumArtSaveToDbTask writes
 * albumArtPerSong to the extras database and then sets it to null, so it has to be created again
 * before the next scan stores into it.
 */
package managers.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.UI.MediaBroadcastManager;
import managers.UI.PlayerUiHelper;
import managers.background.AlbumArtFetcher;
import managers.background.ArtFillMonitor;
import managers.background.NetworkHelper;
import managers.data.database.SongExtrasDatabase;
import managers.data.database.SongLyricsDatabase;
import managers.stream.StreamTagsHelper;

import objects.Constants;
import objects.CoverWanted;
import objects.LookupText;
import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.aiff.AiffTag;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.wav.WavTag;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import view.custom.MetaDataView;

public class SongsMetaDataHelper {

    private static String TAG = SongsMetaDataHelper.class.getName();
    /**
     * Cover file path per MediaStore album id, so that later songs of the same album reuse one
     * download without a web request. saveAlbumArtToLocalIfNeeded adds entries only for positive
     * album ids, and retrieveAlbumArtByAlbumId creates the map when it is null or empty.
     */
    public static Map<Long, String> albumArtPerAlbumId;
    /**
     * Cover path per song id, collected during a scan and read back to report each song to the
     * fill monitor. songsAlbumArtSaveToDbTask writes every entry to the database, then clears the
     * map and sets it to null, so code that puts into it needs a fresh map first.
     */
    public static Map<String, String> albumArtPerSong;
    /** Image extras per artist, keyed by the lowercase trimmed artist name. */
    public static Map<String, String[]> artistImagesMap;

    /**
     * Folds a name to one key, so " ABBA " and "abba" share the entry "abba". Locale.US keeps the
     * lowercasing independent of the device language. A null name maps to the empty string, so all
     * null names share a single key.
     */
    public static String getArtistImagesMapKey(String artistName) {
        if (artistName == null) return "";
        return artistName.trim().toLowerCase(Locale.US);
    }

    /**
     * Tries the folded key first and then the name exactly as given, so entries put into the map
     * directly under an unfolded name are still found. Returns null when the map does not exist
     * yet or the name is null.
     */
    public static String[] getArtistImageExtras(String artistName) {
        if (artistImagesMap == null || artistName == null) return null;
        String[] arr = artistImagesMap.get(getArtistImagesMapKey(artistName));
        return arr != null ? arr : artistImagesMap.get(artistName); // falls back to the unfolded key
    }

    public static void putArtistImageExtras(String artistName, String[] extras) {
        // The map is created on first write, so a lookup before any put returns null rather than
        // throwing.
        if (artistImagesMap == null) artistImagesMap = new HashMap<>();
        artistImagesMap.put(getArtistImagesMapKey(artistName), extras);
    }

    /**
     * Runs one full cover pass over the library. Constants.searchingAlbums is both the start
     * condition and the cancel flag: each loop checks it again, and the finally block clears it.
     * An empty library ends the monitor at once, and no database write happens in that case.
     */
    public static void startAlbumCoverScan(AlbumArtFetcher context) {
        Log.d(TAG, "startAlbumCoverScan");

        if (!(MusicService.songsList != null && MusicService.songsList.size() > 0)) {
            Constants.searchingAlbums = false;
            ArtFillMonitor.end(false);
            ArtFillMonitor.refresh();
            return;
        }

        // Becomes true only after the monitor has begun, so genre art fill starts only after a
        // real pass and not after the early return for offline or cancelled.
        boolean ranCovers = false;
        try {
            // This return still goes through the finally block below, so the flag is cleared, the
            // monitor is ended and any pending covers are saved even when the device is offline.
            if (!Constants.searchingAlbums
                    || NetworkHelper.isNetworkOffline(context)) {
                return;
            }
            // Scanning a copy keeps the two long loops independent of later changes to
            // MusicService.songsList while network calls run.
            ArrayList<Song> songListCopy = new ArrayList<>(MusicService.songsList);

            // Pre-filter to the songs that still need a cover, so the monitor's
            // total counts only the fetches that will actually be attempted.
            ArrayList<Song> songs = new ArrayList<>();
            // Caches Android art probes per album id for this pass only, so an album with twelve
            // tracks is probed once and the other eleven songs read the cached answer.
            HashMap<Long, Boolean> androidArtCache = new HashMap<>();
            for (Song s : songListCopy) {
                if (!Constants.searchingAlbums) {
                    break;
                }
                try {
                    // If checking one song throws, the error is printed and only that song is left
                    // out of the pass.
                    if (coverWanted(context, s, androidArtCache)) {
                        songs.add(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The monitor's total is the filtered count, so it matches the number of cover() calls
            // made in the loop below unless the loop is cancelled.
            ArtFillMonitor.begin(false, songs.size());
            ranCovers = true;
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                // Checked before every song, so cancelling or losing the network stops the pass
                // between songs and falls through to the finally block.
                if (!(Constants.searchingAlbums
                        && !NetworkHelper.isNetworkOffline(context))) {
                    break;
                }
                final File songFile = new File(song.getPath());
                // Only songs larger than 1 MB are looked up online
                if (songFile.length() > 1048576L) {
                    try {
                        // The web is queried only when both artist and album are non-null and
                        // differ, ignoring case, from Constants.songArtistDefaultValue. Album is
                        // compared against that same artist default. The other two branches only
                        // log which field was missing.
                        if (song.getArtist() != null
                                && !song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue)
                                && song.getAlbum() != null
                                && !song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                            // When an earlier song of this album already produced a cover, its
                            // path is copied to this song id and no request is sent.
                            if (song.getAlbumId() > 0
                                    && albumArtPerAlbumId != null
                                    && albumArtPerAlbumId.size() > 0) {
                                if (albumArtPerAlbumId.containsKey(song.getAlbumId())) {
                                    Log.d(TAG, "retrieveAlbumArtByAlbumId: by existing album id");
                                    albumArtPerSong.put(song.getId(), albumArtPerAlbumId.get(song.getAlbumId()));
                                    albumArtPerAlbumId.put(song.getAlbumId(), albumArtPerAlbumId.get(song.getAlbumId()));
                                } else {
                                    // The generated name is the file name the download is stored
                                    // under. The album lookup runs first, and the track lookup
                                    // runs only when the album lookup returns no URL.
                                    String ignorefilepath = generateAlbumArtFileName(song, false);
                                    String artUrl = retrieveAlbumArtByAlbumId(
                                            context, song, ignorefilepath);
                                    if (artUrl == null) {
                                        artUrl = retrieveAlbumArtByTrackId(context, song, ignorefilepath);
                                    }
                                    // On success this call also records the stored path in both
                                    // maps, which is what the monitor report below reads.
                                    saveAlbumArtToLocalIfNeeded(context, song, ignorefilepath, artUrl);
                                }
                            } else {
                                // This branch runs when there is no album id or no album cache
                                // yet. retrieveAlbumArtByAlbumId creates the cache in that case,
                                // so later songs can take the reuse path above.
                                String ignorefilepath = generateAlbumArtFileName(song, false);
                                String artUrl = retrieveAlbumArtByAlbumId(
                                        context, song, ignorefilepath);
                                if (artUrl == null) {
                                    artUrl = retrieveAlbumArtByTrackId(context, song, ignorefilepath);
                                }
                                saveAlbumArtToLocalIfNeeded(context, song, ignorefilepath, artUrl);
                            }
                        } else if (song.getArtist() != null
                                && !song.getArtist().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                            if (song.getAlbum() == null
                                    || song.getAlbum().equalsIgnoreCase(Constants.songArtistDefaultValue)) {
                                Log.d(TAG, song.getTitle());
                                Log.d(TAG, "album null");
                            }
                        } else {
                            Log.d(TAG, song.getTitle());
                            Log.d(TAG, "artist null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Advance the fill monitor after each song
                String coverPath = albumArtPerSong != null
                        ? albumArtPerSong.get(song.getId()) : null;
                ArtFillMonitor.cover(song.getAlbum(), song.getArtist(), coverPath,
                        coverPath != null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                Log.d(TAG, "Finished");
                // Clearing the flag here covers every exit: normal end, cancellation, offline and
                // exceptions.
                Constants.searchingAlbums = false;
                if (ranCovers) {
                    GenreArtFill.startIfWanted(context);
                }
                // Passing null as the single path to the save call below makes its final broadcast
                // carry "FINISHED".
                ArtFillMonitor.end(false);
                // Persist the album covers to the DB, then mark them saved
                songsAlbumArtSaveToDbTask(context, null, true);
                ArtFillMonitor.markCoversSaved();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does this song still need a cover fetched? True when the song is web-eligible
     * (real artist/album), its linked cover does not resolve, and its Android album
     * art doesn't load. Android art lookups are cached per album id.
     */
    static boolean coverWanted(Context context, Song song,
                                       Map<Long, Boolean> androidArtCache) {
        // A missing file has length 0, and that 0 is the size passed to CoverWanted.wanted.
        long fileBytes = new File(song.getPath()).length();
        if (!CoverWanted.wanted(song.getArtist(), song.getAlbum(),
                Constants.songArtistDefaultValue, fileBytes, false, false)) {
            return false;
        }
        String link = song.getCleanAlbumArt();
        // A link counts as resolving only when it is a local, non-empty regular file. Any link
        // starting with "http" counts as not resolving.
        boolean linkCoverResolves = link != null && !link.startsWith("http")
                && new File(link).isFile() && new File(link).length() > 0;
        // Without a local database the default image is null, and linkIsCover decides without it.
        String defaultImage = MusicService.localDataBase != null
                ? MusicService.localDataBase.getString("default_image") : null;
        if (CoverWanted.linkIsCover(link, defaultImage, linkCoverResolves)) {
            return false; // the cover is already there
        }
        long albumId = song.getAlbumId();
        boolean androidArt = false;
        // Album ids of 0 or below skip the Android probe, leaving androidArt false, so such songs
        // are wanted whenever the checks above pass.
        if (albumId > 0) {
            Boolean cached = androidArtCache.get(albumId);
            if (cached == null) {
                cached = StorageHelper.albumArtLoadsForId(context, albumId);
                androidArtCache.put(albumId, cached);
            }
            androidArt = cached;
        }
        Log.d(TAG, "coverWanted " + song.getTitle() + ": link " + link
                + " file " + linkCoverResolves + " android " + androidArt);
        // The song is wanted only when Android's own album art for it does not load.
        return !androidArt;
    }

    /**
     * Returns true if any one of the three art sources is non-null, checked as display object,
     * then path, then Uri. A non-null empty path also counts as art. Any exception, including a
     * null song, gives false.
     */
    public static boolean checkIfArtExists(Song song) {
        try {
            String songTitle = song.getTitle();
            Object song_album_art_bitmap = song.getCleanAlbumArtForDisplay();
            String song_album_art_link = song.getCleanAlbumArt(); //Path
            Uri song_album_art_uri = song.getCleanAlbumArtUri(); //Uri

            Log.d(TAG, "checkIfArtExists song: " + songTitle);
            Log.d(TAG, "checkIfArtExists 1: " + song_album_art_bitmap);
            Log.d(TAG, "checkIfArtExists 2: " + song_album_art_link);
            Log.d(TAG, "checkIfArtExists 3: " + song_album_art_uri);

            if (song_album_art_bitmap != null)
                return true;
            else if (song_album_art_link != null)
                return true;
            else
                return song_album_art_uri != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the cached path for the song's album id without a request when one exists. Otherwise
     * it sends album.getinfo with the cleaned artist and album and returns the largest image URL
     * in the reply. A null return means an empty reply, no image, or an exception such as a null
     * album name.
     */
    public static String retrieveAlbumArtByAlbumId(Context context, Song song, String filename) {
        try {
            if (song.getAlbumId() > 0
                    && albumArtPerAlbumId != null
                    && albumArtPerAlbumId.size() > 0) {
                if (albumArtPerAlbumId.containsKey(song.getAlbumId())) {
                    Log.d(TAG, "retrieveAlbumArtByAlbumId: by existing album id");
                    String artUrl = albumArtPerAlbumId.get(song.getAlbumId());
                    return artUrl;
                }
            } else {
                // Creating the map here means the puts in saveAlbumArtToLocalIfNeeded have a map
                // to write into.
                albumArtPerAlbumId = new HashMap<>();
            }

            String trackName = LookupText.cleanLibraryTitle(
                    song.getTitle(), song.getArtist());
            Log.d(TAG, "retrieveAlbumArtByAlbumId: trackName = " + trackName);
            String albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByAlbumId: albumName = " + albumName);
            String artistName = LookupText.cleanArtist(song.getArtist());
            Log.d(TAG, "retrieveAlbumArtByAlbumId: artistName = " + artistName);

            //Removing brackets and its content (if any). Ex. Album [Something]
            String tempString = albumName.replaceAll("\\[.*?\\]", "");
            // If cleanTitle returns empty, the bracket-stripped text is used, and if that is empty
            // too, the raw album trimmed. For "[Live]" the stripped text is "", so the query falls
            // back to "[Live]" instead of sending an empty album.
            tempString = tempString.trim();
            String cleanedAlbum = LookupText.cleanTitle(tempString);
            if (cleanedAlbum.isEmpty())
                cleanedAlbum = tempString.isEmpty() ? song.getAlbum().trim() : tempString;
            albumName = cleanedAlbum;
            Log.d(TAG, "retrieveAlbumArtByAlbumId: new albumName = " + albumName);

            // Artist and album are URL-encoded, so "AC/DC" is sent as "AC%2FDC" and spaces become
            // "+".
            String api_key_album_getInfo =
                    "https://ws.audioscrobbler.com/2.0/?" + "method=album.getinfo" +
                            "&api_key=" + "YOUR_LASTFM_API_KEY" +
                            "&autocorrect=" + URLEncoder.encode("1", "UTF-8") +
                            "&artist=" + URLEncoder.encode(artistName, "UTF-8") +
                            "&album=" + URLEncoder.encode(albumName, "UTF-8");

            XmlHelper helper = new XmlHelper();
            String xml = helper.getXmlFromUrl(context, api_key_album_getInfo);

            // A null or empty reply is logged and ends in null, so the caller moves on to the
            // track lookup.
            if (xml != null && xml.length() > 0) {
                return getAlbumArtUrlFromXml(helper, xml);
            } else {
                Log.d(TAG, "xml null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same cleaning and reply handling as the album lookup, but the request is track.getinfo by
     * cleaned title and artist. It never reads or writes the album cache, so it always costs a
     * request.
     */
    public static String retrieveAlbumArtByTrackId(Context context, Song song, String filename) {
        try {
            // Same metadata cleaning as the album lookup
            String trackName = LookupText.cleanLibraryTitle(
                    song.getTitle(), song.getArtist());
            Log.d(TAG, "retrieveAlbumArtByTrackId: trackName = " + trackName);
            String albumName = song.getAlbum();
            Log.d(TAG, "retrieveAlbumArtByTrackId: albumName = " + albumName);
            String artistName = LookupText.cleanArtist(song.getArtist());
            Log.d(TAG, "retrieveAlbumArtByTrackId: artistName = " + artistName);

            //Removing brackets and its content (if any). Ex. Album [Something]
            String tempString = albumName.replaceAll("\\[.*?\\]", "");
            tempString = tempString.trim();
            String cleanedAlbum = LookupText.cleanTitle(tempString);
            // Same fallback as the album lookup: cleaned text, then bracket-stripped text, then
            // the raw album trimmed.
            if (cleanedAlbum.isEmpty())
                cleanedAlbum = tempString.isEmpty() ? song.getAlbum().trim() : tempString;
            albumName = cleanedAlbum;
            Log.d(TAG, "retrieveAlbumArtByTrackId: new albumName = " + albumName);

            String api_key_track_getInfo =
                    "https://ws.audioscrobbler.com/2.0/?" + "method=track.getinfo" +
                            "&api_key=" + "YOUR_LASTFM_API_KEY" +
                            "&autocorrect=" + URLEncoder.encode("1", "UTF-8") +
                            "&track=" + URLEncoder.encode(trackName, "UTF-8") +
                            "&artist=" + URLEncoder.encode(artistName, "UTF-8");

            XmlHelper helper = new XmlHelper();
            String xml = helper.getXmlFromUrl(context, api_key_track_getInfo);
            if (xml != null && xml.length() > 0) {
                String albumArtUrl = getAlbumArtUrlFromXml(helper, xml);
                Log.d(TAG, "albumArtUrl: " + albumArtUrl);
                return albumArtUrl;
            } else {
                Log.d(TAG, "xml null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects image elements at any depth, then scans them once per size from largest to
     * smallest, so the first non-empty URL of the largest size present wins. With only "medium"
     * and "large" images in the reply, the "large" URL is returned. Returns null when no image has
     * text or parsing fails.
     */
    private static String getAlbumArtUrlFromXml(XmlHelper helper, String xml) {
        try {
            NodeList nl = helper.getDomElement(xml).getElementsByTagName("image");

            String[] sizeTags = new String[]{"mega", "extralarge", "large", "medium", "small"};
            for (String sizeTag : sizeTags) {
                for (int j = 0; j < nl.getLength(); j++) {
                    Element e = (Element) nl.item(j);
                    Log.d(TAG, "retrieveAlbumArtByAlbumId: Size = " + e.getAttribute("size") + " = " + helper.getElementValue(e));
                    String tempUrl;

                    if (e.getAttribute("size").contentEquals(sizeTag)) {
                        tempUrl = helper.getElementValue(e);
                        if (tempUrl != null && tempUrl.length() > 0) {
                            return tempUrl;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads url to storage under filepath, embeds that file in the song's media store entry
     * and tag, and records the path in both maps. Returns the stored path. It returns null when
     * the URL is not accepted as an image, when the download yields no path, or when something
     * throws before the maps are updated.
     */
    public static String saveAlbumArtToLocalIfNeeded(Context context, final Song song, String filepath, String url) {
        try {
            Log.d(TAG, "saveAlbumArtToLocalIfNeeded");
            String internalPath = null;

            if (song != null && StorageHelper.isLegitImageFile(url)) {
                try {
                    internalPath = StorageHelper.saveOnlineImageToStorage(context, url, filepath);
                    if (internalPath == null) {
                        Log.d(TAG, "internalPath: " + internalPath);
                        return null;
                    } else
                        Log.d(TAG, "internalPath: " + internalPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (url.length() > 0) {

                    AudioFile f = null;
                    Tag tag = null;
                    // A read failure leaves f and tag null, and saveAlbumArtToSong then tries to
                    // read the file itself.
                    try {
                        f = AudioFileIO.read(new File(song.getPath()));
                        tag = getAudioTag(f, song.getPath());
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    try {
                        saveAlbumArtToSong(context, song, internalPath, tag, f);
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                    // albumArtPerSong has to be non-null here. albumArtPerAlbumId is updated only
                    // for positive album ids, which keeps id 0 from sharing one cover across
                    // unrelated songs.
                    albumArtPerSong.put(song.getId(), internalPath);
                    if (song.getAlbumId() > 0)
                        albumArtPerAlbumId.put(song.getAlbumId(), internalPath);

                    return internalPath;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads a cover for one song and broadcasts the stored path to the UI. The broadcast
     * carries null when url is null or the save returns null. No broadcast is sent when the save
     * throws. songId is used only for logging.
     */
    public static void saveSongAlbumArtFromURLTask(Context context, final String songId, String url, String filepath) {
        Log.d(TAG, "getSongAlbumArtFromURLTask: " + songId);
        try {
            if (url == null) {
                MediaBroadcastManager.artSearchUIBroadcast(context, null);
                return;
            }
            if (albumArtPerSong == null) {
                albumArtPerSong = new HashMap<>();
            }

            String result = StorageHelper.saveOnlineImageToStorage(context, url, filepath);
            MediaBroadcastManager.artSearchUIBroadcast(context, result);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every song-to-cover entry in one transaction, reloads MusicService.songsExtrasMap
     * through the same connection, then broadcasts when notify is set.
     */
    public static void songsAlbumArtSaveToDbTask(Context context, String singleSongArtPath, boolean notify) {
        Log.d(TAG, "songsAlbumArtSaveToDbTask");

        try {
            final SongExtrasDatabase localDataBase = SongExtrasDatabase.getInstance(context, 3);
            SQLiteDatabase db = localDataBase.getWritableDatabase();
            db.beginTransaction();
            try {
                Log.d(TAG, "songsAlbumArtSaveToDbTask albumArtPerSong: " + albumArtPerSong.size());
                // Both lists are copied from one HashMap with no change in between, so they
                // iterate in the same order and index i of each belongs to one entry.
                final LinkedList<String> keys = new LinkedList<>(albumArtPerSong.keySet());
                final LinkedList<String> values = new LinkedList<>(albumArtPerSong.values());

                for (int i = 0; i < keys.size(); i++) {
                    String songId = keys.get(i);
                    String songAlbumArt = values.get(i);
                    Log.d(TAG, "songsAlbumArtSaveToDbTask songId: " + songId);
                    Log.d(TAG, "songsAlbumArtSaveToDbTask songAlbumArt: " + songAlbumArt);
                    localDataBase.insertSongArt(songId, songAlbumArt, db);
                }
                // Clearing and nulling the map marks these covers as saved. An insert that throws
                // skips this step, keeps the map, and the rows written before it are still
                // committed below.
                albumArtPerSong.clear();
                albumArtPerSong = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Reading inside the open transaction on the same connection lets the reload see
                // the rows just inserted.
                MusicService.songsExtrasMap = localDataBase.getAllExtras(db);
                db.setTransactionSuccessful();
                db.endTransaction();
                Log.d(TAG, "endSongsExtraDatabase (local) endTransaction");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null single path means a whole scan finished, so the UI receives "FINISHED".
            // Otherwise it receives that path.
            if (notify)
                MediaBroadcastManager.artSearchUIBroadcast(context, singleSongArtPath == null ? "FINISHED" : singleSongArtPath);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the album's art row in the media store, points the song object at the new file,
     * requests a rescan of both files, then embeds the image bytes in the audio file's tag and
     * writes it. Each stage catches its own errors, so a failed media store step still lets the
     * tag write run. Failures of the tag write are dropped without a log. The albumArt argument is
     * returned whether or not the writes succeed.
     */
    public static String saveAlbumArtToSong(Context context, Song song, String albumArt, Tag tag, AudioFile f) {

        try {
            Log.d(TAG, "New Album Art location - " + albumArt);
            try {
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                // Deleting first leaves at most one art row for this album id once the insert
                // below runs.
                context.getContentResolver().delete(ContentUris.withAppendedId(sArtworkUri, song.getAlbumId()), null, null);
                ContentValues values = new ContentValues();
                values.put("album_id", song.getAlbumId());
                values.put("_data", albumArt);

                Uri newArtUri = context.getContentResolver().insert(sArtworkUri, values);
                Log.d(TAG, "New Album Art in Content Resolver - " + newArtUri.getPath());
                MusicService.invalidateAutoAlbumArtProbe(song.getAlbumId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Both held images are cleared and only the link is set, so the song object keeps
                // nothing of the old picture.
                song.setAlbumArtForDisplay(null);
                song.setAlbumArtBitmap(null);
                song.setAlbumArtLink(albumArt);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                updateMediaStore(context, albumArt);
                updateMediaStore(context, song.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The file and tag are read here only when the caller did not pass them.
            if (f == null)
                f = AudioFileIO.read(new File(song.getPath()));
            if (tag == null) {
                tag = getAudioTag(f, song.getPath());
            }
            try {
                // Removing the old artwork first means the file ends up with the single new
                // picture. If the removal fails, the new image is still written.
                tag.deleteArtworkField();
            } catch (Exception e) {
                e.printStackTrace();
            }
            RandomAccessFile image = new RandomAccessFile(albumArt, "r");
            Log.d(TAG, "New Album Art - " + image.length());

            AndroidArtwork art = AndroidArtwork.createArtworkFromFile(new File(albumArt));
            art.setDescription(song.getTitle());
            art.setImageUrl(albumArt);

            // The whole image is read into memory, and the int cast limits this to files under 2
            // GB.
            byte[] bytes = new byte[(int) image.length()];
            image.readFully(bytes);
            art.setBinaryData(bytes);

            tag.setField(art);
            f.setTag(tag);
            f.commit();
            AudioFileIO.write(f);
            Log.d(TAG, "AlbumArt saved " + albumArt);
        } catch (Exception e) {
        }
        try {
            Log.d(TAG, "AlbumArt saved " + albumArt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return albumArt;
    }

    /**
     * Reverses saveAlbumArtToSong. It drops the media store art row for non-zero album ids,
     * deletes the local cover file, strips artwork from the tag, resets the song's fields and
     * requests a rescan. A failed tag write is dropped without a log, and the field reset still
     * runs.
     */
    public static void removeAlbumArtFromSong(Context context, Song song, Tag tag, AudioFile f) {

        try {
            Log.d(TAG, "Remove Album Art");
            try {
                if (song.getAlbumId() != 0) {
                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    context.getContentResolver().delete(ContentUris.withAppendedId(sArtworkUri, song.getAlbumId()), null, null);
                    MusicService.invalidateAutoAlbumArtProbe(song.getAlbumId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Links containing "http" are never deleted. When a default image is configured, a
                // link equal to it is kept, so removing art from one song cannot delete the shared
                // default picture.
                if (song.getAlbumArtLink() != null && !song.getAlbumArtLink().contains("http")) {
                    if (MusicService.localDataBase.getString("default_image") != null
                            && MusicService.localDataBase.getString("default_image").length() > 0) {
                        if (!song.getAlbumArtLink().equals(MusicService.localDataBase.getString("default_image"))) {
                            File albumArt = new File(song.getAlbumArtLink());
                            albumArt.delete();
                        }
                    } else {
                        File albumArt = new File(song.getAlbumArtLink());
                        albumArt.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (f == null)
                    f = AudioFileIO.read(new File(song.getPath()));
                if (tag == null) {
                    tag = getAudioTag(f, song.getPath());
                }
                tag.deleteArtworkField();
                f.setTag(tag);
                f.commit();
                AudioFileIO.write(f);
            } catch (Exception e) {
            }
            song.setAlbumArtForDisplay(null);
            song.setAlbumArtBitmap(null);
            // The link becomes the empty string, not null, after removal.
            song.setAlbumArtLink("");
            updateMediaStore(context, song.getPath());
            Log.d(TAG, "AlbumArt removed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateMediaStore(Context context, String filepath) {
        try {
            Intent media = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            final File audio_file = new File(filepath);
            final Uri audio_uri = Uri.fromFile(audio_file);
            media.setData(audio_uri);
            context.sendBroadcast(media);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans only paths the media store does not know yet, through both the broadcast and
     * MediaScannerConnection. The refresh flag only adds a log line when the scan completes.
     */
    public static void notifyMediaScanner(Context context, String filepath, final boolean refresh) {
        try {
            if (!SongsQueryManager.checkIfSongPathExistsInDevice(context, filepath)) {
                Log.e("notifyMediaScanner", filepath);
                updateMediaStore(context, filepath);
                MediaScannerConnection.scanFile(context,
                        new String[]{filepath},
                        Constants.mediaExtensionsMimeArgs,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.e("notifyMediaScanner", path + " - complete");
                                if (refresh) {
                                    Log.d(TAG, "onFileCreated audio file rescanned");
                                }
                            }
                        }
                );
            } else
                Log.e("notifyMediaScanner", "already in media store");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only ASCII letters and spaces, so "Track 01 - Intro!" becomes "Track   Intro" with
     * three spaces. Accented letters are removed too. A null input throws inside the try and is
     * returned as null.
     */
    public static String getOnlyStrings(String s) {
        try {
            Pattern pattern = Pattern.compile("[^a-z A-Z]");
            Matcher matcher = pattern.matcher(s);
            String number = matcher.replaceAll("");
            return number;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns the text between <Lyric> and </Lyric>. 7 and 10 are the lengths of the opening tags,
     * which are skipped. A missing tag makes substring throw and the result is "". Because the
     * <LyricUrl> parse runs inside the same try, a reply without it also returns "". A null answer
     * gives "".
     */
    public static String parseLyricsAnswer(String ans) {
        String result = "";
        String url = "";

        try {
            if (ans != null) {
                result = ans.substring(ans.indexOf("<Lyric>") + 7, ans.indexOf("</Lyric>"));
                url = ans.substring(ans.indexOf("<LyricUrl>") + 10, ans.indexOf("</LyricUrl>"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        Log.d("Parsed Lyrics", result);

        return result;
    }

    /**
     * Splits on ';' and keeps only pieces of the exact form key='value' whose key is letters only.
     * For "StreamTitle='A - B';StreamUrl='';" the result maps StreamTitle to "A - B" and StreamUrl
     * to "". A value containing ';' or a quote is split apart and that key is dropped. Null input
     * returns null.
     */
    public static Map<String, String> parseMetadata(String metadatastring) {
        try {
            Map<String, String> metadata = new HashMap<>();

            String[] arrSplit = metadatastring.split(";");
            Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$");
            for (String s : arrSplit) {
                Matcher m = p.matcher(s);
                if (m.find()) {
                    metadata.put(m.group(1), m.group(2));
                }
            }
            return metadata;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Flips the song's 432 override and stores the new state as the media row's BOOKMARK text. The
     * row is looked up under getAudioMediaUri first, then under MEDIA_CONTENT_URI when the first
     * cursor is null or empty. The id is appended to whichever Uri found it.
     */
    public static void updateSongOverride(final Context context, Song song) {
        Cursor idCursor = null;
        try {
            String[] rowToSelect = {MediaStore.Audio.Media._ID};
            Uri mediaContentUri = StorageHelper.getAudioMediaUri();
            //STEP 1
            idCursor = SongsQueryManager.getSpecificSongCursor(context, mediaContentUri, rowToSelect, song.getPath());
            if (idCursor == null) {
                mediaContentUri = StorageHelper.MEDIA_CONTENT_URI;
                //STEP 2
                idCursor = SongsQueryManager.getSpecificSongCursor(context, mediaContentUri, rowToSelect, song.getPath());
            } else if (idCursor.getCount() == 0) {
                mediaContentUri = StorageHelper.MEDIA_CONTENT_URI;
                //STEP 2
                idCursor = SongsQueryManager.getSpecificSongCursor(context, mediaContentUri, rowToSelect, song.getPath());
            }
            // With no media row, the method returns before touching the song's flag, so the object
            // and the store stay in step.
            if (idCursor == null) {
                return;
            }
            if (idCursor.getCount() == 0) {
                idCursor.close();
                return;
            }
            idCursor.moveToFirst();
            int id = idCursor.getInt(idCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            idCursor.close();
            Uri newUri = ContentUris.withAppendedId(mediaContentUri, id);
            ContentValues values2 = new ContentValues();
            if (song.isOverride432()) {
                values2.put(MediaStore.Audio.Media.BOOKMARK, "DONT_OVERRIDE_432");
                song.setOverride432(false);
                try {
                    // A toast is shown only when the toggled song is the one selected to play. A
                    // failing toast does not stop the update.
                    if (Constants.selectedSongToPlay != null &&
                            song.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                        PlayerUiHelper.showSpecialToast(context,
                                context.getString(R.string.toast_bypass_off,
                                        PlayerUiHelper.getActiveTuningLabel(context)),
                                Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                values2.put(MediaStore.Audio.Media.BOOKMARK, "OVERRIDE_432");
                song.setOverride432(true);
                try {
                    if (Constants.selectedSongToPlay != null &&
                            song.getId().equalsIgnoreCase(Constants.selectedSongToPlay.getId())) {
                        PlayerUiHelper.showSpecialToast(context,
                                context.getString(R.string.toast_bypass_on,
                                        PlayerUiHelper.getActiveTuningLabel(context)),
                                Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            context.getContentResolver().update(newUri, values2, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (idCursor != null)
                idCursor.close();
        }
    }

    /**
     * Saves the user's edits only to the extras database, keeping the song's current art link. The
     * media store and the file are not changed. The in-memory extras for this id are refreshed
     * inside the transaction, then hideMeta is called. An exception before that point skips
     * hideMeta.
     */
    public static void updateSongMetaData(final MetaDataView metaDataView, Song song,
                                          String name, String artist, String album, String genre, String track) {
        try {
            Log.e(TAG, "updateSongMetaData: " + song.getPath());
            final SongExtrasDatabase localDataBase = SongExtrasDatabase.getInstance(metaDataView.getContext(), 3);
            SQLiteDatabase db = localDataBase.getWritableDatabase();
            db.beginTransaction();
            localDataBase.createSongExtra(song.getId(), name,
                    artist, album, track, song.getAlbumArtLink(), genre, db);
            try {
                MusicService.songsExtrasMap.put(song.getId(),
                        localDataBase.getAllExtrasFromId(song.getId(), db));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
                Log.d(TAG, "endSongsExtraDatabase (local) endTransaction");
            } catch (Exception e) {
                e.printStackTrace();
            }
            metaDataView.hideMeta();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one artist, album and genre to every song while keeping each song's own title, track
     * number and art link in the extras database. For each song the media row, looked up only
     * under getAudioMediaUri, is marked pending and then unmarked, and the file is passed to
     * notifyMediaScanner.
     */
    public static void updateSongsMetaData(final MetaDataView metaDataView, LinkedList<Song> songs, String artist, String album, String genre) {
        try {
            Log.e(TAG, "updateSongsMetaData: " + songs.size());
            final SongExtrasDatabase localDataBase = SongExtrasDatabase.getInstance(metaDataView.getContext(), 3);
            SQLiteDatabase db = localDataBase.getWritableDatabase();
            db.beginTransaction();
            for (Song song : songs) {
                localDataBase.createSongExtra(song.getId(), song.getTitle(),
                        artist, album, String.valueOf(song.getNumber()), song.getAlbumArtLink(), genre, db);
                try {
                    MusicService.songsExtrasMap.put(song.getId(),
                            localDataBase.getAllExtrasFromId(song.getId(), db));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    Log.d(TAG, "endSongsExtraDatabase (local) endTransaction");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ContentResolver resolver = metaDataView.getContext().getApplicationContext().getContentResolver();
                try {
                    Uri mediaContentUri = StorageHelper.getAudioMediaUri();
                    ContentValues values2 = new ContentValues();
                    String[] rowToSelect = {MediaStore.Audio.Media._ID};
                    values2.put(MediaStore.Audio.Media.IS_PENDING, 1);

                    //STEP 1
                    Cursor idCursor = SongsQueryManager.getSpecificSongCursor(metaDataView.getContext(), mediaContentUri, rowToSelect, song.getPath());
                    // A missing row skips only this song; the remaining songs and hideMeta
                    // still run.
                    if (idCursor == null)
                        continue;
                    if (idCursor.getCount() == 0) {
                        idCursor.close();
                        continue;
                    }
                    idCursor.moveToFirst();
                    int id = idCursor.getInt(idCursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    idCursor.close();
                    Uri newUri = ContentUris.withAppendedId(mediaContentUri, id);
                    resolver.update(newUri, values2, null, null); //setting pending flag
                    values2.put(MediaStore.Audio.Media.TITLE, song.getTitle());
                    values2.put(MediaStore.Audio.Media.ARTIST, artist);
                    values2.put(MediaStore.Audio.Media.ALBUM, album);
                    values2.put(MediaStore.Audio.Media.GENRE, genre);
                    values2.put(MediaStore.Audio.Media.TRACK, song.getNumber());
                    values2.clear();

                    values2.put(MediaStore.Audio.Media.IS_PENDING, 0);
                    resolver.update(newUri, values2, null, null);
                    notifyMediaScanner(metaDataView.getContext(), song.getPath(), false);
                    Log.e(TAG, "Meta saved with alternative: " + song.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            metaDataView.hideMeta();
        } catch (Exception e) {
            e.printStackTrace();
            // The view is hidden even after a failure, as long as it is not null.
            if (metaDataView != null)
                metaDataView.hideMeta();
        }
    }

    /**
     * Stores lyrics keyed by song id in the lyrics database. A failure is only printed.
     */
    public static void updateSongLyrics(final Context context, Song song, String lyrics) {
        try {
            Log.e(TAG, "Meta saved with alternative: " + song.getPath());
            SongLyricsDatabase localDataBase = SongLyricsDatabase.getInstance(context);
            localDataBase.createSongExtra(song.getId(), lyrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's existing tag. When it has none, it returns a new empty tag for the
     * extension: mp3, wav, flac, mp4 or m4a, or aiff, matched ignoring case. Any other extension,
     * such as "aif", gives null, as does any exception. The new tag is not attached to f here;
     * callers do that with setTag.
     */
    public static Tag getAudioTag(AudioFile f, String path) {
        try {
            String extension = StorageHelper.getExtension(path);
            Tag tag = f.getTag();

            if (tag == null) {
                if (extension.equalsIgnoreCase("mp3"))
                    tag = new ID3v24Tag();
                if (extension.equalsIgnoreCase("wav"))
                    tag = new WavTag(WavOptions.READ_ID3_UNLESS_ONLY_INFO_AND_SYNC);
                if (extension.equalsIgnoreCase("flac"))
                    tag = new FlacTag();
                if (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("m4a"))
                    tag = new Mp4Tag();
                if (extension.equalsIgnoreCase("aiff"))
                    tag = new AiffTag();
            }
            return tag;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String generateAlbumArtFileName(Song song, boolean hirez) {
        String fileExtension = ".jpg";
        if (hirez)
            fileExtension = ".png";
        // Each listed character is replaced. For example, "A: B" becomes "A__B".
        String track = song.getTitle().replaceAll("[;\\/:*?\"<>|& ']", "_");
        String albumName = song.getAlbum().replaceAll("[;\\/:*?\"<>|& ']", "_");
        String artist = song.getArtist().replaceAll("[;\\/:*?\"<>|& ']", "_");

        // Parts are joined with '&' as title, album, artist. Since '&' was replaced inside each
        // part, the two separators are the only ones left. Title "Hey Jude", album "Past Masters",
        // artist "The Beatles" gives "albumart_Hey_Jude&Past_Masters&The_Beatles.jpg". A null
        // title, album or artist throws.
        String fileName = "albumart_" + track + "&" + albumName + "&" + artist + fileExtension;

        // The character class above does not include a backslash, so backslashes are replaced
        // here.
        fileName = fileName.replaceAll("\\\\", "_");
        fileName = fileName.replaceAll("/", "_");
        return fileName;
    }

    /**
     * Same sanitizing as the album art name: "Guns N' Roses" with hirez true gives
     * "artistart_Guns_N__Roses.png".
     */
    public static String generateArtistArtFileName(String artistName, boolean hirez) {
        String fileExtension = ".jpg";
        if (hirez)
            fileExtension = ".png";
        artistName = artistName.replaceAll("[;\\/:*?\"<>|& ']", "_");
        String fileName = "artistart_" + artistName + fileExtension;
        fileName = fileName.replaceAll("\\\\", "_");
        fileName = fileName.replaceAll("/", "_");
        return fileName;
    }

    /**
     * Pull-parses a reply whose root must be <metadata>. It returns the id attribute of the first
     * <release-group> in the first <release-group-list>. It returns null when the list's count is
     * 0, no group is found, or parsing fails, including a missing count attribute, which makes
     * parseInt throw. The stream is closed in the finally block on every path.
     */
    public static String getMBIDForRArtistRelease(InputStream stream) {
        String rid = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "metadata");
            // At this level each child of <metadata> other than the list is skipped whole, so the
            // loop ends at </metadata>.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                Log.i("Parser", name);
                // Starts by looking for the desired tags
                if (name.equals("release-group-list")) {
                    parser.require(XmlPullParser.START_TAG, null, "release-group-list");
                    int count = Integer.parseInt(parser.getAttributeValue("", "count"));
                    if (count == 0) {
                        return null;
                    }
                    String tagName = parser.getName();
                    Log.i("Parser", tagName);
                    // Start tags other than <release-group> are skipped with all their children,
                    // so nested elements cannot be mistaken for a group.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            String tname = parser.getName();
                            Log.i("Parser", tname);
                            continue;
                        }
                        String name2 = parser.getName();
                        Log.i("Parser", name2);
                        // Starts by looking for the desired tags
                        if (name2.equals("release-group")) {
                            rid = parser.getAttributeValue("", "id");
                            Log.i("ReleaseGroupID", rid);
                            break;
                        }
                        skip(parser);
                    }
                    // Only the first list is read. The outer loop stops once it has been handled.
                    break;
                } else {
                    skip(parser);
                }
            }
        } catch (Exception e) {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rid;
    }

    /**
     * Consumes the current element and everything inside it. depth counts open tags: starting at
     * <a> in <a><b/></a>, depth goes 1, 2, 1, 0 and stops after </a>. It has to be called while
     * positioned on a START_TAG.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Creates a temporary .lrc file from LRC lyrics data
     * @param context Application context for accessing cache directory
     * @param song Song object containing metadata
     * @param lrcData LRC content string
     * @return File object pointing to the temporary .lrc file, or null if creation fails
     */
    public static File createTempLRCFile(Context context, Song song, String lrcData) {
        FileWriter fileWriter = null;

        try {
            // Generate filename from song title, sanitize special characters
            String sanitizedTitle = song.getTitle().replaceAll("[^a-zA-Z0-9]", "_");

            // Create file in app's cache directory
            File tempFile = File.createTempFile(sanitizedTitle, ".lrc", context.getCacheDir());

            // Write LRC data to file
            fileWriter = new FileWriter(tempFile);
            fileWriter.write(lrcData);
            fileWriter.flush();

            // Mark for deletion on exit
            tempFile.deleteOnExit();

            Log.d(TAG, "Created temp LRC file: " + tempFile.getAbsolutePath());
            Log.d(TAG, "Created temp LRC file: " + tempFile.length());

            return tempFile;

        } catch (IOException e) {
            Log.e(TAG, "Error creating temp LRC file: " + e.getMessage());
            return null;

        } finally {
            // Ensure writer is closed
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing writer: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Replaces every "432" in the resource text with "528" only when whichPitch equals LOVE's
     * value. Other values return the text unchanged, so "Play at 432 Hz" becomes "Play at 528 Hz"
     * only in that mode.
     */
    private static String getStringByVersion(Context context, int id) {
        String value = context.getString(id);
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                value = value.replaceAll("432", "528");
            }
        }
        return value;
    }

    /**
     * ICY (SHOUTcast/Icecast) live metadata for radio streams, requested with the
     * Icy-MetaData: 1 header and explicit connect/read timeouts.
     */
    public static class parseRadioStreamData {
        /**
         * Limits the blocking calls: 8 s to connect and 10 s for each read, so an unresponsive
         * station fails with an exception instead of blocking the caller.
         */
        private static final int ICY_CONNECT_TIMEOUT_MS = 8000;
        private static final int ICY_READ_TIMEOUT_MS = 10000;
        protected URL streamUrl;
        /**
         * Holds the last parsed tags. setStreamUrl resets it, so each request starts from null.
         */
        private Map<String, String> metadata = null;
        private InputStream stream;
        /**
         * Fields default to empty strings, so callers get "" rather than null when a station sends
         * no tags.
         */
        public static class TrackData {
            public String artist = "";
            public String title = "";
            public String imageUrl = "";
        }

        /**
         * Fetches one metadata block from the stream, splits StreamTitle into artist and title,
         * and takes imageUrl from StreamUrl, trimmed. Fields stay "" when there is no metaint
         * header or no tags. An exception returns whatever was filled before it.
         */
        public TrackData getTrackDetails(URL radioStreamUrl) {
            TrackData trackData = new TrackData();
            setStreamUrl(radioStreamUrl);
            try {
                metadata = executeToFetchData();
                if (metadata != null) {
                    String streamTitle = "";
                    for (String key : metadata.keySet()) {
                        Log.d(TAG, "MetaData Key: " + key);
                    }

                    if (metadata != null && metadata.containsKey("StreamTitle")) {
                        streamTitle = metadata.get("StreamTitle");
                    }
                    if (!TextUtils.isEmpty(streamTitle)) {

                        StreamTagsHelper.TrackInfo trackInfo =
                                StreamTagsHelper.splitStreamTitle(streamTitle);
                        // Only non-empty parts overwrite the defaults, so a title with no artist
                        // part leaves artist "".
                        if (trackInfo.artist.length() > 0)
                            trackData.artist = trackInfo.artist;
                        if (trackInfo.title.length() > 0)
                            trackData.title = trackInfo.title;
                    }
                    if (metadata != null && metadata.containsKey("StreamUrl")) {
                        trackData.imageUrl = metadata.get("StreamUrl").trim();
                        Log.d(TAG, "trackData.imageUrl: " + trackData.imageUrl);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return trackData;
        }

        /**
         * Reads the ICY stream byte by byte. After metaInt audio bytes comes one length byte,
         * whose value times 16 gives the metadata length, followed by that many metadata bytes. It
         * returns null when the header is missing, empty or 0. An exception returns the metadata
         * field, which is null unless parsing already finished.
         */
        private Map<String, String> executeToFetchData() throws IOException {
            try {
                //Open connection
                URLConnection urlConnection = streamUrl.openConnection();
                urlConnection.setConnectTimeout(ICY_CONNECT_TIMEOUT_MS);
                urlConnection.setReadTimeout(ICY_READ_TIMEOUT_MS);

                //ask meta data
                urlConnection.setRequestProperty("Icy-MetaData", "1");
                urlConnection.connect();

                Map<String, List<String>> headers = urlConnection.getHeaderFields();
                stream = urlConnection.getInputStream();

                //Get meta data interval
                int metaInt = 0;
                if (headers.containsKey("icy-metaint")) {
                    List<String> myList = headers.get("icy-metaint");
                    if (myList != null) {
                        if (myList.size() > 0) {
                            // A non-numeric header makes parseInt throw, which ends in the catch
                            // below.
                            metaInt = Integer.parseInt(headers.get("icy-metaint").get(0));
                            //Read meta data
                            if (metaInt == 0) return null;
                            else {
                                StringBuilder metadataBuffer = new StringBuilder();
                                int data;
                                int bytes_before_metadata = 0;
                                // The length byte is at most 255, and 255 × 16 = 4080. This
                                // starting value only matters before the length byte is read.
                                int metadata_length = 4080; //4080 is max length for icy metadata
                                int firstIterationPosition = metaInt + 1;
                                while ((data = stream.read()) != -1) {

                                    bytes_before_metadata++;

                                    // With metaint 16000, byte 16001 is the length byte. A value
                                    // of 3 gives 48, so bytes 16002 to 16049 are collected and the
                                    // read stops at 16049.
                                    if (bytes_before_metadata == firstIterationPosition) {
                                        metadata_length = data * 16;
                                    }

                                    if (bytes_before_metadata > firstIterationPosition && bytes_before_metadata <= firstIterationPosition + metadata_length) {
                                        // Zero bytes pad the block to a multiple of 16 and are
                                        // dropped. Each other byte becomes the char with the same
                                        // code value.
                                        if (data != 0) {
                                            // Append the data to the buffer
                                            metadataBuffer.append((char) data);
                                        }
                                    }

                                    if (bytes_before_metadata > metaInt + metadata_length) {
                                        break;
                                    }
                                }
                                //parse stream tags and write the results
                                metadata = parseMetadata(metadataBuffer.toString());
                                stream.close();
                            }
                        } else return null;
                    } else return null;
                } else return null;
            } catch (Exception ex) {
                if (ex.equals(null))
                    Log.e("Error", ex.getMessage());
            } finally {
                if (stream != null)
                    stream.close();
            }
            return metadata;
        }

        /**
         * Clearing metadata here means a request on a new URL cannot return the previous station's
         * tags.
         */
        public void setStreamUrl(URL streamUrl) {
            metadata = null;
            this.streamUrl = streamUrl;
        }
    }
}
