/*
 * A RecyclerView that hands the adapter position and item id of a pressed child to the
 * context-menu framework. showContextMenuForChild records both values and then asks the framework
 * to build the menu. While building it, the framework calls getContextMenuInfo, so the values must
 * be recorded first.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {
	private RecyclerItemMenuInfo menuInfo;

	public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean showContextMenuForChild(View originalView) {
		final int longPressPosition = getChildAdapterPosition(originalView);
		// RecyclerView reports NO_POSITION (-1) for a view that is not bound to an adapter item;
		// no menu is shown for such a view.
		if (longPressPosition >= 0) {
			final long longPressId = getAdapter().getItemId(longPressPosition);
			menuInfo = new RecyclerItemMenuInfo(longPressPosition, longPressId);
			return super.showContextMenuForChild(originalView);
		}
		return false;
	}

	/**
	 * Returns the last recorded child, or null before any menu has been requested.
	 */
	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		return menuInfo;
	}

	/**
	 * Extension of {@link ContextMenu.ContextMenuInfo} with Recycler item info
	 */
	public static class RecyclerItemMenuInfo implements ContextMenuInfo {
		public final int position;
		public final long id;

		public RecyclerItemMenuInfo(int position, long id) {
			this.position = position;
			this.id = id;
		}
	}
}
