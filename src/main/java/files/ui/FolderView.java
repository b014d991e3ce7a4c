/*
 * View contract the presenter uses to push a folder's subfolders and files.
 */
package files.ui;

import java.util.List;

import app.model.BinderItem;
import app.model.Folder;
import app.ui.base.BaseView;

public interface FolderView extends BaseView {

    void showFolderContent(List<Folder> subFolderMap, List<BinderItem> subFileMap);

}
