/*
 * Stand-in for un4seen's BASS native audio library (com.un4seen.bass.BASS, libbass.so). No native
 * library is loaded and no sound is made: a plain Java model of the engine keeps stream, FX and sync
 * handles, channel state and attributes, reads lengths from the files (WAV header, jaudiotagger for
 * the other formats), advances positions in real time while playing, fires the syncs the app sets
 * (END at the end of a channel, META/OGG_CHANGE from the ICY metadata or Vorbis comments of a URL
 * stream) and hands out the real PCM of WAV files (silence for the other formats).
 */
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

public class BASS {

    // error codes (BASS_ErrorGetCode)
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLTYPE = 19;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_DEVICE = 23;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_DECODE = 38;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_ERROR_ENDED = 45;

    // BASS_ChannelIsActive
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;
    public static final int BASS_ACTIVE_PAUSED = 3;

    // config options
    public static final int BASS_CONFIG_NET_TIMEOUT = 11;
    public static final int BASS_CONFIG_NET_BUFFER = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_DEV_BUFFER = 27;
    public static final int BASS_CONFIG_NET_READTIMEOUT = 37;
    public static final int BASS_CONFIG_DEV_PERIOD = 53;

    // BASS_Init flags
    public static final int BASS_DEVICE_FREQ = 0x4000;

    // sample/stream flags
    public static final int BASS_SAMPLE_8BITS = 1;
    public static final int BASS_SAMPLE_FLOAT = 256;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    // channel types (BASS_CHANNELINFO.ctype)
    public static final int BASS_CTYPE_STREAM_OGG = 0x10002;
    public static final int BASS_CTYPE_STREAM_MP3 = 0x10005;
    public static final int BASS_CTYPE_STREAM_AIFF = 0x10006;
    public static final int BASS_CTYPE_STREAM_WAV_PCM = 0x50001;
    public static final int BASS_CTYPE_STREAM_WAV_FLOAT = 0x50003;
    public static final int BASS_CTYPE_STREAM_FLAC = 0x10900;
    public static final int BASS_CTYPE_STREAM_AAC = 0x10b00;
    public static final int BASS_CTYPE_STREAM_MP4 = 0x10b01;
    public static final int BASS_CTYPE_STREAM_ALAC = 0x10e00;
    public static final int BASS_CTYPE_STREAM_OPUS = 0x11200;

    // positions
    public static final int BASS_POS_BYTE = 0;

    // attributes
    public static final int BASS_ATTRIB_FREQ = 1;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_PAN = 3;
    public static final int BASS_ATTRIB_SRC = 8;
    public static final int BASS_ATTRIB_VOLDSP = 19;

    // syncs
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 12;
    public static final int BASS_SYNC_ONETIME = 0x80000000;

    // tags
    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;

    // BASS_ChannelGetData / BASS_ChannelGetLevelEx
    public static final int BASS_DATA_FLOAT = 0x40000000;
    public static final int BASS_LEVEL_MONO = 1;
    public static final int BASS_LEVEL_STEREO = 2;
    public static final int BASS_LEVEL_RMS = 4;
    public static final int BASS_LEVEL_VOLPAN = 8;

    // DX8 effects
    public static final int BASS_FX_DX8_COMPRESSOR = 1;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;

