/*
 * Presenter contract that adds and removes presence members for a list view and returns the
 * current members.
 */
package app.contacts.mvp;

import com.belrazo.mepsdk.profile.presence.PresenceMessage;

import java.util.List;

import app.ui.base.Presenter;

public interface PresenceListPresenter extends Presenter<PresenceListView, Void> {

    void addMember(final PresenceMessage contact);

    void removeMember(final PresenceMessage member);

    List<PresenceMessage> getMembers();
}
