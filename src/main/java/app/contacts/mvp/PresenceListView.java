/*
 * List view contract that signals a load has started and shows a member count.
 */
package app.contacts.mvp;

import app.binder.views.PresenceView;

public interface PresenceListView extends PresenceView {

    void onLoadStarted();

    void showCount(int count);
}
