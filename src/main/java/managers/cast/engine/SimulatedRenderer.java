/*
 * A network renderer emulated inside the app. Load stores the URL, and play or seek start a daemon
 * thread that fetches the served WAV over HTTP and consumes it at its byte rate. The public
 * methods and that thread share one string transport state. A generation counter is bumped by
 * every load, stop, release and new read, so a running reader learns it has been replaced. Because
 * each reader checks this counter under the monitor before it changes state, only the current
 * reader ever does. Position is the read's start plus the bytes consumed since, converted with the
 * WAV header's byte rate.
 */
package managers.cast.engine;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SIMULATED device: a renderer inside the app. It does what a network renderer does with the
 * cast, over the same HTTP stream: reads the WAV the engine serves at the speed it would play it,
 * keeps its transport state and position, seeks by asking for a byte range, and reads the ICY
 * titles of a live stream. No sound is made.
 */
final class SimulatedRenderer implements Renderer {

    private static final String TAG = SimulatedRenderer.class.getName();

    private volatile String uri;
    private volatile String state = "NO_MEDIA_PRESENT";
    /**
     * Each reader keeps the value it was started with and exits, leaving state alone, once this
     * field moves on.
     */
    private volatile int generation;
    /** Where the current read started, and the PCM bytes played since. */
    private volatile long startMs;
    private volatile long playedBytes;
    /**
     * Byte rate and block align come from the last WAV header read. Load does not reset them, so a
     * later seek can build a byte range before a new header is read.
     */
    private volatile int byteRate;
    private volatile long durationMs = -1;
    private volatile String icyTitle;
    /**
     * Only touched inside synchronized methods.
     */
    private Thread reader;

    @Override
    public synchronized void load(String url, String metadata) {
        generation++;
        uri = url;
        state = "STOPPED";
        startMs = 0;
        playedBytes = 0;
        durationMs = -1;
        Log.d(TAG, "SetAVTransportURI " + url);
    }

    @Override
    public synchronized void play() {
        if (uri == null) return;
        // Resuming from a pause only wakes the existing reader waiting on this monitor. Otherwise
        // a new read starts, at 0 after a load or stop and at the current position in any other
        // state.
        if ("PAUSED_PLAYBACK".equals(state) && reader != null && reader.isAlive()) {
            state = "PLAYING";
            notifyAll();
        } else {
            startReading(resumeFromMs());
        }
        Log.d(TAG, "Play");
    }

    @Override
    public synchronized void pause() {
        // Only PLAYING pauses; the reader blocks the next time it reaches its wait loop, so the
        // position stops within one buffer of the pause.
        if ("PLAYING".equals(state)) state = "PAUSED_PLAYBACK";
        Log.d(TAG, "Pause at " + positionMs() + " ms");
    }

    @Override
    public synchronized void seek(long positionMs) {
        // startReading sets TRANSITIONING, and restoring PAUSED_PLAYBACK afterwards keeps the new
        // reader paused, because the reader only promotes TRANSITIONING to PLAYING.
        boolean paused = "PAUSED_PLAYBACK".equals(state);
        startReading(positionMs);
        if (paused) state = "PAUSED_PLAYBACK";
        Log.d(TAG, "Seek " + positionMs + " ms");
    }

    @Override
    public synchronized void stop() {
        // Bumping the generation ends the running reader, and notifyAll wakes it if it is waiting
        // in a pause.
        generation++;
        state = "STOPPED";
        startMs = 0;
        playedBytes = 0;
        notifyAll();
        Log.d(TAG, "Stop");
    }

    @Override
    public long[] position() {
        // Not synchronized; it reads volatile fields, so position and duration may be taken at
        // slightly different moments.
        return new long[]{positionMs(), durationMs};
    }

    @Override
    public String transportState() {
        return state;
    }

    @Override
    public synchronized void release() {
        generation++;
        state = "NO_MEDIA_PRESENT";
        notifyAll();
    }

