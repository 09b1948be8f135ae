package managers.data;

import android.content.Context;

import com.pelvinix.music_pitcher.MusicService;

import java.util.LinkedList;
import java.util.List;

/**
 * Owns the playingSongsList hold: while held, showing a different list does not replace the
 * queue playback is drawing from. Replacing playingSongsList with another object releases the
 * hold - identity is the signal.
 */
public final class QueueHold {

	/**
	 * Volatile so held() on any thread sees the latest hold or release.
	 */
	private static volatile LinkedList<String> held;

	private QueueHold() {}

	/** Plays this exact order and holds it. */
	public static LinkedList<String> play(Context context, List<String> ids) {
		// The queue and the shown list are separate copies, so changes to the displayed list do
		// not change the held queue.
		LinkedList<String> list = new LinkedList<String>(ids);
		MusicService.currentSongsList = new LinkedList<String>(ids);
		MusicService.playingSongsList = list;
		held = list;
		ArrayHelper.handleShuffleArray(context);
		return list;
	}

	/** True while playback's queue is detached from what's being shown. */
	public static boolean held() {
		// once playingSongsList has been replaced by another object, the hold is released
		if (held != null && MusicService.playingSongsList != held) held = null;
		return held != null;
	}

	/** A list is being shown: when free, it becomes the queue; when held, only displayed. */
	public static void showList(Context context, LinkedList<String> list) {
		MusicService.currentSongsList = list;
		// The displayed list is always updated; only the queue change is skipped while held.
		if (held()) return;
		MusicService.playingSongsList = list;
		ArrayHelper.handleShuffleArray(context);
	}

	/** User chose a list: it becomes both the shown list and the queue. */
	public static void pickList(Context context, LinkedList<String> list) {
		MusicService.currentSongsList = list;
		MusicService.playingSongsList = list;
		ArrayHelper.handleShuffleArray(context);
	}

	/** Playing a song that is only in the displayed list makes that list the queue. */
	public static void playedFromShown(Context context, String songId) {
		if (songId == null || !held()) return;
		LinkedList<String> queue = MusicService.playingSongsList;
		// A song already in the queue keeps the hold; only a song found just in the displayed list
		// switches the queue.
		if (queue != null && queue.contains(songId)) return;
		LinkedList<String> displayed = MusicService.currentSongsList;
		if (displayed == null || !displayed.contains(songId)) return;
		// The queue becomes the same object as the displayed list, which no longer equals the held
		// list, so the next held() releases the hold.
		MusicService.playingSongsList = displayed;
		ArrayHelper.handleShuffleArray(context);
	}

	/** Clears the in-memory hold. */
	static void reset() {
		held = null;
	}
}
