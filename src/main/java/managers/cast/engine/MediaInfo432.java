/*
 * Describes one cast item. Every field is fixed at construction except the length, which starts at
 * -1 and is set once known.
 */
package managers.cast.engine;

/**
 * What is sent to a cast device: the display texts, whether it is a live (non-seekable) stream,
 * and the local path or URL its PCM is read from.
 */
public class MediaInfo432 {

    public final String title;
    public final String artist;
    public final String album;
    /** An http(s) cover address, or null when the cover has to be served from the device. */
    public final String coverUrl;
    /** Live radio: no length, no seeking. */
    public final boolean isLive;
    /**
     * Either a local file path or an http(s) URL; BassPcmTap accepts both forms.
     */
    public final String sourcePathOrUrl;
    /** Length in ms; -1 while unknown. */
    public long durationMs = -1;

    public MediaInfo432(String title, String artist, String album, String coverUrl, boolean isLive,
                        String sourcePathOrUrl) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.coverUrl = coverUrl;
        this.isLive = isLive;
        this.sourcePathOrUrl = sourcePathOrUrl;
    }
}
