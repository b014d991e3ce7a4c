package app.binder.file;

import app.model.BinderItem;
import app.ui.base.Presenter;

/**
 * Presenter for one file detail screen, bound to a single BinderItem model.
 */
public interface FilePresenter extends Presenter<FileView, BinderItem> {
}
