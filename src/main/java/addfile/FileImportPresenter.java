package addfile;

import java.util.List;

import app.chat.item.FeedKey;
import app.ui.base.Presenter;

/**
 * <code>FileImportPresenter</code> defines a set of interfaces that the presenter should provide for file import
 */
public interface FileImportPresenter extends Presenter<ImportEntriesView, String> {

    /**
     * Receives the entries once the presenter has loaded them, possibly before any view is
     * attached.
     */
    interface PreloadListener {
        void onEntriesPreloaded(List<FeedKey> list);
    }

    List<FeedKey> getEntries();
    void addPreloadListener(PreloadListener preloadListener);

}
