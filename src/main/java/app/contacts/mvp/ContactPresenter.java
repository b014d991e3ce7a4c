/*
 * Presenter contract for a contact view that loads presence members, adds and removes them by
 * entry or email, and returns the current members.
 */
package app.contacts.mvp;

import com.belrazo.mepsdk.profile.presence.PresenceMessage;

import java.util.List;

import app.ui.base.Presenter;

public interface ContactPresenter extends Presenter<ContactView, Void> {

    void loadMembers();

    void addMember(long uniqueId, long account, PresenceMessage contact, String anonymousEmail);

    void removeMemberByEmail(final String email);

    void removeMember(PresenceMessage member);

    List<PresenceMessage> getMembers();
}
