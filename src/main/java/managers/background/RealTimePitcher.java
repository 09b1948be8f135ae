/*
 * Runs a live audio loopback. loopBack opens a microphone recorder from findAudioRecord and a
 * streaming AudioTrack, then copies recorded buffers to the track on the calling thread until
 * isRunning turns false. onDestroy clears isRunning, stops and releases both objects and nulls
 * them, which ends the loop. Playback starts 200 ms after recording through ThreadPoolManager's
 * scheduled pool.
 */
package managers.background;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

public class RealTimePitcher {

    boolean isRecording = false;
    boolean isPlaying = false;

    private String TAG = RealTimePitcher.class.getName();

    private static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };

    private static int SAMPLE_RATE = 44100;
    private static int CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
    private static int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord recorder = null;
    private AudioTrack player = null;

    private byte[] audioData;

    private AudioRecord.OnRecordPositionUpdateListener posUpdateListener;

    private AudioManager audioManager = null;

    /**
     * Volatile because loopBack spins on it while onDestroy clears it from another thread.
     */
    private volatile boolean isRunning = false;

    /**
     * Blocks the calling thread for the whole session and returns only after isRunning goes false
     * or the recorder is nulled.
     */
    public void loopBack() {

        // samplerate lookup
        SAMPLE_RATE = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // A reported rate below 4096 is not used; a fixed rate is substituted instead.
        if (SAMPLE_RATE < 4096) {
            SAMPLE_RATE = 44000;
        }

        int bufferSize = 1024;

        try {

            bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, AUDIO_ENCODING);

            if ((bufferSize != AudioRecord.ERROR_BAD_VALUE) || (bufferSize != AudioRecord.ERROR)) {
                bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING);
            }

            if(bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR) {
                isRunning = false;
            } else {
                Log.i(TAG, "Initializing Audio Record and Audio Playing objects");

                Log.i(TAG, "bufferSize: " + bufferSize);

                // If no format initializes, findAudioRecord returns null and startRecording below
                // throws. The catch prints it and isRunning stays false, so the loop is skipped
                // and the method returns.
                recorder = findAudioRecord();

                player = new AudioTrack (AudioManager.STREAM_ALARM,
                        SAMPLE_RATE,
                        CHANNELS,
                        AUDIO_ENCODING,
                        bufferSize * 2,
                        AudioTrack.MODE_STREAM);
                player.setPlaybackRate(SAMPLE_RATE);

                // Sized from the minimum buffer computed above; the read and the write in the loop
                // both use this one array.
                audioData = new byte[bufferSize];

                recorder.startRecording();

                isRunning = true;

                Log.i(TAG, "Audio Recording started");

                // Playback starts 200 ms later on a pool thread, so the first recorded buffers are
                // written into the track before play begins.
                ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        player.play ();
                    }
                }, 200);

                Log.i(TAG, "Audio Playing started");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        while(isRunning) {
            Log.i(TAG, "loopback run");
            // Copied to a local so that a concurrent onDestroy, which nulls recorder, ends the
            // loop with a break instead of a NullPointerException.
            AudioRecord activeRecorder = recorder;
            if (activeRecorder == null) {
                break;
            }
            if(-3 != activeRecorder.read(audioData, 0, bufferSize)) {
                try {
                    player.write(audioData, 0, audioData.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "loopback exit");
    }

    /**
     * Tries rates from 8000 Hz upward, 8-bit before 16-bit and mono before stereo, and returns the
     * first recorder that reaches STATE_INITIALIZED. For example, 8000 Hz mono 8-bit wins whenever
     * the device supports it. Failed combinations are logged and skipped, and null means none
     * worked.
     */
    private AudioRecord findAudioRecord() {

        for (int rate : mSampleRates) {

            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {

                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {

                    try {

                        Log.d(TAG, "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
                                + channelConfig);

                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {

                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate,
                                    channelConfig, audioFormat, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                        }
                    } catch (Exception e) {
                        Log.v(TAG, rate + "Exception, keep trying.",e);
                    }
                }
            }
        }
        return null;
    }

    private void stopRecording () {

        if (recorder != null) {
            recorder.stop ();
        }

        Log.e(TAG, "stop Recording");
    }

    private void stopPlaying () {

        if (player != null) {
            player.stop();
        }

        if (player != null) {
            player.flush();
        }

        Log.e(TAG, "stop Playing");
    }

    private void stop () {

        if (isRecording) {
            isRecording = false;
            stopRecording ();
        }

        if (isPlaying) {
            isPlaying = false;
            stopPlaying ();
        }
    }

    /**
     * Clears isRunning first so the loop stops taking new buffers, then stops, releases and nulls
     * both objects; a second call finds both fields null and only logs.
     */
    public void onDestroy() {
        isRunning = false;
        stopRecording ();
        stopPlaying ();

        if (recorder != null)
        {
            recorder.release();
        }

        if (player != null)
        {
            player.release();
        }

        recorder = null;
        player = null;
        audioData = null;

        System.gc();
    }
}
