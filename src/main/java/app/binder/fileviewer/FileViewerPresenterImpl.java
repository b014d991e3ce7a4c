/*
 * Holds the BinderFile given to bindModel and hands that file's pages to a view when it attaches.
 * Detaching drops the view, and destroy does nothing.
 */
package app.binder.fileviewer;

import java.util.List;

import app.model.BinderFile;
import app.model.Page;

public class FileViewerPresenterImpl implements FileViewerPresenter {
    private FileViewerView view;
    private BinderFile file;

    @Override
    public void attachView(FileViewerView view) {
        this.view = view;
        List<Page> pages = null;
        // If bindModel has not run yet, the view is attached but is not given any list.
        if (file != null) {
            pages = file.getPages();
            this.view.setListItems(pages);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void bindModel(BinderFile file) {
        this.file = file;
    }
}
