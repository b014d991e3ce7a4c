package app.calendar;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A cell of the calendar strip: binds one item and takes the clicks on it.
 */
public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindItem(Object item, int position, int selectedPosition);

    public abstract void onItemClick(View v, int position);
}
