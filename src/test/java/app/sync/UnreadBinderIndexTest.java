/*
 * Checks which group boards the unread index shows, using boards faked as groups with a chosen
 * inactive flag.
 */
package app.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Board;

@RunWith(RobolectricTestRunner.class)
public class UnreadBinderIndexTest {

    /**
     * Only isGroupType and isInactive are overridden; every other method keeps Board's own
     * behaviour.
     */
    private static Board group(final boolean inactive) {
        return new Board() {
            @Override
            public boolean isGroupType() {
                return true;
            }

            @Override
            public boolean isInactive() {
                return inactive;
            }
        };
    }

    @Test
    public void expiredGroupsShowOnlyWhenAskedFor() {
        // An active group shows with the flag false, while an inactive one shows only when the
        // flag is true.
        assertTrue(UnreadBinderIndex.isVisibleGroup(group(false), false));
        assertFalse(UnreadBinderIndex.isVisibleGroup(group(true), false));
        assertTrue(UnreadBinderIndex.isVisibleGroup(group(true), true));
    }
}
