package app.contactedit;

import app.model.Member;
import app.ui.base.Presenter;

/**
 * Presenter of the profile edit screen: the account being edited and the save of its name, title
 * and avatar.
 */
public interface AccountPresenter extends Presenter<AccountView, Void> {

    Member getAccount();

    void updateCredentials(String name, String title, String thumbnailAvatar, String mediumAvatar, String largeAvatar);

    /** The account is read from the profile store; there is no model to bind. */
    @Override
    default void bindModel(Void model) {
    }
}
