/*
 * Holds the app's shared constants and its global mutable state in one class of static members:
 * intent and preference keys, activity-result and permission request codes, enums that carry fixed
 * int codes, MediaStore selection fragments, folder names, playback and selection flags, pitch
 * factors, and an entitlement check. Any component can read or reassign the non-final fields, and
 * only the fields marked volatile have cross-thread visibility guaranteed. The File fields and
 * several object fields start as null and must be assigned elsewhere before use. The MIME
 * selection string and its arguments are built when the class is first initialized, and they must
 * stay in step with each other.
 */
package objects;

import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;

import com.parse.ParseObject;

import java.io.File;

import managers.audioFx.AudioEngineConfig;
import managers.data.StorageHelper;

public class Constants {

    /**
     * These three action strings are not final, so they are not compile-time constants: each use
     * reads the field's current value instead of a copy inlined by the compiler.
     */
    public static String BROADCAST_INTENT_ACTION = "com.pelvinix.music_pitcher.LOCAL.BROADCAST.RECEIVE";
    public static String CAST_INTENT_ACTION = "com.pelvinix.music_pitcher.LOCAL.CAST.RECEIVE";
    public static String EXTERNAL_INTENT_ACTION = "com.pelvinix.music_pitcher.intent.external";
    /**
     * Each constant carries a fixed code from getValue that is separate from its ordinal; for
     * example, NEXT.getValue() is 10002 while NEXT.ordinal() is 2.
     */
    public enum PLAY_STATE{PLAY(10000), PAUSE(10001), NEXT(10002), PREVIOUS(10003), STOPPED(10004);

        PLAY_STATE(int value) {
            mValue = value;
        }

        private int mValue;
        public int getValue() {
            return mValue;
        }
    }

    /**
     * A sender and a receiver agree on an action or extra only when both use the same key string
     * here, so editing a value affects every place that goes through the field.
     */
    public static final String INTENT_INNER_ACTION = "inner_callback_action";
    public static final String INTENT_INNER_ALBUM_FETCHER_ACTION = "inner_album_art_callback_action";
    public static final String INTENT_INNER_ARTIST_FETCHER_ACTION = "inner_artist_art_callback_action";
    public static final String INTENT_INNER_WIDGET_ACTION = "inner_widget_callback_action";
    public static final String INTENT_INNER_ASYNC_ACTION = "inner_async_callback_action";
    public static final String INTENT_INNER_ASYNC_STRING = "inner_async_callback_string";
    public static final String INTENT_INNER_ASYNC_STRINGS = "inner_async_callback_strings";
    public static final String INTENT_INNER_ASYNC_BYTES = "inner_async_callback_bytes";
    public static final String INTENT_INNER_ASYNC_ARRAY = "inner_async_callback_array";
    public static final String INTENT_INNER_ASYNC_SECOND_ARRAY = "inner_async_callback_second_array";
    public static final String INTENT_INNER_ASYNC_BOOLEAN = "inner_async_callback_boolean";
    public static final String INTENT_INNER_ASYNC_BOOLEANS = "inner_async_callback_booleans";
    public static final String INTENT_INNER_ASYNC_INT = "inner_async_callback_int";
    public static final String INTENT_INNER_ASYNC_LONG = "inner_async_callback_long";
    public static final String INTENT_INNER_ASYNC_PARACELABLE = "inner_async_callback_paracelable";
    public static final String INTENT_CALLBACK_ASYNC_ACTION = "callback_async_callback_action";

