/*
 * Static helper shared by the music service and the main screen. At startup it prepares storage,
 * the shared song collections and the local database, resets any persisted sort keys outside their
 * allowed values, and loads the shuffle, repeat and keep-screen-on flags into Constants. It also
 * holds audio focus, the noisy, headset and Bluetooth listeners, and turns focus changes into
 * pause, duck and resume actions, chosen by FocusResume and recorded in the static
 * pauseByFocusChanged flag. It decides whether the selected Song is live radio from its path, and
 * answers "is playing" questions by combining the local player, radio and cast session state.
 * Last, it reads the bitrate, sample rate and format off the UI thread, then posts them to the
 * player views. Most methods read MusicService.localDataBase, so initBasicConfigurations must run
 * before them.
 */
package managers.data;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import managers.UI.ImageCompression;
import managers.background.ThreadPoolManager;
import managers.cast.engine.CastEngine;
import managers.data.database.LocalDataBase;
import managers.receivers.EarPhonesReceiver;
import managers.receivers.HeadsetActions;
import managers.receivers.NoisyReceiver;

import objects.Constants;
import objects.FocusResume;
import objects.RadioSort;
import objects.Song;

import view.custom.CastTransportDecision;

/**
 * Every field and method is static, so the receivers, the focus request and the resume flag are
 * shared by the whole process and by every caller.
 */
public class MusicPlayingHelper {

    private static String TAG = MusicPlayingHelper.class.getName();
    /**
     * Non-null only while a receiver is registered; unregisterNoisy nulls it after a successful
     * unregister, and initAudioManager checks it for null to avoid registering a second one.
     */
    private static NoisyReceiver noisyReceiver;
    /**
     * Replaced on each registerEarphonesReceiver call, after the previous instance is
     * unregistered; unregisterEarPhone nulls it.
     */
    private static EarPhonesReceiver earReceiver;
    /**
     * Built only on the listener path of initAudioManager; while it is non-null,
     * unregisterAudioManager abandons focus with it instead of with the bare listener.
     */
    public static AudioFocusRequest audioFocusRequest;
    /**
     * Fetched fresh by initAudioManager and set to null by a successful unregisterAudioManager.
     */
    public static AudioManager mAudioManager;
    /**
     * Created only when sticky_on is false; the lambda keeps the Context that was passed to
     * initAudioManager and forwards every focus change to onFocusChange.
     */
    private static AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    /**
     * Set by pauseByAudioFocus only when it actually paused something, and passed to
     * FocusResume.decide. playByAudioFocus resumes only while it is true. The resume branches, the
     * PAUSE action and clearFocusResume reset it.
     */
    private static boolean pauseByFocusChanged = false;

