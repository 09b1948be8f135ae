/*
 * Mutable holder for one radio track-metadata record: its public fields default to empty strings,
 * zero or false, and the three has-methods report whether usable track, lyrics and bio text is
 * present.
 */
package objects;

import java.util.ArrayList;
import java.util.List;

public class RadioApiMetadata {
    public String stationName = "";
    public String format = "";
    public String artist = "";
    public String song = "";
    public String album = "";
    public String genre = "";
    public int year;
    /** May be empty. */
    public String artworkUrl = "";
    public String time = "";
    public int elapsed;
    public int duration;
    public int remaining;
    public int bitrate;
    public String streamLink = "";
    public boolean explicit;
    public String lyrics = "";
    public String bio = "";
    public boolean songFound;
    public boolean metadataFound;
    public boolean elapsedIsEstimated;
    public List<HistoryEntry> history = new ArrayList<>();
    /** When this record was assembled. */
    public long fetchedAt;

    /**
     * Needs both artist and song to be non-empty; unlike the lyrics and bio checks it does not
     * trim, so whitespace-only values still count.
     */
    public boolean hasTrack() {
        return artist != null && !artist.isEmpty() && song != null && !song.isEmpty();
    }

    public boolean hasLyrics() {
        return lyrics != null && !lyrics.trim().isEmpty();
    }

    public boolean hasBio() {
        return bio != null && !bio.trim().isEmpty();
    }

    /**
     * One entry of the history list; every field starts as an empty string.
     */
    public static class HistoryEntry {
        public String artist = "";
        public String song = "";
        public String timestampUtc = "";
        public String relativeTime = "";
        public String artworkUrl = "";
    }
}
