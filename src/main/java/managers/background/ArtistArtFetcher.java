/*
 * Builds and serves a per-artist cache of an art file path and a biography, kept in the artist
 * extras database and mirrored into SongsMetaDataHelper.artistImagesMap. The queued job enters
 * through onHandleWork and searchArtistAlbumArtTask, which walk every library artist and keep
 * complete entries. When auto-fetch is on, that walk fills missing art from the artist lookup
 * server and then MusicBrainz with Cover Art Archive, fills missing bios from that server or
 * last.fm, and reports progress to ArtFillMonitor. Static helpers fetch, save or remove one
 * artist's art, reload the whole cache, or read cached bios and missing fields. Database work is
 * bracketed by beginArtistsExtraDatabase and endArtistExtraDatabase on one shared static
 * connection, and most writers finish with a UI broadcast.
 */
package managers.background;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.MyServiceImpl2;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import managers.UI.ArtInfoPopup;
import managers.UI.MediaBroadcastManager;
import managers.data.ArrayHelper;
import managers.data.ArtistMetaLookup;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.database.ArtistsInfoDatabase;

import objects.ArtFill;
import objects.ArtistMeta;
import objects.Constants;
import objects.LookupText;
import objects.Song;

import org.json.JSONObject;

/**
 * The database handles are static, so the queued job and every static helper share one connection
 * and its transaction state.
 */
public class ArtistArtFetcher extends MyServiceImpl2 {

    private static String TAG = "managers.background.ArtistArtFetcher";
    /**
     * Set lazily by beginArtistsExtraDatabase; stays null until the first begin call, and every
     * method that reads it calls begin first.
     */
    public static ArtistsInfoDatabase artistsInfoDatabase;
    /**
     * Writable connection taken from the helper above; begin replaces it when it has been closed.
     */
    public static SQLiteDatabase artistsSqLiteDatabase;

    /**
     * Job id passed with each enqueue of this class.
     */
    public static final int JOB_ID = 370;

