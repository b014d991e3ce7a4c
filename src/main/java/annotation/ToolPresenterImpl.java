package annotation;

import android.content.Context;

import java.util.List;

/**
 * Creates its own preference store when a context is attached and gives loaded rows to the view.
 */
public class ToolPresenterImpl implements ToolPresenter {
    private ToolView view;
    private ToolStore store;

    @Override
    public void saveSelection(List<ToolItem> items) {
        // A save made before bindModel is dropped without an error.
        if (store != null) {
            store.saveSelection(items);
        }
    }

    @Override
    public void bindModel(Context context) {
        store = new ToolStorePrefs();
        store.attach(context);
    }

    @Override
    public void attachView(ToolView view) {
        this.view = view;
        // Needs bindModel to have run first, otherwise store is null here.
        List<ToolItem> items = store.loadSelection();
        this.view.setListItems(items);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {

    }
}
