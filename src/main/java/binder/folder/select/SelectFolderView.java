/*
 * Callbacks the folder-picker presenter drives: selecting a created folder, switching the current
 * folder, and rendering subfolder and file lists.
 */
package binder.folder.select;

import java.util.List;

import app.ui.base.BaseView;

import app.model.BinderItem;
import app.model.Folder;

public interface SelectFolderView extends BaseView {

    void onFolderSelected(Folder folder);

    void showSubFolders(List<Folder> subFolders);

    void setCurrentFolder(Folder folder);

    void showFolderContents(List<Folder> subFolders, List<BinderItem> subFiles);

    void onFolderChanged(Folder oldFolder, Folder newFolder);

}
