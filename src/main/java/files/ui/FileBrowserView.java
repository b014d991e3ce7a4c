/*
 * The presenter calls the fragment relies on: set up a binder, open a folder, and dispatch the
 * chosen items with their arguments.
 */
package files.ui;

import android.os.Bundle;

import java.util.List;

import app.binder.file.BinderFileItem;
import app.model.Board;
import app.model.Folder;
import app.ui.base.Presenter;

public interface FileBrowserView extends Presenter<FolderView, Board> {

    void openFolder(Folder folder);

    void dispatchAction(List<BinderFileItem> items, Bundle args);

    void initialize(Board board, boolean enableLegacyFolders, boolean showSignFolders);
}
