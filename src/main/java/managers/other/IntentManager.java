/*
 * Builds and sends the Android intents that link the main activity, MusicService, the background
 * workers (AsyncManager, AlbumArtFetcher, ArtistArtFetcher), the media notification and the
 * widget. Service starts go through startForegroundService, worker jobs go through
 * JobIntentService queues, and notification buttons become PendingIntents that use each
 * TYPE_CALLBACK value as their request code. The methods share state through static fields on
 * Constants and MusicService rather than return values; for example, each prepare method writes
 * the current selection and song lists that the matching go method then reads. Every extra key is
 * a string literal that the receiving component must read by the same name. The start methods
 * catch and print exceptions, so their callers never learn of a failure; the lookup, go and
 * prepare methods let exceptions through.
 */
package managers.other;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;

import managers.UI.PlayerUiHelper;
import managers.UI.WidgetUiHelper;
import managers.background.AlbumArtFetcher;
import managers.background.ArtistArtFetcher;
import managers.background.AsyncManager;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.PlayListsManager;

import objects.Constants;
import objects.PlayList;
import objects.Song;

public class IntentManager {

    /**
     * Log tag for every message here, set to the fully qualified class name.
     */
    private static String TAG = IntentManager.class.getName();

    /**
     * Opens Main in a new task and clears any activities above an existing Main instance. A
     * non-null intentPath becomes the intent's data, where Main can read it back with getData; a
     * null path gives the same launch as startMainActivityFromScratch. FLAG_ACTIVITY_NEW_TASK is
     * what allows this call from a service or other non-activity context.
     */
    public static void startMainActivity(final Context context, Uri intentPath) {
        try {
            Intent activityIntent = new Intent(context, Main.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (intentPath != null) {
                Log.e(TAG, "has intent");
                activityIntent.setData(intentPath);
            }
            context.startActivity(activityIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch and flags as startMainActivity, but never attaches data, so Main receives no URI
     * to act on.
     */
    public static void startMainActivityFromScratch(final Context context) {
        try {
            Intent activityIntent = new Intent(context, Main.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(activityIntent);
            Log.d(TAG, "startMainActivityFromScratch");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FROM_TAG only labels the log line. The intent carries no "music_service_action" extra, so
     * the service starts or wakes with no specific command.
     */
    public static void startMusicService(final Context context, String FROM_TAG) {
        try {
            Log.i(TAG, "startMusicService - " + FROM_TAG);
            Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
            startForegroundService(context.getApplicationContext(), intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one integer command to MusicService under "music_service_action", the same key the
     * notification PendingIntents below use. This starts the service if it is not already running.
     */
    public static void startMusicServiceWithExtra(final Context context, int action) {
        try {
            Log.i(TAG, "startMusicServiceWithExtra: " + action);
            Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
            intent.putExtra("music_service_action", action);
            startForegroundService(context.getApplicationContext(), intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the command only while MusicService.isServiceActive is true. Otherwise the update is
     * dropped without a log, so a stopped service is never started just to refresh it.
     */
    public static void startMusicServiceWithSpecificUpdate(final Context context, int action, String FROM_TAG) {
        try {
            if (MusicService.isServiceActive) {
                Log.i(TAG, "startMusicServiceWithSpecificUpdate from " + FROM_TAG);
                Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
                intent.putExtra("music_service_action", action);
                startForegroundService(context.getApplicationContext(), intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs an action code plus optional string and boolean arrays into one AsyncManager job.
     * startUISongsScan passes null for both arrays, so the worker must allow for those extras
     * being absent. Unlike the service starters, the original context, not the application
     * context, is handed to enqueueWork.
     */
    public static void startAsyncManager(final Context context, int callbackAction, String[] stringExtra, boolean[] booleanExtras) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), AsyncManager.class);
            intent.putExtra("inner_async_callback_action", callbackAction);
            intent.putExtra("inner_async_callback_strings", stringExtra);
            intent.putExtra("inner_async_callback_booleans", booleanExtras);
            AsyncManager.enqueueWork(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a full album-art pass with the ALBUM_ART_SEARCH action and no album data.
     */
    public static void startAlbumArtFetcher(final Context context) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), AlbumArtFetcher.class);
            intent.putExtra("inner_album_art_callback_action", Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue());
            AlbumArtFetcher.enqueueWork(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an artist-art pass. The action key here, "inner_artist_art_callback_action", differs
     * from the album fetcher's key.
     */
    public static void startArtistArtFetcher(final Context context) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), ArtistArtFetcher.class);
            intent.putExtra("inner_artist_art_callback_action", Constants.ASYNC_TYPE.ARTIST_ALBUM_ART_SEARCH.getValue());
            ArtistArtFetcher.enqueueWork(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same ALBUM_ART_SEARCH action as startAlbumArtFetcher and differs only by carrying
     * albumData. The fetcher therefore receives the same action either with or without a string
     * array. The strings travel under the AsyncManager key "inner_async_callback_strings".
     */
    public static void searchSingleAlbumArt(final Context context, String[] albumData) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), AlbumArtFetcher.class);
            intent.putExtra("inner_album_art_callback_action", Constants.ASYNC_TYPE.ALBUM_ART_SEARCH.getValue());
            intent.putExtra("inner_async_callback_strings", albumData);
            AlbumArtFetcher.enqueueWork(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as searchSingleAlbumArt, but uses the ALBUM_ART_GET_FROM_URL action on the given
     * album data.
     */
    public static void saveSingleAlbumArt(final Context context, String[] albumData) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), AlbumArtFetcher.class);
            intent.putExtra("inner_album_art_callback_action", Constants.ASYNC_TYPE.ALBUM_ART_GET_FROM_URL.getValue());
            intent.putExtra("inner_async_callback_strings", albumData);
            AlbumArtFetcher.enqueueWork(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a scan only when no scan is running, Main is still reachable, and the song list is
     * null or empty. In every other case it goes straight to finishScanningMedia. For example,
     * with 120 songs already loaded, the else branch only closes the scanning UI and does not
     * rescan. If Main has been collected, finishScanningMedia receives a reference whose get() is
     * null.
     */
    public static void startUISongsScan(final WeakReference<Main> mainWeakReference) {
        try {
            if (!Constants.isScanning && mainWeakReference.get() != null && (MusicService.songsList == null || MusicService.songsList.isEmpty())) {
                Log.i(TAG, "startUISongsScan");
                // Calls the general AsyncManager starter with the SONG_SCAN action and no string
                // or boolean arrays.
                IntentManager.startAsyncManager(mainWeakReference.get(), Constants.ASYNC_TYPE.SONG_SCAN.getValue(), null, null);
            } else {
                Log.i(TAG, "dont startUISongsScan");
                PlayerUiHelper.finishScanningMedia(mainWeakReference);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startWidgetUiHelper(final Context context, int scope) {
        // Runs on every call, even when the render claim below fails.
        WidgetUiHelper.keepAppWidgetColorDefault();
        // claimRender acts as a gate: when it returns false, the method returns and no job is
        // queued for this scope.
        if (!WidgetUiHelper.claimRender(scope)) {
            return;
        }
        try {
            // The scope travels under "inner_widget_callback_action", not the
            // "inner_async_callback_action" key used by startAsyncManager. This lets the same
            // worker receive widget jobs and general jobs under separate keys.
            Intent intent = new Intent(context.getApplicationContext(), AsyncManager.class);
            intent.putExtra("inner_widget_callback_action", scope);
            // 528 is the job ID for this enqueue. JobIntentService requires all work enqueued to
            // one service class to use a single job ID.
            JobIntentService.enqueueWork(context, AsyncManager.class, 528, intent);
        } catch (Exception e) {
            // Releases the claim when the enqueue throws, so a failed start does not leave later
            // widget renders blocked by claimRender.
            WidgetUiHelper.releaseRender();
            e.printStackTrace();
        }
    }

    /**
     * The photo picker's result callback gets only the chosen URI, so mode is stored in a static
     * field first for the result handler to read. If a second pick starts before the first result
     * arrives, the first mode is overwritten. main.pickMedia must already be registered as a
     * launcher on Main.
     */
    public static void startImagePickActivity(final Main main, final int mode) {
        try {
            Log.d(TAG, "startImagePickActivity");
            Constants.IMAGE_PICKER_CURRENT_REQUEST_CODE = mode;
            main.pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
        } catch (Exception e) {
            // The toast sits in its own try, so a failure to show it cannot hide the original
            // exception, which is printed after it.
            try {
                Toast.makeText(main, main.getString(R.string.permission_error), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Builds a service PendingIntent for one of six notification commands; any other action value
     * returns null. Each branch uses the action's own value as the request code. PendingIntent
     * matching ignores extras, so these intents differ only in that code; with one shared code,
     * FLAG_UPDATE_CURRENT would overwrite a single PendingIntent's extra. The weak reference must
     * still hold the service, because get() is called repeatedly without a null check and nothing
     * is caught.
     */
    public static PendingIntent getNotificationPendingIntent(WeakReference<MusicService> musicServiceWeakReference, int action) {
        ComponentName componentName = new ComponentName(musicServiceWeakReference.get(), MusicService.class);
        PendingIntent pendingIntent;
        if (action == Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue()) {
            Intent pauseIntent = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            pauseIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue());
            pauseIntent.setComponent(componentName);
            pendingIntent = PendingIntent.getService(musicServiceWeakReference.get(), Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue(), pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (action == Constants.TYPE_CALLBACK.PLAY_ACTION.getValue()) {
            Intent playIntent = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            playIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PLAY_ACTION.getValue());
            playIntent.setComponent(componentName);
            pendingIntent = PendingIntent.getService(musicServiceWeakReference.get(), Constants.TYPE_CALLBACK.PLAY_ACTION.getValue(), playIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (action == Constants.TYPE_CALLBACK.NEXT_ACTION.getValue()) {
            Intent nextIntent = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            nextIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.NEXT_ACTION.getValue());
            nextIntent.setComponent(componentName);
            pendingIntent = PendingIntent.getService(musicServiceWeakReference.get(), Constants.TYPE_CALLBACK.NEXT_ACTION.getValue(), nextIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (action == Constants.TYPE_CALLBACK.PREV_ACTION.getValue()) {
            Intent prevIntent = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            prevIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PREV_ACTION.getValue());
            prevIntent.setComponent(componentName);
            pendingIntent = PendingIntent.getService(musicServiceWeakReference.get(), Constants.TYPE_CALLBACK.PREV_ACTION.getValue(), prevIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (action == Constants.TYPE_CALLBACK.SHUFFLE.getValue()) {
            Intent shuffleIntent = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            shuffleIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.SHUFFLE.getValue());
            shuffleIntent.setComponent(componentName);
            pendingIntent = PendingIntent.getService(musicServiceWeakReference.get(), Constants.TYPE_CALLBACK.SHUFFLE.getValue(), shuffleIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (action == Constants.TYPE_CALLBACK.REPEAT.getValue()) {
            Intent repeatIntent = new Intent(musicServiceWeakReference.get().getApplicationContext(), MusicService.class);
            repeatIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.REPEAT.getValue());
            repeatIntent.setComponent(componentName);
            pendingIntent = PendingIntent.getService(musicServiceWeakReference.get(), Constants.TYPE_CALLBACK.REPEAT.getValue(), repeatIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = null;
        }
        return pendingIntent;
    }

    /**
     * Wires every button on both notification layouts. The play button's target is chosen by the
     * first true check: something playing → pause, radio active with a paused transport → play, no
     * player or a paused player → play, player playing → pause. For example, a paused radio stream
     * gets a play action before the generic player checks run. If no check matches, the play
     * button keeps whatever PendingIntent it had before. The request codes and targets match
     * getNotificationPendingIntent, so the system treats each matching pair as one PendingIntent.
     */
    public static void setNotificationListeners(Context context, RemoteViews contentView, RemoteViews minimizedContentView) {
        try {
            // Only logs, and only when a player exists. The play-button checks below decide the
            // action independently.
            if (MusicService.player != null) {
                Log.d(TAG, "MusicService.player.isPlayerPaused() - " + MusicService.player.isPlayerPaused());
            }
            if (MusicPlayingHelper.isSomethingPlaying(Constants.selectedSongToPlay, TAG)) {
                Intent pauseIntent = new Intent(context.getApplicationContext(), MusicService.class);
                pauseIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue());
                PendingIntent pendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue(), pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.notification_play, pendingIntent);
                minimizedContentView.setOnClickPendingIntent(R.id.btn_play_small, pendingIntent);
                Log.d(TAG, "Radio Next Play/Pause action is - pause");
            } else if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, TAG) && MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                Intent playIntent = new Intent(context.getApplicationContext(), MusicService.class);
                playIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PLAY_ACTION.getValue());
                PendingIntent pendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue(), playIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.notification_play, pendingIntent);
                minimizedContentView.setOnClickPendingIntent(R.id.btn_play_small, pendingIntent);
                Log.d(TAG, "Radio Next Play/Pause action is - play");
            } else if (MusicService.player == null || (MusicService.player != null && MusicService.player.isPlayerPaused())) {
                Intent playIntent = new Intent(context.getApplicationContext(), MusicService.class);
                playIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PLAY_ACTION.getValue());
                PendingIntent pendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.PLAY_ACTION.getValue(), playIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.notification_play, pendingIntent);
                minimizedContentView.setOnClickPendingIntent(R.id.btn_play_small, pendingIntent);
                Log.d(TAG, "Next Play/Pause action is - play");
            } else if (MusicService.player != null && MusicService.player.isPlayerPlaying()) {
                Intent pauseIntent = new Intent(context.getApplicationContext(), MusicService.class);
                pauseIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue());
                PendingIntent pendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.PAUSE_ACTION.getValue(), pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.notification_play, pendingIntent);
                minimizedContentView.setOnClickPendingIntent(R.id.btn_play_small, pendingIntent);
                Log.d(TAG, "Next Play/Pause action is - pause");
            }

            // Shuffle and repeat are attached only to the expanded view. The minimized view gets
            // just play, previous, next and the cover.
            Intent shuffleIntent = new Intent(context.getApplicationContext(), MusicService.class);
            shuffleIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.SHUFFLE.getValue());
            PendingIntent shufflePendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.SHUFFLE.getValue(), shuffleIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_shuffle, shufflePendingIntent);

            Intent repeatIntent = new Intent(context.getApplicationContext(), MusicService.class);
            repeatIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.REPEAT.getValue());
            PendingIntent repeatPendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.REPEAT.getValue(), repeatIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_repeat, repeatPendingIntent);

            // The cover tap on both layouts sends MAIN_ACTION to MusicService, not directly to
            // Main.
            Intent mainIntent = new Intent(context.getApplicationContext(), MusicService.class);
            mainIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.MAIN_ACTION.getValue());
            PendingIntent mainPendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.MAIN_ACTION.getValue(), mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_cover, mainPendingIntent);
            minimizedContentView.setOnClickPendingIntent(R.id.notification_cover, mainPendingIntent);

            Intent previousIntent = new Intent(context.getApplicationContext(), MusicService.class);
            previousIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.PREV_ACTION.getValue());
            PendingIntent prevPendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.PREV_ACTION.getValue(), previousIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_previous, prevPendingIntent);
            minimizedContentView.setOnClickPendingIntent(R.id.btn_previous_small, prevPendingIntent);

            Intent nextIntent = new Intent(context.getApplicationContext(), MusicService.class);
            nextIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.NEXT_ACTION.getValue());
            PendingIntent nextPendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.NEXT_ACTION.getValue(), nextIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_next, nextPendingIntent);
            minimizedContentView.setOnClickPendingIntent(R.id.btn_next_small, nextPendingIntent);

            // The exit action is attached only to the expanded layout's clear button.
            Intent exitIntent = new Intent(context.getApplicationContext(), MusicService.class);
            exitIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.EXIT.getValue());
            PendingIntent exitPendingIntent = PendingIntent.getService(context, Constants.TYPE_CALLBACK.EXIT.getValue(), exitIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(R.id.notification_clear, exitPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 30 and above, this delegates to getActivityPendingIntent, which at that level also
     * targets Main with request code 432 and the MAIN_ACTION extra. Both branches therefore give
     * the same activity PendingIntent, and getActivityPendingIntent's service path is never
     * reached from here. The method returns null only when building the intent throws.
     */
    public static PendingIntent getOpenAppPendingIntent(Context context) {
        PendingIntent pendingIntent;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pendingIntent = getActivityPendingIntent(context);
            } else {
                Intent mainIntent = new Intent(context.getApplicationContext(), Main.class);
                mainIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.MAIN_ACTION.getValue());
                pendingIntent = PendingIntent.getActivity(context, 432, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return pendingIntent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts the service with the PLAY_ACTION from TYPE_NOTIFICATION_UPDATE_CALLBACK rather than
     * TYPE_CALLBACK. It also sets "widget_cold_play" to true, which lets the service tell a widget
     * tap apart from the other play commands.
     */
    public static void startMusicServiceForWidgetPlay(final Context context) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), MusicService.class);
            intent.putExtra("music_service_action", Constants.TYPE_NOTIFICATION_UPDATE_CALLBACK.PLAY_ACTION.getValue());
            intent.putExtra("widget_cold_play", true);
            startForegroundService(context.getApplicationContext(), intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths use request code 432, but the activity and service PendingIntents are created
     * through different factory methods, so they are separate entries.
     */
    public static PendingIntent getActivityPendingIntent(Context context) {
        Context userContext = context.getApplicationContext();
        // From API 30 on the app is opened directly; before that the service handles it
        final boolean opensActivity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        Class<?> notificationClass = opensActivity ? Main.class : MusicService.class;
        Intent mainIntent = new Intent(userContext, notificationClass);
        mainIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.MAIN_ACTION.getValue());
        return opensActivity ?
                PendingIntent.getActivity(context, 432, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
                PendingIntent.getService(context, 432, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the fixed request code 234, not the EXIT value that setNotificationListeners uses for
     * the clear button, although both carry the same EXIT extra.
     */
    public static PendingIntent getExitPendingIntent(Context context) {
        Intent exitIntent = new Intent(context.getApplicationContext(), MusicService.class);
        exitIntent.putExtra("music_service_action", Constants.TYPE_CALLBACK.EXIT.getValue());
        return PendingIntent.getService(context, 234, exitIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts the service by API level: ContextCompat from API 30, the platform call on API 26 to 29,
     * and a plain startService below. Any failure to start, such as a background start being refused,
     * is only printed, and the caller is not told.
     */
    public static void startForegroundService(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ContextCompat.startForegroundService(context, intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads "song_id" first and falls back to "song_path". Whichever string it finds is looked up
     * first as an id and then as a path, so a path in song_id or an id in song_path can still
     * match. For example, an intent with only song_path set tries getSongFromId on that path and,
     * if that gives null, getSongFromPath. It returns null when both extras are missing or neither
     * lookup matches.
     */
    public static Song getSong(Intent intent) {
        String songId = intent.getStringExtra("song_id");
        if (songId == null) {
            Log.d(TAG, "no extraString 1");
            songId = intent.getStringExtra("song_path");
            if (songId == null) {
                Log.d(TAG, "no extraString 2");
                return null;
            }
        }
        Song song = ArrayHelper.getSongFromId(songId);
        if (song == null) {
            song = ArrayHelper.getSongFromPath(songId);
        }
        if (song == null) {
            Log.d(TAG, "no song");
            return null;
        }

        return song;
    }

    /**
     * The order is required: prepareAlbum writes Constants.currentlySelectedAlbum, and that field
     * is then passed to the navigation call. If album_id is missing, prepareAlbum returns early
     * and navigation uses the previous selection.
     */
    public static void goAlbum(final WeakReference<Main> mainWeakReference, Intent intent) {
        IntentManager.prepareAlbum(mainWeakReference.get(), intent);
        PlayerUiHelper.goSelectedSongAlbum(mainWeakReference, Constants.currentlySelectedAlbum, false);
    }

    /**
     * Same order rule as goAlbum: prepareArtist must run before currentlySelectedArtist is read. A
     * missing artist extra leaves the earlier artist in place.
     */
    public static void goArtist(final WeakReference<Main> mainWeakReference, Intent intent) {
        IntentManager.prepareArtist(mainWeakReference.get(), intent);
        PlayerUiHelper.goSelectedSongArtist(mainWeakReference, Constants.currentlySelectedArtist, false);
    }

    /**
     * The genre is written by prepareGenre and read right after. With no "genre" extra, the last
     * selected genre is used.
     */
    public static void goGenre(final WeakReference<Main> mainWeakReference, Intent intent) {
        IntentManager.prepareGenre(mainWeakReference.get(), intent);
        PlayerUiHelper.goSelectedSongGenre(mainWeakReference, Constants.currentlySelectedGenre, false);
    }

    /**
     * Unlike the other go methods, there is no separate navigation call; entering the playlist
     * happens inside preparePlaylist through PlayListsManager.
     */
    public static void goPlaylist(final WeakReference<Main> mainWeakReference, Intent intent, boolean shouldPlay) {
        IntentManager.preparePlaylist(mainWeakReference.get(), intent, shouldPlay);
    }

    /**
     * The default of -1 marks a missing extra, and any negative id returns before any shared state
     * changes.
     */
    public static void prepareAlbum(final Context context, Intent intent) {
        long extraLong = intent.getLongExtra("album_id", -1L);
        if (extraLong < 0) {
            Log.d(TAG, "no extraLong");
            return;
        }
        Constants.currentlySelectedAlbum = extraLong;
        MusicService.currentSongsList = ArrayHelper.createAlbumGridList();
        // Both service fields now point to the same list object, so a later change through one is
        // visible through the other. handleShuffleArray then runs with both fields already set.
        MusicService.playingSongsList = MusicService.currentSongsList;
        ArrayHelper.handleShuffleArray(context);
    }

    /**
     * Only the artist name is required. album_id falls back to -1 and is stored as the album
     * within the artist, while the plain album selection is reset to -1.
     */
    public static void prepareArtist(final Context context, Intent intent) {
        String artistName = intent.getStringExtra("artist");
        long albumId = intent.getLongExtra("album_id", -1L);
        if (artistName == null) {
            Log.d(TAG, "no extraString");
            return;
        }
        Constants.currentlySelectedAlbum = -1L;
        Constants.currentlySelectedArtist = artistName;
        Constants.currentlySelectedAlbumInArtist = albumId;
        MusicService.currentSongsList = ArrayHelper.createArtistAlbumGridList(Constants.currentlySelectedArtist);
        MusicService.playingSongsList = MusicService.currentSongsList;
        ArrayHelper.handleShuffleArray(context);
    }

    /**
     * A missing "genre" extra returns before the selected genre or either song list is touched.
     */
    public static void prepareGenre(final Context context, Intent intent) {
        String genre = intent.getStringExtra("genre");
        if (genre == null) {
            Log.d(TAG, "no extraString");
            return;
        }
        Constants.currentlySelectedGenre = genre;
        MusicService.currentSongsList = ArrayHelper.createInnerGenreList(context, Constants.currentlySelectedGenre);
        MusicService.playingSongsList = MusicService.currentSongsList;
        ArrayHelper.handleShuffleArray(context);
    }

    /**
     * Scans MusicService.playLists in order and enters only the first playlist whose id equals the
     * extra, so duplicate ids after it are ignored. A null or empty list, an empty id, or no match
     * leaves currentlySelectedPlayList unchanged and enters nothing.
     */
    public static void preparePlaylist(final Context context, Intent intent, boolean shouldPlay) {
        String playListId = intent.getStringExtra("playlist_id");
        if (playListId == null) {
            Log.d(TAG, "no extraString");
            return;
        }
        if (MusicService.playLists != null && !MusicService.playLists.isEmpty()) {
            if (playListId != null && playListId.length() > 0) {
                for (PlayList playList : MusicService.playLists) {
                    if (playList.getId().equals(playListId)) {
                        Constants.currentlySelectedPlayList = playList;
                        // enterPlaylist is always given true here, whatever shouldPlay holds.
                        PlayListsManager.enterPlaylist(context, Constants.currentlySelectedPlayList.getId(), true);
                        break;
                    }
                }
            }
        }
    }
}
