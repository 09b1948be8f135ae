/*
 * Checks LocalDataBase's typed getters on absent keys, a double read back as an int, a round trip
 * of a list of ints, and that a second instance on the same application sees a value the first one
 * wrote.
 */
package managers.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings every part reads back through MusicService.localDataBase. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataBaseTest {

    @Test
    public void typedReadsGiveWhatTheCallersExpect() {
        LocalDataBase db = new LocalDataBase(RuntimeEnvironment.getApplication());

        // absent keys: "" for strings (callers test isEmpty), 0 and an empty list
        assertEquals("", db.getString("never_written"));
        assertEquals(0, db.getInt("never_written"));
        assertTrue(db.getListInt("never_written").isEmpty());
        assertFalse(db.hasIntKey("never_written"));

        // the equalizer resets its bands with putDouble and reads them with getInt
        db.putDouble("band_3", 7.0);
        // 7.0 written with putDouble reads back as the int 7 through getInt.
        assertEquals(7, db.getInt("band_3"));

        db.putListInt("tabs_order", Arrays.asList(3, 0, 2));
        // The order is kept: 3, 0, 2 comes back as 3, 0, 2, not sorted.
        assertEquals(Arrays.asList(3, 0, 2), db.getListInt("tabs_order"));

        // a value written by one LocalDataBase is seen by another (the app makes several)
        db.putString("manual_dlna_ip", "127.0.0.1:1900");
        assertEquals("127.0.0.1:1900", new LocalDataBase(RuntimeEnvironment.getApplication()).getString("manual_dlna_ip"));
    }
}
