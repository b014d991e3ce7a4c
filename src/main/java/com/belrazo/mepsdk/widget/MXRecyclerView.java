/*
 * Lets a RecyclerView supply an AdapterContextMenuInfo for a long-pressed item, as
 * AdapterView-based lists do. When a child asks for a context menu, the override records that
 * child's adapter position and item id in contextMenuInfo. The framework then builds the menu and
 * calls getContextMenuInfo, which returns the recorded info.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

public class MXRecyclerView extends RecyclerView {

    public MXRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Record the child's position and id so getContextMenuInfo can return them
        if (originalView.getLayoutParams() instanceof RecyclerView.LayoutParams) {
            int pos = getChildAdapterPosition(originalView);
            long id = getChildItemId(originalView);

            // The position may be RecyclerView.NO_POSITION while the item is unbound. The id is
            // NO_ID unless the adapter has stable ids.
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, pos, id);
        }
        return super.showContextMenuForChild(originalView);
    }

    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns null until a child has been recorded. If a later view lacks
        // RecyclerView.LayoutParams, the previous child's info is returned.
        return contextMenuInfo;
    }
}
