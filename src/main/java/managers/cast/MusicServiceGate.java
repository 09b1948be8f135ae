package managers.cast;

import android.content.Context;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.pelvinix.music_pitcher.MusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import managers.UI.MediaBroadcastManager;
import managers.audioFx.AudioEngineConfig;
import managers.audioFx.MediaActionHelper;
import managers.cast.engine.CastEngine;
import managers.cast.engine.CastTitles;
import managers.cast.engine.LocalPlaybackGate;
import managers.cast.engine.MediaInfo432;
import managers.cast.stream.BassPcmTap;
import managers.cast.stream.FlowPcmSource;
import managers.data.ArrayHelper;
import managers.data.MusicEventsManager;
import managers.data.MusicPlayingHelper;
import managers.pulse.PulseTracker;

import objects.Constants;
import objects.Song;

/**
 * Implements {@link LocalPlaybackGate} by reading the app's playback state from the {@code MusicService} and
 * {@code Constants} globals.
 *
 * Pausing remembers the song that was playing. If a different song is selected by the time playback resumes, local
 * playback is started fresh on that song via {@link MediaActionHelper#startPlayingAt}; otherwise it simply resumes.
 */
public class MusicServiceGate implements LocalPlaybackGate {

    private final Context appContext;

    /** songId that was playing when {@link #pausePlayback()} fired; cleared on resume. */
    private volatile String pausedLocalSongId;

