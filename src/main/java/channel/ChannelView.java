/*
 * Callbacks through which ChannelContract delivers errors, member lookups, the invitation text,
 * session changes and ready channels.
 */
package channel;

import app.ui.base.BaseView;
import app.model.BizGroupMember;
import app.model.UserBinder;

public interface ChannelView extends BaseView {
    void onError(int errorCode, String message);

    void onMemberChecked(BizGroupMember entry);

    void onInvitationMessage(String s);

    void onSessionChanged();

    void onChannelReady(UserBinder item);
}
