/*
 * Four callbacks carry the player's start, pause, end and pitch-override events. The start and
 * pitch calls carry refresh flags, and the end call passes the audio session id.
 */
package managers.callbacks;

/**
 * Events of the audio player (AudioPlayer432) for the service that owns it.
 */
public interface OnPlayerChangedListener
{
	 void onTrackStarted(boolean restartSongsUI, boolean updateNotification);
	 void onTrackPaused();
	 void onTrackEnd(int audioSessionId);
	 void onTrackPitchOverride(boolean override, boolean updateNotification);
}
