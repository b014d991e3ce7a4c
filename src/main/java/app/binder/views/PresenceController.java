/*
 * Keeps one user's presence status shown on an attached PresenceView. Attaching runs a one-off
 * query through presenceCallback and subscribes presenceListener to list-wide changes, which it
 * filters down to this user. refreshPresence repeats the query. detachView and destroy both
 * unsubscribe and drop the view, and both callbacks check the view for null, so results that
 * arrive after detaching are ignored.
 */
package app.binder.views;

import com.belrazo.util.Log;

import java.util.Collection;

import app.sync.PresenceManager;
import app.sync.SessionManager;

import app.model.UserProfile;

import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;

public class PresenceController implements PresencePresenter {

    private static final String logTag = "o2";
    private final UserProfile user;
    private final PresenceManager presenceManager;
    /**
     * Receives the answer to a one-off query and shows the data as given, without checking its
     * user id.
     */
    private final ResultListener<PresenceInteractor.PresenceData> presenceCallback = new ResultListener<PresenceInteractor.PresenceData>() {
        @Override
        public void onSuccess(PresenceInteractor.PresenceData data) {
            if (view != null) {
                view.showPresence(data);
            }
        }

        @Override
        public void onError2(int code, String msg) {
            // Failures are only logged at debug level, and the view keeps whatever presence it
            // showed before.
            Log.d(logTag, "query user(id={}) presence status failed, code={}, msg={}", user, code, msg);
        }
    };
    private final PresenceManager.PresenceListListener presenceListener = new PresenceManager.PresenceListListener() {

        @Override
        public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> list) {
            if (view == null) {
                return;
            }
            PresenceInteractor.PresenceData data = null;
            // Takes the first entry whose userId matches this user. Entries for other users are
            // ignored, and the view is left untouched if none match.
            for (PresenceInteractor.PresenceData visitor : list) {
                if (user.getUserId().equals(visitor.userId)) {
                    data = visitor;
                    break;
                }
            }
            if (data != null) {
                view.showPresence(data);
            }
        }
    };
    private PresenceView view;

    public PresenceController(UserProfile user) {
        this.user = user;
        // The presence manager is fetched once here and reused for every later query and for
        // listener registration.
        this.presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void attachView(PresenceView view) {
        this.view = view;
        presenceManager.queryPresence(user, presenceCallback);
        presenceManager.addListListener(presenceListener);
    }

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void detachView() {
        presenceManager.removeListListener(presenceListener);
        this.view = null;
    }

    @Override
    public void destroy() {
        presenceManager.removeListListener(presenceListener);
        this.view = null;
    }

    public void initialize(Void data) {
    }

    @Override
    public void refreshPresence() {
        // Reuses the same callback, so the result goes to whichever view is attached when it
        // arrives, or to none.
        presenceManager.queryPresence(user, presenceCallback);
    }
}
