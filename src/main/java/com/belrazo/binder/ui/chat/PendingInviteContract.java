/*
 * Presenter contract for a list of pending invite feeds bound to a UserBinderVO: approve or deny
 * one or all, and expose the board built for it.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

import app.model.Board;
import app.model.Feed;
import app.ui.base.Presenter;

public interface PendingInviteContract extends Presenter<PendingInviteView, UserBinderVO> {
    void approveRequest(Feed document);
    void approveAllRequests2(List<Feed> documents2);
    void denyRequest(Feed document);
    void denyAllRequests2(List<Feed> documents2);
    Board getRoutingStatus();
}
