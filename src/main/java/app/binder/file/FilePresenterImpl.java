/*
 * Holds one file and one view. bindModel must be called before attachView, because attaching
 * pushes the stored file to the view at once.
 */
package app.binder.file;

import app.model.BinderItem;

public class FilePresenterImpl implements FilePresenter {
    private FileView view;
    private BinderItem file;

    @Override
    public void attachView(FileView view) {
        this.view = view;
        view.showFile(file);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void bindModel(BinderItem file) {
        this.file = file;
    }

    @Override
    public void destroy() {

    }
}
