/*
 * View contract that shows a member and updates a member's entry with new presence data.
 */
package app.binder.views;

import app.ui.base.BaseView;

import app.model.Member;

import app.meet3.PresenceInteractor;

public interface ContactView extends BaseView {

    void showItem(Member item);

    void updateMember(PresenceInteractor.PresenceData data, Member member);
}