    public MusicServiceGate(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public boolean isPlaying() {
        try {
            return MusicService.player != null && MusicService.player.isPlayerPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Played duration in ms. */
    @Override
    public long positionMs() {
        try {
            if (MusicService.player != null) return MusicService.player.getPlayedDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void pausePlayback() {
        try {
            // Remembers which song was paused so resumePlayback can tell whether the selection
            // changed meanwhile.
            Song paused = Constants.selectedSongToPlay;
            pausedLocalSongId = paused != null ? paused.getId() : null;
            // Radio playback is paused through its own event.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,
                    MusicServiceGate.class.getName())) {
                MusicEventsManager.pauseRadioEvent(appContext);
            } else {
                MusicEventsManager.pauseEvent(appContext, true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumePlayback(long positionMs) {
        try {
            // The saved id is used once: cleared before branching, so a later resume never sees a
            // stale song.
            String savedSongId = pausedLocalSongId;
            pausedLocalSongId = null;
            // Radio resumes through the event matching its pause.
            if (MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay,
                    MusicServiceGate.class.getName())) {
                MusicEventsManager.playRadioEvent(appContext);
                return;
            }
            Song current = Constants.selectedSongToPlay;

            // A different song than the paused one is selected: start it fresh at positionMs.
            if (current != null && needsFreshLocalStart(savedSongId, current.getId())) {
                freshStartLocal(current.getPath(), positionMs);
            } else {
                // Same song: resume and seek to the requested position.
                MusicEventsManager.playEvent(appContext, true);
                // A position of 0 or less resumes where the player stopped without seeking.
                if (MusicService.player != null && positionMs > 0) {
                    MusicService.player.seekTo(positionMs, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when both ids are known and differ, i.e. local playback must start fresh on the selected song instead of
     * simply resuming.
     */
    static boolean needsFreshLocalStart(String savedSongId, String currentSongId) {
        // Example: "a" and "b" give true; "a" and "a", or either null, give false, and plain
        // resume is used.
        return savedSongId != null && currentSongId != null && !savedSongId.equals(currentSongId);
    }

    /** Starts local playback of {@code songPath} at {@code positionMs}. */
    void freshStartLocal(String songPath, long positionMs) {
        MediaActionHelper.startPlayingAt(appContext, songPath, positionMs);
    }

    @Override
    public boolean advanceToNextTrack() {
        try {
            CastEngine engine = CastEngine.peekInstance();
            if (engine == null) return false;
            // The switch count is read before and after the command; an unchanged count means the
            // command did not move the cast to new media.
            long before = engine.getMediaSwitchCount();
            // Advanced only if the engine switched media as a result of the next command.
            MediaActionHelper.nextCommand(appContext, true, false);
            return engine.getMediaSwitchCount() > before;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public MediaInfo432 currentMedia() {
        try {
            Song song = Constants.selectedSongToPlay;
            if (song == null || song.getPath() == null) return null;
            boolean nonSeekable = MusicPlayingHelper.isLiveRadioPath(song.getPath());
            String cover = null;
            try {
                cover = song.getAlbumArtLink();
                // Only http or https art links are kept; local paths are dropped, presumably
                // because the receiver cannot reach them.
                if (cover != null && !cover.startsWith("http://") && !cover.startsWith("https://")) cover = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            MediaInfo432 info = new MediaInfo432(
                    castDisplayTitle(song.getTitle(), song.getId()),
                    song.getArtist(),
                    song.getAlbum(),
                    cover,
                    nonSeekable,
                    song.getPath());
            if (!nonSeekable) {
                try {
                    long durationMs;
                    if (needsFreshLocalStart(pausedLocalSongId, song.getId())) {
                        // The player still holds the previously paused song, so read the selected song's stored
                        // length instead of the player's duration.
                        String lengthFromPath = AudioPlayer432.getAudioFileLength(
                                appContext, song.getPath(), false);
                        if (lengthFromPath != null && !lengthFromPath.isEmpty()) {
                            durationMs = Long.parseLong(lengthFromPath);
                        } else {
                            durationMs = -1;
                        }
                    } else {
                        durationMs = AudioPlayer432.getDuration();
                    }
                    // Falls back to the song's stored duration text when the player or file gives
                    // no positive length; a duration stays unset if none is found.
                    if (durationMs <= 0) {
                        durationMs = parseSongDurationMs(song.getDur());
                    }
                    if (durationMs > 0) info.durationMs = durationMs;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Pitch shift applied to the cast tap, matching the current local pitch settings. */
    @Override
    public float currentPitchSemitones() {
        try {
            Song current = Constants.selectedSongToPlay;
            return BassPcmTap.currentPitchSemitones(current != null && current.isOverride432());
        } catch (Exception e) {
            e.printStackTrace();
            return 0f;
        }
    }

    /** Active target Hz from the same Constants the local engine reads from. */
    @Override
    public double currentTargetHz() {
        return resolveCurrentTargetHz();
    }

    /** Target Hz resolved from the current pitch settings. */
    public static double resolveCurrentTargetHz() {
        try {
            float targetHz = AudioEngineConfig.resolveTargetFrequency(
                    Constants.useCustomPitch, Constants.customTargetHz, Constants.whichPitch,
                    false, Constants.SWITCH_PITCH.NONE.getValue(), Constants.SWITCH_PITCH.LOVE.getValue());
            return targetHz;
        } catch (Exception e) {
            e.printStackTrace();
            return 0d;
        }
    }

    @Override
    public String castDisplayTitle(String title, String songId) {
        return displayTitleForCurrentPitch(title, songId);
    }

    /**
     * Pitch-aware display title for casting. A song with the 432 override keeps its raw title; otherwise the title
     * is built by {@link CastTitles#castTitle} from the current target Hz and the song's stored base Hz.
     */
    public static String displayTitleForCurrentPitch(String title, String songId) {
        try {
            Song song = songId != null && Constants.selectedSongToPlay != null
                    && songId.equals(Constants.selectedSongToPlay.getId())
                    ? Constants.selectedSongToPlay
                    : (songId != null ? ArrayHelper.getSongFromId(songId) : null);
            // A song pinned to 432 keeps its raw title.
            if (song != null && song.isOverride432()) return title;
            double targetHz = resolveCurrentTargetHz();
            double baseHz = storedBaseHzForSong(songId);
            return CastTitles.castTitle(title, targetHz, baseHz);
        } catch (Exception e) {
            e.printStackTrace();
            return title;
        }
    }

    /** Per-song base Hz read from the {@code base_hz_} pref; {@link Constants#customBaseHz} when none is stored. */
    public static double storedBaseHzForSong(String songId) {
        try {
            // Any missing id, database, empty value or parse error falls back to customBaseHz.
            if (songId == null || MusicService.localDataBase == null) return Constants.customBaseHz;
            String read = MusicService.localDataBase.getString("base_hz_" + songId);
            if (read == null || read.trim().isEmpty()) return Constants.customBaseHz;
            return Float.parseFloat(read.trim());
        } catch (Exception e) {
            e.printStackTrace();
            return Constants.customBaseHz;
        }
    }

    /**
     * Parses a stored duration, given either as plain milliseconds or as "m:ss" / "h:mm:ss", into ms. Returns -1
     * when it is missing, not positive or can't be parsed.
     */
    static long parseSongDurationMs(String dur) {
        // Examples: "185000" gives 185000; "3:05" gives 185000; "1:02:03" gives 3723000. Zero,
        // negative, four-part or non-numeric values give -1.
        if (dur == null) return -1;
        try {
            String trimmed = dur.trim();
            if (trimmed.isEmpty()) return -1;
            if (trimmed.indexOf(':') < 0) {
                long ms = Long.parseLong(trimmed);
                return ms > 0 ? ms : -1;
            }
            String[] parts = trimmed.split(":");
            if (parts.length < 2 || parts.length > 3) return -1;
            long totalSec = 0;
            for (String p : parts) {
                totalSec = totalSec * 60 + Long.parseLong(p.trim());
            }
            return totalSec > 0 ? totalSec * 1000L : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** Stored preference key of the cast Flow mode toggle. */
    public static final String KEY_CAST_FLOW_MODE = "cast_flow_mode";

    @Override
    public boolean isFlowModeEnabled() {
        try {
            return MusicService.localDataBase != null
                    && MusicService.localDataBase.getBoolean(KEY_CAST_FLOW_MODE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Maximum number of tracks put into a Flow queue. */
    static final int MAX_FLOW_TRACKS = 100;

    /**
     * Flow queue starting at the currently-playing song, with per-item pitch and duration. Built from the current
     * song, then {@code MusicService.queueList}, then the active playback list walking forward from the current song.
     * On repeat-one the queue holds only the current song.
     *
     * <p>Returns {@code null} when there's no current song or it is live radio.
     */
    @Override
    public List<FlowPcmSource.Item> upcomingQueue() {
        try {
            Song current = Constants.selectedSongToPlay;
            if (current == null || current.getPath() == null) return null;
            // No Flow queue while live radio plays.
            if (MusicPlayingHelper.isLiveRadioPath(current.getPath())) return null;

            // Repeat-one (isRepeat == 1) queues just the current song.
            List<String> ids = (Constants.isRepeat == 1)
                    ? Collections.singletonList(current.getId())
                    : buildUpcomingIdOrder(current);
            return materializeFlowItems(ids, current);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like {@link #upcomingQueue}, but starts at the beginning of the active list. Falls back to
     * {@link #upcomingQueue} on repeat-one or when the active list can't be read.
     */
    @Override
    public List<FlowPcmSource.Item> upcomingQueueFromStart() {
        try {
            Song current = Constants.selectedSongToPlay;
            if (current == null || current.getPath() == null) return null;
            if (MusicPlayingHelper.isLiveRadioPath(current.getPath())) return null;
            if (Constants.isRepeat == 1) return upcomingQueue();
            List<String> fromStart = activeListIdOrder();
            if (fromStart == null || fromStart.isEmpty()) return upcomingQueue();
            return materializeFlowItems(fromStart, current);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns the id order into Flow items, up to {@link #MAX_FLOW_TRACKS}. Unknown songs, songs without a path and
     * live radio are skipped. The first song whose duration can't be resolved ends the list; if that happens before
     * any item was added, {@code null} is returned.
     */
    private List<FlowPcmSource.Item> materializeFlowItems(List<String> upcomingIds, Song current) {
        List<FlowPcmSource.Item> items = new ArrayList<>();
        for (String id : upcomingIds) {
            // Caps the queue at MAX_FLOW_TRACKS (100) items.
            if (items.size() >= MAX_FLOW_TRACKS) break;
            Song song = (id != null && current != null && id.equals(current.getId()))
                    ? current : ArrayHelper.getSongFromId(id);
            if (song == null || song.getPath() == null) continue;
            if (MusicPlayingHelper.isLiveRadioPath(song.getPath())) continue;
            long durMs = resolveDurationMs(song.getPath());
            // Stops at the first unknown duration so queue offsets stay continuous; null if even
            // the first playable song lacks one.
            if (durMs <= 0) {
                if (items.isEmpty()) return null;
                break;
            }
            float pitch = pitchSemitonesForSong(song);
            items.add(new FlowPcmSource.Item(song.getPath(), song.getId(), song.getTitle(), song.getArtist(),
                    pitch, durMs));
        }
        if (items.isEmpty()) return null;
        // Kept so onFlowTrackChanged can map a queue offset back to a song.
        lastFlowItems = items;
        return items;
    }

    /**
     * Upcoming-song id order: the current song, then {@code MusicService.queueList}, then all ids after the current
     * song in the active playback list.
     */
    private static List<String> buildUpcomingIdOrder(Song current) {
        // Ids may repeat across the current song, queueList and the active list; duplicates are
        // kept and become repeated items.
        List<String> upcomingIds = new ArrayList<>();
        upcomingIds.add(current.getId());
        try {
            if (MusicService.queueList != null) {
                // Copied first so a concurrent change to queueList does not break iteration.
                upcomingIds.addAll(new ArrayList<>(MusicService.queueList));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            java.util.List<String> order = activeListIdOrder();
            if (order != null) {
                int idx = order.indexOf(current.getId());
                if (idx >= 0) {
                    // Songs after the current one only; if the current song is not in the list,
                    // nothing is added from it.
                    for (int i = idx + 1; i < order.size(); i++) upcomingIds.add(order.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return upcomingIds;
    }

    /** Same fallback chain shared by {@link #buildUpcomingIdOrder} and {@link #upcomingQueueFromStart}. */
    private static List<String> activeListIdOrder() {
        // Order of preference: shuffle order, playing list, current list, then ids of all songs.
        // Lists are copied so callers may modify them.
        try {
            LinkedList<String> shuffled = ArrayHelper.shuffleOrder();
            if (shuffled != null) return new ArrayList<>(shuffled);
            if (MusicService.playingSongsList != null && !MusicService.playingSongsList.isEmpty()) {
                return new ArrayList<>(MusicService.playingSongsList);
            }
            if (MusicService.currentSongsList != null && !MusicService.currentSongsList.isEmpty()) {
                return new ArrayList<>(MusicService.currentSongsList);
            }
            if (MusicService.songsList != null) {
                LinkedList<String> ids = ArrayHelper.getIdsFromSongs(MusicService.songsList);
                return ids != null ? new ArrayList<>(ids) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int repeatMode() {
        return Constants.isRepeat;
    }

    /** Stored length in ms of the file at {@code path}, read via {@link AudioPlayer432#getAudioFileLength}; -1 if unknown. */
    long resolveDurationMs(String path) {
        try {
            String durStr = AudioPlayer432.getAudioFileLength(appContext, path, false);
            if (durStr == null || durStr.isEmpty()) return -1;
            return Long.parseLong(durStr);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Per-song pitch shift for a Flow item, from the current pitch settings and the song's stored base Hz. */
    static float pitchSemitonesForSong(Song song) {
        // Unlike storedBaseHzForSong, hasStored tells the resolver whether a per-song base was
        // actually found.
        try {
            // Use the song's stored base Hz when one exists.
            float baseHz = Constants.customBaseHz;
            boolean hasStored = false;
            try {
                if (song != null && song.getId() != null && MusicService.localDataBase != null) {
                    String read = MusicService.localDataBase.getString("base_hz_" + song.getId());
                    if (read != null && !read.trim().isEmpty()) {
                        baseHz = Float.parseFloat(read);
                        hasStored = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AudioEngineConfig.resolvePitchSemitones(
                    song != null && song.isOverride432(),
                    Constants.useCustomPitch, hasStored, baseHz, Constants.customTargetHz,
                    Constants.whichPitch,
                    false, Constants.SWITCH_PITCH.NONE.getValue(),
                    Constants.SWITCH_PITCH.PURE.getValue(),
                    Constants.SWITCH_PITCH.LOVE.getValue(),
                    Constants.pitch432Change,
                    Constants.pitch528Change);
        } catch (Exception e) {
            e.printStackTrace();
            return 0f;
        }
    }

    /** Last Flow queue built by {@link #materializeFlowItems}; maps queue offsets back to songs. */
    private volatile List<FlowPcmSource.Item> lastFlowItems;

    /**
     * Syncs the app's selected song and UI with the track the cast engine is playing at {@code queueIndex} of the
     * last Flow queue.
     */
    @Override
    public void onFlowTrackChanged(int queueIndex) {
        try {
            List<FlowPcmSource.Item> items = lastFlowItems;
            // Offsets refer to the last queue built; an out-of-range index or no queue is ignored.
            if (items == null || queueIndex < 0 || queueIndex >= items.size()) return;
            Song playedSong = ArrayHelper.getSongFromId(items.get(queueIndex).songId);
            if (playedSong == null) return;
            Song currentSong = Constants.selectedSongToPlay;
            // The same song already selected means nothing changes, so UI refreshes are not
            // repeated.
            if (currentSong != null && currentSong.getId() != null
                    && currentSong.getId().equals(playedSong.getId())) return;
            Constants.selectedSongToPlay = playedSong;

            // Track the song start, then refresh widgets, player UI, media session metadata and the track state.
            try {
                // Live radio does not count as a song start.
                if (!MusicPlayingHelper.isLiveRadioObject(playedSong)) PulseTracker.songStarted(playedSong);
            } catch (Exception e) { e.printStackTrace(); }
            try {
                MediaBroadcastManager.playWidgets(appContext, true);
                MediaBroadcastManager.continuePlayerUI(appContext);
                MediaActionHelper.initMediaSessionMetadata(appContext, null);
                MediaBroadcastManager.startTrack(appContext);
            } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
