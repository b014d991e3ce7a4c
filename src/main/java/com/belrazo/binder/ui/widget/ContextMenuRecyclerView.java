/*
 * A RecyclerView that supplies adapter-style context menu info for its item views, so menu
 * handlers can read the position and item id as they would from an AdapterView.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.IdRes;

public class ContextMenuRecyclerView extends RecyclerView {
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return this.contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View view) {
        Object tag = view.getTag(IdRes.TAG_VIEW_TYPE);
        // Only children tagged as item views, which also carry an Integer position tag, get a
        // menu; the item id comes from getChildItemId.
        if ((tag instanceof String) && TextUtils.equals((String) tag, "item_view")) {
            int intValue = ((Integer) view.getTag(IdRes.TAG_POSITION)).intValue();
            this.contextMenuInfo = new AdapterView.AdapterContextMenuInfo(view, intValue, getChildItemId(view));
            return super.showContextMenuForChild(view);
        }
        // Other children clear the stored info and show no menu, so info from an earlier item is
        // not returned for them.
        this.contextMenuInfo = null;
        return false;
    }
}