    public static final String INTENT_ACTION = "music_service_action";
    public static final String INTENT_WIDGET_COLD_PLAY = "widget_cold_play";
    /**
     * These strings are storage keys, so renaming one leaves any value saved under the old string
     * unreachable through the new key.
     */
    public static final String PREF_ALT_PLAYLISTS = "alt_playlists";
    public static final String PREF_VOTE_INDICATOR = "vote_indicator";
    public static final String PREF_BYPASS_INDICATOR = "bypass_indicator";
    public static final String PREF_LOCKSCREEN_ON = "lockscreen_on";
    public static final String PREF_EARPHONES_ON = "earphones_on";
    public static final String PREF_LOCKSCREEN_ALT = "lockscreen_alt";
    public static final String PREF_WATCH_MEDIA = "watch_media";
    public static final String PREF_SCROLL_SONG = "scroll_song";
    public static final String PREF_FADE_ON = "fade_on";
    public static final String PREF_STICKY_ON = "sticky_on";
    public static final String PREF_LANDSCAPE_ON = "landscape_on";
    public static final String PREF_FILTER_ON = "filter_on";
    public static final String PREF_SHOW_SONG_ART = "show_song_art";
    public static final String PREF_SHOW_ALBUMS_GRID = "show_albums_grid";
    public static final String PREF_SHOW_ARTISTS_GRID = "show_artists_grid";
    public static final String PREF_STAGGERED_GRID = "staggered_grid";
    public static final String PREF_ARTIST_ART_SEARCH = "artist_art_search";
    public static final String DARK_THEME = "main_theme_color";
    public static final String KEEP_SCREEN_ON = "keep_screen_on";
    public static final String CUSTOM_ICON_URI = "default_image";
    public static final String CUSTOM_BACKGROUND_URI = "background_image";
    /**
     * Every request code in this block and below has a distinct value, so a returned code maps
     * back to exactly one purpose; a new code must not reuse an existing number.
     */
    public static final int ALBUM_IMAGE_REQUEST_CODE = 6792;
    public static final int THUMB_IMAGE_REQUEST_CODE = 68772;
    public static final int BACK_IMAGE_REQUEST_CODE = 27786;
    public static final int ARTIST_IMAGE_REQUEST_CODE = 6789;
    public static final int PLAYLIST_IMAGE_REQUEST_CODE = 6790;
    public static final int PLAYLIST_CREATE_IMAGE_REQUEST_CODE = 6791;
    public static final int GENRE_IMAGE_REQUEST_CODE = 6793;
    /**
     * Not final, and it starts at 0, a value that matches none of the request codes declared here.
     */
    public static int IMAGE_PICKER_CURRENT_REQUEST_CODE = 0;
    public static final int LRC_FILE_PICK_REQUEST_CODE = 7332;
    public static final int IMAGE_PICK_REQUEST_CODE = 7331;
    public static final int HANDOFF_FILE_PICK_REQUEST_CODE = 7333;

    public static final int APP_PERMISSION_REQUEST = 1234;
    public static final int APP_BACKUP_PERMISSION_REQUEST = 9933;
    public static final int APP_RESTORE_PERMISSION_REQUEST = 3399;

    public static final int APP_TAG_WRITE_REQUEST = 9631;
    public static final int APP_METADATA_PERMISSION_REQUEST = 9630;
    public static final int APP_DELETE_REQUEST = 9632;
    public static final int APP_RUNTIME_PERMISSION_REQUEST = 45678;

    /**
     * Selection state shared across screens; the object and String fields stay null until some
     * code assigns them.
     */
    public static String currentlySelectedGenre;
    public static String currentlySelectedGenreArtKey;
    public static PlayList currentlySelectedPlayList;
    public static String currentlySelectedPlaylistArtKey;
    public static String currentlySelectedAlbumEditKey;

    /**
     * The show codes run from 900000 to 900007, and HIDE is the negative of META_SHOW's code.
     */
    public enum EXTRA_VIEW_ACTION{HIDE(-900000),META_SHOW(900000),SEARCH_SHOW(900001),COUNT_DOWN_SHOW(900002),CREATE_PLAYLIST_SHOW(900003),EDIT_PLAYLIST_SHOW(900004),EQUALIZER_SHOW(900005),PROMO_SHOW(900006),CREDITS_SHOW(900007);

        private int mValue;
        EXTRA_VIEW_ACTION(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    }
    /**
     * Codes do not follow declaration order: RADIO_FAV_INSERT has ordinal 19 but code 1024, and
     * SONGS_EXTRA_SCAN has ordinal 20 but code 1019. From that point on, code minus 1000 no longer
     * gives the ordinal.
     */
    public enum ASYNC_TYPE{SONG_SCAN(1000), PLAYLIST_SCAN(1001), PLAYLIST_CREATION_SCAN(1002), RADIO_SCAN(1003), LYRICS_LOAD(1004), LYRICS_UPDATE(1005), LYRICS_SEARCH(1006), SONG_SELECT(1007), FILES_SCAN(1008), LOAD_NEXT_SONG(1009), RECENT_INSERT(1010), 
        ALBUM_ART_SEARCH(1011), ALBUM_ART_GET_FROM_URL(1012), SONG_LIST_PITCH(1013),SONG_LIST_SHUFFLE(1014),SONG_LOCK_SCREEN_SHOW(1015),COMBINE_ALBUM_ART(1016),START_PLAYING_RADIO(1017),RADIO_RECENT_INSERT(1018),
        RADIO_FAV_INSERT(1024),SONGS_EXTRA_SCAN(1019),ARTIST_ALBUM_ART_SEARCH(1020), ARTIST_ALBUM_ART_UPDATE(1021), SONG_ALBUM_ART_SAVE(1022), GENRE_ART_FILL(1023);

