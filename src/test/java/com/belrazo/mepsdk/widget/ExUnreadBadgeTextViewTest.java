/*
 * Drives one badge through a small count, a count past 99 and zero, checking the text it shows and
 * whether it is visible after each set; it is built from the application context with no attribute
 * set.
 */
package com.belrazo.mepsdk.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExUnreadBadgeTextViewTest {
    @Test
    public void showsCountCappedAt99AndHidesWhenNothingUnread() {
        ExUnreadBadgeTextView badge = new ExUnreadBadgeTextView(RuntimeEnvironment.getApplication(), null);
        badge.setUnreadCount(7);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("7", badge.getText().toString());
        // 120 is above 99, so the badge shows the capped "99+" and not the number itself.
        badge.setUnreadCount(120);
        assertEquals("99+", badge.getText().toString());
        badge.setUnreadCount(0);
        assertEquals(View.GONE, badge.getVisibility());
    }
}
