package invite;

import app.ui.base.BaseView;

/**
 * Holds the invite screen's view; the picks themselves are handled by the screen.
 */
public class InvitePresenterImpl implements InvitePresenter {
    private BaseView view;

    @Override
    public void initialize(Void model) {
        bindModel(model);
    }

    @Override
    public void attachView(BaseView view) {
        this.view = view;
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void detachView() {
        view = null;
    }
}