        ASYNC_TYPE(int value) {
            mValue = value;
        }
        private int mValue;
        public int getValue() {
            return mValue;
        }
    }
    /**
     * The seven top-level sections use codes 0 to 6, the same count as NUM_PAGES. An inner view
     * uses its parent's code times ten (ALBUMS 1 gives ALBUMS_INNER 10, ARTISTS_INNER 20 gives
     * ARTISTS_ALBUMS_INNER 200).
     */
    public enum TYPE_FRAGMENT{ALL_SONGS(0),ALBUMS(1),ALBUMS_INNER(10),ARTISTS(2),ARTISTS_ALBUMS_INNER(200),ARTISTS_INNER(20),GENRES(3),GENRES_INNER(30),PLAYLISTS(4),PLAYLISTS_INNER(40),FOLDERS(5),RADIO(6);

        TYPE_FRAGMENT(int value) {
            mValue = value;
        }
        private int mValue;
        public int getValue() {
            return mValue;
        }
    }
    /**
     * Codes are consecutive multiples of 90, from PLAY_ACTION at 90 up to LOAD at 540, which is 6
     * × 90.
     */
    public enum TYPE_NOTIFICATION_UPDATE_CALLBACK{PLAY_ACTION(90), PAUSE_ACTION(180), SHUFFLE(270), REPEAT(360), BYPASS(450), LOAD(540);

        TYPE_NOTIFICATION_UPDATE_CALLBACK(int value) {
            mValue = value;
        }
        private int mValue;
        public int getValue() {
            return mValue;
        }
    }
    /**
     * Codes run from 0 to 59 in declaration order with no gaps, so for this enum getValue() equals
     * ordinal(). The range overlaps TYPE_FRAGMENT's codes, so a bare int does not tell the two
     * enums apart.
     */
    public enum TYPE_CALLBACK{UPDATE_ACTION(0), MAIN_ACTION(1), PLAY_ACTION(2), PAUSE_ACTION(3), NEXT_ACTION(4), PREV_ACTION(5), SHUFFLE(6), REPEAT(7), BYPASS(8),
        TRACK_STARTED(9), TRACK_END(10), TRACK_PAUSED(11), TRACK_PITCH(12),
        RADIO_STOP(13), RADIO_START(14), RADIO_PITCH(15), RADIO_STARTED(16),RADIO_STOPPED(17),RADIO_SEARCH(18),RADIO_TOP(19),RADIO_DATA(20),RADIO_VOTED(21),
        RE_SCAN(22), ALBUM_COVER(23), TITLE(24), EXTRAS(25), HANDLE_PLAYER(26), CLOSE_NOTIFICATION(27), START_FOREGROUND(28), STOP_FOREGROUND(29), CHANGE_VISUALISER(30),
        LOADED_FILES(31), SHOW_META(32), ADD_REMOVE_QUEUE(33), SELECT_SONG(34),
        NEW_PLAYER(35), LOCKSCREEN_SHOW(36),LOCKSCREEN_HIDE(37), RESTART_AUDIO_MANAGER(38), CAST_DEVICE_SELECTED(39), CAST_DEVICE_CONNECT(40), CAST_DEVICE_DISCONNECT(41),
        RADIO_SELECTED(42),RADIO_FAV_CHANGE(43),RADIO_REC_CHANGE(44),RADIO_DATA_CHANGED(45),RADIO_FAV_LOADED(46),RADIO_REC_LOADED(47),
        RADIO_TOP_CLICK(48), RADIO_TOP_NEW(49), LOADED_FILTER_FOR_RADIO_BY_COUNTRY(50), LOADED_FILTER_FOR_RADIO_BY_LANGUAGE(51), LOADED_FILTER_FOR_RADIO_BY_CODEC(52), RADIO_FILTERS_BY_COUNTRY(53), RADIO_FILTERS_BY_LANGUAGE(54), RADIO_FILTERS_BY_CODEC(55),
        NETWORK_CHANGED(56), EXIT(57),RADIO_NEXT_STATION(58), RADIO_PREVIOUS_STATION(59);

