/*
 * Checks that the Reed-Solomon decoder repairs a word in place: two symbols of the zero codeword
 * are corrupted, one decode restores them and returns 2, and decoding the repaired word again
 * returns 0.
 */
package codec.reedsolomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReedSolomonDecoderTest {
    @Test
    public void correctsCorruptedSymbolsOfACodeword() throws Exception {
        // The zero word is a codeword of every Reed-Solomon code over GF(929).
        int[] received = new int[12];
        // Both values are below 929, so they are valid field elements that are simply wrong
        // symbols.
        received[3] = 500;
        received[9] = 17;
        assertEquals(2, new ReedSolomonDecoder().decode(received, 6, null));
        assertArrayEquals(new int[12], received);
        // The word is now a codeword again, so there is nothing left to correct.
        assertEquals(0, new ReedSolomonDecoder().decode(received, 6, null));
    }
}
