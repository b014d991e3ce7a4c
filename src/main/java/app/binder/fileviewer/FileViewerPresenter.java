/*
 * Presenter contract for the file viewer, bound to a BinderFile model.
 */
package app.binder.fileviewer;

import app.ui.base.Presenter;

import app.model.BinderFile;

public interface FileViewerPresenter extends Presenter<FileViewerView, BinderFile> {
}