        TYPE_CALLBACK(int value) {
            mValue = value;
        }
        private int mValue;
        public int getValue() {
            return mValue;
        }
    }
    /**
     * The built-in list kinds use negative codes from -1 to -5, which keeps them apart from
     * REGULAR's 0.
     */
    public enum PLAYLIST_IDS{CREATE(-1), PLAY_NEXT(-2), FAVORITES(-3), RECENTS(-4), STREAMING(-5), REGULAR(0);

        PLAYLIST_IDS(int value) {
            mValue = value;
        }
        private int mValue;
        public int getValue() {
            return mValue;
        }
    }
    /**
     * Here getValue() equals ordinal(), from NONE at 0 to LOVE at 2.
     */
    public enum SWITCH_PITCH{NONE(0), PURE(1), LOVE(2);

        SWITCH_PITCH(int value) {
            mValue = value;
        }
        private int mValue;
        public int getValue() {
            return mValue;
        }
    }

    public static final int NOTIFICATION_ID = 9;
    public static final int SHARE_REQUEST_CODE = 12345;
    public static String KEY_RECYCLER_STATE = "recycler_state";

    /**
     * Each SQL fragment carries its own surrounding spaces so that plain concatenation yields a
     * valid clause; LIKE brings one ? placeholder, so every use needs one bound argument.
     */
    public static String AND = " AND ";
    public static String OR = " OR ";
    public static String LIKE = " LIKE ? ";
    public static String GREATER = " > ";
    public static String IN = " IN ";

    /**
     * Evaluates to MediaStore's _ID column followed by " LIKE ? ", a selection that takes one
     * argument.
     */
    public static String idSelection = MediaStore.Audio.Media._ID + LIKE;
    public static String specialExtensionMimeSelection = MediaStore.Files.FileColumns.MIME_TYPE + LIKE;
    public static String[] imageExtensions = {".jpg", ".jpeg", ".png", ".gif"};
    public static String[] mediaExtensions = {".mp3", ".ogg", ".aac", ".flac", ".m4a", ".wav", ".opus", ".ape",".wma"};
    /**
     * Computed by StorageHelper during class initialization, in the same order as mediaExtensions;
     * each entry binds one ? of mediaExtensionsMimeSelection.
     */
    public static String[] mediaExtensionsMimeArgs = {
            StorageHelper.getMimeTypeFromExtension(".mp3"),
            StorageHelper.getMimeTypeFromExtension(".ogg"),
            StorageHelper.getMimeTypeFromExtension(".aac"),
            StorageHelper.getMimeTypeFromExtension(".flac"),
            StorageHelper.getMimeTypeFromExtension(".m4a"),
            StorageHelper.getMimeTypeFromExtension(".wav"),
            StorageHelper.getMimeTypeFromExtension(".opus"),
            StorageHelper.getMimeTypeFromExtension(".ape"),
            StorageHelper.getMimeTypeFromExtension(".wma")};
    /**
     * Nine copies of "mime_type LIKE ? " joined by " OR " give exactly nine placeholders, one for
     * each of the nine entries in mediaExtensionsMimeArgs. Adding an extension needs both a new
     * clause here and a new argument there, or the argument count will no longer match.
     */
    public static String mediaExtensionsMimeSelection =
            Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection + Constants.OR +
                    Constants.specialExtensionMimeSelection;

    /**
     * Equals the number of top-level TYPE_FRAGMENT codes, 0 through 6.
     */
    public static int NUM_PAGES = 7;
    /**
     * Relative folder names that end in a slash, meant to be joined onto a root directory.
     */
    public static String artFolder = "AlbumArt/";
    public static String tempFolder = "Temp/";
    public static String extraFolder = "Extras/";
    public static String m3uFolder = "M3U/";
    public static String plsFolder = "Pls/";
    public static String albumArtInAndroid = "content://media/external/audio/albumart";
    public static String liveQueryPrefix = "live432://";

    /**
     * Null until assigned; nothing in this class sets them.
     */
    public static File artFolderFile;
    public static File tempFolderFile;
    public static File extraFolderFile;
    public static File m3uFolderFile;
    public static File plsFolderFile;

    public static File currentFolder;
    public static File mainFolderFile;
    public static File mostParentPath;
    public static File mostParentSDPath;
    public static File sdCardRootOriginal;
    /**
     * Stays null until some code assigns a projection.
     */
    public static String[] mediaWithPathExtensionsProjection = null;
    /**
     * The same fallback text is used for an unknown title, artist and album.
     */
    public static String songTitleDefaultValue = "<Unknown>";
    public static String songArtistDefaultValue = "<Unknown>";
    public static String songAlbumDefaultValue = "<Unknown>";

