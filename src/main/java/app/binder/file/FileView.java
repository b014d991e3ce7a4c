package app.binder.file;

import app.model.Binder3;
import app.ui.base.BaseView;

/**
 * View side of the file detail screen; receives the file to render.
 */
public interface FileView extends BaseView {
    void showFile(Binder3 file);
}
