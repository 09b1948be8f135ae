/*
 * Receives three colours (background, primary and secondary) as packed int colour values, each in
 * its own call.
 */
package managers.callbacks;

/**
 * Colours taken from the playing song's art, handed to the UI once the palette is ready.
 */
public interface OnAmbientColorChange
{
	 void onBackColorChange(int color);
	 void onPrimaryColorChange(int color);
	 void onSecondaryColorChange(int color);
}
