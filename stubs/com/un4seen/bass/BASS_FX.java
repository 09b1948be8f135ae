/*
 * Stand-in for un4seen's BASS_FX add-on (com.un4seen.bass.BASS_FX, libbass_fx.so): tempo streams
 * of the BASS stand-in. No native library is loaded and no sound is made; a tempo stream plays its
 * decode stream's data, its tempo attribute scales how fast the position runs, and its pitch and
 * option attributes are kept and read back.
 */
package com.un4seen.bass;

public class BASS_FX {

    public static final int BASS_FX_FREESOURCE = 0x10000;

    public static final int BASS_CTYPE_STREAM_TEMPO = 0x1f200;

    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
    public static final int BASS_ATTRIB_TEMPO_OPTION_USE_AA_FILTER = 0x10010;
    public static final int BASS_ATTRIB_TEMPO_OPTION_AA_FILTER_LENGTH = 0x10011;
    public static final int BASS_ATTRIB_TEMPO_OPTION_USE_QUICKALGO = 0x10012;

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        return BASS.tempoCreate(chan, flags);
    }

    public static int BASS_FX_TempoGetSource(int chan) {
        return BASS.tempoSource(chan);
    }
}
