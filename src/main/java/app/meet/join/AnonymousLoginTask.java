/*
 * Runs the first step of an anonymous meeting lookup. On execute it ignores its argument and
 * requests the device id, handing the presenter, meetId and password on through
 * AnonymousUserCallback.
 */
package app.meet.join;

import app.chat.AsyncHandler;
import app.meet3.MyProfileInteractorImpl;

class AnonymousLoginTask extends AsyncHandler<String, Void> {

    final JoinMeetingPresenter presenter;

    final String meetId;
    final String password;

    AnonymousLoginTask(JoinMeetingPresenter presenter, Void o, String meetId, String password) {
        super(o);
        this.presenter = presenter;
        this.meetId = meetId;
        this.password = password;
    }

    @Override
    public void execute(String s) {
        MyProfileInteractorImpl.getInstance().getDeviceId(new AnonymousUserCallback(this));
    }
}
