/*
 * Receives a hand-off intent, waits until the song library is loaded, matches the hand-off's items
 * against the library on a worker thread, and then plays the matches or shows a dialog listing
 * what is missing. The state lives in static fields: pending holds the hand-off still being
 * served, granted holds the URIs from its clip data, and source records whether it came from a
 * browser or an app. generation is a counter that each new wait bumps, so older delayed retries
 * and worker results drop out. receive starts the flow and resumeOnNewMain restarts the wait for a
 * recreated activity. The missing dialog can start a rescan or a folder choice that re-enters
 * waitForLibrary, and onFilePicked ends the flow after a file is chosen.
 */
package managers.data;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import managers.UI.AlertHelper;
import managers.audioFx.MediaActionHelper;
import managers.background.AnalyticsHelper;
import managers.background.ThreadPoolManager;

import objects.Constants;
import objects.Handoff;
import objects.HandoffMatch;
import objects.Song;

public final class HandoffPlayer {

    private static final String TAG = "HandoffPlayer";

    /**
     * Delay between library checks. With WAIT_TRIES of 240, a first wait lasts about 120 seconds,
     * or up to four times as long while a scan is running.
     */
    private static final int WAIT_MS = 500;
    private static final int WAIT_TRIES = 240;
    private static final int RESCAN_TRIES = 1200;   // after a rescan
    private static final int FOLDERS_TRIES = 360;   // after choosing folders
    private static final int EMPTY_TRIES = 20;      // before an empty list counts as loaded
    /**
     * Number of missing items named in the dialog before the rest are summed up in one plural
     * count line.
     */
    private static final int MISSING_LISTED = 5;

    /**
     * The hand-off still being served. It becomes null once it has played fully, a shared or
     * picked file was opened, or the dialog was closed, and every wait stops when it is null.
     */
    private static Handoff pending;
    private static int generation;     // bumped to cancel older waits

    /**
     * Either "web" or "app", passed to the analytics calls; it keeps the value of the last valid
     * hand-off.
     */
    private static String source = "app";
    private static List<Uri> granted = new ArrayList<>();  // uris granted with the hand-off

    private HandoffPlayer() {
    }

