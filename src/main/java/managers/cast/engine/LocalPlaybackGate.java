/*
 * The cast engine calls this interface to read and steer the app's own player. It can ask what
 * plays, at which position and tuning, and pause or resume local playback around a handover. It
 * can also advance tracks, read the Flow queue and repeat mode, and report which Flow item the
 * cast stream has moved to.
 */
package managers.cast.engine;

import java.util.List;

import managers.cast.stream.FlowPcmSource;

/**
 * The engine's view of the app's own playback: what plays, where, at which pitch, and how to hand
 * playback over to a cast device and back.
 */
public interface LocalPlaybackGate {

    boolean isPlaying();

    /** Position of local playback in ms. */
    long positionMs();

    void pausePlayback();

    void resumePlayback(long positionMs);

    /** Moves the app to its next track; true when that switched the cast media. */
    boolean advanceToNextTrack();

    /** The selected media, or null when nothing is selected. */
    MediaInfo432 currentMedia();

    float currentPitchSemitones();

    double currentTargetHz();

    String castDisplayTitle(String title, String songId);

    boolean isFlowModeEnabled();

    /** Flow queue from the current song on; null when there is none. */
    List<FlowPcmSource.Item> upcomingQueue();

    /** Flow queue from the start of the active list; null when there is none. */
    List<FlowPcmSource.Item> upcomingQueueFromStart();

    /** 0 no repeat, 1 repeat one, 2 repeat all. */
    int repeatMode();

    /** The Flow stream moved on to the item at queueIndex of the last queue built. */
    void onFlowTrackChanged(int queueIndex);
}
