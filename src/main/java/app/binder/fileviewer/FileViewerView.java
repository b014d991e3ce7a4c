/*
 * View contract that is given the pages of a file to list.
 */
package app.binder.fileviewer;

import java.util.List;

import app.ui.base.BaseView;

import app.model.Page;

public interface FileViewerView extends BaseView {
    void setListItems(List<Page> pages);
}
