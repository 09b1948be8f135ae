/*
 * Feeds ctype values to LiveEngineInfo.formatName and checks the label: both WAV constants and
 * 0x40002 give WAV, 0x10005 gives MP3, and 0 gives an empty string.
 */
package objects;

import static org.junit.Assert.assertEquals;

import com.un4seen.bass.BASS;

import org.junit.Test;

/** The Live panel names the playing channel's format from BASS_CHANNELINFO.ctype. */
public class LiveEngineInfoTest {

    @Test
    public void wavChannelsReadAsWav() {
        // BASS reports PCM and float WAV files with high word 5; other WAV codecs with high word 4.
        assertEquals("WAV", LiveEngineInfo.formatName(BASS.BASS_CTYPE_STREAM_WAV_PCM));
        assertEquals("WAV", LiveEngineInfo.formatName(BASS.BASS_CTYPE_STREAM_WAV_FLOAT));
        assertEquals("WAV", LiveEngineInfo.formatName(0x40002));
        assertEquals("MP3", LiveEngineInfo.formatName(0x10005));
        assertEquals("", LiveEngineInfo.formatName(0));
    }
}
