/*
 * View contract for a list screen. It receives counts, binder collections, action-link lists for
 * binders, contacts and users, feed requests, avatars and per-member presence updates, plus empty
 * and loading states. Because it extends PresenceView, implementations must also handle
 * showPresence.
 */
package app.binder.views;

import android.graphics.Bitmap;

import app.actions.ActionLink;

import java.util.Collection;
import java.util.List;

import app.model.Feed;
import app.model.Member;
import app.model.UserBinder;

import app.meet3.PresenceInteractor;

public interface ItemListView extends PresenceView {

    void showTotal(int count);

    void showCount(int number);

    void showMembers(Collection<UserBinder> list);

    void showBinders(List<ActionLink> list);

    void showContacts(List<ActionLink> list);

    void showUsers(List<ActionLink> list);

    void showRequests(List<Feed> list);

    void showBinder(Member binder);

    void showAvatar(Bitmap avatar, boolean isFromUser);

    void updateMember(PresenceInteractor.PresenceData data, Member member);

    void showEmptyState();

    void hideLoading();
}
