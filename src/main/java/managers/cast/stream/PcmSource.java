/*
 * The contract a served stream reads through: PcmHttpServer takes rate, channels and durationMs
 * for the WAV header, seeks by milliseconds for ranges, reads until -1, and closes each source
 * once per request.
 */
package managers.cast.stream;

import java.io.IOException;

/**
 * 16-bit little-endian interleaved PCM, read from the start or from a position, as the cast
 * engine serves it to a renderer.
 */
public interface PcmSource {

    int sampleRate();

    int channels();

    /** Length in ms; -1 for a live stream. */
    long durationMs();

    /**
     * Reads up to length bytes (whole frames). Returns 0 when a live stream has nothing yet, -1 at
     * the end.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void seekMs(long positionMs) throws IOException;

    void close();
}
