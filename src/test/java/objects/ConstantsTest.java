/*
 * Fails on the first ASYNC_TYPE whose getValue() was already seen, since Set.add returns false for
 * a duplicate, and the message names that constant and its value.
 */
package objects;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Background work and its UI broadcasts are told apart by the ASYNC_TYPE value they carry. */
public class ConstantsTest {

    @Test
    public void everyAsyncTypeHasItsOwnValue() {
        Set<Integer> seen = new HashSet<>();
        for (Constants.ASYNC_TYPE type : Constants.ASYNC_TYPE.values()) {
            assertTrue(type + " shares its value " + type.getValue(), seen.add(type.getValue()));
        }
    }
}
