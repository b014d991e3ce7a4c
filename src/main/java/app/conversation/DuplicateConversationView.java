/*
 * Callback contract through which the presenter reports a ready board or an error.
 */
package app.conversation;

import app.model.UserBinder;
import app.ui.base.BaseView;

public interface DuplicateConversationView extends BaseView {
    void onConversationReady(UserBinder userBinder);

    void onError(int i, String str);
}
