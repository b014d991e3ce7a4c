/*
 * Lets a presenter push one file to the screen for display.
 */
package app.binder.file;

import app.model.BinderItem;
import app.ui.base.BaseView;

public interface FileView extends BaseView {
    void showFile(BinderItem file);
}