    public static String artistTag = "artist";
    public static String albumTag = "album";
    public static String artistAlbumTag = "artistAlbum";
    public static String genreTag = "genre";

    /**
     * These flags are plain booleans, unlike isActivityRunning, so a write on one thread is not
     * guaranteed to become visible on another.
     */
    public static boolean isScanning = false;
    public static boolean isScanningExtras = false;
    public static boolean needScanExtras = false;

    /**
     * Declared volatile so that writes made on one thread are seen by reads on other threads.
     */
    public static volatile boolean isActivityRunning = false;
    public static int isRepeat = 0;
    public static boolean isShuffle = false;
    public static boolean isKeepScreen = false;
    public static boolean isInSD = false;
    public static boolean isEarphonesPlugged = false;
    /**
     * The -1 values and the empty artist string serve as the starting "nothing selected" values.
     */
    public static long currentlySelectedAlbum = -1;
    public static String currentlySelectedArtist = "";
    public static long currentlySelectedAlbumInArtist = -1;
    public static volatile String playingListAnchorId = null;

    public static boolean searchingAlbums = false;
    public static boolean extraViewShown = false;

    /**
     * Starts at 0 until it is assigned.
     */
    public static long now;

    /**
     * With these defaults, the target-over-base ratio is 432 / 440 ≈ 0.9818182, the value held by
     * pitchRatio432Change.
     */
    public static float customTargetHz = 432.0F;
    public static float customBaseHz = 440.0F;
    public static float customPitchChange = 0F;
    public static boolean useCustomPitch = false;
    /**
     * Twelve times log2(432 / 440) is about -0.3176 semitones, which rounds to this -0.32.
     */
    public static float pitch432Change = -0.32F;
    public static float pitch528Change = 0.156F;
    public static float pitchRatio432Change = 0.9818182F;
    public static float pitchRatio528Change = 1.0090909F;
    /**
     * Holds the same value as pitchRatio432Change.
     */
    public static float tempo432Change = 0.9818182f;
    public static float tempo528Change = 1.0090909f;
    public static float tempoRatio432Change = 1.33f;
    public static float tempoRatio528Change = 1.81f;

    /**
     * Both start at 0, which is ALL_SONGS's code for whichFragment and NONE's code for whichPitch.
     */
    public static int whichFragment = 0;
    public static int whichPitch = 0;

    /**
     * Null until a session is created and assigned.
     */
    public static MediaSessionCompat mediaSessionCompat = null;
    public static volatile Song selectedSongToPlay = null;
    public static boolean playAfterAlbumSelect = false;
    public static boolean playAfterArtistSelect = false;
    public static boolean playAfterGenreSelect = false;
    public static boolean autoPlay = false;
    public static boolean addToPlaylistAfterOpen = false;

    /**
     * These start at 0. Passed to DesignPalette while still 0, the primary falls back to
     * 0xFFEE4A9A, the media color falls back to the primary, and the base is derived from the
     * primary.
     */
    public static int primaryColor;
    public static int primaryBottomColor;
    public static int primaryWidgetColor;

    public static boolean onlyPrepareRadio;
    public static boolean onlyPreparePlayer;
    public static boolean forceUpdateWidget;
    public static boolean isInScreenShotMode;
    public static boolean disableGestures;

    /**
     * Trial users are capped at 5 stations and 3 favorite stations, compared with 100 stations
     * otherwise.
     */
    public static int trialStationsMax = 5;
    public static int trialFavStationsMax = 3;
    public static int stationsMax = 100;

    /**
     * Null until a Parse object is assigned.
     */
    public static ParseObject webPlayerCoupon;

    public static boolean proActivated = false;
    public static boolean subscriptionActivated = false;

    /**
     * Hands the frequency straight to AudioEngineConfig and adds no logic of its own.
     */
    public static float toA4Pitch(float hz) { return AudioEngineConfig.toA4Pitch(hz); }

    /**
     * Passes the current value of pitch432Change as the third argument, so reassigning that field
     * changes what this method forwards.
     */
    public static float calculatePitchSemitones(float baseHz, float targetHz) {
        return AudioEngineConfig.calculatePitchSemitones(baseHz, targetHz, pitch432Change);
    }

    /**
     * True when either flag is set; both flags start as false.
     */
    public static boolean isProEntitled() { return proActivated || subscriptionActivated; }
}
