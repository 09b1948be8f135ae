/*
 * Declares one callback through which a load reports a typed result. The receiver must switch on
 * callbackType before it casts payload.
 */
package managers.callbacks;

/**
 * Hands the result of a load back to whoever asked for it. callbackType is one of
 * Constants.TYPE_CALLBACK's values; payload depends on it (a StreamingPlaylist, a
 * StreamingPlaylistItem, a Song, a list of filter names, or null).
 */
public interface MusicCallback
{
	 void continueLoad(int callbackType, Object payload);
}
