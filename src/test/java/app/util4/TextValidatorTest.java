/*
 * Checks blank detection, which treats null and whitespace-only text alike, and a basic email
 * shape test.
 */
package app.util4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextValidatorTest {

    @Test
    public void whitespaceOnlyTextIsBlank() {
        assertTrue(TextValidator.isBlank(null));
        assertTrue(TextValidator.isBlank(" \t\n"));
        assertFalse(TextValidator.isBlank(" a "));
        // emptyIfBlank turns blank text into the empty string and returns other text unchanged,
        // leading space included.
        assertEquals("", TextValidator.emptyIfBlank("  "));
        assertEquals(" b", TextValidator.emptyIfBlank(" b"));
    }

    @Test
    public void emailsNeedALocalPartAndADomain() {
        assertTrue(TextValidator.isEmail("ann.lee@example.com"));
        assertFalse(TextValidator.isEmail("ann.lee@"));
        // A space in the local part fails, as do a missing domain and a null input.
        assertFalse(TextValidator.isEmail("ann lee@example.com"));
        assertFalse(TextValidator.isEmail(null));
    }
}