    /**
     * Exceptions from enqueueing are printed and swallowed, so callers get no sign that the work
     * was not queued.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, ArtistArtFetcher.class, JOB_ID, work);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Work runs only when the int extra equals the ARTIST_ALBUM_ART_SEARCH value; a missing key or
     * any other value, including the -1 default, does nothing.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            if(intent.hasExtra("inner_artist_art_callback_action")){
                Log.d(TAG, "ArtistArtFetcher intent has extra: inner_artist_art_callback_action");
                int intentExtraCommand = intent.getIntExtra("inner_artist_art_callback_action", -1);
                Log.d(TAG, "ArtistArtFetcher intentExtraCommand: " + intentExtraCommand);
                if(intentExtraCommand == Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH.getValue()){
                    searchArtistAlbumArtTask();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Think of this another way of fetchSingleArtistArtOnline to populate artistimages-database, aside from user input
     * Basically the same api calls fetchSingleArtistArtOnline would make from clicking on artist art
     */
    public void searchArtistAlbumArtTask(){
        Log.d(TAG, "searchArtistAlbumArtTask");
        // Opens the shared connection and a transaction before the loop reads stored extras.
        beginArtistsExtraDatabase(this);
        LinkedList<String> artistNames = ArrayHelper.createArtistNamesList();
        // The map is replaced rather than cleared, so only artists handled in this run get
        // entries; with auto-fetch off, artists whose art or bio is incomplete get none.
        SongsMetaDataHelper.artistImagesMap = new HashMap<>();

        // Auto-fetch is a one-shot request: the flag is read here and cleared below, so a later
        // run fetches only if something sets it again.
        boolean autoFetch = MusicService.localDataBase.getBoolean("artist_art_search");
        if (!MusicService.localDataBase.getBoolean("art_fill_migrated")) {
            //One-time migration: clears the search flag and skips auto-fetch for this run
            MusicService.localDataBase.putBoolean("art_fill_migrated", true);
            MusicService.localDataBase.putBoolean("artist_art_search", false);
            autoFetch = false;
        }
        if (autoFetch) {
            MusicService.localDataBase.putBoolean("artist_art_search", false);
        }
        // Even with the flag set, nothing is fetched online while ArtInfoPopup.gated() returns
        // true.
        autoFetch = autoFetch && !ArtInfoPopup.gated();
        // Adapter that lets ArtFill read its settings as boolean keys from the local store; photos
        // and bios are then switched on independently below.
        ArtFill.Store gate = registryKey -> MusicService.localDataBase.getBoolean(registryKey);
        boolean wantPhotos = autoFetch && ArtFill.on(gate, ArtFill.Kind.PHOTOS);
        boolean wantBios = autoFetch && ArtFill.on(gate, ArtFill.Kind.BIOS);
        if (autoFetch) {
            // Progress starts with the full artist count; each artist later reports either skip or
            // artist, unless the loop stops early.
            ArtFillMonitor.begin(true, artistNames.size());
        }
        try{
            int outages = 0; //lookup outages seen this run; from three on the lookup is skipped (ArtistMeta.outagesAfter)
            for(int i = 0; i < artistNames.size(); i++){
                if (autoFetch && ArtFillMonitor.stopRequested()) break; //stop requested: go to the cleanup below

                String curArtistStr = artistNames.get(i);
                // The first album feeds the album-specific MusicBrainz query; the file name is the
                // artist's default art file location.
                String albumForCurArtist = ArrayHelper.getFirstArtistAlbum(curArtistStr);
                String cleanTitleArt = SongsMetaDataHelper.generateArtistArtFileName(curArtistStr, false);
                boolean artistExtrasExists = artistsInfoDatabase.artistExists(curArtistStr);
                String artistArt = "";
                String artistDescription = "";
                if(artistExtrasExists){
                    try{
                        // Stored extras are indexed as art path at 0 and bio at 1.
                        String[] artistExtras = artistsInfoDatabase.getAllExtrasFromId(curArtistStr);
                        artistArt = artistExtras[0];
                        artistDescription = artistExtras[1];

                        if (artistArt == null || artistArt.contains("lastfm")) artistArt = ""; //stored last.fm links are not reused
                        File artistArtFileSrc = null;
                        // An empty stored path means the art can only be in the default file, so
                        // that file is checked; otherwise the stored path itself is checked.
                        if(artistArt.length() == 0){
                            artistArtFileSrc = StorageHelper.loadArtFromStorage(cleanTitleArt);
                        }
                        else{ //stored path
                            artistArtFileSrc = new File(artistArt);
                        }
                        // A zero-length file counts as missing, so a failed earlier download is
                        // not kept as art.
                        boolean artExists = (artistArtFileSrc != null
                                && artistArtFileSrc.exists()
                                && artistArtFileSrc.length() > 0);
                        if(artExists){
                            artistArt = artistArtFileSrc.getPath();
                        }
                        else{//reset
                            artistArt = "";
                        }

                        // Both an existing art file and a real bio are needed to skip fetching;
                        // the "No Bio" placeholder counts as missing. For example, art present
                        // with bio "No Bio" falls through to the fetch step.
                        if(artistArt.length() > 0 && artistDescription.length() > 0 && !artistDescription.equalsIgnoreCase("No Bio")){ //push to song meta-data class and continue
                            SongsMetaDataHelper.putArtistImageExtras(curArtistStr, new String[]{artistArt, artistDescription});
                            if (autoFetch) ArtFillMonitor.skip(true);
                            continue;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (autoFetch) { //art or bio missing: fetch online
                    // A field is only fetched when its kind is switched on. For example, with
                    // photos off and a bio already stored, neither flag is set and the stored
                    // values are kept as a skip.
                    boolean needArt = wantPhotos && (artistArt == null || artistArt.length() == 0);
                    boolean needBio = wantBios && (artistDescription == null || artistDescription.length() == 0
                            || artistDescription.equalsIgnoreCase("No Bio"));
                    if (!needArt && !needBio) {
                        //nothing wanted is missing
                        SongsMetaDataHelper.putArtistImageExtras(curArtistStr, new String[]{artistArt, artistDescription});
                        ArtFillMonitor.skip(true);
                    } else {
                        endArtistExtraDatabase(); //no transaction held during network work
                        boolean artFetched = false;
                        boolean bioFetched = false;
                        boolean retryLater = false; //lookup could not be answered right now
                        String bioFromServer = null;
                        if (needArt) {
                            // The default art file may hold a usable image even when the stored
                            // path did not, so it is reused without any request.
                            File artistArtFileServer = StorageHelper.loadArtFromStorage(cleanTitleArt);
                            if (artistArtFileServer != null && artistArtFileServer.exists() && artistArtFileServer.length() > 0) {
                                artistArt = artistArtFileServer.getPath();
                            } else {
                                // After three outages the lookup is not called and RETRY stands in
                                // for its answer; outagesAfter then updates the running count from
                                // each answer.
                                ArtistMeta.Answer answer = outages >= 3 ? ArtistMeta.RETRY
                                        : ArtistMetaLookup.ask(this, curArtistStr);
                                outages = ArtistMeta.outagesAfter(outages, answer);
                                bioFromServer = answer.bio;
                                // The server photo is tried first; MusicBrainz is only asked when
                                // the answer was not RETRY, so while the server is out neither
                                // source is contacted.
                                String cover = answer.hasPhoto() ? serverPhoto(answer, cleanTitleArt) : null;
                                if (cover == null && answer.kind != ArtistMeta.Kind.RETRY)
                                    cover = musicBrainzCover(curArtistStr, albumForCurArtist, cleanTitleArt);
                                if (cover != null) {
                                    artistArt = cover;
                                    artFetched = true;
                                } else {
                                    artistArt = "";
                                    // retryLater marks an artist whose art stayed missing only
                                    // because the lookup could not answer.
                                    retryLater = (answer.kind == ArtistMeta.Kind.RETRY);
                                }
                            }
                        }
                        // A server bio exists only when the lookup above ran, so when art needed
                        // no lookup, bioFromServer stays null and the bio falls to last.fm.
                        if (needBio && bioFromServer != null) {
                            bioFetched = true;
                            artistDescription = bioFromServer;
                        }
                        if (wantBios && (artistDescription == null || artistDescription.length() == 0 || artistDescription.equalsIgnoreCase("No Bio"))) { //bio still missing: ask last.fm
                            try {
                                // The response is read as a status at 0 and a body at 1; a status
                                // of "error" leaves the bio as it was.
                                String[] bioResp = NetworkHelper.createGETRequest(this,
                                        "https://ws.audioscrobbler.com/2.0/?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&autocorrect=" + URLEncoder.encode("1", "UTF-8") + "&artist=" + URLEncoder.encode(LookupText.cleanArtist(curArtistStr), "UTF-8") + "&format=" + URLEncoder.encode("json","UTF-8"),
                                        null);
                                if (bioResp != null && !(bioResp[0]).equalsIgnoreCase("error")) {
                                    // Strips the <string> wrapper tags so the remainder parses as
                                    // JSON.
                                    String bioJson = bioResp[1].replaceAll("<string>", "").replaceAll("</string>", "");
                                    String summary = "";
                                    try {
                                        // optString yields an empty string when artist.bio has no
                                        // summary, which leaves bioFetched false.
                                        summary = new JSONObject(bioJson).getJSONObject("artist").getJSONObject("bio").optString("summary");
                                        bioFetched = summary != null && summary.trim().length() > 0;
                                    } catch (Exception e){
                                        //unparsable reply: the bio is left empty
                                    }
                                    // The description is replaced even when the summary is empty
                                    // or the reply would not parse, so a "No Bio" placeholder
                                    // becomes an empty string.
                                    artistDescription = summary;
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // A new transaction is opened for the write, since the earlier one was
                        // ended before the network work.
                        beginArtistsExtraDatabase(this);
                        SongsMetaDataHelper.putArtistImageExtras(curArtistStr, new String[]{artistArt, artistDescription});
                        Log.v(TAG, "artistExtrasExists (needs save art):" + artistArt);
                        Log.v(TAG, "artistExtrasExists (needs save bio):" + artistDescription);
                        // The row is written even when art and bio are still empty, so later runs
                        // find the artist as existing and check it again.
                        artistsInfoDatabase.createArtistExtra(curArtistStr, artistArt, artistDescription);
                        // The library cover is used only for the progress report below and is
                        // never saved as the artist's art.
                        if (artistArt == null || artistArt.length() <= 0) artistArt = libraryCover(curArtistStr);
                        boolean bioSelected = (artistDescription != null && artistDescription.trim().length() > 0 && !artistDescription.equalsIgnoreCase("No Bio"));
                        // An artist left unanswered because of an outage, with no bio fetched and
                        // none needed, is reported as a skip rather than as a result.
                        if (retryLater && !bioFetched && !needBio) ArtFillMonitor.skip(true);
                        else {
                            // Only a real bio is reported; empty text or the placeholder is passed
                            // as null.
                            String resolvedBio = bioSelected ? artistDescription : null;
                            ArtFillMonitor.artist(curArtistStr, artistArt, resolvedBio, artFetched, bioFetched);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Ends whichever transaction is open at this point: the first one, or one reopened before
        // a write.
        endArtistExtraDatabase();

        // ArtFillMonitor.end pairs with begin, which only ran when auto-fetch was on.
        if (autoFetch) ArtFillMonitor.end(true);

        //update UI with cached art
        MediaBroadcastManager.artistArtSearchUIBroadcast(this, true);
    }

    //First cached album art of the artist's songs that isn't the default image, else the first album art uri
    private static String libraryCover(String artist){
        // Songs are matched by artist name, ignoring case. The first cached art string that
        // differs from the stored default image wins; otherwise the first non-null album art URI
        // is returned, and null when nothing matches or an error occurs.
        try{
            if(artist == null || MusicService.songsList == null) return null;
            String embedded = MusicService.localDataBase.getString("default_image");
            String stand = null;
            // Iterates a copy, so changes to the shared songs list during the scan do not reach
            // this loop.
            ArrayList<Song> songs = new ArrayList<>(MusicService.songsList);
            for(Song ss : songs){
                if(ss == null || ss.getArtist() == null || !ss.getArtist().equalsIgnoreCase(artist)) continue;
                String art = ss.getCleanAlbumArt();
                if(art != null && art.length() > 0 && !art.equals(embedded)) return art; //real cached cover
                Uri stool = ss.getCleanAlbumArtUri();
                if(stand == null && stool != null) stand = stool.toString();
            }
            return stand;
        }
        catch(Exception e){ e.printStackTrace(); }
        return null;
    }

    /**
     * Non blocking: fetches on the thread pool, the callback runs on the main thread
     */
    public static void fetchSingleArtistArtOnline(final Context context, final String artist, final SingleFetchCallback callback){
        // The callback runs exactly once: null at once on the calling thread for a blank artist or
        // a failed submit, otherwise from the main-thread executor after the work finishes.
        try{
            if(artist == null || artist.trim().length() == 0){
                if(callback != null) callback.onResult(null);
                return;
            }
            ThreadPoolManager.getThreadPool().execute(new Runnable() {
                public void run() {
                    String result = null;
                    try {
                        String cleanArtistTitleArt = SongsMetaDataHelper.generateArtistArtFileName(artist, false);
                        // Unlike the batch search, this path keeps no outage count and tries
                        // MusicBrainz whenever the server gives no photo, including on RETRY.
                        ArtistMeta.Answer answer = ArtistMetaLookup.ask(context, artist);
                        String tempArt = answer.hasPhoto() ? serverPhoto(answer, cleanArtistTitleArt) : null;
                        if (tempArt == null) tempArt = musicBrainzCover(artist, ArrayHelper.getFirstArtistAlbum(artist), cleanArtistTitleArt);
                        if (tempArt != null) {
                            // A downloaded file is saved with the artist's existing bio kept, then
                            // its path becomes the callback result.
                            saveArtistAlbumArtTask(context, artist, tempArt);
                            result = tempArt;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    final String finalResult = result;
                    try {
                        ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor().execute(new Runnable() {
                            public void run() {
                                if(callback != null) callback.onResult(finalResult);
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            if(callback != null) callback.onResult(null);
        }
    }

    //Downloads the answer's photo into the local art file; its path or null
    private static String serverPhoto(ArtistMeta.Answer answer, String cleanName){
        // The photo is written into the artist's default art file, and the path is returned only
        // when download reports success.
        File file = StorageHelper.loadArtFromStorage(cleanName);
        if(file != null && ArtistMetaLookup.download(answer.image, file)) return file.getPath();
        return null;
    }

    //Cover art through MusicBrainz: find the artist's release groups, ask Cover Art Archive for their
    //front, downloading into the artist's art file
    private static String musicBrainzCover(String artist, String firstAlbum, String cleanName){
        // A blank artist term returns null before any request. When a usable first album exists,
        // an album-plus-artist query with limit 5 runs first, then an artist-only query with limit
        // 8. From each reply up to four release group ids are tried, each at 500 and then 250
        // pixels, and the first successful download ends the search.
        try{
            String artistTerm = ArtistMeta.musicBrainzTerm(LookupText.cleanArtist(artist));
            if(artistTerm.isEmpty()) return null;
            List<String> queries = new LinkedList<>();
            String albumTerm = ArtistMeta.musicBrainzTerm(firstAlbum);
            // The album value can be the literal text "null", which is treated like a missing
            // album.
            if(firstAlbum != null && !firstAlbum.equalsIgnoreCase("null") && !albumTerm.isEmpty())
                queries.add("https://musicbrainz.org/ws/2/release-group?limit=5&query="
                        + URLEncoder.encode("releasegroup:" + albumTerm + " AND artist:" + artistTerm, "UTF-8"));
            queries.add("https://musicbrainz.org/ws/2/release-group?limit=8&query="
                    + URLEncoder.encode("artist:" + artistTerm, "UTF-8"));
            // With no art file location, null is returned before any request is made.
            File file = StorageHelper.loadArtFromStorage(cleanName);
            if(file == null) return null;
            for(String query : queries){
                String json = ArtistMetaLookup.musicBrainz(query);
                // A failed query moves on to the next one instead of giving up.
                if(json == null) continue;
                for(String group : ArtistMeta.releaseGroupIds(json, 4)){
                    for(String size : new String[]{"front-500", "front-250"}){
                        if(ArtistMetaLookup.download("https://coverartarchive.org/release-group/" + group + "/" + size, file))
                            return file.getPath();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the artist's art path while keeping any stored bio, writing both to the map and the
     * database; a null artist or path returns before the database is opened.
     */
    public static void saveArtistAlbumArtTask(final Context context, final String artist, final String tempArt){
        Log.d(TAG, "saveArtistAlbumArtTask");
        if(tempArt == null || artist == null) return;
        beginArtistsExtraDatabase(context);
        // Creates the shared map when absent before anything is put into it.
        if(SongsMetaDataHelper.artistImagesMap == null){
            SongsMetaDataHelper.artistImagesMap = new HashMap<>();
        }
        try{
            String description = "";
            boolean artistExtrasExists = artistsInfoDatabase.artistExists(artist);
            if(artistExtrasExists){
                Log.v(TAG, "artistExtrasExists: " + artistExtrasExists);
                try{
                    String[] artistExtras = artistsInfoDatabase.getAllExtrasFromId(artist);
                    // A failed read leaves the bio empty, and that empty bio is then written back.
                    description = artistExtras[1];
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            SongsMetaDataHelper.putArtistImageExtras(artist, new String[]{tempArt, description});
            artistsInfoDatabase.createArtistExtra(artist, tempArt, description);
        } catch (Exception e){
            e.printStackTrace();
        }

        endArtistExtraDatabase();
        MediaBroadcastManager.artistArtSearchUIBroadcast(context, true);
    }

    /**
     * Deletes the artist's default art file and stores an empty art path, keeping the stored bio,
     * then broadcasts so the UI drops the image.
     */
    public static void removeArtistAlbumArtTask(Context context, String artist){
        Log.d(TAG, "removeArtistAlbumArtTask");
        if(artist == null) return;
        beginArtistsExtraDatabase(context);
        if(SongsMetaDataHelper.artistImagesMap == null){
            SongsMetaDataHelper.artistImagesMap = new HashMap<>();
        }
        try{
            File artFile = StorageHelper.loadArtFromStorage(SongsMetaDataHelper.generateArtistArtFileName(artist, false));
            if(artFile.exists()){
                artFile.delete();
            }
            String description = "";
            boolean artistExtrasExists = artistsInfoDatabase.artistExists(artist);
            if(artistExtrasExists){
                Log.v(TAG, "artistExtrasExists: " + artistExtrasExists);
                try{
                    description = artistsInfoDatabase.getAllExtrasFromId(artist)[1];
                }catch (Exception e){
                    e.printStackTrace();
                    description = "";
                }
            }
            SongsMetaDataHelper.putArtistImageExtras(artist, new String[]{"", description});
            artistsInfoDatabase.createArtistExtra(artist, "", description);
            Log.v(TAG, "removeArtistAlbumArtTask finished");
        } catch (Exception e){
            e.printStackTrace();
        }

        endArtistExtraDatabase();
        MediaBroadcastManager.artistArtSearchUIBroadcast(context, true);
    }

    /**
     * Only one scan runs at a time: compareAndSet lets a single caller through, a concurrent
     * caller returns at once without scanning or broadcasting, and finally clears the guard even
     * when the scan throws.
     */
    public static void loadArtistAlbumArtTask(final Context context){
        Log.d(TAG, "loadArtistAlbumArtTask");
        if(!scanInFlight.compareAndSet(false, true)){
            Log.d(TAG, "loadArtistAlbumArtTask already running - skipping");
            return;
        }
        try {
            loadArtistAlbumArtTaskLocked(context);
        } finally {
            scanInFlight.set(false);
        }
    }

    //Single-flight guard: only one scan runs at a time
    private static final AtomicBoolean scanInFlight = new AtomicBoolean(false);

    /**
     * Rebuilds the map from the database alone, with no network calls. Unlike the search, which
     * needs both art and bio, an entry is kept when either an art file exists or a real bio is
     * stored.
     */
    private static void loadArtistAlbumArtTaskLocked(final Context context){
        beginArtistsExtraDatabase(context);
        LinkedList<String> artistNames = ArrayHelper.createArtistNamesList();
        SongsMetaDataHelper.artistImagesMap = new HashMap<>();
        for (int i = 0; i < artistNames.size(); i++) {
            String curArtistStr;
            String cleanTitleArt;
            try {
                curArtistStr = artistNames.get(i);
                cleanTitleArt = SongsMetaDataHelper.generateArtistArtFileName(curArtistStr, false);
                boolean artistExtrasExists = artistsInfoDatabase.artistExists(curArtistStr);
                // Artists without a stored row get no map entry.
                if (!artistExtrasExists) continue;
                Log.v(TAG, "artistExtrasExists: " + artistExtrasExists);
            } catch (Exception e){
                e.printStackTrace();
                break; //a failed lookup ends the scan
            }
            String artistArt = "";
            String artistDescription = "";
            try{
                String[] artistExtras = artistsInfoDatabase.getAllExtrasFromId(curArtistStr);
                // Stored last.fm links are ignored here too, so only the default art file is
                // checked for them.
                String existingArt = (artistExtras[0] == null || artistExtras[0].contains("lastfm"))
                        ? "" : artistExtras[0];
                artistDescription = artistExtras[1];

                File artFileCheck = null;
                if(existingArt.length() == 0){
                    artFileCheck = StorageHelper.loadArtFromStorage(cleanTitleArt);
                }
                else{
                    artFileCheck = new File(existingArt);
                }
                boolean artExists = (artFileCheck != null
                        && artFileCheck.exists()
                        && artFileCheck.length() > 0);
                if(artExists){
                    artistArt = artFileCheck.getPath();
                }
                // An artist with only a bio is stored with an empty art path.
                if(artistArt.length() > 0 || (artistDescription.length() > 0 && !artistDescription.equalsIgnoreCase("No Bio"))){
                    Log.v(TAG, "artistExtrasExists (have art): " + artistArt);
                    Log.v(TAG, "artistExtrasExists (have bio): " + artistDescription);
                    SongsMetaDataHelper.putArtistImageExtras(curArtistStr, new String[]{artistArt, artistDescription});
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        endArtistExtraDatabase();
        MediaBroadcastManager.artistArtSearchUIBroadcast(context, true);
    }

    /**
     * Callback for async artist-art load.
     * Result is null when no art could be fetched, or the local file path on success.
     */
    public interface SingleFetchCallback {
        void onResult(String result);
    }

    /**
     * Returns the stored art and bio pair only when the bio is real; the art in it may be empty.
     * Returns null for blank input, a missing row, a missing or placeholder bio, or any error.
     */
    public static String[] getCachedArtistExtras(Context context, String artistName){
        try{
            if(context == null || artistName == null || artistName.trim().length() == 0) return null;
            beginArtistsExtraDatabase(context);
            try{
                if(artistsInfoDatabase.artistExists(artistName)){
                    String[] extras = artistsInfoDatabase.getAllExtrasFromId(artistName);
                    if(extras != null && extras[1] != null && extras[1].trim().length() > 0 && !extras[1].equalsIgnoreCase("No Bio")){
                        return extras;
                    }
                }
            }
            finally{
                // The transaction opened above is ended on every path, including the early return.
                endArtistExtraDatabase();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cheap check, no server calls.
     * Returns {art missing, bio missing}.
     */
    public static boolean[] missingArtistExtras(Context context, String artistName){
        // Both flags start true, so an artist with no row is reported as missing both.
        boolean missingArt = true;
        boolean missingBio = true;
        try{
            beginArtistsExtraDatabase(context);
            try{
                if(artistsInfoDatabase.artistExists(artistName)){
                    String[] extras = artistsInfoDatabase.getAllExtrasFromId(artistName);
                    if(extras != null){
                        String curArtUri = extras[0];
                        // Art counts as present when it is non-blank and either starts with http
                        // or names an existing local file.
                        missingArt = curArtUri == null || curArtUri.trim().length() == 0
                                || (!curArtUri.startsWith("http") && !new File(curArtUri).exists());
                        String curArtBio = extras[1];
                        missingBio = curArtBio == null || curArtBio.trim().length() == 0
                                || extras[1].equalsIgnoreCase("No Bio");
                    }
                }
            }
            finally{
                endArtistExtraDatabase();
            }
        } catch (Exception e){
            e.printStackTrace();
            // On an error, both flags are returned as false, so callers see nothing to fetch.
            return new boolean[]{false, false};
        }
        return new boolean[]{missingArt, missingBio};
    }

    public static String getArtistBio(Context context, String artistName){
        try{
            if(context == null || artistName == null || artistName.trim().length() == 0){
                // The blank-input path ends the shared transaction even though this call opened
                // none.
                endArtistExtraDatabase();
                return null;
            }
            try{
                beginArtistsExtraDatabase(context);
                boolean exists = false;
                String curArtBio = null;
                try{
                    exists = artistsInfoDatabase.artistExists(artistName);
                    if(exists){
                        String[] extras = artistsInfoDatabase.getAllExtrasFromId(artistName);
                        if(extras != null) curArtBio = extras[1];
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // A real cached bio is returned without any request; otherwise last.fm is asked
                // and its bio is cached.
                if(curArtBio != null && curArtBio.trim().length() != 0 && !curArtBio.equalsIgnoreCase("No Bio")){
                    return curArtBio;
                }

                //missing - fetch and cache
                String fetchedBio = fetchBioFromLastFm(context, artistName);
                if(fetchedBio != null && fetchedBio.trim().length() > 0){
                    try{
                        // An existing row only gets its bio column updated, while a new row is
                        // created with an empty art path.
                        if(exists){
                            artistsInfoDatabase.insertArtistColumn(artistName, "bio", fetchedBio);
                        }
                        else{
                            artistsInfoDatabase.createArtistExtra(artistName, "", fetchedBio);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Null stays null, and blank or "No Bio" text becomes null; any other fetched text
                // is returned.
                return (fetchedBio == null || (fetchedBio.trim().length() != 0 && !fetchedBio.equalsIgnoreCase("No Bio")))
                        ? fetchedBio : null;
            }
            finally{
                endArtistExtraDatabase();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the last.fm summary, or null on a request failure, an "error" status, an unparsable
     * reply or a blank summary.
     */
    private static String fetchBioFromLastFm(Context context, String artistName){
        String body;
        try{
            String[] response = NetworkHelper.createGETRequest(context,
                    "https://ws.audioscrobbler.com/2.0/?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&autocorrect=" + URLEncoder.encode("1", "UTF-8") + "&artist=" + URLEncoder.encode(LookupText.cleanArtist(artistName), "UTF-8") + "&format=" + URLEncoder.encode("json", "UTF-8"),
                    null);
            if(response == null || (response[0]).equalsIgnoreCase("error")) return null;
            body = response[1].replaceAll("<string>", "").replaceAll("</string>", "");
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
        try{
            String summary = new JSONObject(body).getJSONObject("artist").getJSONObject("bio").optString("summary");
            if(summary != null && summary.trim().length() > 0) return summary;
        }
        catch (Exception e){
            //unparsable reply: no bio
        }
        return null;
    }

    /**
     * Obtains the helper and writable connection lazily, reopens the connection when it is closed,
     * and starts a transaction only when inTransaction() reports none, so two begins before an end
     * share one transaction.
     */
    public static void beginArtistsExtraDatabase(Context context){
        if(artistsInfoDatabase == null){
            artistsInfoDatabase = ArtistsInfoDatabase.getInstance(context);
        }
        if(artistsSqLiteDatabase == null){
            artistsSqLiteDatabase = artistsInfoDatabase.getWritableDatabase();
        }
        if(!artistsSqLiteDatabase.isOpen()){
            artistsSqLiteDatabase = artistsInfoDatabase.getWritableDatabase();
        }
        if(!artistsSqLiteDatabase.inTransaction()){
            artistsSqLiteDatabase.beginTransaction();
        }
    }

    /**
     * Marks the transaction successful and ends it, committing writes made since begin. If no
     * transaction is active, the exception this raises is printed and ignored, and a connection
     * never opened is left untouched.
     */
    public static void endArtistExtraDatabase(){
        try{
            if(artistsSqLiteDatabase != null){
                artistsSqLiteDatabase.setTransactionSuccessful();
                artistsSqLiteDatabase.endTransaction();
                Log.d(TAG, "endArtistExtraDatabase endTransaction");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
