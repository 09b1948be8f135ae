/*
 * Holds the metadata of one track, which may be a local file, a stream or a live radio path, and
 * fills some fields lazily on first read. Genre comes from a MediaStore query, format from the
 * path's extension, lyrics from SongLyricsDatabase, and the album-art link from art files in
 * storage. Display art falls back through several sources: an album URI, then a link, then the
 * user default image read from MusicService.localDataBase, then drawable resources. The result is
 * cached in albumArtForDisplay until something clears or overrides it. Sorting chains
 * SortParameter values in the nested comparator, and Parcelable writes a fixed subset of fields
 * that the Parcel constructor reads back in the same order.
 */
package objects;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

import managers.UI.ImagesHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsMetaDataHelper;
import managers.data.StorageHelper;
import managers.data.database.SongLyricsDatabase;
import managers.stream.StreamingPlaylistsManager;

/**
 * Equality and hashing rest on id alone. Most String fields start as empty strings so that string
 * comparisons and length checks work on a fresh instance, but the plain setters accept null.
 */
public class Song implements Parcelable {
    private String album = "";
    private String artist = "";
    private String id = "";
    private String title = "";
    private String path = "";
    private String genre = "";
    private String duration = "";

    private String format = "";
    private String lyrics = "";

    /**
     * Starts at -1, so under NUMBER_ASCENDING an unnumbered song sorts before any song numbered 0
     * or higher.
     */
    private int number = -1;
    /**
     * Not written to the parcel, so a song rebuilt from a Parcel always has 64 here.
     */
    private int bitrate = 64;
    private int sessionId = 0;
    private int sortIndex = -1;
    private int queueId = 0;

    private boolean selected = false;
    /**
     * Carried through the parcel as a single byte, 1 for true and 0 for false.
     */
    private boolean override432 = false;

    private long albumID = 0;

    /**
     * Null until set, and DATE_ASCENDING calls compareTo on it directly, so that sort needs a
     * non-null value on every compared song.
     */
    private Date lastPlayed = null;
    /**
     * Public and null by default, and DATE_DESCENDING dereferences it, so songs sorted that way
     * need it set.
     */
    public Date lastAdded;

    private Uri albumArtUri = null;
    private Bitmap albumArtBitmap;
    /**
     * albumArtLink starts as null, unlike subItemPath and votes, and is cleared by the art getters
     * whenever it fails validArt.
     */
    private String albumArtLink, subItemPath = "", votes = "0";
    /**
     * Caches the art chosen by getAlbumArtForDisplay, which is an Integer drawable id, a String
     * path or link, or the Uri built from albumID.
     */
    private Object albumArtForDisplay = null;

    /**
     * The parameters are applied in the order given, and the first one that tells two songs apart
     * decides. With no parameters, every pair compares equal.
     */
    public static Comparator<Song> getComparator(SortParameter... sortParameters) {
        return new SongComparator(sortParameters);
    }

    long playlistCreatorId;
    /**
     * Used only as the log tag in loadAlbumArtLink.
     */
    private static String TAG = Song.class.getName();
    public Song(String songPath) {
        this.path = songPath;
    }
    /**
     * The argument order is duration first, then title, artist, path and album.
     */
    public Song(String songDur, String songTitle, String songArtist,
                String songPath, String album) {
        this.duration = songDur;
        this.title = songTitle;
        this.artist = songArtist;
        this.path = songPath;
        this.album = album;
    }