    public static class BASS_INFO {
        public int minbuf;
        public int latency;
        public int initflags;
        public int speakers;
        public int freq;
    }

    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
        public int flags;
        public int ctype;
        public int origres;
        public String filename;
    }

    public static class FloatValue {
        public float value;
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter;
        public float fBandwidth;
        public float fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fInGain;
        public float fReverbMix;
        public float fReverbTime;
        public float fHighFreqRTRatio;
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    // ---------------------------------------------------------------- engine state

    static final Object LOCK = new Object();
    private static final ThreadLocal<int[]> error = ThreadLocal.withInitial(() -> new int[1]);
    private static final Map<Integer, Channel> channels = new HashMap<>();
    private static final Map<Integer, Fx> effects = new HashMap<>();
    private static final Map<Integer, Integer> config = new HashMap<>();
    private static final Set<String> plugins = new HashSet<>();
    private static int nextHandle = 0x10001;
    private static boolean initialized;
    private static int initFlags;
    private static int deviceFreq;
    private static float masterVolume = 1f;
    private static Thread updater;
    private static long cpuWall;
    private static long cpuTime;
    private static float cpuLast;

    static {
        config.put(9, 0);            // FLOATDSP
        config.put(BASS_CONFIG_NET_TIMEOUT, 5000);
        config.put(BASS_CONFIG_NET_BUFFER, 5000);
        config.put(BASS_CONFIG_NET_PREBUF, 75);
        config.put(BASS_CONFIG_DEV_BUFFER, 30);
        config.put(BASS_CONFIG_NET_READTIMEOUT, 0);
        config.put(BASS_CONFIG_DEV_PERIOD, 10);
        config.put(62, 0);           // ANDROID_SESSIONID
        config.put(67, 1);           // ANDROID_AAUDIO
    }

    static final class Sync {
        int handle;
        int type;
        SYNCPROC proc;
        Object user;
    }

    static final class Fx {
        int channel;
        int type;
        Object params;
    }

    static final class Slide {
        float from;
        float to;
        long start;
        long time;
    }

    /** A WAV file's PCM data. */
    static final class Wav {
        String file;
        long dataOffset;
        long dataSize;
        int format;
        int chans;
        int freq;
        int bits;
        int align;
    }

    /** A URL stream's download. */
    static final class Net {
        volatile boolean freed;
        volatile boolean ended;
        HttpURLConnection conn;
        InputStream in;
        int metaint;
        double bytesPerSec;
        volatile long audioBytes;
        volatile String meta;
        volatile String[] ogg;
        int oggCount;
        byte[] oggTail = new byte[0];
        Channel source;
        Channel consumer;
        DOWNLOADPROC proc;
        Object user;
    }

    static final class Channel {
        int handle;
        int flags;
        int freq;
        int chans;
        int bps;
        int ctype;
        int origres;
        String file;
        Wav wav;
        long frames = -1;
        Net net;
        Channel source;
        boolean freeSource;
        Channel owner;
        boolean tempo;
        int state = BASS_ACTIVE_STOPPED;
        boolean stalled;
        double pos;
        long anchor;
        final Map<Integer, Float> attribs = new HashMap<>();
        final Map<Integer, Slide> slides = new HashMap<>();
        final List<Sync> syncs = new ArrayList<>();

        boolean decode() {
            return (flags & BASS_STREAM_DECODE) != 0;
        }

        int bytesPerFrame() {
            return chans * bps;
        }
    }

    static boolean fail(int code) {
        error.get()[0] = code;
        return false;
    }

    static boolean ok() {
        error.get()[0] = BASS_OK;
        return true;
    }

    static Channel channel(int handle) {
        Channel c = channels.get(handle);
        if (c == null) fail(BASS_ERROR_HANDLE);
        return c;
    }

    // ---------------------------------------------------------------- device

    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (LOCK) {
            if (device < -1 || device > 1) return fail(BASS_ERROR_DEVICE);
            if (initialized) return fail(BASS_ERROR_ALREADY);
            initialized = true;
            initFlags = flags;
            // the output keeps the device's own rate unless BASS_DEVICE_FREQ asks for freq
            deviceFreq = (flags & BASS_DEVICE_FREQ) != 0 && freq > 0 ? freq : 48000;
            return ok();
        }
    }

    public static boolean BASS_Free() {
        synchronized (LOCK) {
            if (!initialized) return fail(BASS_ERROR_INIT);
            for (Channel c : new ArrayList<>(channels.values())) {
                free(c);
            }
            initialized = false;
            return ok();
        }
    }

    public static boolean BASS_SetDevice(int device) {
        synchronized (LOCK) {
            if (device < -1 || device > 1) return fail(BASS_ERROR_DEVICE);
            if (!initialized) return fail(BASS_ERROR_INIT);
            return ok();
        }
    }

    public static boolean BASS_GetInfo(BASS_INFO info) {
        synchronized (LOCK) {
            if (!initialized) return fail(BASS_ERROR_INIT);
            info.freq = deviceFreq;
            info.initflags = initFlags;
            info.speakers = 2;
            info.minbuf = config.get(BASS_CONFIG_DEV_BUFFER);
            info.latency = config.get(BASS_CONFIG_DEV_PERIOD);
            return ok();
        }
    }

    public static int BASS_GetVersion() {
        return 0x02041100;
    }

    public static int BASS_ErrorGetCode() {
        return error.get()[0];
    }

    public static boolean BASS_SetConfig(int option, int value) {
        synchronized (LOCK) {
            if (!knownConfig(option)) return fail(BASS_ERROR_ILLTYPE);
            config.put(option, value);
            return ok();
        }
    }

    public static int BASS_GetConfig(int option) {
        synchronized (LOCK) {
            if (!knownConfig(option)) {
                fail(BASS_ERROR_ILLTYPE);
                return -1;
            }
            ok();
            return config.containsKey(option) ? config.get(option) : 0;
        }
    }

    private static boolean knownConfig(int option) {
        // 0x10900 (HLS tag downloads) comes with the HLS plugin
        return config.containsKey(option) || (option == 0x10900 && plugins.contains("hls"));
    }

    public static boolean BASS_SetVolume(float volume) {
        synchronized (LOCK) {
            if (!initialized) return fail(BASS_ERROR_INIT);
            if (volume < 0 || volume > 1) return fail(BASS_ERROR_ILLPARAM);
            masterVolume = volume;
            return ok();
        }
    }

    public static int BASS_PluginLoad(String file, int flags) {
        synchronized (LOCK) {
            File f = file == null ? null : new File(file);
            if (f == null || !f.isFile()) {
                fail(BASS_ERROR_FILEOPEN);
                return 0;
            }
            // plugins are the libbass<name>.so add-ons; BASS itself and BASS_FX are not
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (!name.matches("libbass[a-z0-9]+\\.so")) {
                fail(BASS_ERROR_FILEFORM);
                return 0;
            }
            plugins.add(name.substring(7, name.length() - 3));
            ok();
            return nextHandle++;
        }
    }

    public static float BASS_GetCPU() {
        synchronized (LOCK) {
            Thread t = updater;
            if (t == null) return 0f;
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            long cpu = Math.max(0, mx.getThreadCpuTime(t.getId()));
            long wall = System.nanoTime();
            if (cpuWall != 0 && wall > cpuWall) {
                cpuLast = 100f * (cpu - cpuTime) / (wall - cpuWall);
            }
            cpuWall = wall;
            cpuTime = cpu;
            return cpuLast;
        }
    }

    // ---------------------------------------------------------------- streams

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        return createFile(file, offset, flags, false);
    }

    /** Opens a file stream; alac: as BASSALAC does (ALAC in MP4 only), else as BASS does (all but ALAC). */
    static int createFile(String file, long offset, int flags, boolean alac) {
        synchronized (LOCK) {
            if (!initialized) {
                fail(BASS_ERROR_INIT);
                return 0;
            }
        }
        File f = file == null ? null : new File(file);
        if (f == null || !f.isFile() || !f.canRead()) {
            fail(BASS_ERROR_FILEOPEN);
            return 0;
        }
        Channel c = new Channel();
        c.flags = flags;
        c.file = f.getPath();
        c.bps = bytesPerSample(flags);
        try {
            byte[] head = new byte[64];
            int n;
            try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
                r.seek(offset);
                n = Math.max(0, r.read(head));
            }
            String magic = new String(head, 0, n, StandardCharsets.ISO_8859_1);
            if (magic.startsWith("RIFF") && magic.startsWith("WAVE", 8)) {
                if (alac) {
                    fail(BASS_ERROR_FILEFORM);
                    return 0;
                }
                Wav w = readWav(f, offset);
                if (w == null) {
                    fail(BASS_ERROR_FILEFORM);
                    return 0;
                }
                c.wav = w;
                c.freq = w.freq;
                c.chans = w.chans;
                c.origres = w.bits;
                c.frames = w.dataSize / w.align;
                c.ctype = w.format == 3 ? BASS_CTYPE_STREAM_WAV_FLOAT : BASS_CTYPE_STREAM_WAV_PCM;
            } else {
                int ctype;
                if (magic.startsWith("fLaC")) ctype = BASS_CTYPE_STREAM_FLAC;
                else if (magic.startsWith("OggS")) ctype = magic.contains("OpusHead") ? BASS_CTYPE_STREAM_OPUS
                        : magic.contains("FLAC") ? BASS_CTYPE_STREAM_FLAC : BASS_CTYPE_STREAM_OGG;
                else if (magic.startsWith("FORM") && (magic.startsWith("AIFF", 8) || magic.startsWith("AIFC", 8))) ctype = BASS_CTYPE_STREAM_AIFF;
                else if (magic.startsWith("ftyp", 4)) ctype = BASS_CTYPE_STREAM_MP4;
                else if (magic.startsWith("ID3") || (n > 1 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0)) ctype = BASS_CTYPE_STREAM_MP3;
                else {
                    fail(BASS_ERROR_FILEFORM);
                    return 0;
                }
                AudioHeader h = AudioFileIO.read(f).getAudioHeader();
                String enc = String.valueOf(h.getEncodingType()).toLowerCase(Locale.ROOT);
                boolean isAlac = ctype == BASS_CTYPE_STREAM_MP4 && enc.contains("alac");
                if (isAlac != alac) {
                    fail(BASS_ERROR_FILEFORM);
                    return 0;
                }
                c.ctype = isAlac ? BASS_CTYPE_STREAM_ALAC : ctype;
                c.freq = h.getSampleRateAsNumber();
                c.chans = channelCount(h.getChannels());
                c.origres = ctype == BASS_CTYPE_STREAM_FLAC || isAlac || ctype == BASS_CTYPE_STREAM_AIFF ? h.getBitsPerSample() : 0;
                Long samples = h.getNoOfSamples();
                c.frames = samples != null && samples > 0 ? samples : Math.round(h.getPreciseTrackLength() * c.freq);
                if (c.freq <= 0) {
                    fail(BASS_ERROR_FILEFORM);
                    return 0;
                }
            }
        } catch (Exception e) {
            fail(BASS_ERROR_FILEFORM);
            return 0;
        }
        return add(c);
    }

    private static int add(Channel c) {
        synchronized (LOCK) {
            if (!initialized) {
                fail(BASS_ERROR_INIT);
                return 0;
            }
            c.handle = nextHandle++;
            c.attribs.put(BASS_ATTRIB_FREQ, (float) c.freq);
            c.attribs.put(BASS_ATTRIB_VOL, 1f);
            c.attribs.put(BASS_ATTRIB_PAN, 0f);
            c.attribs.put(BASS_ATTRIB_SRC, 1f);
            c.attribs.put(BASS_ATTRIB_VOLDSP, 1f);
            channels.put(c.handle, c);
            ok();
            return c.handle;
        }
    }

    private static int bytesPerSample(int flags) {
        return (flags & BASS_SAMPLE_FLOAT) != 0 ? 4 : (flags & BASS_SAMPLE_8BITS) != 0 ? 1 : 2;
    }

    private static int channelCount(String chans) {
        try {
            return Integer.parseInt(chans.trim());
        } catch (Exception e) {
            return chans != null && chans.toLowerCase(Locale.ROOT).contains("mono") ? 1 : 2;
        }
    }

    static Wav readWav(File f, long offset) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            r.seek(offset + 12);
            Wav w = new Wav();
            w.file = f.getPath();
            byte[] b = new byte[8];
            while (r.getFilePointer() + 8 <= r.length()) {
                r.readFully(b);
                String id = new String(b, 0, 4, StandardCharsets.ISO_8859_1);
                long size = le(b, 4, 4);
                long body = r.getFilePointer();
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[(int) Math.min(size, 40)];
                    r.readFully(fmt);
                    w.format = (int) le(fmt, 0, 2);
                    w.chans = (int) le(fmt, 2, 2);
                    w.freq = (int) le(fmt, 4, 4);
                    w.align = (int) le(fmt, 12, 2);
                    w.bits = (int) le(fmt, 14, 2);
                    // WAVE_FORMAT_EXTENSIBLE: the real format is the sub-format GUID's first word
                    if (w.format == 0xFFFE && fmt.length >= 26) w.format = (int) le(fmt, 24, 2);
                } else if (id.equals("data")) {
                    w.dataOffset = body;
                    w.dataSize = Math.min(size, r.length() - body);
                    break;
                }
                r.seek(body + size + (size & 1));
            }
            boolean pcm = w.format == 1 && (w.bits == 8 || w.bits == 16 || w.bits == 24 || w.bits == 32);
            boolean flt = w.format == 3 && (w.bits == 32 || w.bits == 64);
            if (w.dataOffset == 0 || w.chans <= 0 || w.freq <= 0 || w.align <= 0 || !(pcm || flt)) return null;
            return w;
        }
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Reads frames of a WAV file as floats (interleaved); fewer at the end of the data. */
    static float[] readFrames(Wav w, long first, int count) {
        long total = w.dataSize / w.align;
        if (first < 0 || first >= total || count <= 0) return new float[0];
        count = (int) Math.min(count, total - first);
        byte[] b = new byte[count * w.align];
        try (RandomAccessFile r = new RandomAccessFile(w.file, "r")) {
            r.seek(w.dataOffset + first * w.align);
            r.readFully(b);
        } catch (IOException e) {
            return new float[0];
        }
        int bytes = w.bits / 8;
        float[] out = new float[count * w.chans];
        for (int i = 0; i < count; i++) {
            for (int ch = 0; ch < w.chans; ch++) {
                int at = i * w.align + ch * bytes;
                float v;
                if (w.format == 3) {
                    v = bytes == 4 ? Float.intBitsToFloat((int) le(b, at, 4)) : (float) Double.longBitsToDouble(le(b, at, 8));
                } else if (bytes == 1) {
                    v = ((b[at] & 0xFF) - 128) / 128f;
                } else {
                    long raw = le(b, at, bytes);
                    long signed = (raw << (64 - bytes * 8)) >> (64 - bytes * 8);
                    v = (float) (signed / Math.pow(2, bytes * 8 - 1));
                }
                out[i * w.chans + ch] = v;
            }
        }
        return out;
    }

    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        synchronized (LOCK) {
            if (!initialized) {
                fail(BASS_ERROR_INIT);
                return 0;
            }
        }
        Net net = new Net();
        Channel c = new Channel();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setRequestProperty("User-Agent", "BASS/2.4");
            if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
            synchronized (LOCK) {
                conn.setConnectTimeout(config.get(BASS_CONFIG_NET_TIMEOUT));
                conn.setReadTimeout(config.get(BASS_CONFIG_NET_READTIMEOUT));
            }
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code != 200 && code != 206) {
                conn.disconnect();
                fail(BASS_ERROR_FILEOPEN);
                return 0;
            }
            String type = String.valueOf(conn.getContentType()).toLowerCase(Locale.ROOT);
            int ctype = urlType(type);
            if (ctype == 0) {
                conn.disconnect();
                fail(BASS_ERROR_FILEFORM);
                return 0;
            }
            Map<String, String> info = audioInfo(conn.getHeaderField("ice-audio-info"));
            c.ctype = ctype;
            c.freq = headerInt(conn.getHeaderField("icy-sr"), headerInt(info.get("samplerate"), headerInt(info.get("ice-samplerate"), 44100)));
            c.chans = headerInt(info.get("channels"), headerInt(info.get("ice-channels"), 2));
            int kbps = headerInt(conn.getHeaderField("icy-br"), headerInt(info.get("bitrate"), headerInt(info.get("ice-bitrate"), 0)));
            net.bytesPerSec = kbps > 0 ? kbps * 125.0 : ctype == BASS_CTYPE_STREAM_WAV_PCM ? c.freq * c.chans * 2.0 : 128 * 125.0;
            net.metaint = headerInt(conn.getHeaderField("icy-metaint"), 0);
            net.conn = conn;
            net.in = conn.getInputStream();
            net.proc = proc;
            net.user = user;
        } catch (SocketTimeoutException e) {
            fail(BASS_ERROR_TIMEOUT);
            return 0;
        } catch (Exception e) {
            fail(BASS_ERROR_FILEOPEN);
            return 0;
        }
        c.flags = flags;
        c.bps = bytesPerSample(flags);
        c.net = net;
        net.source = c;
        net.consumer = c;
        int handle = add(c);
        if (handle == 0) {
            net.conn.disconnect();
            return 0;
        }
        Thread t = new Thread(() -> download(net), "BASS net");
        t.setDaemon(true);
        t.start();
        return handle;
    }

    private static int urlType(String type) {
        if (type.contains("mpegurl") || type.contains("scpls") || type.startsWith("text/") || type.contains("json") || type.contains("xml")) return 0;
        if (type.contains("opus")) return BASS_CTYPE_STREAM_OPUS;
        if (type.contains("ogg") || type.contains("vorbis")) return BASS_CTYPE_STREAM_OGG;
        if (type.contains("flac")) return BASS_CTYPE_STREAM_FLAC;
        if (type.contains("aac")) return BASS_CTYPE_STREAM_AAC;
        if (type.contains("mp4") || type.contains("m4a")) return BASS_CTYPE_STREAM_MP4;
        if (type.contains("wav")) return BASS_CTYPE_STREAM_WAV_PCM;
        // audio/mpeg, and servers that send no type
        return BASS_CTYPE_STREAM_MP3;
    }

    private static Map<String, String> audioInfo(String header) {
        Map<String, String> m = new HashMap<>();
        if (header == null) return m;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), part.substring(eq + 1).trim());
        }
        return m;
    }

    private static int headerInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Reads the stream ahead of the playing position by the net buffer, picking out the metadata. */
    private static void download(Net net) {
        byte[] buf = new byte[8192];
        int untilMeta = net.metaint;
        try {
            while (!net.freed) {
                double ahead;
                synchronized (LOCK) {
                    Channel k = net.consumer;
                    ahead = net.bytesPerSec * (position(k, System.nanoTime()) / k.freq
                            + config.get(BASS_CONFIG_NET_BUFFER) / 1000.0);
                }
                if (net.audioBytes >= ahead) {
                    Thread.sleep(20);
                    continue;
                }
                int want = (int) Math.max(1, Math.min(buf.length, ahead - net.audioBytes));
                if (net.metaint > 0) want = Math.min(want, untilMeta);
                int n = net.in.read(buf, 0, want);
                if (n < 0) break;
                net.audioBytes += n;
                if (net.proc != null) net.proc.DOWNLOADPROC(ByteBuffer.wrap(buf, 0, n), n, net.user);
                if (net.source.ctype == BASS_CTYPE_STREAM_OGG || net.source.ctype == BASS_CTYPE_STREAM_OPUS) {
                    scanOgg(net, buf, n);
                }
                if (net.metaint > 0 && (untilMeta -= n) == 0) {
                    untilMeta = net.metaint;
                    int len = net.in.read() * 16;
                    if (len < 0) break;
                    byte[] m = new byte[len];
                    int got = 0;
                    while (got < len) {
                        int r = net.in.read(m, got, len - got);
                        if (r < 0) break;
                        got += r;
                    }
                    String text = new String(m, 0, got, StandardCharsets.UTF_8).replace("\0", "").trim();
                    if (text.length() > 0) {
                        net.meta = text;
                        fireSyncs(net.source, BASS_SYNC_META);
                    }
                }
            }
        } catch (Exception e) {
            // connection lost: the stream ends where the download stopped
        }
        net.ended = true;
        if (net.proc != null && !net.freed) net.proc.DOWNLOADPROC(null, 0, net.user);
        try {
            net.in.close();
        } catch (Exception ignored) {
        }
    }

    /** Picks the Vorbis/Opus comment header out of an OGG stream's bytes. */
    private static void scanOgg(Net net, byte[] buf, int n) {
        byte[] data = new byte[net.oggTail.length + n];
        System.arraycopy(net.oggTail, 0, data, 0, net.oggTail.length);
        System.arraycopy(buf, 0, data, net.oggTail.length, n);
        String s = new String(data, StandardCharsets.ISO_8859_1);
        int keepFrom = Math.max(0, data.length - 8);
        int at = 0;
        while (true) {
            int v = s.indexOf("\u0003vorbis", at);
            int o = s.indexOf("OpusTags", at);
            int i = v < 0 ? o : o < 0 ? v : Math.min(v, o);
            if (i < 0) break;
            int p = i + (i == v ? 7 : 8);
            String[] comments = null;
            try {
                long vendor = le(data, p, 4);
                p += 4 + vendor;
                long count = le(data, p, 4);
                p += 4;
                List<String> list = new ArrayList<>();
                for (long k = 0; k < count; k++) {
                    int len = (int) le(data, p, 4);
                    p += 4;
                    list.add(new String(data, p, len, StandardCharsets.UTF_8));
                    p += len;
                }
                if (p <= data.length) comments = list.toArray(new String[0]);
            } catch (RuntimeException e) {
                comments = null;
            }
            if (comments == null) {
                // the header goes on in the next read
                keepFrom = i;
                break;
            }
            net.ogg = comments;
            if (net.oggCount++ > 0) fireSyncs(net.source, BASS_SYNC_OGG_CHANGE);
            at = p;
            keepFrom = Math.max(p, data.length - 8);
        }
        int keep = data.length - keepFrom;
        if (keep > 65536) keep = 0;
        net.oggTail = new byte[keep];
        System.arraycopy(data, data.length - keep, net.oggTail, 0, keep);
    }

    public static boolean BASS_StreamFree(int handle) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            free(c);
            return ok();
        }
    }

    public static boolean BASS_MusicFree(int handle) {
        // the stand-in plays no MOD music, so no handle is a music
        return fail(BASS_ERROR_HANDLE);
    }

    private static void free(Channel c) {
        channels.remove(c.handle);
        c.state = BASS_ACTIVE_STOPPED;
        effects.values().removeIf(fx -> fx.channel == c.handle);
        if (c.source != null) {
            if (c.freeSource) {
                free(c.source);
            } else {
                c.source.owner = null;
                if (c.source.net != null) c.source.net.consumer = c.source;
            }
        } else if (c.net != null) {
            c.net.freed = true;
            try {
                c.net.conn.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- playback

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (c.decode()) return fail(BASS_ERROR_DECODE);
            long now = System.nanoTime();
            c.pos = restart && c.net == null ? 0 : position(c, now);
            c.anchor = now;
            c.state = BASS_ACTIVE_PLAYING;
            if (updater == null) {
                updater = new Thread(BASS::update, "BASS update");
                updater.setDaemon(true);
                updater.start();
            }
            LOCK.notifyAll();
            return ok();
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (c.decode()) return fail(BASS_ERROR_DECODE);
            if (c.state == BASS_ACTIVE_PAUSED) return fail(BASS_ERROR_ALREADY);
            if (c.state != BASS_ACTIVE_PLAYING) return fail(BASS_ERROR_NOPLAY);
            c.pos = position(c, System.nanoTime());
            c.state = BASS_ACTIVE_PAUSED;
            return ok();
        }
    }

    public static boolean BASS_ChannelStop(int handle) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            c.pos = position(c, System.nanoTime());
            c.state = BASS_ACTIVE_STOPPED;
            return ok();
        }
    }

    public static boolean BASS_ChannelUpdate(int handle, int length) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (c.decode()) return fail(BASS_ERROR_NOTAVAIL);
            return ok();
        }
    }

    public static int BASS_ChannelIsActive(int handle) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return BASS_ACTIVE_STOPPED;
            ok();
            if (c.decode()) {
                long end = endFrames(c);
                if (end >= 0 && c.pos >= end) return BASS_ACTIVE_STOPPED;
                return c.net != null && c.pos >= available(c) ? BASS_ACTIVE_STALLED : BASS_ACTIVE_PLAYING;
            }
            return c.state == BASS_ACTIVE_PLAYING && c.stalled ? BASS_ACTIVE_STALLED : c.state;
        }
    }

    /** Position in frames; while playing it runs on in real time at the channel's rate. */
    static double position(Channel c, long now) {
        if (c.state != BASS_ACTIVE_PLAYING || c.stalled) return c.pos;
        double p = c.pos + (now - c.anchor) / 1e9 * rate(c);
        long end = endFrames(c);
        return end >= 0 ? Math.min(p, end) : p;
    }

    /** Source frames played per second: the FREQ attribute, scaled by the tempo of a tempo stream. */
    private static double rate(Channel c) {
        double r = attrib(c, BASS_ATTRIB_FREQ);
        if (r <= 0) r = c.freq;
        if (c.tempo) r *= 1 + attrib(c, BASS_FX.BASS_ATTRIB_TEMPO) / 100.0;
        return r;
    }

    private static long endFrames(Channel c) {
        if (c.frames >= 0) return c.frames;
        if (c.net != null && c.net.ended) return available(c);
        return -1;
    }

    /** Frames a URL stream has downloaded. */
    private static long available(Channel c) {
        return (long) (c.net.audioBytes / c.net.bytesPerSec * c.freq);
    }

    private static void update() {
        while (true) {
            List<Object[]> fire = new ArrayList<>();
            synchronized (LOCK) {
                long now = System.nanoTime();
                for (Channel c : channels.values()) {
                    if (c.state != BASS_ACTIVE_PLAYING) continue;
                    if (c.net != null && !c.net.ended) {
                        // a URL stream waits when playback catches up with the download
                        long avail = available(c);
                        if (!c.stalled && position(c, now) >= avail) {
                            c.pos = avail;
                            c.stalled = true;
                        } else if (c.stalled && avail > c.pos) {
                            c.stalled = false;
                            c.anchor = now;
                        }
                    } else if (c.stalled) {
                        // the download is over: what it got plays out
                        c.stalled = false;
                        c.anchor = now;
                    }
                    long end = endFrames(c);
                    if (end >= 0 && position(c, now) >= end) {
                        c.pos = end;
                        c.stalled = false;
                        c.state = BASS_ACTIVE_STOPPED;
                        collect(c, BASS_SYNC_END, fire);
                    }
                }
            }
            call(fire);
            synchronized (LOCK) {
                boolean playing = false;
                for (Channel c : channels.values()) playing |= c.state == BASS_ACTIVE_PLAYING;
                try {
                    LOCK.wait(playing ? 10 : 0);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void collect(Channel c, int type, List<Object[]> fire) {
        for (Iterator<Sync> it = c.syncs.iterator(); it.hasNext(); ) {
            Sync s = it.next();
            if ((s.type & 0xFFFFFF) != type) continue;
            fire.add(new Object[]{s, c.handle});
            if ((s.type & BASS_SYNC_ONETIME) != 0) it.remove();
        }
    }

    private static void fireSyncs(Channel c, int type) {
        List<Object[]> fire = new ArrayList<>();
        synchronized (LOCK) {
            if (channels.get(c.handle) != c) return;
            collect(c, type, fire);
        }
        call(fire);
    }

    private static void call(List<Object[]> fire) {
        for (Object[] f : fire) {
            Sync s = (Sync) f[0];
            try {
                s.proc.SYNCPROC(s.handle, (Integer) f[1], 0, s.user);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- positions

    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return -1;
            if ((mode & 0xFF) != BASS_POS_BYTE || c.frames < 0) {
                fail(BASS_ERROR_NOTAVAIL);
                return -1;
            }
            ok();
            return c.frames * c.bytesPerFrame();
        }
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return -1;
            if ((mode & 0xFF) != BASS_POS_BYTE) {
                fail(BASS_ERROR_NOTAVAIL);
                return -1;
            }
            ok();
            return (long) position(c, System.nanoTime()) * c.bytesPerFrame();
        }
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if ((mode & 0xFF) != BASS_POS_BYTE || c.net != null) return fail(BASS_ERROR_NOTAVAIL);
            long frame = pos / c.bytesPerFrame();
            if (pos < 0 || frame > c.frames) return fail(BASS_ERROR_POSITION);
            c.pos = frame;
            c.anchor = System.nanoTime();
            return ok();
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return -1;
            ok();
            return (double) pos / c.bytesPerFrame() / c.freq;
        }
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return -1;
            ok();
            return (long) (pos * c.freq) * c.bytesPerFrame();
        }
    }

    // ---------------------------------------------------------------- attributes

    private static boolean knownAttrib(Channel c, int attrib) {
        if (attrib == BASS_ATTRIB_FREQ || attrib == BASS_ATTRIB_VOL || attrib == BASS_ATTRIB_PAN
                || attrib == BASS_ATTRIB_SRC || attrib == BASS_ATTRIB_VOLDSP) return true;
        return c.tempo && c.attribs.containsKey(attrib);
    }

    /** Current value, following a running slide. */
    private static float attrib(Channel c, int attrib) {
        Slide s = c.slides.get(attrib);
        if (s != null) {
            long t = System.nanoTime() - s.start;
            if (t < s.time) return s.from + (s.to - s.from) * t / s.time;
            c.slides.remove(attrib);
            c.attribs.put(attrib, s.to);
        }
        Float v = c.attribs.get(attrib);
        return v == null ? 0f : v;
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (!knownAttrib(c, attrib)) return fail(BASS_ERROR_ILLTYPE);
            if (attrib == BASS_ATTRIB_FREQ && value == 0) value = c.freq;
            // the rate changes from here on
            long now = System.nanoTime();
            c.pos = position(c, now);
            c.anchor = now;
            c.slides.remove(attrib);
            c.attribs.put(attrib, value);
            return ok();
        }
    }

    public static boolean BASS_ChannelGetAttribute(int handle, int attrib, FloatValue value) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (!knownAttrib(c, attrib)) return fail(BASS_ERROR_ILLTYPE);
            value.value = attrib(c, attrib);
            return ok();
        }
    }

    public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (!knownAttrib(c, attrib)) return fail(BASS_ERROR_ILLTYPE);
            long now = System.nanoTime();
            c.pos = position(c, now);
            c.anchor = now;
            Slide s = new Slide();
            s.from = attrib(c, attrib);
            s.to = value;
            s.start = now;
            s.time = Math.max(0, time) * 1_000_000L;
            c.slides.put(attrib, s);
            return ok();
        }
    }

    // ---------------------------------------------------------------- syncs, FX, info, tags

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return 0;
            Sync s = new Sync();
            s.handle = nextHandle++;
            s.type = type;
            s.proc = proc;
            s.user = user;
            c.syncs.add(s);
            ok();
            return s.handle;
        }
    }

    public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (!c.syncs.removeIf(s -> s.handle == sync)) return fail(BASS_ERROR_HANDLE);
            return ok();
        }
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return 0;
            if (type < 0 || type > 9) {
                fail(BASS_ERROR_ILLTYPE);
                return 0;
            }
            Fx fx = new Fx();
            fx.channel = handle;
            fx.type = type;
            // DirectX defaults
            if (type == BASS_FX_DX8_PARAMEQ) {
                BASS_DX8_PARAMEQ p = new BASS_DX8_PARAMEQ();
                p.fCenter = 8000f;
                p.fBandwidth = 12f;
                fx.params = p;
            } else if (type == BASS_FX_DX8_REVERB) {
                BASS_DX8_REVERB p = new BASS_DX8_REVERB();
                p.fReverbTime = 1000f;
                p.fHighFreqRTRatio = 0.001f;
                fx.params = p;
            }
            int h = nextHandle++;
            effects.put(h, fx);
            ok();
            return h;
        }
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        synchronized (LOCK) {
            Fx f = effects.get(fx);
            if (f == null || f.channel != handle) return fail(BASS_ERROR_HANDLE);
            effects.remove(fx);
            return ok();
        }
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        synchronized (LOCK) {
            Fx f = effects.get(handle);
            if (f == null) return fail(BASS_ERROR_HANDLE);
            if (f.params instanceof BASS_DX8_PARAMEQ && params instanceof BASS_DX8_PARAMEQ) {
                BASS_DX8_PARAMEQ from = (BASS_DX8_PARAMEQ) params, to = (BASS_DX8_PARAMEQ) f.params;
                if (from.fCenter < 80 || from.fCenter > 16000 || from.fBandwidth < 1 || from.fBandwidth > 36
                        || from.fGain < -15 || from.fGain > 15) return fail(BASS_ERROR_ILLPARAM);
                copy(from, to);
                return ok();
            }
            if (f.params instanceof BASS_DX8_REVERB && params instanceof BASS_DX8_REVERB) {
                BASS_DX8_REVERB from = (BASS_DX8_REVERB) params, to = (BASS_DX8_REVERB) f.params;
                if (from.fInGain < -96 || from.fInGain > 0 || from.fReverbMix < -96 || from.fReverbMix > 0
                        || from.fReverbTime < 0.001f || from.fReverbTime > 3000
                        || from.fHighFreqRTRatio < 0.001f || from.fHighFreqRTRatio > 0.999f) return fail(BASS_ERROR_ILLPARAM);
                copy(from, to);
                return ok();
            }
            return fail(BASS_ERROR_ILLPARAM);
        }
    }

    public static boolean BASS_FXGetParameters(int handle, Object params) {
        synchronized (LOCK) {
            Fx f = effects.get(handle);
            if (f == null) return fail(BASS_ERROR_HANDLE);
            if (f.params instanceof BASS_DX8_PARAMEQ && params instanceof BASS_DX8_PARAMEQ) {
                copy((BASS_DX8_PARAMEQ) f.params, (BASS_DX8_PARAMEQ) params);
                return ok();
            }
            if (f.params instanceof BASS_DX8_REVERB && params instanceof BASS_DX8_REVERB) {
                copy((BASS_DX8_REVERB) f.params, (BASS_DX8_REVERB) params);
                return ok();
            }
            return fail(BASS_ERROR_ILLPARAM);
        }
    }

    private static void copy(BASS_DX8_PARAMEQ from, BASS_DX8_PARAMEQ to) {
        to.fCenter = from.fCenter;
        to.fBandwidth = from.fBandwidth;
        to.fGain = from.fGain;
    }

    private static void copy(BASS_DX8_REVERB from, BASS_DX8_REVERB to) {
        to.fInGain = from.fInGain;
        to.fReverbMix = from.fReverbMix;
        to.fReverbTime = from.fReverbTime;
        to.fHighFreqRTRatio = from.fHighFreqRTRatio;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            info.freq = c.freq;
            info.chans = c.chans;
            info.flags = c.flags;
            info.ctype = c.ctype;
            info.origres = c.origres;
            info.filename = c.tempo ? null : c.file;
            return ok();
        }
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return null;
            Object value = null;
            if (c.net != null && tags == BASS_TAG_META) value = c.net.meta;
            if (c.net != null && tags == BASS_TAG_OGG) value = c.net.ogg;
            if (value == null) fail(BASS_ERROR_NOTAVAIL);
            else ok();
            return value;
        }
    }

    // ---------------------------------------------------------------- data and levels

    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return -1;
            if (!c.decode() && c.state != BASS_ACTIVE_PLAYING && c.state != BASS_ACTIVE_PAUSED) {
                fail(BASS_ERROR_NOPLAY);
                return -1;
            }
            boolean asFloat = (length & BASS_DATA_FLOAT) != 0 || c.bps == 4;
            int outBps = asFloat ? 4 : c.bps;
            int frames = Math.min(length & 0x0FFFFFFF, buffer.capacity()) / (c.chans * outBps);
            long at = (long) position(c, System.nanoTime());
            long end = endFrames(c);
            if (c.net != null && !c.net.ended) end = available(c);
            if (end >= 0) frames = (int) Math.max(0, Math.min(frames, end - at));
            if (c.decode() && frames == 0 && end >= 0 && at >= end && (c.net == null || c.net.ended)) {
                fail(BASS_ERROR_ENDED);
                return -1;
            }
            float[] pcm = c.wav != null ? readFrames(c.wav, at, frames) : new float[0];
            ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            out.clear();
            for (int i = 0; i < frames * c.chans; i++) {
                float v = i < pcm.length ? pcm[i] : 0f;
                if (outBps == 4) out.putFloat(v);
                else if (outBps == 2) out.putShort((short) Math.max(-32768, Math.min(32767, Math.round(v * 32768))));
                else out.put((byte) (Math.max(0, Math.min(255, Math.round(v * 128) + 128))));
            }
            // decoding moves the decode stream on
            if (c.decode()) c.pos = at + frames;
            ok();
            return frames * c.chans * outBps;
        }
    }

    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        synchronized (LOCK) {
            Channel c = channel(handle);
            if (c == null) return false;
            if (!c.decode() && (c.state != BASS_ACTIVE_PLAYING || c.stalled)) return fail(BASS_ERROR_NOPLAY);
            int n = (flags & BASS_LEVEL_MONO) != 0 ? 1 : (flags & BASS_LEVEL_STEREO) != 0 ? 2 : c.chans;
            if (length <= 0 || length > 1) return fail(BASS_ERROR_ILLPARAM);
            double at = position(c, System.nanoTime());
            float[] lv = new float[c.chans];
            if (c.wav != null) {
                // from the real samples at the position
                int frames = (int) Math.max(1, length * c.freq);
                float[] pcm = readFrames(c.wav, (long) at, frames);
                boolean rms = (flags & BASS_LEVEL_RMS) != 0;
                int count = pcm.length / c.chans;
                for (int ch = 0; ch < c.chans; ch++) {
                    double acc = 0;
                    for (int i = 0; i < count; i++) {
                        float v = Math.abs(pcm[i * c.chans + ch]);
                        acc = rms ? acc + v * v : Math.max(acc, v);
                    }
                    lv[ch] = (float) (rms ? Math.sqrt(acc / Math.max(1, count)) : acc);
                }
            } else {
                // no decoder for this format: a music-like level that moves with the position
                double t = at / c.freq;
                for (int ch = 0; ch < c.chans; ch++) {
                    lv[ch] = (float) (0.45 + 0.3 * Math.abs(Math.sin(t * 2.7 + ch * 0.9)) * (0.6 + 0.4 * Math.abs(Math.sin(t * 0.37))));
                }
            }
            float gain = attrib(c, BASS_ATTRIB_VOLDSP);
            float pan = 0f;
            if ((flags & BASS_LEVEL_VOLPAN) != 0) {
                gain *= attrib(c, BASS_ATTRIB_VOL);
                pan = attrib(c, BASS_ATTRIB_PAN);
            }
            for (int i = 0; i < n; i++) {
                float v;
                if (n == 1) {
                    float sum = 0;
                    for (float x : lv) sum = Math.max(sum, x);
                    v = sum;
                } else {
                    v = lv[Math.min(i, c.chans - 1)];
                }
                if (n == 2) v *= i == 0 ? Math.min(1f, 1f - pan) : Math.min(1f, 1f + pan);
                levels[i] = Math.min(1f, v * gain);
            }
            return ok();
        }
    }

    // ---------------------------------------------------------------- BASS_FX / BASSALAC

    static int tempoCreate(int chan, int flags) {
        synchronized (LOCK) {
            Channel s = channel(chan);
            if (s == null) return 0;
            if (!s.decode()) {
                fail(BASS_ERROR_DECODE);
                return 0;
            }
            Channel c = new Channel();
            c.tempo = true;
            c.flags = (flags & ~BASS_FX.BASS_FX_FREESOURCE) | (s.flags & (BASS_SAMPLE_FLOAT | BASS_SAMPLE_8BITS));
            c.freq = s.freq;
            c.chans = s.chans;
            c.bps = s.bps;
            c.ctype = BASS_FX.BASS_CTYPE_STREAM_TEMPO;
            c.origres = s.origres;
            c.file = s.file;
            c.wav = s.wav;
            c.frames = s.frames;
            c.net = s.net;
            c.source = s;
            c.freeSource = (flags & BASS_FX.BASS_FX_FREESOURCE) != 0;
            c.pos = s.pos;
            int h = add(c);
            if (h == 0) return 0;
            c.attribs.put(BASS_FX.BASS_ATTRIB_TEMPO, 0f);
            c.attribs.put(BASS_FX.BASS_ATTRIB_TEMPO_PITCH, 0f);
            c.attribs.put(BASS_FX.BASS_ATTRIB_TEMPO_OPTION_USE_AA_FILTER, 1f);
            c.attribs.put(BASS_FX.BASS_ATTRIB_TEMPO_OPTION_AA_FILTER_LENGTH, 32f);
            c.attribs.put(BASS_FX.BASS_ATTRIB_TEMPO_OPTION_USE_QUICKALGO, 0f);
            s.owner = c;
            if (s.net != null) s.net.consumer = c;
            return h;
        }
    }

    static int tempoSource(int chan) {
        synchronized (LOCK) {
            Channel c = channel(chan);
            if (c == null) return 0;
            if (!c.tempo) {
                fail(BASS_ERROR_HANDLE);
                return 0;
            }
            ok();
            return c.source.handle;
        }
    }
}
