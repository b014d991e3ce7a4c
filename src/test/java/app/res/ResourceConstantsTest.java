/*
 * Checks under Robolectric that resource ids resolve to the app's English strings, both through a
 * named constant and through a view-side constant fixed to an exact number.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.cards.view.StringIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceConstantsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void namedConstantReadsTheAppsString() {
        assertEquals("Cancel", context.getString(StringRes.cancel));
    }

    @Test
    public void pinnedNumberReadsTheAppsString() {
        // Asserting the raw value first means a renumbered resource fails here, rather than
        // showing up only as a wrong text on the next line.
        assertEquals(0x7f1408c4, StringIds.footerMoreText);
        assertEquals("More", context.getString(StringIds.footerMoreText));
    }
}
