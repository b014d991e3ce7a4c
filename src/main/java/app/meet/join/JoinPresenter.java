/*
 * Presenter contract the join screen calls to load a meeting by session key and to join its
 * session.
 */
package app.meet.join;

import app.model.Board;
import app.ui.base.Presenter;

interface JoinPresenter extends Presenter<JoinView, Board> {
    void joinMeetingSession(String email, String fullName, String password, String sessionKey);

    void loadMeeting(String sessionKey, final String meetPassword);
}
