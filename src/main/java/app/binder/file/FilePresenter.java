package app.binder.file;

import app.model.Binder3;
import app.ui.base.Presenter;

/**
 * Presenter for one file detail screen, bound to a single Binder3 model.
 */
public interface FilePresenter extends Presenter<FileView, Binder3> {
}
