/*
 * Wraps native calls on BASS channel handles so that callers never see an exception from the
 * native side. The static initializer loads BASS first, then the studioengine library, then runs
 * nativeInit, and fixes the outcome in AVAILABLE. Each public method checks AVAILABLE, and the
 * per-channel ones also turn away handles 0 and -1. Each native call runs inside a catch of
 * Throwable, which logs or returns a neutral default such as false, 0 or a message string.
 */
package managers.audioFx;

import android.util.Log;

import com.un4seen.bass.BASS;

/**
 * Thin, defensive wrapper over the native studio engine. If the native library
 * failed to load, every call is a cheap no-op that leaves the stream untouched.
 */
public final class StudioEngine {

    private static final String TAG = "StudioEngine";
    /**
     * Set once, and false if any load or init step threw or nativeInit returned false.
     */
    private static final boolean AVAILABLE;

    static {
        boolean ok;
        try {
            // Touch BASS first so its native library is loaded before ours.
            BASS.BASS_GetVersion();
            System.loadLibrary("studioengine");
            ok = nativeInit();
        } catch (Throwable t) {
            Log.w(TAG, "Studio engine unavailable", t);
            ok = false;
        }
        AVAILABLE = ok;
    }

    private StudioEngine() {
    }

    public static boolean available() {
        return AVAILABLE;
    }

    public static boolean attach(int channel, float semitones) {
        // An invalid handle returns false, the same result as a failed attach.
        if (!AVAILABLE || channel == 0 || channel == -1) {
            return false;
        }
        try {
            return nativeAttach(channel, semitones);
        } catch (Throwable t) {
            Log.w(TAG, "attach failed", t);
            return false;
        }
    }

    public static void detach(int channel) {
        if (!AVAILABLE || channel == 0 || channel == -1) {
            return;
        }
        try {
            nativeDetach(channel);
        } catch (Throwable t) {
            Log.w(TAG, "detach failed", t);
        }
    }

    public static void detachAll() {
        if (!AVAILABLE) {
            return;
        }
        try {
            nativeDetachAll();
        } catch (Throwable t) {
            Log.w(TAG, "detachAll failed", t);
        }
    }

    public static boolean isAttached(int channel) {
        if (!AVAILABLE || channel == 0 || channel == -1) {
            return false;
        }
        try {
            return nativeIsAttached(channel);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A zero result cannot tell "unavailable", "invalid handle" or "native call threw" apart from
     * a real zero reading.
     */
    public static float load(int channel) {
        if (!AVAILABLE || channel == 0 || channel == -1) {
            return 0f;
        }
        try {
            return nativeLoad(channel);
        } catch (Throwable t) {
            return 0f;
        }
    }

    /**
     * Latency the native engine reports for the channel, in milliseconds.
     */
    public static int latencyMs(int channel) {
        if (!AVAILABLE || channel == 0 || channel == -1) {
            return 0;
        }
        try {
            return nativeLatencyMs(channel);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Failures come back as the returned text, which includes the Throwable's toString, instead of
     * being thrown.
     */
    public static String selfTest(int sampleRate) {
        if (!AVAILABLE) {
            return "Studio engine not loaded";
        }
        try {
            return nativeSelfTest(sampleRate);
        } catch (Throwable t) {
            return "self-test failed: " + t;
        }
    }

    /**
     * Called only from the static initializer, so it runs at most once per class load.
     */
    private static native boolean nativeInit();

    private static native boolean nativeAttach(int channel, float semitones);

    private static native void nativeDetach(int channel);

    private static native void nativeDetachAll();

    private static native boolean nativeIsAttached(int channel);

    private static native float nativeLoad(int channel);

    private static native int nativeLatencyMs(int channel);

    private static native String nativeSelfTest(int sampleRate);
}
