package app.util5;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener of a paged list: tells when the list has been scrolled so that its last item is
 * shown, so the next page can be loaded.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public abstract void onSlideToLastPosition();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only a scroll towards the end counts; a layout pass (dy == 0) does not.
        if (dy <= 0) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            if (lastVisible == layoutManager.getItemCount() - 1) {
                onSlideToLastPosition();
            }
        }
    }
}
