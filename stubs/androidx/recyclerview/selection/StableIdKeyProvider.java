// Stand-in for StableIdKeyProvider of androidx.recyclerview:recyclerview-selection, which no registry here
// serves: the adapter's stable ids are the keys.
package androidx.recyclerview.selection;

import androidx.recyclerview.widget.RecyclerView;

public final class StableIdKeyProvider extends ItemKeyProvider<Long> {
    private final RecyclerView recyclerView;

    public StableIdKeyProvider(RecyclerView recyclerView) {
        super(SCOPE_CACHED);
        this.recyclerView = recyclerView;
    }

    @Override
    public Long getKey(int position) {
        return recyclerView.getAdapter().getItemId(position);
    }

    @Override
    public int getPosition(Long key) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(key);
        return holder == null ? RecyclerView.NO_POSITION : holder.getBindingAdapterPosition();
    }
}
