/*
 * Parses an LRC text with one tag, lines out of time order, a blank line and a line carrying two
 * time stamps. The two-stamp line becomes two entries, making four lines sorted as 1500, 5000,
 * 9000 and 12000; at 6000 the current line is index 1, the one at 5000.
 */
package objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lyrics view follows a song with the lines of its LRC file. */
@RunWith(RobolectricTestRunner.class)
public class LrcDocumentTest {

    @Test
    public void syncedLyricsAreSortedAndFollowThePlayPosition() {
        LrcDocument doc = LrcDocument.parse("[ar:Someone]\n[00:05.00]second\n[00:01.50]first\n\n[00:09.00][00:12.00]chorus");

        assertTrue(doc.synced());
        assertEquals(1, doc.tags.size());
        assertEquals(4, doc.lines.size());
        assertEquals(1500, doc.lines.get(0).time);
        assertEquals("first", doc.lines.get(0).text);
        assertEquals("chorus", doc.lines.get(3).text);
        assertEquals(1, doc.lineAt(6000));
    }
}
