/*
 * One callback per tick carries the duration and position in milliseconds, together with the
 * fraction already worked out.
 */
package managers.callbacks;

/**
 * Progress ticks of the audio player for the screen. progress is a fraction from 0 to 1, 0 while
 * the duration is unknown.
 */
public interface OnPlayerUIChangedListener
{
	 void onTrackProgressChanged(long durationMs, long positionMs, double progress);
}
