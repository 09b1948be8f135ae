/*
 * Joins a list of items into one PCM stream for a single cast. The constructor opens the first
 * item to fix the format and lays out each item's frame budget. read drains the current item until
 * its budget is spent, then opens the next, and seekMs maps a stream position to an item and an
 * offset within it. Sources come from the Opener and are wrapped in a Converter that resamples and
 * remaps channels. An item that ends early or fails to open is padded with silence, so later items
 * keep their positions.
 */
package managers.cast.stream;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A queue of songs played as one continuous stream. Each item takes exactly its duration in the
 * stream (cut, or filled with silence), so an item starts at the sum of the durations before it
 * and a position in the stream maps back to an item. The stream has the format of its first item;
 * items of another sample rate or channel count are converted to it.
 */
public class FlowPcmSource implements PcmSource {

    private static final String TAG = FlowPcmSource.class.getName();

    /** One song of the queue with the pitch it is played at. */
    public static class Item {
        public final String path;
        public final String songId;
        public final String title;
        public final String artist;
        public final float pitchSemitones;
        /**
         * The item's slot in the stream, not necessarily its true length; the stream cuts or pads
         * the item to fit.
         */
        public final long durationMs;

        public Item(String path, String songId, String title, String artist, float pitchSemitones,
                    long durationMs) {
            this.path = path;
            this.songId = songId;
            this.title = title;
            this.artist = artist;
            this.pitchSemitones = pitchSemitones;
            this.durationMs = durationMs;
        }
    }

    /** Opens the PCM of one item. */
    public interface Opener {
        /**
         * Throws when an item can't be opened; openItem catches that and plays the item as
         * silence, while the constructor lets it escape for the first item.
         */
        PcmSource open(Item item) throws Exception;
    }

    private final List<Item> items;
    private final Opener opener;
    private final int sampleRate;
    private final int channels;
    /** Stream frames of each item, and the stream frame each item starts at. */
    private final long[] itemFrames;
    private final long[] startFrames;
    private final long totalFrames;

    /**
     * The open item, the Converter reading it (null when it failed to open), and the frames still
     * owed before the next item.
     */
    private int index;
    private Converter current;
    private long framesLeft;

    /** Opens the first item; its format is the stream's. */
    public FlowPcmSource(List<Item> items, Opener opener) throws Exception {
        // A copy, so later changes to the caller's list do not move items.
        this.items = new ArrayList<>(items);
        this.opener = opener;
        // An empty list throws here from get(0).
        PcmSource first = opener.open(this.items.get(0));
        sampleRate = first.sampleRate();
        channels = first.channels();
        itemFrames = new long[this.items.size()];
        startFrames = new long[this.items.size()];
        long at = 0;
        for (int i = 0; i < this.items.size(); i++) {
            startFrames[i] = at;
            // E.g. 3000 and 2000 ms at 44100 Hz give 132300 and 88200 frames, starts of 0 and
            // 132300, and a total of 220500.
            itemFrames[i] = this.items.get(i).durationMs * sampleRate / 1000;
            at += itemFrames[i];
        }
        totalFrames = at;
        index = 0;
        // The first source already has the stream's format, so its Converter passes data straight
        // through.
        current = new Converter(first, sampleRate, channels);
        framesLeft = itemFrames[0];
    }

    /** Index of the item playing at positionMs of the stream (the last item past the end). */
    private int indexAt(long positionMs) {
        // Searches from the end for the last item starting at or before the frame: 3500 ms is
        // frame 154350, which is past 132300, so the result is item 1.
        long frame = positionMs * sampleRate / 1000;
        for (int i = items.size() - 1; i > 0; i--) {
            if (frame >= startFrames[i]) return i;
        }
        return 0;
    }

