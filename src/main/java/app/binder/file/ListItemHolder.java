package app.binder.file;

import android.view.View;

import app.model.Page;

/** A page row of BinderItemAdapter: in selection mode a tap toggles the page, otherwise it opens it. */
public class ListItemHolder extends BaseViewHolder implements View.OnClickListener {
    private final BinderItemAdapter.ItemListener listener;
    private Page page;

    public ListItemHolder(View itemView, ItemSelection selection, BinderItemAdapter.ItemListener listener) {
        super(itemView, selection);
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    public void bind(Page page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        if (selection.toggleSelection(this)) {
            if (listener != null) listener.onSelectionChanged(page, isSelected());
        } else if (listener != null) {
            listener.onItemClicked(page);
        }
    }
}
