/*
 * Reads the A432PLAYER text from an audio file's tag with jaudiotagger and passes it to
 * A432Mark.hash. ID3v2 tags are searched for a TXXX frame with that description, FLAC and Ogg
 * Vorbis tags for a comment field of that name, and MP4 tags for a freeform key ending in that
 * name.
 */
package managers.data;

import java.io.File;

import objects.A432Mark;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTXXX;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

public final class MarkReader {

    private MarkReader() {
    }

    public static String hash(File file) {
        return A432Mark.hash(raw(file));
    }

    /**
     * Returns null when the file has no tag, no such field, or an unhandled tag type, or when
     * reading throws. For FLAC, Vorbis and MP4, an empty value also gives null. Catching Throwable
     * keeps errors from the tag library from escaping to the caller.
     */
    static String raw(File file) {
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            if (tag == null) return null;
            if (tag instanceof AbstractID3v2Tag) {
                for (TagField field : tag.getFields("TXXX")) {
                    if (!(field instanceof AbstractID3v2Frame)
                            || !(((AbstractID3v2Frame) field).getBody() instanceof FrameBodyTXXX)) continue;
                    FrameBodyTXXX body = (FrameBodyTXXX) ((AbstractID3v2Frame) field).getBody();
                    if ("A432PLAYER".equals(body.getDescription())) {
                        return body.getFirstTextValue();
                    }
                }
                return null;
            }
            if (tag instanceof FlacTag) {
                return empty(((FlacTag) tag).getVorbisCommentTag()
                        .getFirst("A432PLAYER"));
            }
            if (tag instanceof VorbisCommentTag) {
                return empty(((VorbisCommentTag) tag).getFirst("A432PLAYER"));
            }
            if (tag instanceof Mp4Tag) {
                return empty(tag.getFirst("----:com.apple.iTunes:A432PLAYER"));
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static String empty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