    @Override
    public int sampleRate() {
        return sampleRate;
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public long durationMs() {
        // 220500 frames at 44100 Hz give 5000 ms.
        return totalFrames * 1000 / sampleRate;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int frameBytes = channels * 2;
        // A loop, so items with a zero frame budget are passed over; after the last item the
        // stream ends with -1.
        while (framesLeft == 0) {
            if (index + 1 >= items.size()) return -1;
            openItem(index + 1, 0);
        }
        // Capped at the item's remaining budget, which is what cuts an item longer than its slot;
        // room for less than one frame returns 0.
        int frames = (int) Math.min(length / frameBytes, framesLeft);
        if (frames == 0) return 0;
        int got = current == null ? -1 : current.read(buffer, offset, frames);
        if (got < 0) {
            // The item ended early or could not be opened: silence keeps the next items in place.
            got = frames;
            java.util.Arrays.fill(buffer, offset, offset + frames * frameBytes, (byte) 0);
        }
        // The budget and the Converter count frames, while the caller gets bytes.
        framesLeft -= got;
        return got * frameBytes;
    }

    @Override
    public void seekMs(long positionMs) throws IOException {
        int i = indexAt(positionMs);
        // Clamped to the end; a seek past the end leaves the last item with no frames, so the next
        // read returns -1.
        long frame = Math.min(positionMs * sampleRate / 1000, totalFrames);
        openItem(i, Math.max(0, frame - startFrames[i]));
    }

    /** Closes the current item and opens item i at frame offset within it. */
    private void openItem(int i, long offsetFrames) throws IOException {
        // The old source is closed before the new one is opened.
        if (current != null) current.source.close();
        current = null;
        index = i;
        // The budget is set before opening, so an item that fails to open still takes its full
        // slot as silence.
        framesLeft = Math.max(0, itemFrames[i] - offsetFrames);
        Item item = items.get(i);
        try {
            PcmSource source = opener.open(item);
            // The offset goes to the item in ms, converted with the stream rate; e.g. 44100 frames
            // at 44100 Hz is 1000 ms, whatever the item's own rate.
            if (offsetFrames > 0) source.seekMs(offsetFrames * 1000 / sampleRate);
            current = new Converter(source, sampleRate, channels);
        } catch (Exception e) {
            Log.w(TAG, "flow item " + i + " (" + item.path + ") can't be opened: " + e);
        }
        Log.d(TAG, "flow item " + i + " " + item.title + " from frame " + offsetFrames);
    }

    @Override
    public void close() {
        if (current != null) current.source.close();
        current = null;
    }

    /**
     * Reads a source in the stream's format: channels duplicated or mixed down, the sample rate
     * changed by linear interpolation.
     */
    private static final class Converter {
        /**
         * FlowPcmSource closes the source through this field.
         */
        final PcmSource source;
        final int inRate;
        final int inChannels;
        final int outRate;
        final int outChannels;
        /**
         * When rate and channels both match, read passes bytes through untouched.
         */
        final boolean same;
        private byte[] raw = new byte[0];
        /** Input frames held, and the fractional input position of the next output frame. */
        private short[] held = new short[0];
        private int heldFrames;
        private double position;
        private boolean ended;

        Converter(PcmSource source, int outRate, int outChannels) {
            this.source = source;
            this.inRate = source.sampleRate();
            this.inChannels = source.channels();
            this.outRate = outRate;
            this.outChannels = outChannels;
            this.same = inRate == outRate && inChannels == outChannels;
        }

        /** Reads up to frames output frames into buffer; -1 at the end of the source. */
        int read(byte[] buffer, int offset, int frames) throws IOException {
            if (same) {
                int n = source.read(buffer, offset, frames * outChannels * 2);
                return n < 0 ? -1 : n / (outChannels * 2);
            }
            // step is input frames per output frame: 48000 into 44100 gives about 1.0884, so
            // output frame k reads near input position 1.0884 times k.
            double step = (double) inRate / outRate;
            int made = 0;
            while (made < frames) {
                int base = (int) position;
                // Interpolation needs frames base and base+1. When base+1 isn't held, more input
                // is read, and the loop stops early once the source has ended or a read brings
                // nothing.
                if (base + 1 >= heldFrames) {
                    if (ended || !fill(frames)) break;
                    continue;
                }
                double frac = position - base;
                for (int c = 0; c < outChannels; c++) {
                    double a = sample(base, c);
                    double b = sample(base + 1, c);
                    // Linear blend: a 1000, b 2000 and frac 0.25 give 1250, written as
                    // little-endian 16-bit.
                    int v = (int) Math.round(a + (b - a) * frac);
                    int at = offset + (made * outChannels + c) * 2;
                    buffer[at] = (byte) v;
                    buffer[at + 1] = (byte) (v >> 8);
                }
                made++;
                position += step;
            }
            // Returns -1 only when the source has ended and nothing was produced, so a partial
            // last buffer is still delivered.
            if (made == 0 && ended) return -1;
            return made;
        }

        /** One output channel of held input frame i: mono is duplicated, more channels are mixed. */
        private double sample(int i, int outChannel) {
            // Mono output averages all inputs, e.g. 1000 and -200 give 400. In the last case each
            // output channel takes the input channel of the same index, clamped to the last input
            // channel.
            if (inChannels == outChannels) return held[i * inChannels + outChannel];
            if (inChannels == 1) return held[i];
            if (outChannels == 1) {
                double sum = 0;
                for (int c = 0; c < inChannels; c++) sum += held[i * inChannels + c];
                return sum / inChannels;
            }
            return held[i * inChannels + Math.min(outChannel, inChannels - 1)];
        }

        /** Drops the frames already passed and reads more; false when nothing came. */
        private boolean fill(int frames) throws IOException {
            // Frames before floor(position) are no longer needed, but the base frame is kept so it
            // can still pair with the next one. position is reduced by the dropped count so it
            // indexes the new held array.
            int keepFrom = Math.min(heldFrames, Math.max(0, (int) position));
            int keep = heldFrames - keepFrom;
            // Asks for the input frames the request needs plus 2 for the interpolation pair, and
            // at least 256.
            int want = Math.max(256, (int) (frames * (double) inRate / outRate) + 2);
            if (raw.length < want * inChannels * 2) raw = new byte[want * inChannels * 2];
            int n = source.read(raw, 0, want * inChannels * 2);
            if (n < 0) {
                ended = true;
                return false;
            }
            int got = n / (inChannels * 2);
            short[] next = new short[(keep + got) * inChannels];
            System.arraycopy(held, keepFrom * inChannels, next, 0, keep * inChannels);
            for (int i = 0; i < got * inChannels; i++) {
                // Little-endian signed 16-bit: the high byte keeps its sign through the shift and
                // the low byte is masked.
                next[keep * inChannels + i] = (short) ((raw[i * 2] & 0xFF) | (raw[i * 2 + 1] << 8));
            }
            held = next;
            heldFrames = keep + got;
            position -= keepFrom;
            // A read of zero bytes returns false without marking the source as ended.
            return got > 0;
        }
    }
}