    /**
     * Every step runs inside one try with an empty catch. If any step throws, the steps after it
     * are skipped and no error is reported, including the final load of the shuffle, repeat and
     * keep-screen flags.
     */
    public static void initBasicConfigurations(Context context) {
        Log.d(TAG, "initMusicServiceEssentials");
        StorageHelper.initStorageParams(context);
        try {
            File defaultArtFile = StorageHelper.loadArtFromStorage("432_default_image.jpg");
            // A missing artwork file is only logged. A file larger than 1 MiB (1024 * 1024 =
            // 1,048,576 bytes) goes to ImageCompression, so a 2,000,000-byte file is compressed
            // and a 900,000-byte file is left as it is.
            if (defaultArtFile == null) {
                Log.d(TAG, "defaultArtFile is null");
            } else if (defaultArtFile.length() > 1024 * 1024) {
                Log.d(TAG, "defaultArtFile needs to be compressed: " + defaultArtFile.length());
                ImageCompression.compressFile(defaultArtFile);
            } else {
                Log.d(TAG, "defaultArtFile is already compressed: " + defaultArtFile.length());
            }

            // Each collection is created only when absent, so a repeated call keeps songs that are
            // already loaded.
            if (MusicService.songsList == null) {
                MusicService.songsList = new LinkedList<>();
            }

            if (MusicService.songsMap == null) {
                MusicService.songsMap = new LinkedHashMap<>();
            }

            // The database must exist before the sort-key checks below, because every one of them
            // reads from it and may write back to it.
            if (MusicService.localDataBase == null) {
                MusicService.localDataBase = new LocalDataBase(context);
            }

            StorageHelper.createFoldersIfNeeded(context);


            // The test ignores case. A sort_by value other than name, date, the artist tag or the
            // album tag is overwritten with name, so "DATE" stays as stored and an unknown value
            // becomes "name".
            if (!MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("name") &&
                !MusicService.localDataBase.getString("sort_by").equalsIgnoreCase("date")
                && !MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.artistTag)
                && !MusicService.localDataBase.getString("sort_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_by", "name");
            }

            // Store the radio sort key in its canonical RadioSort form.
            String radioSortBy = MusicService.localDataBase.getString("radio_sort_by");
            // Unlike the surrounding checks, this comparison is exact and case-sensitive. The
            // value is written back only when RadioSort.canonical returns something different, so
            // a value that is already canonical causes no write.
            if (!RadioSort.canonical(radioSortBy).equals(radioSortBy)) {
                MusicService.localDataBase.putString("radio_sort_by", RadioSort.canonical(radioSortBy));
            }

            // The inner-artist key allows number and the album tag, but not the artist tag.
            if (!MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("name") &&
                !MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("date") &&
                !MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase("number") &&
                !MusicService.localDataBase.getString("sort_inner_artist_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_inner_artist_by", "name");
            }

            // The artist-album and album keys allow only name, date and number. Tag-based values
            // are reset to name.
            if (!MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("name") &&
                    !MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("date")
                    && !MusicService.localDataBase.getString("sort_inner_artist_album_by").equalsIgnoreCase("number")) {
                MusicService.localDataBase.putString("sort_inner_artist_album_by", "name");
            }

            if (!MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("name") &&
                    !MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("date")
                    && !MusicService.localDataBase.getString("sort_inner_album_by").equalsIgnoreCase("number")) {
                MusicService.localDataBase.putString("sort_inner_album_by", "name");
            }

            // The playlist and genre keys accept the same four values as sort_by, not number.
            if (!MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("name") &&
                !MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase("date")
                && !MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.artistTag)
                && !MusicService.localDataBase.getString("sort_inner_playlist_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_inner_playlist_by", "name");
            }

