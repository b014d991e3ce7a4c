package todo;

import app.ui.base.BaseView;

// view for creating a todo
public interface TodoView extends BaseView {

    /**
     * Called once every create-time update has finished.
     */
    void dismiss();
}
