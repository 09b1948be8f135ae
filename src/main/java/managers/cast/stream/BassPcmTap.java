/*
 * Produces 16-bit PCM from a file or URL with BASS. A decode-only source stream feeds a BASS_FX
 * tempo stream whose pitch attribute shifts it by the given semitones. read pulls bytes from the
 * tempo stream through a reused direct buffer, and seekMs moves it by time. The instance owns both
 * handles, and close frees the tempo stream, which frees the source with it.
 */
package managers.cast.stream;

import android.util.Log;

import com.pelvinix.music_pitcher.AudioPlayer432;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSALAC;
import com.un4seen.bass.BASS_FX;

import java.io.IOException;
import java.nio.ByteBuffer;

import objects.Constants;

/**
 * PCM of a song or a radio stream as the app plays it: a BASS decode stream through a BASS_FX
 * tempo stream set to the given pitch shift, read with BASS_ChannelGetData.
 */
public class BassPcmTap implements PcmSource {

    private static final String TAG = BassPcmTap.class.getName();

    private final int tempo;
    private final int sampleRate;
    private final int channels;
    private final long durationMs;
    /**
     * Direct buffer for BASS_ChannelGetData; it is reused and grown only when a larger read is
     * requested.
     */
    private ByteBuffer readBuffer;

    /**
     * Opens the file (or URL) as a 16-bit decode stream re-pitched by pitchSemitones. Throws when
     * BASS can't open it.
     */
    public BassPcmTap(String sourcePathOrUrl, float pitchSemitones) throws Exception {
        int source = openSource(sourcePathOrUrl);
        // BASS decodes without an output device too, but only once it is initialised; device 0 is
        // the "no sound" device.
        if (source == 0 && BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_INIT) {
            BASS.BASS_Init(0, 44100, 0);
            source = openSource(sourcePathOrUrl);
        }
        if (source == 0) {
            throw new IOException("BASS can't open " + sourcePathOrUrl + " (error " + BASS.BASS_ErrorGetCode() + ")");
        }
        tempo = BASS_FX.BASS_FX_TempoCreate(source, BASS.BASS_STREAM_DECODE | BASS_FX.BASS_FX_FREESOURCE);
        if (tempo == 0) {
            // Here the tempo stream did not take the source, so it is freed by hand. The error
            // code is read first so the free call can't replace it in the message.
            int error = BASS.BASS_ErrorGetCode();
            BASS.BASS_StreamFree(source);
            throw new IOException("BASS_FX can't open a tempo stream (error " + error + ")");
        }
        BASS.BASS_ChannelSetAttribute(tempo, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitchSemitones);
        BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(tempo, info);
        // The format is read from the tempo stream, because that is what read returns.
        sampleRate = info.freq;
        channels = info.chans;
        long bytes = BASS.BASS_ChannelGetLength(tempo, BASS.BASS_POS_BYTE);
        // A negative length, as for a stream whose length BASS doesn't know, gives -1.
        durationMs = bytes < 0 ? -1 : Math.round(BASS.BASS_ChannelBytes2Seconds(tempo, bytes) * 1000);
        Log.d(TAG, "tap " + sourcePathOrUrl + " pitch " + pitchSemitones + " " + sampleRate + " Hz "
                + channels + " ch " + durationMs + " ms");
    }

    private static int openSource(String sourcePathOrUrl) {
        // http and https addresses open as network streams, and anything else as a file path.
        if (sourcePathOrUrl.startsWith("http://") || sourcePathOrUrl.startsWith("https://")) {
            return BASS.BASS_StreamCreateURL(sourcePathOrUrl, 0, BASS.BASS_STREAM_DECODE, null, null);
        }
        int ch = BASS.BASS_StreamCreateFile(sourcePathOrUrl, 0, 0, BASS.BASS_STREAM_DECODE);
        // The ALAC plugin is tried only when the file failed for a reason other than BASS not
        // being initialised; in that case 0 goes back so the constructor can initialise and retry.
        // A Throwable from the plugin call is printed and leaves 0.
        if (ch == 0 && BASS.BASS_ErrorGetCode() != BASS.BASS_ERROR_INIT) {
            try {
                ch = BASSALAC.BASS_ALAC_StreamCreateFile(sourcePathOrUrl, 0, 0, BASS.BASS_STREAM_DECODE);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return ch;
    }

    /** Pitch shift of local playback for the selected song, with or without its 432 override. */
    public static float currentPitchSemitones(boolean override432) {
        return AudioPlayer432.resolvePitch(Constants.selectedSongToPlay, override432)[0];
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
        return durationMs;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int frameBytes = channels * 2;
        // Rounds down to whole frames: stereo 16-bit frames are 4 bytes, so 1023 asks for 1020,
        // and less than one frame returns 0 without calling BASS.
        int want = length / frameBytes * frameBytes;
        if (want == 0) return 0;
        if (readBuffer == null || readBuffer.capacity() < want) readBuffer = ByteBuffer.allocateDirect(want);
        readBuffer.clear();
        int got = BASS.BASS_ChannelGetData(tempo, readBuffer, want);
        // A negative result is a failure: BASS_ERROR_ENDED means the stream is exhausted and maps
        // to -1, and any other error throws.
        if (got < 0) {
            int error = BASS.BASS_ErrorGetCode();
            if (error == BASS.BASS_ERROR_ENDED) return -1;
            throw new IOException("BASS_ChannelGetData error " + error);
        }
        readBuffer.position(0);
        readBuffer.get(buffer, offset, got);
        return got;
    }

    @Override
    public void seekMs(long positionMs) throws IOException {
        // Milliseconds become a byte position on the tempo stream; e.g. 1500 ms at 44100 Hz stereo
        // 16-bit is 264600 bytes.
        long bytes = BASS.BASS_ChannelSeconds2Bytes(tempo, positionMs / 1000d);
        if (!BASS.BASS_ChannelSetPosition(tempo, bytes, BASS.BASS_POS_BYTE)) {
            throw new IOException("BASS_ChannelSetPosition error " + BASS.BASS_ErrorGetCode());
        }
    }

    @Override
    public void close() {
        // The tempo stream frees its source (BASS_FX_FREESOURCE).
        BASS.BASS_StreamFree(tempo);
    }
}
