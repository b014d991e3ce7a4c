/*
 * Declares the callbacks a call screen implements: showing caller, channel, join info and meet,
 * and reacting to rejection, joins, meet end and dismissal.
 */
package app.call2;

import app.ui.base.BaseView;

import app.model.Board;
import app.model.UserBinder;
import app.model.UserRelation;

public interface CallView extends BaseView {
    void setCallerName(String name);

    void onRejected();

    void onMeetJoined();

    void showChannel(UserRelation relation);

    void showJoinInfo(Board board);

    void dismiss();

    void showMeet(UserBinder binder);

    void onUserJoined();

    void onMeetEnded();
}