    /**
     * Returns false only when the intent is not the hand-off action; every other case counts as
     * handled, even an invalid payload or an exception. Clip data URIs are collected only for
     * non-browsable intents.
     */
    public static boolean receive(Main main, Intent intent, boolean restored) {
        try {
            if (intent == null || !"com.pelvinix.music_pitcher.action.HANDOFF".equals(intent.getAction())) {
                return false;
            }
            boolean fromWeb = intent.hasCategory(Intent.CATEGORY_BROWSABLE);
            boolean wasRemade = restored
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            String payload = intent.getStringExtra("handoff");
            List<Uri> grants = new ArrayList<>();
            ClipData clip = fromWeb ? null : intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) grants.add(uri);
                }
            }
            // The intent is turned into a plain main intent without the payload before either
            // branch runs. A recreated activity then never parses the same hand-off again; it only
            // resumes whatever is pending.
            intent.setAction(Intent.ACTION_MAIN);
            intent.removeExtra("handoff");
            main.setIntent(intent);  // not here again on rotation
            if (wasRemade) {
                resumeOnNewMain(main);
                return true;
            }
            String how = fromWeb ? "web" : "app";
            Handoff handoff = Handoff.parse(payload);
            if (handoff == null) {
                Log.w(TAG, "receive: not a valid hand-off");
                AnalyticsHelper.logHandoffReceived(main, "invalid", null, how);
                return true;
            }
            // The static state is replaced only after a successful parse, so an invalid payload
            // leaves an earlier pending hand-off untouched.
            source = how;
            pending = handoff;
            granted = grants;
            // Taking a new generation cancels any wait still running for a previous hand-off.
            int gen = ++generation;
            waitForLibrary(main, gen, 0, WAIT_TRIES, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Used after the activity is recreated: retries posted for the old activity return once it is
     * finishing or destroyed, so a new generation starts a fresh wait bound to this Main. Does
     * nothing when no hand-off is pending.
     */
    public static void resumeOnNewMain(Main main) {
        if (pending == null) return;
        int gen = ++generation;
        waitForLibrary(main, gen, 0, WAIT_TRIES, null);
    }

    /**
     * An empty song list still counts as loaded here; waitForLibrary decides how long to wait for
     * it to fill.
     */
    private static boolean libraryLoaded() {
        return !Constants.isScanning && MusicService.songsList != null && MusicService.songsMap != null;
    }

    /**
     * Polls every WAIT_MS until the library is ready, then calls run. old is the song list seen
     * before a reload; when it is set, readiness also needs MusicService.songsList to be a
     * different object, so the stale list is never matched. Callers pass a fresh Object when there
     * was no list, and any later list differs from it.
     */
    private static void waitForLibrary(Main main, int gen, int attempt, int tries, Object old) {
        try {
            if (gen != generation || pending == null) return;
            if (main.isFinishing() || main.isDestroyed()) return;
            boolean swapped = old == null || MusicService.songsList != old;
            // An empty library is accepted only from attempt EMPTY_TRIES on, about 10 seconds in,
            // which gives a loading library time to fill.
            if (libraryLoaded() && swapped && (!MusicService.songsList.isEmpty() || attempt >= EMPTY_TRIES)) {
                run(main, gen);
                return;
            }
            // Example: with tries 240, the wait ends at attempt 240 unless a scan is running, in
            // which case it may go on to attempt 960.
            if (attempt < tries || (Constants.isScanning && attempt < tries * 4)) {
                main.getWindow().getDecorView().postDelayed(
                        () -> waitForLibrary(main, gen, attempt + 1, tries, old), WAIT_MS);
            } else {
                Log.w(TAG, "waitForLibrary: no library came");
                // A first wait still tries to match against whatever exists; a wait after a rescan
                // or folder choice gives up and drops the hand-off.
                if (old == null) run(main, gen);
                else pending = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the song list on the calling thread, then computes hashes, builds tracks and matches
     * them on a pool thread. The result is delivered on the UI thread only if no newer generation
     * started and the activity is still alive.
     */
    private static void run(Main main, int gen) {
        Handoff handoff = pending;
        List<Song> songs = MusicService.songsList != null
                ? new ArrayList<>(MusicService.songsList) : new ArrayList<>();
        ThreadPoolManager.getThreadPoolManager().runTask(() -> {
            try {
                // the hand-off came with hashes => calculate those we don't have yet
                Map<String, String> hashes = MarkIndex.hashes(main, songs, false);
                if (wantsMoreHashes(handoff, hashes)) {
                    main.runOnUiThread(() -> showLooking(main, true));
                    hashes = MarkIndex.hashes(main, songs, true);
                    main.runOnUiThread(() -> showLooking(main, false));
                }
                List<HandoffMatch.Track> library = new ArrayList<>();
                for (Song song : songs) {
                    // Artist and album equal to the app's default values become null, so
                    // placeholders do not count as metadata in matching; the hash is null for
                    // songs without a mark.
                    library.add(new HandoffMatch.Track(
                            song.getId(), song.getTitle(),
                            known(song.getArtist(), Constants.songArtistDefaultValue),
                            known(song.getAlbum(), Constants.songAlbumDefaultValue),
                            song.getGenre(), song.getNumber(),
                            hashes.get(song.getId()),
                            HandoffMatch.fileTitle(song.getPath())));
                }
                HandoffMatch.Result result = HandoffMatch.match(handoff, library);
                main.runOnUiThread(() -> {
                    if (gen != generation || main.isFinishing() || main.isDestroyed()) return;
                    deliver(main, handoff, result);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * True when any item carries a hash that no song in the map has; items without a hash never
     * trigger the full pass.
     */
    private static boolean wantsMoreHashes(Handoff handoff, Map<String, String> hashes) {
        for (Handoff.Item item : handoff.items) {
            if (item.hash != null && !hashes.containsValue(item.hash)) return true;
        }
        return false;
    }

    private static String known(String value, String sentinel) {
        return value == null || value.equals(sentinel) ? null : value;
    }

    /**
     * Does nothing when the header view is absent.
     */
    private static void showLooking(Main main, boolean show) {
        try {
            if (main.toolbarHeaderView == null) return;
            if (show) {
                main.toolbarHeaderView.showLoadingIndicatorContainer(
                        AlertHelper.getStringByVersion(main, R.string.handoff_looking));
            } else {
                main.toolbarHeaderView.hideLoadingIndicatorContainer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * There are three outcomes, each logging one analytics event with the lowercase kind and the
     * source. If matches exist, they play, and pending stays alive with the missing dialog when
     * some items are unmatched. If nothing matched but a single item came with exactly one granted
     * URI that the storage helper accepts, that shared file is opened directly. Otherwise the
     * missing dialog is shown.
     */
    private static void deliver(Main main, Handoff handoff, HandoffMatch.Result result) {
        String kind = handoff.kind.name().toLowerCase(Locale.ROOT);
        if (result.found()) {
            play(main, handoff, result);
            String how = result.missing.isEmpty() ? "played" : "partial";
            AnalyticsHelper.logHandoffReceived(main, how, kind, source);
            if (result.missing.isEmpty()) pending = null;
            else showMissing(main, handoff, result);
        } else if (handoff.items.size() == 1
                && granted.size() == 1
                && StorageHelper.initSpecificFileFromDevice(main, granted.get(0))) {
            // local file shared from another app
            AnalyticsHelper.logHandoffReceived(main, "file", kind, source);
            pending = null;
        } else {
            AnalyticsHelper.logHandoffReceived(main, "missing", kind, source);
            showMissing(main, handoff, result);
        }
    }

    /**
     * In NEXT mode while a song is playing, the matched ids are queued from result.start and wrap
     * round: ids a,b,c,d with start 2 give c,d,a,b. Otherwise the whole list goes through
     * QueueHold and the start song plays; a start id with no song returns silently.
     */
    private static void play(Main main, Handoff handoff, HandoffMatch.Result result) {
        try {
            if (handoff.mode == Handoff.Mode.NEXT && Constants.selectedSongToPlay != null
                    && MusicPlayingHelper.isPlayingNow()) {
                List<String> order = new ArrayList<>(
                        result.ids.subList(result.start, result.ids.size()));
                order.addAll(result.ids.subList(0, result.start));  // wrap around to the ones before start
                ArrayHelper.addSongsToQueue(order);
                Toast toast = Toast.makeText(main, AlertHelper.getStringByVersion(
                        main, R.string.handoff_added_next), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            Song song = ArrayHelper.getSongFromId(result.ids.get(result.start));
            if (song == null) return;
            QueueHold.play(main, result.ids);
            Constants.selectedSongToPlay = null;
            MediaActionHelper.playSongFromUiClick(main, song);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists up to MISSING_LISTED missing items by label; 8 missing items give five lines plus a
     * plural line for the other 3. Without scan folders, a rescan button takes the positive slot
     * and the file or folder button goes to the negative slot; with folders set, that button is
     * positive. A single unmatched song or queue item offers a file pick; anything else offers a
     * folder choice.
     */
    private static void showMissing(Main main, Handoff handoff, HandoffMatch.Result result) {
        try {
            StringBuilder list = new StringBuilder();
            int shown = Math.min(MISSING_LISTED, result.missing.size());
            for (int i = 0; i < shown; i++) {
                list.append("\n• ").append(HandoffMatch.label(handoff.kind,
                        handoff.items.get(result.missing.get(i))));
            }
            if (result.missing.size() > shown) {
                list.append("\n").append(main.getResources().getQuantityString(
                        R.plurals.handoff_and_more, result.missing.size() - shown,
                        result.missing.size() - shown));
            }
            LovelyStandardDialog dialog = new LovelyStandardDialog(main, AlertHelper.getDialogTheme());
            dialog.setTopColor(Constants.primaryColor);
            dialog.setButtonsColor(Constants.primaryColor);
            int title = result.found() ? R.string.handoff_some_missing_title
                    : R.string.handoff_missing_title;
            dialog.setTopTitle(AlertHelper.getStringByVersion(main, title));
            int message = result.found() ? R.string.handoff_some_missing : R.string.handoff_missing;
            dialog.setMessage(AlertHelper.getStringByVersion(main, message)
                    + "\n" + list);
            dialog.setCancelable(false);
            List<String> folders = MusicService.localDataBase == null ? null
                    : MusicService.localDataBase.getList("folders_to_scan");
            boolean set = folders != null && !folders.isEmpty();
            if (!set) dialog.setPositiveButton(AlertHelper.getStringByVersion(main,
                    R.string.handoff_rescan), v -> {
                // The list before the reload is remembered so the wait accepts only the reloaded
                // one; RESCAN_TRIES allows about ten minutes.
                Object old = MusicService.songsList;
                main.reloadSongs();
                int gen = ++generation;
                waitForLibrary(main, gen, 0, RESCAN_TRIES, old == null ? new Object() : old);
            });
            if (handoff.items.size() == 1
                    && (handoff.kind == Handoff.Kind.SONG || handoff.kind == Handoff.Kind.QUEUE)
                    && !result.found()) {
                View.OnClickListener file = v -> chooseFile(main);
                if (set) {
                    dialog.setPositiveButton(AlertHelper.getStringByVersion(
                            main, R.string.handoff_choose_file), file);
                } else {
                    dialog.setNegativeButton(AlertHelper.getStringByVersion(
                            main, R.string.handoff_choose_file), file);
                }
            } else {
                View.OnClickListener folder = v -> {
                    try {
                        if (main.extraViewContainer == null) return;
                        Object old = MusicService.songsList;
                        // Same pattern as the rescan, with FOLDERS_TRIES allowing about three
                        // minutes for the chosen folders to load.
                        main.extraViewContainer.initFolderSelectionView(null);
                        int gen = ++generation;
                        waitForLibrary(main, gen, 0, FOLDERS_TRIES, old == null ? new Object() : old);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
                if (set) {
                    dialog.setPositiveButton(AlertHelper.getStringByVersion(
                            main, R.string.handoff_choose_folders), folder);
                } else {
                    dialog.setNegativeButton(AlertHelper.getStringByVersion(
                            main, R.string.handoff_choose_folders), folder);
                }
            }
            // The dialog is not cancelable, so this button is the way to drop the pending hand-off
            // without acting.
            dialog.setNeutralButton(AlertHelper.getStringByVersion(
                    main, R.string.close), v -> pending = null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system document picker limited to audio; the result returns to the activity under
     * HANDOFF_FILE_PICK_REQUEST_CODE.
     */
    private static void chooseFile(Main main) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
            main.startActivityForResult(intent, Constants.HANDOFF_FILE_PICK_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled pick with no data changes nothing; otherwise the hand-off ends and the chosen
     * file is opened directly.
     */
    public static void onFilePicked(Main main, Intent data) {
        try {
            if (data == null || data.getData() == null) return;
            pending = null;
            StorageHelper.initSpecificFileFromDevice(main, data.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
