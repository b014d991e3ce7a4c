/*
 * Declares what a member page view shows: card and detail info, a busy state, a board's members
 * for a relation, and a count.
 */
package app.conversation;

import app.model.BizGroupMember;
import app.model.Board;
import app.model.UserRelation;
import app.ui.base.BaseView;

/**
 * The contract of the member page view
 */
public interface MemberPageView extends BaseView {

    void showCardInfo(BizGroupMember member);

    void setBusy(boolean busy);

    void showDetail(BizGroupMember member);

    void showMembersFor(Board binder, UserRelation relation);

    void showCount(int memberCount);
}
