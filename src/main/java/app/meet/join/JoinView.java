/*
 * Callbacks a join presenter uses to report a loaded meeting, password rejection, join errors and
 * participant limits to its screen.
 */
package app.meet.join;

import app.model.UserBinder;
import app.ui.base.BaseView;

interface JoinView extends BaseView {
    void onPasswordRejected(int pwMode);

    void onMeetingLoaded(UserBinder binder);

    void showJoinError(int code, String msg);

    void finishView();

    void showPasswordError();

    void showMaxParticipantsError();
}
