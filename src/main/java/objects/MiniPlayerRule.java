package objects;

/**
 * Decides whether the player is shown in its mini form.
 */
public final class MiniPlayerRule
{
	private MiniPlayerRule() {}

	/**
	 * Mini only in portrait, and there only when some reason asks for it.
	 *
	 * @param portrait the window is portrait
	 * @param forced the mini player is forced on
	 * @param radioFlavor the radio flavor of the app is running
	 * @param stationPlaying a station is playing
	 * @param storedMini the stored preference is mini
	 */
	public static boolean mini(boolean portrait, boolean forced, boolean radioFlavor,
		boolean stationPlaying, boolean storedMini)
	{
		// Landscape always gives the full player, whatever was forced or stored.
		return portrait && (forced || radioFlavor || stationPlaying || storedMini);
	}
}
