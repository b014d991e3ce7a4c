// Stand-in for StickyDecoration's com.gavin.com.library.listener.PowerGroupListener (gavin-com
// StickyDecoration, not served here): names each item's group and builds the group's header view.
package com.gavin.com.library.listener;

import android.view.View;

public interface PowerGroupListener {
    /** The group of the item at position; null means no header for it. */
    String getGroupName(int position);

    /** The header view drawn for the group that starts at position. */
    View getGroupView(int position);
}
