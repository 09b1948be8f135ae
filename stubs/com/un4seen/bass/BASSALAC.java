/*
 * Stand-in for un4seen's BASSALAC add-on (com.un4seen.bass.BASSALAC, libbassalac.so): opens Apple
 * Lossless files in MP4 as streams of the BASS stand-in. No native library is loaded and no sound
 * is made; the length comes from the file's header (jaudiotagger).
 */
package com.un4seen.bass;

public class BASSALAC {

    public static int BASS_ALAC_StreamCreateFile(String file, long offset, long length, int flags) {
        // The length argument is ignored here, unlike BASS, which reads only that many bytes of
        // the file when length is not 0.
        return BASS.createFile(file, offset, flags, true);
    }
}