    public String getDur() {
        return duration;
    }


    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }


    public String getArtist() {
        return artist;
    }
    public void setArtist(String artist) {
        this.artist = artist;
    }


    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }


    public String getAlbum() {
        return album;
    }
    public void setAlbum(String album) {
        this.album = album;
    }


    public long getAlbumId(){ return this.albumID;}
    public void setAlbumId(long albumid){ this.albumID = albumid;}


    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public int getSortIndex() {
        return sortIndex;
    }
    public void setSortIndex(int index) {
        this.sortIndex = index;
    }


    public int getNumber() {
        return number;
    }
    public void setNumber(int number) {
        this.number = number;
    }


    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }


    public int getSessionId() {
        return sessionId;
    }
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }


    public boolean isOverride432() {
        return override432;
    }
    public void setOverride432(boolean override432) {
        this.override432 = override432;
    }

    public String getGenre() {
        return genre;
    }
    /**
     * Null or empty input is ignored, so genre, which starts as "", never becomes null through
     * this setter. This keeps GENRE_ASCENDING free of null dereferences.
     */
    public void setGenre(String genre) {
        if(genre == null || genre.length() == 0 ){
            return;
        }
        this.genre = genre;
    }

    /**
     * Returns at once if a genre is already known. Otherwise it stores the default genre first, so
     * a query that finds nothing still leaves the default. When that default is non-empty, later
     * calls stop at the early return without querying again.
     */
    public void loadGenre(Context context) {

        if (genre != null && genre.length() > 0){
            return;
        }
        setGenre(Constants.songAlbumDefaultValue);
        Cursor genrecursor = null;

        try {
            final String[] genColumns = {MediaStore.Audio.GenresColumns.NAME,
                    MediaStore.Audio.Genres._ID };

            // The id must parse as a MediaStore audio id. A non-numeric id such as the initial ""
            // throws NumberFormatException, which the outer catch turns into the default genre.
            Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(getId()));
            genrecursor = context.getContentResolver().query(
                    uri, genColumns, null, null, null);

            // Scans the genre rows in cursor order and keeps the first name that is non-empty and
            // not the default, ignoring case. An exception on one row is logged and the scan goes
            // on to the next row.
            if ((genrecursor != null) && (genrecursor.moveToFirst())) {
                do {
                    try {
                        String curgenre = genrecursor.getString(genrecursor
                                .getColumnIndexOrThrow(MediaStore.Audio.GenresColumns.NAME));
                        if (curgenre != null && curgenre.length() > 0
                                && !curgenre.equalsIgnoreCase(Constants.songAlbumDefaultValue)) {
                            setGenre(curgenre);
                            break;
                        }
                    }catch (Exception exx){
                        exx.printStackTrace();
                    }

                } while (genrecursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            setGenre(Constants.songAlbumDefaultValue);
        }finally {

            // The finally block closes the cursor on every path, including the break and the
            // exception paths.
            if (genrecursor != null){
                genrecursor.close();
            }
        }
    }


    public int getQueueId() {
        return queueId;
    }
    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }


   /**
    * Derives the extension from the path on first use and caches it with its original case, but
    * always returns it lower-cased. Any exception clears the cache and returns "". Because an
    * empty value counts as not cached, such a song retries the derivation on every call.
    */
   public String getFormat() {
       try{
           if(format == null || format.length() == 0){
               this.format = StorageHelper.getExtension(getPath());
           }

           return format.toLowerCase();
       }catch (Exception exx){
           exx.printStackTrace();
           this.format = "";
           return format;
       }

    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    /**
     * Loads the first element of the database's extra data for this id on first use. Any
     * exception, such as a missing row, yields "", and since empty is treated as not loaded, the
     * next call queries again.
     */
    public  String getLyrics(Context context) {

        try{
            if(lyrics == null || lyrics.length() == 0){
                this.lyrics = SongLyricsDatabase.getInstance(context).getExtraFromId(getId())[0];
            }
            return lyrics;
        }catch (Exception exx){
            exx.printStackTrace();
            this.lyrics = "";
            return lyrics;
        }

    }


    public void setFormat(String format) {
        this.format = format;
    }

    public void setLastPlayed(Date datetime){
        this.lastPlayed = datetime;
    }

    public void setLastAdded(Date datetime){
        this.lastAdded = datetime;
    }


    /**
     * Returns the cached bitmap unless it is null or recycled, in which case it asks ImagesHelper
     * for a thumbnail. This method does not store the bitmap it gets back.
     */
    public Bitmap getThumbAlbumArtBitmap(Context context) {

        try {
            if(albumArtBitmap == null || albumArtBitmap.isRecycled()){
                return ImagesHelper.getSongBitmap(context,this,true);
            }

            return this.albumArtBitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.albumArtBitmap = null;
            return null;
        }

    }

    /**
     * Returns the stored Uri as it is. getAlbumArtUri, by contrast, rebuilds the Uri from the
     * album id and overwrites the field.
     */
    public Uri getCleanAlbumArtUri() {

        return this.albumArtUri;
    }
    /**
     * Rebuilds the Uri on every call by appending the album id to the album-art base URI. For
     * example, an albumID of 42 gives the base URI followed by "/42". Only -1 produces null, and
     * since albumID starts at 0, a fresh song gets ".../0".
     */
    public Uri getAlbumArtUri(){
        if(getAlbumId() == -1){
            this.albumArtUri = null;

        }else{
            this.albumArtUri = ContentUris.withAppendedId(Uri.parse(Constants.albumArtInAndroid), getAlbumId());

        }
        return this.albumArtUri;

    }

    public void setAlbumArtUri(Uri uri) {
        this.albumArtUri = uri;
    }

    public void setAlbumArtBitmap(Bitmap bitmap) {
        this.albumArtBitmap = bitmap;
    }

    /**
     * An invalid link is cleared from the field before it is returned, so this gives either art
     * that passes validArt or null.
     */
    public String getAlbumArtLink() {
        if(!validArt()){
            this.albumArtLink = null;
        }
        return this.albumArtLink;
    }
    /**
     * Returns the raw link whenever it is non-null. It skips the validArt check and does not care
     * whether the link equals the user default image.
     */
    public String getCleanAlbumArt(){
        if(albumArtLink != null){
            if(MusicService.localDataBase.getString("default_image") != null && albumArtLink.equals( MusicService.localDataBase.getString("default_image"))){
                return albumArtLink ;
            }
            return albumArtLink ;
        }

        return null;
    }
    /**
     * The priority is a valid link that is not the user default image, then the raw link (which
     * may be null) if a Uri has been stored. Failing both, it clears the link and returns the user
     * default image, which may itself be null.
     */
    public String getAlbumArt(){
        if(validArt() && (MusicService.localDataBase.getString("default_image") == null || !albumArtLink.equals( MusicService.localDataBase.getString("default_image")) )){
            return albumArtLink ;
        }
        if(getCleanAlbumArtUri() != null) {
            return albumArtLink ;
        }
        this.albumArtLink = null;
        return MusicService.localDataBase.getString("default_image");
    }
    public void setAlbumArtLink(String albumArtLink) {
        this.albumArtLink = albumArtLink;
    }

    /**
     * Keeps a link that already passes validArt. Otherwise it tries the non-PNG art file name,
     * then the PNG one, and takes the first file that exists, is non-empty and has a path passing
     * validArt. If none qualifies, or any step throws, the link is cleared and null is returned.
     */
    public String loadAlbumArtLink(Context context) {
        try {
            if(validArt()){
                return albumArtLink ;
            }

            String path_local, imagePathNamePng;
            path_local = SongsMetaDataHelper.generateAlbumArtFileName(this, false);

            imagePathNamePng = SongsMetaDataHelper.generateAlbumArtFileName(this, true);

            File file;
            File pngFile;

            file = StorageHelper.loadArtFromStorage(path_local);
            if (file != null && file.exists() && file.length() > 0) {
                this.albumArtLink = file.getPath();
                Log.d(TAG, "insertSongArt external " + file);
                if (validArt()) {
                    return this.albumArtLink;
                }

            }

            pngFile = StorageHelper.loadArtFromStorage(imagePathNamePng);

            if (pngFile != null && pngFile.exists() && pngFile.length() > 0) {
                this.albumArtLink = pngFile.getPath();
                Log.d(TAG, "insertSongArt externalPng " + pngFile);
                if (validArt()) {
                    return this.albumArtLink;
                }
            }


        }catch (Exception exx){
            exx.printStackTrace();
        }

        albumArtLink = null;
        return null;
    }

    public String getSubItemPath() {
        return subItemPath;
    }

    public void setSubItemPath(String path) {
        this.subItemPath = path;
    }

    public Object getAlbumArtForDisplay(boolean useBigArt) {
        try {
            // First phase: reuse the cached art. A cached default_thumb is handled specially, and
            // any other cached value is returned unchanged.
            if (this.albumArtForDisplay != null) {

                // A cached default thumb is replaced by the user's default image when one is set.
                if (albumArtForDisplay instanceof Integer && ((Integer) albumArtForDisplay) == R.drawable.default_thumb
                        && MusicService.localDataBase.getString("default_image") != null
                        && MusicService.localDataBase.getString("default_image").length() > 0) {
                    albumArtLink = null;
                    this.albumArtForDisplay = MusicService.localDataBase.getString("default_image");

                } else if (albumArtForDisplay instanceof Integer && ((Integer) albumArtForDisplay) == R.drawable.default_thumb) {
                    // Big art swaps the cached small placeholder for img_2 without changing the
                    // cache.
                    return useBigArt ? R.drawable.img_2 : this.albumArtForDisplay;
                }

                return this.albumArtForDisplay;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Second phase, reached with nothing cached or after an exception. It clears the
            // cache, then rebuilds it from the sources in order.
            this.albumArtForDisplay = null;
            if (getCleanAlbumArtUri() != null) {
                // Any stored Uri triggers a rebuild from albumID, so the returned Uri is the
                // album-id form, not necessarily the one that was stored.
                this.albumArtForDisplay = getAlbumArtUri();
                return this.albumArtForDisplay;
            } else {
                try {
                    if (getCleanAlbumArt() != null) {
                        String value = getCleanAlbumArt();

                        // A link is used only if it contains "http" or passes checkIfImage and is
                        // not the user default image. A link that fails is cleared so the later
                        // fallbacks apply.
                        if (value != null && value.length() > 0 && (value.contains("http") || StreamingPlaylistsManager.checkIfImage(value))
                                && (MusicService.localDataBase.getString("default_image") == null || !value.equals( MusicService.localDataBase.getString("default_image")))
                        ) {
                            this.albumArtForDisplay  = getCleanAlbumArt();
                            return this.albumArtForDisplay ;
                        } else {
                            this.albumArtLink = null;
                            this.albumArtForDisplay = null;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Prefers a non-empty user default image. Without one, it picks the station
                // drawable for live radio paths, img_2 for big art, and default_thumb otherwise.
                if (this.albumArtForDisplay == null && MusicService.localDataBase.getString("default_image") != null && MusicService.localDataBase.getString("default_image").length() > 0) {
                    this.albumArtLink = null;
                    this.albumArtForDisplay = MusicService.localDataBase.getString("default_image");
                }else{
                    this.albumArtLink = null;
                    if(MusicPlayingHelper.isLiveRadioPath(getPath())){
                        this.albumArtForDisplay = R.drawable.default_station_thumb;
                    }else if(useBigArt ){
                        // Unlike the other fallbacks, img_2 is returned without being cached, so
                        // the next call runs the whole rebuild again.
                        return R.drawable.img_2;
                    }else{
                        this.albumArtForDisplay = R.drawable.default_thumb ;
                    }

                }

                return this.albumArtForDisplay;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return this.albumArtForDisplay;
        }
    }

    /**
     * Reads the cache without computing anything. It returns null when nothing is cached, when
     * default_thumb is cached, or when the cached value equals a non-empty user default image, so
     * callers get only real art.
     */
    public Object getCleanAlbumArtForDisplay() {

        try {
            if (this.albumArtForDisplay != null) {
                if (albumArtForDisplay instanceof Integer && ((Integer) albumArtForDisplay) == R.drawable.default_thumb) {
                    return null;
                }

                if (MusicService.localDataBase.getString("default_image") != null
                        && MusicService.localDataBase.getString("default_image").length() > 0
                        && this.albumArtForDisplay.equals(MusicService.localDataBase.getString("default_image"))) {
                    return  null;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return this.albumArtForDisplay;
    }


    public void setAlbumArtForDisplay(String albumArtLink) {
        this.albumArtForDisplay = albumArtLink;
    }



    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getVotes() {
        return votes;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    private boolean validArt(){
        return  (this.albumArtLink != null && this.albumArtLink.length()>0) && (this.albumArtLink.contains("http") || StreamingPlaylistsManager.checkIfImage(this.albumArtLink));
    }

    /**
     * Each constant names a field and a direction. Only DATE_DESCENDING reverses the order, and it
     * uses lastAdded, while DATE_ASCENDING uses lastPlayed.
     */
    public enum SortParameter {

        ARTIST_ASCENDING,
        TITLE_ASCENDING,
        ALBUM_ASCENDING,
        NUMBER_ASCENDING,
        DATE_ASCENDING,
        DATE_DESCENDING,
        QUEUE_ASCENDING,
        INDEX_ASCENDING,
        GENRE_ASCENDING
    }

    @Override
    public boolean equals(final Object object) {
        // Two songs with the same id are equal even when their paths or titles differ.
        return object != null && object instanceof Song ? id
                .equals(((Song) object).id) : false;
    }

    @Override
    public int hashCode() {
        // If reading the id's hash throws, for example because the id is null, the path's hash is
        // used instead.
        try {
            return this.id.hashCode();
        } catch (Exception ex) {
        }
        return this.path.hashCode();
    }

    private static class SongComparator implements Comparator<Song> {
        private SortParameter[] parameters;


        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }


        @Override
        public int compare(Song o1, Song o2) {
            int comparison;
            // String parameters use case-sensitive natural String order, so "Zed" sorts before
            // "abba".
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case TITLE_ASCENDING:
                        comparison = o1.title.compareTo(o2.title);
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case ALBUM_ASCENDING:
                        comparison = o1.album.compareTo(o2.album);
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case ARTIST_ASCENDING:
                        comparison = o1.artist.compareTo(o2.artist);
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case NUMBER_ASCENDING:
                        // Integer fields are compared by subtraction and reduced to -1, 0 or 1.
                        // For example, numbers 3 and 7 give -4 and so return -1.
                        comparison = o1.number - o2.number;
                        if (comparison > 0) {
                            return 1;
                        } else if (comparison < 0) {
                            return -1;
                        }
                        break;
                    case DATE_ASCENDING:
                        comparison = o1.lastPlayed.compareTo(o2.lastPlayed);
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case DATE_DESCENDING:
                        // The operands are swapped, so the newest lastAdded comes first. For
                        // example, January against March returns a positive value, which places
                        // the January song after the March one.
                        comparison = o2.lastAdded.compareTo(o1.lastAdded);
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case QUEUE_ASCENDING:
                        comparison = o1.queueId - o2.queueId;
                        if (comparison > 0) {
                            return 1;
                        } else if (comparison < 0) {
                            return -1;
                        }
                        break;
                    case INDEX_ASCENDING:
                        comparison = o1.sortIndex - o2.sortIndex;
                        if (comparison > 0) {
                            return 1;
                        } else if (comparison < 0) {
                            return -1;
                        }
                        break;
                    case GENRE_ASCENDING:
                        comparison = o1.genre.compareTo(o2.genre);
                        if (comparison != 0) {
                            return comparison;
                        }

                        break;
                    default:
                        break;
                }
            }
            // Every requested parameter tied, so the songs count as equal for sorting.
            return 0;
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly. Genre, bitrate, sessionId,
        // selected, votes, subItemPath and all art fields are not written, so they come back with
        // their field defaults.
        dest.writeString(this.duration);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.path);
        dest.writeString(this.album);
        dest.writeString(this.format);
        dest.writeString(this.lyrics);
        dest.writeString(this.id);
        dest.writeInt(this.number);
        dest.writeInt(sortIndex);
        dest.writeInt(this.queueId);
        dest.writeLong(this.albumID);
        dest.writeByte(this.override432 ? (byte)1 : (byte)0);
        // A missing date is encoded as -1 milliseconds, so a Date at exactly -1 ms would be read
        // back as null.
        dest.writeLong(this.lastPlayed != null ? this.lastPlayed.getTime() : -1);
        dest.writeLong(this.lastAdded != null ? this.lastAdded.getTime() : -1);

    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, so any change to one side
     * must be mirrored in the other.
     */
    protected Song(Parcel in) {
        this.duration = in.readString();
        this.title = in.readString();
        this.artist = in.readString();
        this.path = in.readString();
        this.album = in.readString();
        this.format = in.readString();
        this.lyrics = in.readString();
        this.id = in.readString();
        this.number = in.readInt();
        this.sortIndex = in.readInt();
        this.queueId = in.readInt();
        this.albumID = in.readLong();
        this.override432 = in.readByte() != 0;
        long lastPlayedInMillis = in.readLong();
        this.lastPlayed = lastPlayedInMillis  == -1 ? null : new Date(lastPlayedInMillis);
        long lastAddedInMillis = in.readLong();
        this.lastAdded = lastAddedInMillis  != -1 ? new Date(lastAddedInMillis) : null;

    }

    /**
     * Android uses this creator to rebuild songs from a Parcel, one at a time or as arrays.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }
}
