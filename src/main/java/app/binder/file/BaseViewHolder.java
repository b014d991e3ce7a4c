package app.binder.file;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row of a list whose items can be selected; selection is the list's shared selection state. */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected final ItemSelection selection;

    public BaseViewHolder(View itemView, ItemSelection selection) {
        super(itemView);
        this.selection = selection;
    }

    public boolean isSelectionMode() {
        return selection.isSelectionMode();
    }

    /** Shows the row as selected or not. */
    public void refreshState(boolean isSelected) {
        itemView.setSelected(isSelected);
    }

    /** Whether this row's position is in the shared selection. */
    public boolean isSelected() {
        return selection.isItemSelected(getLayoutPosition(), 0L);
    }

    public void setSelected(boolean selected) {
        refreshState(selected);
    }

    /** Shows the shared selection state again after a (re)bind. */
    public void refreshSelection() {
        setSelected(isSelected());
    }
}
