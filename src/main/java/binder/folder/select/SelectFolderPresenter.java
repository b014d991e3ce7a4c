/*
 * Folder-picker presenter contract, bound to a Board: opens folders, creates named folders, and
 * finishes selection with binder and arguments.
 */
package binder.folder.select;

import android.os.Bundle;

import app.model.Board;
import app.model.Folder;
import app.model.UserBinder;
import app.ui.base.Presenter;

public interface SelectFolderPresenter extends Presenter<SelectFolderView, Board> {
    void finishSelection(UserBinder binder, Bundle args);

    void createFolder(String name);

    void openFolder(Folder entry);
}