    private long positionMs() {
        int rate = byteRate;
        // E.g. a start of 5000 ms plus 352800 bytes at 176400 bytes/s gives 7000 ms; before any
        // header the byte rate is 0 and only the start is returned.
        return rate <= 0 ? startMs : startMs + playedBytes * 1000 / rate;
    }

    /** Play after a stop starts over; otherwise from where it is. */
    private long resumeFromMs() {
        return "STOPPED".equals(state) ? 0 : positionMs();
    }

    /** Ends the running read and reads the stream from positionMs on. */
    private void startReading(final long positionMs) {
        // The pre-increment both invalidates the previous reader and gives the new one its
        // generation.
        final int gen = ++generation;
        final String url = uri;
        startMs = positionMs;
        playedBytes = 0;
        state = "TRANSITIONING";
        // Wakes a reader paused in the old generation so that it sees the change and exits.
        notifyAll();
        reader = new Thread(() -> read(url, positionMs, gen), "simulated renderer");
        // A daemon thread, so an unfinished read does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void read(String url, long fromMs, int gen) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Icy-MetaData", "1");
            int rate = byteRate;
            long dataStart = 0;
            // A Range request needs a byte rate from an earlier header. The data offset is rounded
            // down to whole blocks and 44 bytes are added in front; e.g. 1000 ms at 176400 B/s
            // with block 4 asks for bytes=176444-.
            if (fromMs > 0 && rate > 0) {
                int block = blockAlign;
                dataStart = fromMs * rate / 1000 / block * block;
                conn.setRequestProperty("Range", "bytes=" + (44 + dataStart) + "-");
            }
            int code = conn.getResponseCode();
            // A positive icy-metaint makes the stripper remove metadata blocks; 0 passes the bytes
            // through.
            int metaint = conn.getHeaderFieldInt("icy-metaint", 0);
            InputStream in = new IcyStripper(conn.getInputStream(), metaint);
            // 200 returns the whole stream, so the header is parsed and the start is skipped by
            // reading. 206 answers the Range request, so the body begins at the requested data
            // offset with no header, and the earlier rates are kept.
            if (code == 200) {
                readHeader(in);
                rate = byteRate;
                if (fromMs > 0) skip(in, fromMs * rate / 1000 / blockAlign * blockAlign);
            } else if (code != 206) {
                throw new IOException("HTTP " + code);
            }
            // Checked under the monitor, so a stop or new read issued while connecting takes
            // precedence.
            synchronized (this) {
                if (gen != generation) return;
                // A seek made while paused stays paused.
                if ("TRANSITIONING".equals(state)) state = "PLAYING";
            }
            // About a tenth of a second of audio per read, rounded to whole blocks: 176400 B/s
            // gives 17640 bytes.
            byte[] buf = new byte[Math.max(blockAlign, rate / 10 / blockAlign * blockAlign)];
            long clockStart = System.nanoTime();
            long clockBytes = 0;
            while (true) {
                synchronized (this) {
                    // While paused the thread waits. On waking, the pacing clock restarts from the
                    // bytes already played, so the pause is not made up in a burst.
                    while (gen == generation && "PAUSED_PLAYBACK".equals(state)) {
                        wait();
                        clockStart = System.nanoTime();
                        clockBytes = playedBytes;
                    }
                    if (gen != generation) return;
                }
                int n = in.read(buf);
                if (n < 0) break;
                playedBytes += n;
                // Plays in real time: waits until the bytes read have had their time.
                long due = clockStart + (playedBytes - clockBytes) * 1_000_000_000L / rate;
                long wait = due - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
            synchronized (this) {
                // End of stream sets STOPPED only if this reader is still current.
                if (gen == generation) state = "STOPPED";
            }
            Log.d(TAG, "end of stream at " + positionMs() + " ms");
        } catch (Exception e) {
            // Any failure ends the read as STOPPED, including an HTTP status other than 200 or
            // 206, a timeout or an interrupted sleep or wait.
            Log.d(TAG, "stream read ended: " + e);
            synchronized (this) {
                if (gen == generation) state = "STOPPED";
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Used to round byte offsets and buffer sizes; it stays 4 until a fmt chunk is read.
     */
    private volatile int blockAlign = 4;

    /** Reads the RIFF header up to the data chunk: the format, and the length when it is known. */
    private void readHeader(InputStream in) throws IOException {
        // The first 12 bytes hold the RIFF id, total size and form type; only the id is checked.
        byte[] riff = readFully(in, 12);
        if (!new String(riff, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) throw new IOException("not a WAV stream");
        while (true) {
            byte[] chunk = readFully(in, 8);
            String id = new String(chunk, 0, 4, StandardCharsets.ISO_8859_1);
            // Chunk ids are four ASCII bytes and sizes are little-endian 32-bit.
            long size = le(chunk, 4, 4);
            if (id.equals("fmt ")) {
                byte[] fmt = readFully(in, (int) size);
                // fmt fields by offset: channels at 2, sample rate at 4, byte rate at 8, block
                // align at 12, bits per sample at 14.
                int channels = (int) le(fmt, 2, 2);
                int rate = (int) le(fmt, 4, 4);
                blockAlign = (int) le(fmt, 12, 2);
                byteRate = (int) le(fmt, 8, 4);
                Log.d(TAG, "WAV " + rate + " Hz " + channels + " ch " + le(fmt, 14, 2) + " bit");
            } else if (id.equals("data")) {
                // A data size of 0xFFFFFFFF is taken as unknown length and gives -1; otherwise
                // e.g. 1764000 bytes at 176400 B/s gives 10000 ms.
                durationMs = size == 0xFFFFFFFFL || byteRate <= 0 ? -1 : size * 1000 / byteRate;
                return;
            } else {
                // Other chunks are skipped along with their pad byte, since a chunk of odd size is
                // followed by one padding byte; size 5 skips 6.
                skip(in, size + (size & 1));
            }
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            // A premature end throws, since a partial header can't be used.
            if (r < 0) throw new IOException("stream ended in the header");
            got += r;
        }
        return b;
    }

    private static void skip(InputStream in, long n) throws IOException {
        byte[] b = new byte[8192];
        while (n > 0) {
            int r = in.read(b, 0, (int) Math.min(b.length, n));
            // Ends quietly if the stream runs out before n bytes.
            if (r < 0) return;
            n -= r;
        }
    }

    private static long le(byte[] b, int at, int n) {
        long v = 0;
        // Little-endian: bytes 44 AC 00 00 give 0xAC44, which is 44100.
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xFF);
        return v;
    }

    /** Takes the ICY metadata blocks out of a stream, noting the titles they carry. */
    private final class IcyStripper extends InputStream {
        private final InputStream in;
        private final int metaint;
        /**
         * Audio bytes left before the next metadata block. ICY layout repeats metaint audio bytes,
         * one length byte L, then L times 16 bytes of text; each read is capped at untilMeta, so
         * metadata never reaches the caller.
         */
        private int untilMeta;

        IcyStripper(InputStream in, int metaint) {
            this.in = in;
            this.metaint = metaint;
            this.untilMeta = metaint;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // A single-byte read goes through the block-aware path.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (metaint <= 0) return in.read(b, off, len);
            if (untilMeta == 0) {
                int blocks = in.read();
                if (blocks < 0) return -1;
                if (blocks > 0) {
                    // E.g. L = 2 reads 32 bytes. StreamTitle=' is 13 characters, so the title
                    // starts 13 past the match and ends before the closing "';", or at the end of
                    // the text when that is missing.
                    String text = new String(readFully(in, blocks * 16), StandardCharsets.UTF_8).trim();
                    int at = text.indexOf("StreamTitle='");
                    if (at >= 0) {
                        int end = text.indexOf("';", at);
                        icyTitle = text.substring(at + 13, end < 0 ? text.length() : end);
                        Log.d(TAG, "now playing: " + icyTitle);
                    }
                }
                // A length byte of 0 carries no metadata; the countdown restarts either way.
                untilMeta = metaint;
            }
            int n = in.read(b, off, Math.min(len, untilMeta));
            if (n > 0) untilMeta -= n;
            return n;
        }
    }
}
