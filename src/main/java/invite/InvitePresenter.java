package invite;

import app.invite.ui.InviteView;
import app.ui.base.Presenter;

/**
 * Presenter of the invite screen; initialize is called once with the screen's model before the
 * view is attached.
 */
public interface InvitePresenter extends Presenter<InviteView, Void> {
    void initialize(Void model);
}
