package invite;

import app.ui.base.BaseView;
import app.ui.base.Presenter;

/**
 * Presenter of the invite screen; initialize is called once with the screen's model before the
 * view is attached.
 */
public interface InvitePresenter extends Presenter<BaseView, Void> {
    void initialize(Void model);
}
