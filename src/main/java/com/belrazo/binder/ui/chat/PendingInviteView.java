/*
 * View side of the pending-invite list: full replace, incremental add and remove, and close.
 */
package com.belrazo.binder.ui.chat;

import java.util.List;

import app.model.Feed;
import app.ui.base.BaseView;

public interface PendingInviteView extends BaseView {
    void setListItems(List<Feed> inviteRequests);
    void addRequests(List<Feed> inviteRequests);
    void removeRequests(List<Feed> inviteRequests);
    void close();
}