            if (!MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("name") &&
                !MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase("date")
                && !MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.artistTag)
                && !MusicService.localDataBase.getString("sort_inner_genre_by").equalsIgnoreCase(Constants.albumTag)) {
                MusicService.localDataBase.putString("sort_inner_genre_by", "name");
            }

            // Reset a folder sort key that isn't in its sanitized form back to "name".
            String sortFoldersBy = MusicService.localDataBase.getString("sort_folders_by");
            // The folder key is reset to "name", not to the sanitized form. So any stored value
            // that sanitizing would change, even slightly, is dropped completely.
            if (!sortFoldersBy.equals(FoldersHeaderLogic.sanitizeFolderSortKey(sortFoldersBy))) {
                MusicService.localDataBase.putString("sort_folders_by", "name");
            }

            // The repeat setting is stored and loaded as an int, while shuffle and keep-screen-on
            // are booleans.
            Constants.isShuffle = MusicService.localDataBase.getBoolean("shuffle");
            Constants.isRepeat = MusicService.localDataBase.getInt("repeat");
            Constants.isKeepScreen = MusicService.localDataBase.getBoolean("keep_screen_on");
        } catch (Exception e) {

        }
    }

    /**
     * Returns the AudioManager result code for the request: granted, failed, or any other code,
     * which is logged as a raw number. It returns 0 if an exception escapes before a result is
     * assigned. The local audioFocusRequest hides the static field of the same name, so the field
     * is referred to with the class name below.
     */
    public static int initAudioManager(final Context context) {
        Log.d(TAG, "initAudioManager");
        int audioFocusRequest = 0;
        try {

            // Abandoning first leaves at most one focus request held across repeated calls. It
            // also sets the listener to null, so with sticky_on set the listener stays null for
            // the rest of this call.
            unregisterAudioManager(context);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // With sticky_on set, an existing noisy receiver is removed and no new one is
            // registered. Audio-becoming-noisy broadcasts then do not reach this helper.
            if (MusicService.localDataBase.getBoolean("sticky_on")) {
                try {
                    if (noisyReceiver != null) {
                        unregisterNoisy(context);
                    }
                } catch (Exception e) {

                }
            }

            // Registering only when no receiver is held avoids a duplicate registration.
            if (!MusicService.localDataBase.getBoolean("sticky_on") && noisyReceiver == null) {
                registerNoisyReceiver(context);
            }


            if (!MusicService.localDataBase.getBoolean("sticky_on")) {
                mOnAudioFocusChangeListener = focusChangeDir -> onFocusChange(context, focusChangeDir);
            }

            try {
                if (mOnAudioFocusChangeListener != null) {
                    AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();

                    // This branch runs only when sticky_on is false, so setWillPauseWhenDucked
                    // always gets true here. The system then does not duck on its own, and duck
                    // events reach onFocusChange instead. Delayed gain is accepted, so the result
                    // can be a delayed code rather than granted.
                    MusicPlayingHelper.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(!MusicService.localDataBase.getBoolean("sticky_on"))
                            .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                            .build();

                    audioFocusRequest = mAudioManager.requestAudioFocus(MusicPlayingHelper.audioFocusRequest);
                } else {
                    // Reached when no listener exists, which is the sticky_on case. It uses the
                    // older stream-based request for music.
                    audioFocusRequest = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

            } catch (Exception e) {
                // On an exception, focus is requested once more on STREAM_SYSTEM. If that call
                // throws too, the outer catch takes over and the method returns whatever value the
                // local holds, 0 if nothing was assigned.
                e.printStackTrace();
                // could not get audio focus.
                audioFocusRequest =
                        mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_SYSTEM,
                                AudioManager.AUDIOFOCUS_GAIN);
            }

            if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.d(TAG, "Audio Focus Request Fail");
            } else if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "Audio Focus Request Granted");
            } else {
                Log.d(TAG, "Audio Focus Request Result:" + audioFocusRequest);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return audioFocusRequest;
    }

    /**
     * An existing receiver is always removed first, so a call never leaves two registered. With
     * sticky_on set, the method stops after that removal and leaves none. Registering on the
     * application context lets unregisterNoisy remove it through any caller's application context.
     */
    public static void registerNoisyReceiver(Context context) {
        try {
            if (noisyReceiver != null) {
                unregisterNoisy(context);
            }
            if (MusicService.localDataBase.getBoolean("sticky_on")) {
                return;
            }

            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            noisyReceiver = new NoisyReceiver();
            context.getApplicationContext().registerReceiver(noisyReceiver, filter);
            Log.d(TAG, "registerNoisyReceiver");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors from removing the previous receiver are ignored. A new receiver is then registered
     * for headset plug broadcasts on the application context, and Bluetooth watching starts
     * through HeadsetActions. Repeated calls leave one receiver, but watchBluetooth is called on
     * each one.
     */
    public static void registerEarphonesReceiver(Context context) {
        try {
            if (earReceiver != null) {
                context.getApplicationContext().unregisterReceiver(earReceiver);
            }

        } catch (Exception e) {
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            earReceiver = new EarPhonesReceiver();
            context.getApplicationContext().registerReceiver(earReceiver, filter);
            HeadsetActions.watchBluetooth(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the AudioManager focus code to a FocusResume.Event. FocusResume.decide then picks an
     * action from that event, sticky_on, the current pause flag and whether nothing is playing. A
     * code outside the five handled ones leaves the event null, and it is passed to decide as
     * null.
     */
    private static void onFocusChange(Context context, int focusChangeDir) {
        try {

            FocusResume.Event event = null;
            if (focusChangeDir == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                event = FocusResume.Event.LOSS_TRANSIENT_CAN_DUCK;
            } else if (focusChangeDir == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                event = FocusResume.Event.LOSS_TRANSIENT;
            } else if (focusChangeDir == AudioManager.AUDIOFOCUS_LOSS) {
                event = FocusResume.Event.LOSS;
            } else if (focusChangeDir == AudioManager.AUDIOFOCUS_GAIN) {
                event = FocusResume.Event.GAIN;
            } else if (focusChangeDir == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                event = FocusResume.Event.REQUEST_FAILED;
            }

            Log.d(TAG, "onFocusChange: " + event);

            boolean sticky = MusicService.localDataBase.getBoolean("sticky_on");
            boolean notPlaying = !isPlayingNow();

            // DUCK halves the volume to 0.5. RESUME, RESTORE_VOLUME and LEGACY_PLAY set it back to
            // 1. PAUSE_AND_ARM pauses and keeps the flag that pauseByAudioFocus set, so a later
            // gain can resume.
            switch (FocusResume.decide(event, sticky, pauseByFocusChanged, notPlaying)) {
                case DUCK:
                    AudioPlayer432.setVolume(0.5f);
                    break;
                case PAUSE_AND_ARM:
                    pauseByAudioFocus(context);
                    break;
                // The flag is cleared right after pausing, so playByAudioFocus will not resume
                // this playback on a later focus gain.
                case PAUSE:
                    pauseByAudioFocus(context);
                    pauseByFocusChanged = false;
                    break;
                case RESUME:
                    AudioPlayer432.setVolume(1f);
                    playByAudioFocus(context);
                    break;
                case RESTORE_VOLUME:
                    AudioPlayer432.setVolume(1f);
                    break;
                case LEGACY_PLAY:
                    AudioPlayer432.setVolume(1f);
                    playByAudioFocusLegacy(context);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For a live-radio selection, playing means not radio-paused. Otherwise it is the local
     * player's playing state. A null player, or any exception, gives false.
     */
    public static boolean isPlayingNow() {
        try {
            if (isRadioActive(Constants.selectedSongToPlay, TAG)) {
                return !isRadioPaused(Constants.selectedSongToPlay);
            } else {
                return (MusicService.player != null && MusicService.player.isPlayerPlaying());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // Clears the focus-resume flag and the headset-disconnect pause marker.
    public static void clearFocusResume() {
        pauseByFocusChanged = false;
        HeadsetActions.clearPausedByDisconnect();
    }

    /**
     * Has the same two resume branches as playByAudioFocus but no guard on the flag at the top. A
     * paused live radio therefore resumes even if focus loss did not pause it, while the
     * local-player branch still needs the flag.
     */
    private static void playByAudioFocusLegacy(Context context) {
        try {
            if (isRadioPaused(Constants.selectedSongToPlay) && isLiveRadioObject(Constants.selectedSongToPlay)) {
                pauseByFocusChanged = false;
                AudioPlayer432.setVolume(1f);
                MusicEventsManager.playRadioEvent(context);
            } else if (MusicService.player != null && MusicService.player.isPlayerPaused() && pauseByFocusChanged && Constants.selectedSongToPlay != null) {
                pauseByFocusChanged = false;
                AudioPlayer432.setVolume(1f);
                MusicEventsManager.playEvent(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes only what pauseByAudioFocus paused. A paused live-radio selection restarts through
     * playRadioEvent; otherwise a paused local player with a selected song restarts through
     * playEvent. The flag is cleared before the event fires, so a second gain event does not
     * resume again.
     */
    public static void playByAudioFocus(Context context) {
        try {

            if (!pauseByFocusChanged) {
                // not paused by a focus loss, so don't resume.
                return;
            }

            if (isRadioPaused(Constants.selectedSongToPlay) && isLiveRadioObject(Constants.selectedSongToPlay)) {
                pauseByFocusChanged = false;
                AudioPlayer432.setVolume(1f);
                MusicEventsManager.playRadioEvent(context);
            } else if (MusicService.player != null && MusicService.player.isPlayerPaused() && pauseByFocusChanged && Constants.selectedSongToPlay != null) {
                pauseByFocusChanged = false;
                AudioPlayer432.setVolume(1f);
                MusicEventsManager.playEvent(context, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Radio is paused whenever the selection is live radio, even if it is already paused. The
     * local player is paused only when it is playing and a song is selected. The flag is set only
     * in those two cases, so a call that pauses nothing leaves it unchanged.
     */
    public static void pauseByAudioFocus(Context context) {
        try {

            Log.d(TAG, "pauseByAudioFocus");

            if (isRadioActive(Constants.selectedSongToPlay, TAG)) {
                MusicEventsManager.pauseRadioEvent(context);
                pauseByFocusChanged = true;
            } else if (MusicService.player != null && MusicService.player.isPlayerPlaying() && Constants.selectedSongToPlay != null) {
                MusicEventsManager.pauseEvent(context, true, false);
                pauseByFocusChanged = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The choice between the two abandon calls follows the two request paths in initAudioManager.
     * The listener and manager are cleared only if abandoning does not throw, because any
     * exception skips straight to the empty catch.
     */
    public static void unregisterAudioManager(Context context) {
        Log.d(TAG, "unregisterAudioManager");

        try {
            if (audioFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
            mOnAudioFocusChangeListener = null;
            mAudioManager = null;

        } catch (Exception e) {

        }
    }

    /**
     * Bluetooth watching stops before the receiver check, so it runs even when no earphone
     * receiver is registered. The field is nulled only after a successful unregister.
     */
    public static void unregisterEarPhone(Context context) {
        HeadsetActions.stopWatchingBluetooth(context);
        try {
            if (earReceiver != null) {
                context.getApplicationContext().unregisterReceiver(earReceiver);
                earReceiver = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when the context is null or no receiver is held. If unregistering throws, the
     * field keeps its reference.
     */
    public static void unregisterNoisy(Context context) {
        try {
            if (context != null && noisyReceiver != null) {
                context.getApplicationContext().unregisterReceiver(noisyReceiver);
                noisyReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Combines three sources. The local player counts when it is playing or simply not paused. A
     * live-radio selection counts when it is not radio-paused. A cast session is weighed through
     * CastTransportDecision. Any exception gives false.
     */
    public static boolean isSomethingPlaying(Song songToPlay, String from) {
        try {
            boolean base = MusicService.player != null && (MusicService.player.isPlayerPlaying() || !MusicService.player.isPlayerPaused());

            boolean radio = isRadioActive(songToPlay, from) && !isRadioPaused(songToPlay);

            // While casting, CastTransportDecision weighs the remote playback state against the local one.
            CastEngine ce = CastEngine.peekInstance();
            // castSeen is true only in the CASTING state, and the remote playing state is queried
            // only then.
            boolean castSeen = ce != null && ce.getState() == CastEngine.SessionState.CASTING;
            boolean remotePlaying = castSeen && ce.isRemotePlaying();
            return CastTransportDecision.decideSomethingAudible(castSeen, remotePlaying, base || radio);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gives the same answer as isLiveRadioObject for the same song. The from argument does not
     * affect the result.
     */
    public static boolean isRadioActive(Song songToPlay, String from) {
        try {
            return isLiveRadioObject(songToPlay);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // While casting a radio station, it counts as paused when the remote isn't playing;
    // otherwise the local radio state decides.
    public static boolean isRadioTransportPaused(Song songToPlay) {
        // If the cast check throws, control falls through to the local radio state below.
        try {
            CastEngine ce = CastEngine.peekInstance();
            if (ce != null
                    && ce.getState() == CastEngine.SessionState.CASTING
                    && isRadioActive(songToPlay, TAG)) {
                return !ce.isRemotePlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRadioPaused(songToPlay);
    }

    /**
     * notPlayingNow is true when there is no player, when the player is not playing, or when it
     * reports playing and paused together. The result also needs the song to be live radio, so a
     * local file is never reported as radio-paused.
     */
    public static boolean isRadioPaused(Song songToPlay) {
        try {
            boolean notPlayingNow =
                    MusicService.player == null || (
                            (!MusicService.player.isPlayerPlaying()) || (
                                    MusicService.player.isPlayerPlaying() && (
                                            MusicService.player.isPlayerPaused())));
            return (isRadioActive(songToPlay, TAG) && (isLiveRadioObject(songToPlay) && notPlayingNow));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A song counts as live radio when its path contains http (which also covers https), .m3u,
     * .pls or Constants.liveQueryPrefix anywhere. These are case-sensitive substring tests, so a
     * null song or null path gives false.
     */
    public static boolean isLiveRadioObject(Song songToPlay) {
        boolean result = false;
        try {
            if (songToPlay != null && songToPlay.getPath() != null && (
                    songToPlay.getPath().contains("http") ||
                            songToPlay.getPath().contains(".m3u") ||
                            songToPlay.getPath().contains(".pls") ||
                            songToPlay.getPath().contains(Constants.liveQueryPrefix))) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Applies the same substring test as isLiveRadioObject to a raw path string; a null path gives
     * false.
     */
    public static boolean isLiveRadioPath(String path) {
        boolean result = false;
        try {
            if (path != null && (
                    path.contains("http") ||
                            path.contains(".m3u") ||
                            path.contains(".pls") ||
                            path.contains(Constants.liveQueryPrefix))) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Both branches end up on Constants.isActivityRunning, because isRunning returns that same
     * flag.
     */
    public static boolean checkIfAppOpened(Context context) {
        if (Constants.isActivityRunning) {
            return true;
        } else {
            return isRunning(context);
        }
    }

    public static boolean isRunning(Context context) {
        return Constants.isActivityRunning;
    }
    /**
     * Returns at once when no song is selected. Otherwise a ThreadPoolManager task gathers the
     * bitrate, sample rate and format, then posts a main-thread update about 10 ms later. The
     * update shows or hides each label on the big player and writes the texts to both player
     * views. The selected song is read again inside the task, so it reflects the selection at run
     * time, not at call time.
     */
    public static void getExtraMediaInfo(final WeakReference<Main> main) {
        try {
            if (Constants.selectedSongToPlay == null) {
                return;
            }
            // Created on the main looper, so the background task can post its view updates back to
            // the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            ThreadPoolManager.getThreadPoolManager().runTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "getExtraMediaInfo");

                        String kbpsValue = "";
                        // A stored bitrate above zero is used as is, so 320 becomes "320 Kbps".
                        // Otherwise the extractor below may fill it in.
                        if (Constants.selectedSongToPlay.getBitrate() > 0) {
                            kbpsValue = Constants.selectedSongToPlay.getBitrate() + " Kbps";
                        }
                        String formatValue = "";
                        Log.d(TAG, "getExtraMediaInfo kbpsValue: " + kbpsValue);
                        if (Constants.selectedSongToPlay.getFormat() != null) {
                            formatValue = Constants.selectedSongToPlay.getFormat();
                        }
                        String sampleRateValue = "";
                        // Live radio skips MediaExtractor and takes the rate from the decoded
                        // channel. That gives an empty string when no valid channel exists, and
                        // the rate label is then hidden.
                        if (MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())) {
                            sampleRateValue = getChannelSampleRateString(); // decoded handle
                            // We have extra info available. skip media retriever part
                            final String finalSampleRateValue = sampleRateValue;
                            final String finalKbpsValue = kbpsValue;
                            final String finalFormatValue = formatValue;
                            // Runs on the main thread. main.get() is called inside the try, so if
                            // the activity has been collected, the resulting exception stops the
                            // remaining view updates.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (finalSampleRateValue == null || finalSampleRateValue.length() == 0) {
                                            main.get().bigPlayerView.carRate.setVisibility(View.GONE);
                                        } else {
                                            main.get().bigPlayerView.carRate.setVisibility(View.VISIBLE);
                                        }
                                        try {
                                            if (finalKbpsValue == null || finalKbpsValue.length() == 0) {
                                                main.get().bigPlayerView.carKbps.setVisibility(View.GONE);
                                            } else {
                                                main.get().bigPlayerView.carKbps.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (finalFormatValue == null || finalFormatValue.length() == 0) {
                                            main.get().bigPlayerView.carExtension.setVisibility(View.GONE);
                                        } else {
                                            main.get().bigPlayerView.carExtension.setVisibility(View.VISIBLE);
                                        }
                                        // The rate and bitrate texts go to both the big and
                                        // compact player views. The format text goes only to the
                                        // big view.
                                        main.get().bigPlayerView.carRate.setText("" + (finalSampleRateValue != null ? finalSampleRateValue : finalFormatValue));
                                        main.get().playerView.rate.setText("" + (finalSampleRateValue != null ? finalSampleRateValue : finalFormatValue));

                                        main.get().bigPlayerView.carKbps.setText(finalKbpsValue + "");
                                        main.get().playerView.kbps.setText(finalKbpsValue + "");

                                        main.get().bigPlayerView.carExtension.setText(finalFormatValue + "");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 10);

                        } else {
                            // Local files are probed with MediaExtractor on track 0. The format's
                            // bitrate is used only when none was stored. It is divided by 1000
                            // with integer division, so 128500 gives "128 Kbps".
                            MediaExtractor mex = new MediaExtractor();
                            try {
                                mex.setDataSource(Constants.selectedSongToPlay.getPath());
                                MediaFormat mf = mex.getTrackFormat(0);
                                try {
                                    // A format without a bitrate key throws here; this clears the
                                    // text instead of aborting the whole probe.
                                    if (kbpsValue == null || kbpsValue.isEmpty()) {
                                        kbpsValue = mf.getInteger(MediaFormat.KEY_BIT_RATE) / 1000 + " Kbps";
                                    }
                                } catch (Exception e) {
                                    kbpsValue = "";
                                }
                                // The sample rate from the format is formatted in kHz, so 44100
                                // becomes "44.1 kHz".
                                sampleRateValue = MusicPlayingHelper.formatSampleRateKHz(mf.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                            } catch (Exception e) {
                                // If the extractor cannot open the file or read track 0,
                                // MediaMetadataRetriever is tried for the bitrate only. That value
                                // overwrites any stored bitrate, and the sample rate is left to
                                // the channel fallback below.
                                try {
                                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                    if (MusicPlayingHelper.isLiveRadioPath(Constants.selectedSongToPlay.getPath())) {
                                        mmr.setDataSource(Constants.selectedSongToPlay.getSubItemPath(), new HashMap<String, String>());
                                    } else {
                                        mmr.setDataSource(Constants.selectedSongToPlay.getPath());
                                    }
                                    // parseInt throws when the retriever has no bitrate entry. The
                                    // inner catch then leaves kbpsValue as it was before the
                                    // fallback.
                                    int kbps = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
                                    kbpsValue = kbps + " Kbps";
                                } catch (Exception ee) {
                                    // could not get
                                }
                            } finally {
                                // The extractor is released on every path, whether probing
                                // succeeded or failed.
                                mex.release();
                            }
                            if (sampleRateValue == null || sampleRateValue.isEmpty()) {
                                // Fall back to the rate of the decoded channel.
                                sampleRateValue = getChannelSampleRateString();
                            }
                            final String finalSampleRateValue = sampleRateValue;

                            final String finalKbpsValue = kbpsValue;
                            final String finalFormatValue = formatValue != null ? formatValue : "";
                            // Same update as the radio branch, except that here the bitrate
                            // visibility check shares the outer try instead of having its own.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (finalSampleRateValue == null || finalSampleRateValue.length() == 0) {
                                            main.get().bigPlayerView.carRate.setVisibility(View.GONE);
                                        } else {
                                            main.get().bigPlayerView.carRate.setVisibility(View.VISIBLE);
                                        }
                                        if (finalKbpsValue == null || finalKbpsValue.length() == 0) {
                                            main.get().bigPlayerView.carKbps.setVisibility(View.GONE);
                                        } else {
                                            main.get().bigPlayerView.carKbps.setVisibility(View.VISIBLE);
                                        }
                                        if (finalFormatValue == null || finalFormatValue.length() == 0) {
                                            main.get().bigPlayerView.carExtension.setVisibility(View.GONE);
                                        } else {
                                            main.get().bigPlayerView.carExtension.setVisibility(View.VISIBLE);
                                        }
                                        main.get().bigPlayerView.carRate.setText("" + (finalSampleRateValue != null ? finalSampleRateValue : finalFormatValue));
                                        main.get().playerView.rate.setText("" + (finalSampleRateValue != null ? finalSampleRateValue : finalFormatValue));

                                        main.get().bigPlayerView.carKbps.setText(finalKbpsValue + "");
                                        main.get().playerView.kbps.setText(finalKbpsValue + "");

                                        main.get().bigPlayerView.carExtension.setText(finalFormatValue + "");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 10);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sample rate of the active BASS channel, formatted in kHz; "" if there is no valid handle.
    private static String getChannelSampleRateString() {
        try {
            // Also returns "" when the audio engine is not alive or BASS cannot read the channel
            // info. Throwable is caught, so errors from the native library give "" as well, not a
            // crash.
            if (!AudioPlayer432.isEngineAlive()) return "";
            int ch = AudioPlayer432.getChannel();
            if (ch == 0 || ch == -1) return "";
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            if (!BASS.BASS_ChannelGetInfo(ch, info)) return "";
            return formatSampleRateKHz(info.freq);
        } catch (Throwable t) {
            return "";
        }
    }

    // Whole kHz when the rate is close to an integer, otherwise one decimal place.
    private static String formatSampleRateKHz(int sampleRateHz) {
        // A zero or negative rate gives "". For example, 48000 gives 48.0, which is within 0.05 of
        // 48, so the result is "48 kHz". 88200 gives 88.2, which is 0.2 away, so the result is
        // "88.2 kHz". Locale.US keeps a dot as the decimal separator whatever the device locale
        // is.
        if (sampleRateHz <= 0) return "";
        float value = sampleRateHz / 1000f;
        if (Math.abs(value - Math.round(value)) < 0.05f) {
            return (Math.round(value)) + " kHz";
        }
        return String.format(Locale.US, "%.1f kHz", value);
    }

    /**
     * Compares the default display's width and height: equal sizes give ORIENTATION_SQUARE, a
     * narrower display gives portrait, and a wider one gives landscape. A null reference returns
     * 1, the value of Configuration.ORIENTATION_PORTRAIT. Any exception, such as from a collected
     * activity, also falls back to portrait.
     */
    public static int getScreenOrientation(final WeakReference<Main> main) {
        if (main == null) {
            return 1;
        }
        try {
            Display display = main.get().getWindowManager().getDefaultDisplay();
            if (display.getWidth() == display.getHeight()) {
                return Configuration.ORIENTATION_SQUARE;
            } else if (display.getWidth() < display.getHeight()) {
                return Configuration.ORIENTATION_PORTRAIT;
            } else {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }
}
