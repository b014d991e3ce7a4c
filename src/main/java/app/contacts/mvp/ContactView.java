/*
 * View contract for a member screen with progress, member count, user detail and closing.
 */
package app.contacts.mvp;

import app.binder.views.PresenceView;
import app.model.UserProfile;

public interface ContactView extends PresenceView {

    void showProgress2();

    void close();

    void showUserDetail(UserProfile user);

    void showCount(int count);
}
