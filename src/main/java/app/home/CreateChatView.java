/*
 * Callbacks a view receives when group chat creation succeeds or fails.
 */
package app.home;

import app.model.UserBinder;
import app.ui.base.BaseView;

public interface CreateChatView extends BaseView {

    void onGroupChatCreated(UserBinder group);

    void onCreateChatError(int errCode, String errMsg);

}
