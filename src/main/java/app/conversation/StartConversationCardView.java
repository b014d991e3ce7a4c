/*
 * View contract for the conversation card, which shows either an error or a loaded binder.
 */
package app.conversation;

import app.model.UserBinder;
import app.ui.base.BaseView;

public interface StartConversationCardView extends BaseView {
    void showError();
    void showCard(UserBinder binder);
}
