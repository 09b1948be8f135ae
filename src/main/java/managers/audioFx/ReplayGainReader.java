package managers.audioFx;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import objects.ReplayGain;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTXXX;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

/**
 * Reads ReplayGain tags out of the actual local file. The only input is the
 * path already on disk, and the only output is the gain and peak values held
 * in memory.
 *
 * Results are cached by path|size|mtime, so editing a file's tags re-reads it
 * instead of serving the stale gain.
 */
public final class ReplayGainReader {
    private ReplayGainReader() {}

    private static final int CACHE = 400;
    /**
     * Access-ordered LinkedHashMap with removeEldestEntry acts as an LRU cache of at most CACHE
     * entries.
     */
    private static final Map<String, ReplayGain.Tags> cache =
            new LinkedHashMap<String, ReplayGain.Tags>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ReplayGain.Tags> eldest) {
                    return size() > CACHE;
                }
            };

    /** Tags for a local file, or {@link ReplayGain.Tags#NONE} for anything else. */
    public static ReplayGain.Tags read(String path) {
        // URL-like paths are never scanned and never cached.
        if (path == null || path.startsWith("http")) return ReplayGain.Tags.NONE;
        File f = new File(path);
        // The key includes size and mtime, so a rewritten file misses the cache; old keys then age
        // out through the LRU.
        String key = path + "|" + f.length() + "|" + f.lastModified();
        synchronized (cache) {
            ReplayGain.Tags hit = cache.get(key);
            if (hit != null) return hit;
        }
        // Scanned on the caller's thread, outside the lock.
        ReplayGain.Tags tags = readFile(f);
        synchronized (cache) {
            cache.put(key, tags);
        }
        return tags;
    }

    static ReplayGain.Tags readFile(File f) {
        try {
            if (!f.isFile()) return ReplayGain.Tags.NONE;
            Tag t = AudioFileIO.read(f).getTag();
            if (t == null) return ReplayGain.Tags.NONE;
            Float tg = ReplayGain.parseGain(field(t, "REPLAYGAIN_TRACK_GAIN"));
            Float ag = ReplayGain.parseGain(field(t, "REPLAYGAIN_ALBUM_GAIN"));
            Float tp = ReplayGain.parsePeak(field(t, "REPLAYGAIN_TRACK_PEAK"));
            Float ap = ReplayGain.parsePeak(field(t, "REPLAYGAIN_ALBUM_PEAK"));
            // R128 tags are used only when the matching ReplayGain tag is absent or unparseable.
            if (tg == null) tg = ReplayGain.parseR128(field(t, "R128_TRACK_GAIN"));
            if (ag == null) ag = ReplayGain.parseR128(field(t, "R128_ALBUM_GAIN"));
            return new ReplayGain.Tags(tg, ag, tp, ap);
        } catch (Throwable ignore) {
            // Bad tags leave the track untouched; they must not break playback.
            return ReplayGain.Tags.NONE;
        }
    }

    /**
     * The one value a named tag holds, across formats; null when absent or on
     * any reader error. ID3 keeps these values in TXXX frame bodies.
     */
    static String field(Tag t, String name) {
        try {
            if (t instanceof AbstractID3v2Tag) {
                for (TagField tf : t.getFields("TXXX")) {
                    if (tf instanceof AbstractID3v2Frame
                            && ((AbstractID3v2Frame) tf).getBody() instanceof FrameBodyTXXX) {
                        FrameBodyTXXX body = (FrameBodyTXXX) ((AbstractID3v2Frame) tf).getBody();
                        if (name.equalsIgnoreCase(body.getDescription())) return body.getFirstTextValue();
                    }
                }
                return null;
            }
            VorbisCommentTag vc =
                    (t instanceof FlacTag)
                            ? ((FlacTag) t).getVorbisCommentTag()
                            : (t instanceof VorbisCommentTag
                            ? (VorbisCommentTag) t : null);
            if (vc != null) {
                String v = vc.getFirst(name);
                // Vorbis field names may be stored in lowercase, so an empty first lookup retries
                // with the lowercased name.
                if (v == null || v.isEmpty()) v = vc.getFirst(name.toLowerCase(Locale.ROOT));
                return (v == null || v.isEmpty()) ? null : v;
            }
            if (t instanceof Mp4Tag) {
                // Lowercase freeform atom names are tried first, then the name as given.
                for (String key : new String[]{
                        "----:com.apple.iTunes:" + name.toLowerCase(Locale.ROOT),
                        "----:com.apple.iTunes:" + name}) {
                    String v = t.getFirst(key);
                    if (v != null && !v.isEmpty()) return v;
                }
            }
        } catch (Exception ignore) {}
        return null;
    }
}
