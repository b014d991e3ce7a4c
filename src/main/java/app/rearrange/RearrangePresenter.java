/*
 * Presenter for the rearrange screen. bindModel stores the file and its parent folder and prepares
 * a FileManager for the file's board. attachView hands the file's pages to the view. Name checks
 * and file creation then go to that repository, scoped to the stored folder.
 */
package app.rearrange;

import java.util.List;

import app.model.BinderItem;
import app.model.Board;
import app.model.Folder;
import app.model.Page;

import app.meet3.BinderService;
import app.meet3.FileManager;
import app.meet3.ResultListener;

import app.ui.base.Presenter;

public class RearrangePresenter implements Presenter<RearrangeView, BinderItem> {
    private Folder folder;
    private BinderItem file;
    private RearrangeView view;
    private BinderService repository;

    public void bindModel(BinderItem entity) {
        this.file = entity;
        if (file != null) {
            this.folder = entity.getParent();
        }

        // create FileManager
        repository = new FileManager();
        // The FileManager is set up with a Board that carries only the file's board id and with no
        // listeners; a null file leaves the id unset.
        Board binder = new Board();
        if (entity != null) {
            binder.setBoardId(entity.getBoardId());
        }
        repository.initWithListeners(binder, null, null);
    }

    public void attachView(RearrangeView view) {
        this.view = view;
        if (view != null) {
            view.setListItems(file.getPages());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
    }

    public void checkFileExists(String fileName, ResultListener<Boolean> listener) {
        repository.checkFileExists(fileName, folder, listener);
    }

    public void createFileFromPages(List<Page> pages, String fileName) {
        repository.createFile(pages, fileName, folder, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void obj) {
                // Results are dropped if the view detached while the request was running.
                if (view != null) {
                    view.onSaveSuccess();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showToast(errorMessage);
                }
            }
        });
    }
}
